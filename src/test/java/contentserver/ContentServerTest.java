/*
 * Starts ContentServer once for the class, then calls it by host name with the same clients the
 * app uses: HttpURLConnection for the catalogue version and Apache DefaultHttpClient over HTTPS
 * for a packet. The packet test runs one flow: fetch the whole zip, recover the packet key from
 * the Set-Cookie header using the device id, and compare zip entries with the packet's files on
 * disk. It then replays the Last-Modified value to fetch the zip again from byte 100. Both tests
 * rely only on the server started in startServer.
 */
package contentserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.Melrario.service.Crypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The content server stand-in over real HTTP(S), reached by host name through the test JVM's settings
 * (hosts file, trust store) inside Robolectric's sandbox, with the clients the app uses.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentServerTest {
    /**
     * Sent as the device form field and also used as the Crypto.decode key for the cookie, so the
     * server must encode the packet key with this same id.
     */
    private static final String DEVICE = "0123456789abcdef";

    /**
     * Runs once before any test in the class, so both tests share one running server.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        ContentServer.start();
    }

    @Test
    public void catalogueVersionOverHttpByName() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://tours.example/info").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        assertEquals(200, connection.getResponseCode());
        byte[] body = read(connection.getInputStream());
        // getContentLength gives -1 when no Content-Length header is sent, so this passes only if
        // the server states the exact body length.
        assertEquals(connection.getContentLength(), body.length);
        // matches needs the whole body to fit, so "<hash><list>12</list></hash>" passes but a
        // trailing newline or any whitespace fails.
        assertTrue(new String(body, StandardCharsets.UTF_8).matches("<hash><list>\\d+</list></hash>"));
        // Asserts that a name other than the server's hosts does not resolve in this environment.
        assertThrows(UnknownHostException.class, () -> InetAddress.getByName("example.com"));
    }

    @Test
    public void packetZipOverHttpsWithItsKeyForTheDevice() throws Exception {
        HttpResponse response = postContent(null);
        assertEquals(200, response.getStatusLine().getStatusCode());
        byte[] zip = EntityUtils.toByteArray(response.getEntity());
        assertEquals(response.getEntity().getContentLength(), zip.length);

        // The cookie value is Base64 text; after Base64 decoding, Crypto.decode with DEVICE must
        // give the packet key as UTF-8.
        String cookie = response.getFirstHeader("Set-Cookie").getValue();
        String key = new String(Crypto.decode(DEVICE, Base64.getDecoder().decode(cookie)), StandardCharsets.UTF_8);
        String content = "stubs/server/data/packets/sample/";
        // The key file is trimmed, so a trailing newline in it does not break the comparison.
        assertEquals(new String(Files.readAllBytes(Paths.get(content, "key")), StandardCharsets.UTF_8).trim(), key);

        Map<String, byte[]> entries = unzip(zip);
        // containsAll allows extra entries, such as the two wav files checked below.
        assertTrue(entries.keySet().containsAll(Arrays.asList(
                "poi.xml", "tour_pois.xml", "resource.xml", "tours.xml", "phrases.xml", "map.map")));
        // XML entries are stored unchanged, but the wav entries are encoded with the packet key
        // and must decode back to the source files byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get(content, "content/poi.xml")), entries.get("poi.xml"));
        assertArrayEquals(Files.readAllBytes(Paths.get(content, "content/town_hall.wav")),
                Crypto.decode(key, entries.get("town_hall.wav")));
        assertArrayEquals(Files.readAllBytes(Paths.get(content, "content/tour_start.wav")),
                Crypto.decode(key, entries.get("tour_start.wav")));

        // Resumes with Range bytes=100- and the earlier Last-Modified value; for a 5000-byte zip
        // the expected Content-Range is "bytes 100-4999/5000", and the body is the zip from offset
        // 100 on.
        HttpResponse rest = postContent(response.getFirstHeader("Last-Modified").getValue());
        assertEquals(206, rest.getStatusLine().getStatusCode());
        assertEquals("bytes 100-" + (zip.length - 1) + "/" + zip.length, rest.getFirstHeader("Content-Range").getValue());
        assertArrayEquals(Arrays.copyOfRange(zip, 100, zip.length), EntityUtils.toByteArray(rest.getEntity()));
    }

    /** POSTs as ZipDlTask does; with lastModified, resumes from byte 100. */
    private static HttpResponse postContent(String lastModified) throws Exception {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("login", "tester@example.com"));
        params.add(new BasicNameValuePair("device", DEVICE));
        params.add(new BasicNameValuePair("package", "sample"));
        HttpPost post = new HttpPost("https://downloads.example/content");
        post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        if (lastModified != null) {
            post.addHeader("Range", "bytes=100-");
            post.addHeader("IfRange", lastModified);
        }
        return new DefaultHttpClient().execute(post);
    }

    /**
     * If two entries share a name, the later one replaces the earlier in the map.
     */
    private static Map<String, byte[]> unzip(byte[] zip) throws Exception {
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                // ZipInputStream reports end of stream at the end of the current entry, so read
                // gets only this entry's bytes.
                entries.put(entry.getName(), read(in));
            }
        }
        return entries;
    }

    /**
     * Reads until end of stream and leaves the stream open, so the caller keeps ownership of
     * closing it.
     */
    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}
