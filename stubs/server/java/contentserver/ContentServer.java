// Stand-in for the app's content server (tours/catalog/guidebook/images/downloads/stats .example): makes its answers from the files in stubs/server/data.
package contentserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Serves HTTP/1.1 on 127.0.0.1, http on port 80 and https on 443, for the host names of
 * stubs/server/hosts, telling them apart by the Host header; one request per connection. It writes
 * header names exactly as given (the app matches "Set-Cookie", "Last-Modified" and "Content-Range"
 * case-sensitively, which the JDK's com.sun.net.httpserver, normalizing them, would break). Data
 * (system property contentserver.data, default stubs/server/data):
 * <ul>
 * <li>catalog/pack.xml, tree.xml, tour.xml: the catalogue; its version is a checksum of those files.</li>
 * <li>packets/NAME/key: the packet key (a test-only secret); packets/NAME/content/: the packet's files,
 * zipped flat on request, the media that resource.xml and tour_pois.xml name as audio, video or
 * fore/afterword enciphered with the key. The packet's version is a checksum of the key and content.</li>
 * <li>images/HOST/packets/NAME/, images/HOST/tours/ID/: the remote images, served as http://HOST/path.</li>
 * </ul>
 * The https certificate and its trust store are made by build/generate.sh in target/contentserver.
 */
public final class ContentServer {

    private static final String PASSWORD = "changeit";
    /**
     * A flag in the system properties: Robolectric loads a copy of this class in each sandbox, and
     * only one copy may hold the ports.
     */
    private static final String RUNNING = "contentserver.running";
    private static final Path DATA = Paths.get(System.getProperty("contentserver.data", "stubs/server/data"));
    private static final Path KEYSTORE = Paths.get(System.getProperty("contentserver.keystore",
            "target/contentserver/server.p12"));
    private static final Path STATS = Paths.get(System.getProperty("contentserver.stats",
            "target/contentserver-stats.txt"));
    private static final List<String> ENCIPHERED_TOUR_TAGS = Arrays.asList(
            "DirectHiAudioPath", "DirectBuyAudioPath", "BackHiAudioPath", "BackBuyAudioPath",
            "DirectHiAudioFileName", "DirectBuyAudioFileName", "BackHiAudioFileName", "BackBuyAudioFileName");
    private static final Map<Integer, String> REASONS = Map.of(200, "OK", 206, "Partial Content",
            400, "Bad Request", 403, "Forbidden", 404, "Not Found", 416, "Range Not Satisfiable",
            500, "Internal Server Error");
    private static final SecureRandom RANDOM = new SecureRandom();

    private static ServerSocket http;
    private static ServerSocket https;
    private static ExecutorService pool;
    /** The zip last built for each packet, kept while the packet's version stays, so ranges resume it. */
    private static final Map<String, Zip> zips = new HashMap<>();

    private static final class Zip {
        final int version;
        final byte[] bytes;
        final String lastModified;

        Zip(int version, byte[] bytes) {
            this.version = version;
            this.bytes = bytes;
            lastModified = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC));
        }
    }

    /** One request and its answer; request header names are lower-cased. */
    private static final class Exchange {
        boolean https;
        String path;
        String query;
        final Map<String, String> headers = new HashMap<>();
        byte[] body;
        final Map<String, String> responseHeaders = new LinkedHashMap<>();
        OutputStream out;
    }

    private ContentServer() {}

    /** Starts serving unless a server of this JVM already does. */
    public static void start() throws IOException {
        synchronized (System.getProperties()) {
            if (System.getProperty(RUNNING) != null) {
                return;
            }
            InetAddress loopback = InetAddress.getByName("127.0.0.1");
            http = ServerSocketFactory.getDefault().createServerSocket(80, 50, loopback);
            try {
                https = sslContext().getServerSocketFactory().createServerSocket(443, 50, loopback);
            } catch (IOException | GeneralSecurityException e) {
                http.close();
                throw new IOException("can't serve https: " + e, e);
            }
            pool = Executors.newCachedThreadPool(task -> {
                Thread thread = new Thread(task, "ContentServer");
                thread.setDaemon(true);
                return thread;
            });
            accept(http, false);
            accept(https, true);
            System.setProperty(RUNNING, "true");
        }
    }

    /** Stops the server this copy of the class started. */
    public static void stop() throws IOException {
        synchronized (System.getProperties()) {
            if (http != null) {
                http.close();
                https.close();
                pool.shutdown();
                http = null;
                https = null;
                System.clearProperty(RUNNING);
            }
        }
    }

    /** The file where each posted statistics record is appended as a line: time, login, device, data. */
    public static Path statsFile() {
        return STATS;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Content server stand-in serving http://127.0.0.1:80 and https://127.0.0.1:443 from "
                + DATA.toAbsolutePath());
        Thread.currentThread().join();
    }

    /**
     * The JDK's own TLS: Robolectric's Conscrypt, when first among the providers, breaks the JDK's
     * TLS (hence -Drobolectric.conscryptMode=OFF in the tests).
     */
    private static SSLContext sslContext() throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(KEYSTORE)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keys.init(keyStore, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private static void accept(ServerSocket server, boolean https) {
        pool.execute(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    pool.execute(() -> serve(socket, https));
                } catch (IOException e) {
                    // closed by stop(), or a failed accept: the loop decides
                }
            }
        });
    }

    private static void serve(Socket socket, boolean https) {
        try (Socket s = socket) {
            s.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            String requestLine = line(in);
            if (requestLine == null) {
                return;
            }
            String[] request = requestLine.split(" ");
            Exchange exchange = new Exchange();
            exchange.https = https;
            exchange.out = s.getOutputStream();
            URI uri = URI.create(request[1]);
            exchange.path = uri.getPath();
            exchange.query = uri.getRawQuery();
            for (String header = line(in); header != null && !header.isEmpty(); header = line(in)) {
                int colon = header.indexOf(':');
                exchange.headers.put(header.substring(0, colon).trim().toLowerCase(Locale.ROOT),
                        header.substring(colon + 1).trim());
            }
            if ("100-continue".equalsIgnoreCase(exchange.headers.get("expect"))) {
                exchange.out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                exchange.out.flush();
            }
            String length = exchange.headers.get("content-length");
            exchange.body = in.readNBytes(length == null ? 0 : Integer.parseInt(length));
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                exchange.responseHeaders.clear();
                send(exchange, 500, null, new byte[0]);
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    /** A request or header line without its CRLF; null at the end of the stream. */
    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b == -1) {
                return null;
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    private static void handle(Exchange exchange) throws Exception {
        String host = String.valueOf(exchange.headers.get("host")).replaceFirst(":\\d+$", "");
        String path = exchange.path;
        Map<String, String> form = form(exchange);
        switch ((exchange.https ? "https://" : "http://") + host + path) {
            case "http://tours.example/info":
                xml(exchange, "<hash><list>" + version(DATA.resolve("catalog")) + "</list></hash>");
                break;
            case "http://catalog.example/pack":
            case "http://catalog.example/tree":
            case "http://catalog.example/tour":
                send(exchange, 200, "text/xml; charset=utf-8", Files.readAllBytes(DATA.resolve("catalog" + path + ".xml")));
                break;
            case "http://guidebook.example/info":
                Path packet = packet(form);
                if (packet == null) {
                    send(exchange, 404, null, new byte[0]);
                } else {
                    xml(exchange, "<hash><version>" + version(packet) + "</version></hash>");
                }
                break;
            case "http://guidebook.example/pack_resources":
                resources(exchange, "packets/" + name(form.get("package")));
                break;
            case "http://guidebook.example/tour_resources":
                resources(exchange, "tours/" + name(form.get("tour")));
                break;
            case "https://downloads.example/content":
                content(exchange, form);
                break;
            case "https://stats.example/addstat":
                stats(exchange, form);
                break;
            default:
                image(exchange, host, path);
        }
    }

    /** The form fields of the url-encoded body and of the query. */
    private static Map<String, String> form(Exchange exchange) {
        String body = new String(exchange.body, StandardCharsets.UTF_8);
        Map<String, String> form = new HashMap<>();
        for (String pair : (body + "&" + (exchange.query == null ? "" : exchange.query)).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    /** A packet's name as the app sends it ("sample"), also taken in full ("com.Melrario.sample"); "" if unusable. */
    private static String name(String value) {
        String name = value == null ? "" : value.substring(value.lastIndexOf('.') + 1);
        return name.matches("\\w+") ? name : "";
    }

    /** The packet's data folder, or null for an unknown packet. */
    private static Path packet(Map<String, String> form) {
        String name = name(form.get("package"));
        Path dir = DATA.resolve("packets").resolve(name);
        return !name.isEmpty() && Files.isRegularFile(dir.resolve("key")) ? dir : null;
    }

    /** A checksum of every file under dir (names and bytes): it changes whenever they do. */
    private static int version(Path dir) throws IOException {
        CRC32 crc = new CRC32();
        for (Path file : files(dir, Integer.MAX_VALUE)) {
            crc.update(dir.relativize(file).toString().getBytes(StandardCharsets.UTF_8));
            crc.update(Files.readAllBytes(file));
        }
        return (int) (crc.getValue() & 0x7fffffff);
    }

    private static List<Path> files(Path dir, int depth) throws IOException {
        if (!Files.isDirectory(dir)) {
            return new ArrayList<>();
        }
        try (Stream<Path> walk = Files.walk(dir, depth)) {
            return walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
    }

    /** The list of every image under images/HOST/sub, each as HOST/sub/file. */
    private static void resources(Exchange exchange, String sub) throws IOException {
        StringBuilder xml = new StringBuilder("<resources>");
        List<Path> hosts;
        try (Stream<Path> list = Files.list(DATA.resolve("images"))) {
            hosts = list.filter(Files::isDirectory).sorted().collect(Collectors.toList());
        }
        for (Path host : hosts) {
            for (Path file : files(host.resolve(sub), 1)) {
                xml.append("<resource><path>").append(host.getFileName()).append('/').append(sub).append('/')
                        .append(file.getFileName()).append("</path></resource>");
            }
        }
        xml(exchange, xml.append("</resources>").toString());
    }

    /** http://HOST/path from images/HOST/path. */
    private static void image(Exchange exchange, String host, String path) throws IOException {
        Path root = DATA.resolve("images").resolve(host.isEmpty() ? "-" : host).normalize();
        Path file = root.resolve(path.substring(1)).normalize();
        if (exchange.https || !file.startsWith(root) || !Files.isRegularFile(file)) {
            send(exchange, 404, null, new byte[0]);
        } else {
            send(exchange, 200, URLConnection.guessContentTypeFromName(file.toString()), Files.readAllBytes(file));
        }
    }

    /**
     * The packet's zip, with its key enciphered for the device in Set-Cookie. A Range "bytes=N-" is
     * answered from N while IfRange (or If-Range), when sent, equals the zip's Last-Modified.
     */
    private static void content(Exchange exchange, Map<String, String> form) throws Exception {
        Path packet = packet(form);
        String device = form.get("device");
        if (device == null || form.get("login") == null) {
            send(exchange, 403, null, new byte[0]);
            return;
        }
        if (packet == null) {
            send(exchange, 404, null, new byte[0]);
            return;
        }
        Zip zip = zip(packet);
        String key = key(packet);
        exchange.responseHeaders.put("Set-Cookie",
                Base64.getEncoder().encodeToString(encipher(device, key.getBytes(StandardCharsets.UTF_8))));
        exchange.responseHeaders.put("Last-Modified", zip.lastModified);
        exchange.responseHeaders.put("Accept-Ranges", "bytes");
        String range = exchange.headers.get("range");
        String ifRange = exchange.headers.get("ifrange");
        if (ifRange == null) {
            ifRange = exchange.headers.get("if-range");
        }
        int length = zip.bytes.length;
        if (range == null || !range.startsWith("bytes=") || (ifRange != null && !ifRange.equals(zip.lastModified))) {
            send(exchange, 200, "application/zip", zip.bytes);
            return;
        }
        String[] bounds = range.substring("bytes=".length()).split("-", 2);
        int from = Integer.parseInt(bounds[0].trim());
        int to = bounds.length < 2 || bounds[1].trim().isEmpty() ? length - 1
                : Math.min(Integer.parseInt(bounds[1].trim()), length - 1);
        if (from > to) {
            exchange.responseHeaders.put("Content-Range", "bytes */" + length);
            send(exchange, 416, null, new byte[0]);
        } else {
            exchange.responseHeaders.put("Content-Range", "bytes " + from + "-" + to + "/" + length);
            send(exchange, 206, "application/zip", Arrays.copyOfRange(zip.bytes, from, to + 1));
        }
    }

    private static String key(Path packet) throws IOException {
        return new String(Files.readAllBytes(packet.resolve("key")), StandardCharsets.UTF_8).trim();
    }

    private static synchronized Zip zip(Path packet) throws Exception {
        String name = packet.getFileName().toString();
        int version = version(packet);
        Zip zip = zips.get(name);
        if (zip == null || zip.version != version) {
            zip = new Zip(version, zipContent(packet.resolve("content"), key(packet)));
            zips.put(name, zip);
        }
        return zip;
    }

    /** The content folder's files as a flat zip, the enciphered media as IV + cipher text. */
    private static byte[] zipContent(Path content, String key) throws Exception {
        Set<String> enciphered = new HashSet<>();
        Document resources = xml(content.resolve("resource.xml"));
        NodeList list = resources.getElementsByTagName("resource");
        for (int i = 0; i < list.getLength(); i++) {
            Element resource = (Element) list.item(i);
            String type = text(resource, "Type");
            if ("1".equals(type) || "2".equals(type)) {
                enciphered.add(text(resource, "Path"));
            }
        }
        Document tourPois = xml(content.resolve("tour_pois.xml"));
        for (String tag : ENCIPHERED_TOUR_TAGS) {
            NodeList names = tourPois.getElementsByTagName(tag);
            for (int i = 0; i < names.getLength(); i++) {
                enciphered.add(names.item(i).getTextContent().trim());
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Path file : files(content, 1)) {
                String name = file.getFileName().toString();
                byte[] data = Files.readAllBytes(file);
                zip.putNextEntry(new ZipEntry(name));
                zip.write(enciphered.contains(name) ? encipher(key, data) : data);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static Document xml(Path file) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile());
    }

    private static String text(Element element, String tag) {
        NodeList list = element.getElementsByTagName(tag);
        return list.getLength() == 0 ? null : list.item(0).getTextContent().trim();
    }

    /**
     * AES-128/CBC/PKCS5Padding, the key being the first 16 bytes of SHA-256 over the secret's UTF-8
     * bytes; the result is 16 random IV bytes then the cipher text.
     */
    private static byte[] encipher(String secret, byte[] plain) throws GeneralSecurityException {
        byte[] iv = new byte[16];
        RANDOM.nextBytes(iv);
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hash, 0, 16, "AES"), new IvParameterSpec(iv));
        byte[] text = cipher.doFinal(plain);
        byte[] out = Arrays.copyOf(iv, 16 + text.length);
        System.arraycopy(text, 0, out, 16, text.length);
        return out;
    }

    /** Keeps the posted record as a line of the stats file. */
    private static void stats(Exchange exchange, Map<String, String> form) throws IOException {
        if (form.get("login") == null || form.get("device") == null || form.get("data") == null) {
            send(exchange, 400, null, new byte[0]);
            return;
        }
        String line = Instant.now() + "\t" + form.get("login") + "\t" + form.get("device") + "\t" + form.get("data") + "\n";
        synchronized (ContentServer.class) {
            Files.createDirectories(STATS.toAbsolutePath().getParent());
            Files.write(STATS, line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        send(exchange, 200, null, new byte[0]);
    }

    private static void xml(Exchange exchange, String xml) throws IOException {
        send(exchange, 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
    }

    /** Every answer carries Content-Length, and the connection closes after it. */
    private static void send(Exchange exchange, int code, String type, byte[] body) throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(code).append(' ').append(REASONS.get(code)).append("\r\n");
        if (type != null) {
            exchange.responseHeaders.put("Content-Type", type);
        }
        exchange.responseHeaders.put("Content-Length", String.valueOf(body.length));
        exchange.responseHeaders.put("Connection", "close");
        for (Map.Entry<String, String> header : exchange.responseHeaders.entrySet()) {
            head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        }
        exchange.out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
        exchange.out.write(body);
        exchange.out.flush();
    }
}
