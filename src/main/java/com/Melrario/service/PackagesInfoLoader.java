/*
 * Downloads three catalog documents in parallel, each on its own thread run by its own Ticker, and
 * stores the response bodies in a loader that is returned to the caller at once. A shared counting
 * listener starts at three and calls OnLoadCompleteListener.onLoadCompleted when the last download
 * decrements it to zero. The getters are therefore meaningful only after that callback, and a
 * failed download leaves its field null but still counts.
 */
package com.Melrario.service;

import android.net.Proxy;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.raldarix.ticker.annotation.Async;
import org.raldarix.ticker.core.QCall;
import org.raldarix.ticker.core.Ticker;
import org.raldarix.ticker.util.Listener;

public class PackagesInfoLoader {
	public static final String PACKAGES_ADDR = "http://catalog.example/pack",
			CATEGORIES_ADDR = "http://catalog.example/tree",
			EXCURSIONS_ADDR = "http://catalog.example/tour"; 
	
	public static final String LOAD_INFO = "_loadInfo";
	/**
	 * Raw response bodies, each null until its download succeeds.
	 */
	private String packages, tree, tours;
	
	private OnLoadCompleteListener loadCompleteListener;
	
	public String getPackages() { return packages; }
	public String getCategories() { return tree; }
	public String getExcursions() { return tours; }
	
	private PackagesInfoLoader() {}
	
	@Async(alias=LOAD_INFO)
	public static PackagesInfoLoader loadInfo(OnLoadCompleteListener loadCompleteListener) {
		final PackagesInfoLoader loader = new PackagesInfoLoader();
		loader.setLoadCompleteListener(loadCompleteListener);
		final Ticker packagesLoader = new Ticker();
		final Ticker categoriesLoader = new Ticker();
		final Ticker excursionsLoader = new Ticker();
		
		// notifies the listener once all three loads have finished
		final QCall loadCompleteLatch = new Listener() {
			// Remaining downloads; the third exec brings it to 0 and fires the callback, and
			// nothing fires if no listener is set at that moment.
			private int latch = 3;
			@Override
			public void onListen() {
				latch--;
				if(latch == 0 && loader.loadCompleteListener != null) {
					loader.loadCompleteListener.onLoadCompleted(loader);
				}
			}
		};
		
		// load packages
		new Listener(packagesLoader) {
			@Override
			public void onListen() {
				// loadXml returns null on any error, so the counter still advances and a failed
				// download never holds back completion.
				loader.packages = loadXml(PACKAGES_ADDR);
				Log.i(BrowserDataService.TAG, "packages xml loaded");
				loadCompleteLatch.exec();
				packagesLoader.interrupt();
			}
		}.queue();
		
		//load categories
		new Listener(categoriesLoader) {
			@Override
			public void onListen() {
				loader.tree = loadXml(CATEGORIES_ADDR);
				Log.i(BrowserDataService.TAG, "categories xml loaded");
				loadCompleteLatch.exec();
				categoriesLoader.interrupt();
			}
		}.queue();
		
		// load excursions
		new Listener(excursionsLoader) {
			@Override
			public void onListen() {
				loader.tours = loadXml(EXCURSIONS_ADDR);
				Log.i(BrowserDataService.TAG, "excursions xml loaded");
				loadCompleteLatch.exec();
				excursionsLoader.interrupt();
			}
		}.queue();
		
		// All tasks are queued before the Tickers start, each run as the Runnable of a dedicated
		// named thread.
		new Thread(packagesLoader, "PackagesLoaderThread").start();
		new Thread(categoriesLoader, "CategoriesLoaderThread").start();
		new Thread(excursionsLoader, "ExcursionsLoaderThread").start();
		
		return loader;
	}
	
	/**
	 * Returns the body decoded as UTF-8, or null on a non-200 status, a malformed URL or an I/O
	 * error.
	 */
	private static String loadXml(String addr) {
		String result = null;
		try {
			URL url = new URL(addr);
			// Uses the system HTTP proxy reported by android.net.Proxy when its port is positive;
			// otherwise connects directly.
			int portOfProxy = Proxy.getDefaultPort();
			String userAgentStr = "MyAndroid/1.6";
			URLConnection connection = null;
			if (portOfProxy > 0) {
				java.net.Proxy proxyDef = new java.net.Proxy(java.net.Proxy.Type.HTTP, 
						new InetSocketAddress(Proxy.getDefaultHost(), portOfProxy));
				connection = url.openConnection(proxyDef);
			} else {
				connection = url.openConnection();
			}
			HttpURLConnection httpUrlConnection = (HttpURLConnection) connection; 
			// Sent as a form-encoded POST with output enabled, though no request body is written
			// before connect.
			httpUrlConnection.setRequestMethod("POST");
			httpUrlConnection.setRequestProperty("User-Agent", userAgentStr);
			httpUrlConnection.setRequestProperty("Content-Language", "ru-RU");
			httpUrlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			httpUrlConnection.setDoOutput(true);
			httpUrlConnection.setDoInput(true);
			httpUrlConnection.connect();
			
			if(httpUrlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
			    InputStream in = httpUrlConnection.getInputStream();
			    try {
			    InputStreamReader isr = new InputStreamReader(in, "UTF-8");
			    int numCharsRead;
			    char[] charArray = new char[8192];
			    StringBuilder sb = new StringBuilder();
			    // Reads 8192-character chunks until read returns -1 at end of stream.
			    while ((numCharsRead = isr.read(charArray)) > 0) {
			        sb.append(charArray, 0, numCharsRead);
			    }
			    result = new String(sb.toString());
			    } finally {
			        // Nested finally makes sure disconnect runs even if closing the stream throws.
			        try {
			            in.close();
			        } finally {
			            httpUrlConnection.disconnect();
			        }
			    }
			} else {
				// Any non-200 status only logs and disconnects, leaving result null.
				Log.w(BrowserDataService.TAG, "Server does not respond");
				httpUrlConnection.disconnect();
			}
			
		} catch (MalformedURLException e) {
			Log.w(BrowserDataService.TAG, "MalformedURLException: " + e.getMessage());
		} catch (IOException e) {
			Log.w(BrowserDataService.TAG, "IOException: " + e.getMessage());
		}
		
		return result;
	}

	public OnLoadCompleteListener getLoadCompleteListener() {
		return loadCompleteListener;
	}

	public void setLoadCompleteListener(OnLoadCompleteListener loadCompleteListener) {
		this.loadCompleteListener = loadCompleteListener;
	}
	
	/**
	 * Called once, from whichever download thread brings the shared count to zero.
	 */
	public static interface OnLoadCompleteListener {
		void onLoadCompleted(PackagesInfoLoader loader);
	}
}
