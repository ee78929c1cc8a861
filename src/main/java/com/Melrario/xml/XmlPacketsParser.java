/*
 * Runs a SAX parse of an XML stream into a caller-supplied handler, either at once on the calling
 * thread or on one Ticker shared by all non-blocking parses. The ticker, its thread and an
 * interrupt template are static and are created on the first non-blocking call. Each background
 * parse queues, in order, a timed interrupt of the ticker, the installation of its own exception
 * listener and the parse itself. Failures there mark the handler FAILED instead of reaching the
 * caller.
 */
package com.Melrario.xml;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.raldarix.ticker.core.QCall;
import org.raldarix.ticker.core.Ticker;
import org.raldarix.ticker.util.Listener;
import org.raldarix.ticker.util.Util;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class XmlPacketsParser {
    private static final String TAG = "PersonalGuide";
    private static Ticker mTicker;
    private static QCall tickerDisableDefferedCall;
    private static final int tickerDisableDelay = 30000;

    public static class ParseException extends Exception {
        private static final long serialVersionUID = 6282998346296521194L;

        public ParseException(String explanation) {
            super(explanation);
        }
    }

    public static <T extends AbstractHandler<?>> T parsePacket(InputStream xml, T handler, boolean blocking) throws ParseException {
        // Final copy so the anonymous listener below can refer to the handler.
        final AbstractHandler<?> mHandler = handler;

        try {
            // A null stream is only logged, and the handler comes back unparsed with no exception.
            if (xml == null) {
                Log.w(TAG, "XmlPacketsParser: null input stream was given");
                return handler;
            }

            // A new factory, parser and reader are made on every call, so each queued parse runs
            // on its own XMLReader.
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();

            // external entities are never fetched, they resolve to empty input
            xr.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });

            xr.setContentHandler(handler);

            if (blocking)
                xr.parse(new InputSource(xml));
            else {
                // Each parse reports failures to its own handler. The listener is installed on the
                // ticker thread right before that parse runs.
                final Listener exceptionListener = new Listener("onException") {
                    public Ticker.OnExceptionAction onException(Exception e) {
                        Log.w(TAG, String.format("Parser has encountered a problem: \"%s\" with handler class: \"%s\"", e.getMessage(), mHandler.getClass()));
                        mHandler.setParseResult(AbstractHandler.ParseResult.FAILED);
                        return Ticker.OnExceptionAction.SKIP;
                    }
                };
                // The no-argument Ticker constructor registers itself as default when no default
                // exists yet, so this ticker may also become Ticker.getDefault().
                if (mTicker == null) {
                    mTicker = new Ticker();
                    tickerDisableDefferedCall = Util.QCall(mTicker, mTicker, "interrupt");
                    mTicker.setExceptionHandler(exceptionListener);
                    new Thread(mTicker, "XmlParserTickerThread").start();
                }

                // Disables the template, then queues a clone of it that calls interrupt on the
                // ticker tickerDisableDelay (30000) ms from now, ending the ticker loop after that
                // pass.
                tickerDisableDefferedCall.setDisabled();
                tickerDisableDefferedCall.clone().queue(tickerDisableDelay);
                handler.setTicker(mTicker);

                Util.QCall(mTicker, mTicker, "setExceptionHandler")
                    .queue(exceptionListener);
                Util.QCall(mTicker, xr, "parse")
                    .queue(new InputSource(xml));

                // If an earlier interrupt has stopped the loop, a new thread runs the same Ticker;
                // run clears the flag, and the calls just queued are still in its queue.
                if (mTicker.isInterrupted())
                    new Thread(mTicker, "XmlParserTickerThread").start();
            }
        } catch (ParserConfigurationException pce) {
            Log.w(TAG, "sax config error", pce);
            throw new ParseException("ParserConfiguration error");
        } catch (SAXException se) {
            Log.w(TAG, "sax parse error", se);
            throw new ParseException("SAXException error: " + se.getMessage());
        } catch (IOException ioe) {
            Log.w(TAG, "sax parse io error", ioe);
            throw new ParseException("SAXException error: " + ioe.getMessage());
        }

        return handler;
    }

}
