/*
 * Builds a Runnable that asks a server for a packet's current version and hands the packet and the
 * resulting Version to a QCall. The request parameters, the device security params plus the
 * packet's package name, are built once when the Runnable is made, so running it again does not
 * add the package name twice. Each run starts a new download task, and its completion always
 * queues the listener with some Version, marked invalid when loading or parsing did not succeed.
 */
package com.Melrario.loaders;

import android.content.Context;
import android.util.Log;

import com.Melrario.dao.Packet;
import com.Melrario.dao.Version;
import com.Melrario.service.UpdatesChecker;
import com.Melrario.xml.VersionCodeParserHandler;
import com.Melrario.xml.XmlPacketsParser;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.raldarix.ticker.core.QCall;

public class VersionCodeLoaderGenerator {

    public static final String TAG = UpdatesChecker.TAG;

    public static Runnable getVersionCodeLoader(Context context, final Packet packet, final QCall onLoadListener) {
        final List<NameValuePair> params = DeviceDataGetter.getSecurityPostParams(context);
        params.add(new
                BasicNameValuePair("package", packet.getPacketPackage()));
        Runnable task = new Runnable() {
            public void run() {
                BaseHttpDownloadTask loaderTask = new BaseHttpDownloadTask("http://guidebook.example/info", params) {
                    @Override
                    protected void onPostExecute(Long result) {
                        Version version = null;
                        // Only a download whose byte count equals the reported stream length is
                        // parsed; anything else leaves version null.
                        if (result == getStreamLength()) {
                            Log.i(TAG, "Version code data loaded successfully");
                            VersionCodeParserHandler handler = new VersionCodeParserHandler();
                            try {
                                byte[] data = getLoadedData();
                                XmlPacketsParser.parsePacket(new ByteArrayInputStream(data), handler, true);
                                try {
                                    // The first parsed element is taken as the packet's version.
                                    version = handler.getElements().get(0);
                                } catch (IndexOutOfBoundsException ex) {
                                    Log.w(TAG, "Server has respond incorrectly to the package version request");
									// A response that parses but holds no element gets a Version
									// of Integer.MIN_VALUE flagged invalid, distinct from the
									// default Version used below for failed loads or parses.
									version = new Version(Integer.MIN_VALUE).setInvalid(true);
                                }
                                Log.i(TAG, "Version code was parsed: version " + version.getNative());
                            } catch (XmlPacketsParser.ParseException e) {
                                e.printStackTrace();
                                Log.w(TAG, "Version code was not parsed correctly - version will remain unmodified");
                            }
                        } else {
                            Log.w(TAG, "Could not load version code");
                        }
						// Reached after a load failure or a ParseException, so the listener never
						// receives null.
						if (version == null) {
							version = new Version();
							version.setInvalid(true);
						}
                        // Runs on every outcome, so the caller hears of failed checks as well as
                        // successful ones.
                        onLoadListener.args(packet, version).queue();
                    }
                };
                loaderTask.execute();
            }
        };
        return task;
    }
}
