// Stand-in for Android's default SAX parser factory (set by -Djavax.xml.parsers.SAXParserFactory in tests): like Android's, its parsers report local names, as the app's handlers expect.
package platform;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * Android's parsers process namespaces unless told otherwise, so startElement gets the local name;
 * the JDK's default factory does not, and hands an empty local name. This one is the JDK's, namespace
 * aware by default.
 */
public class AndroidSAXParserFactory extends SAXParserFactory {

    private final SAXParserFactory jdk = SAXParserFactory.newDefaultInstance();

    public AndroidSAXParserFactory() {
        setNamespaceAware(true);
    }

    @Override
    public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
        jdk.setNamespaceAware(isNamespaceAware());
        jdk.setValidating(isValidating());
        return jdk.newSAXParser();
    }

    @Override
    public void setFeature(String name, boolean value)
            throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        jdk.setFeature(name, value);
    }

    @Override
    public boolean getFeature(String name)
            throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        return jdk.getFeature(name);
    }
}
