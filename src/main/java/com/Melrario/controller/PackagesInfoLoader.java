/*
 * Fetches two XML documents, packages and categories, over HTTP on two separate worker threads and
 * hands the finished loader to a listener. loadInfo builds the loader, queues one task on each of
 * two Ticker objects, starts a thread for each, and returns at once with both fields still null.
 * Each task stores its result in the shared loader and then calls a shared two-count latch. Only
 * the second call reaches zero and fires onLoadCompleted, so the listener runs once, on whichever
 * worker thread finished last.
 */
package com.Melrario.controller;

import android.net.Proxy;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;

import org.raldarix.ticker.annotation.Async;
import org.raldarix.ticker.core.QCall;
import org.raldarix.ticker.core.Ticker;
import org.raldarix.ticker.util.Listener;

/**
 * Loader class for async loading of packages xml
 *
 */
public class PackagesInfoLoader {


	public static final String PACKAGES_ADDR = "http://catalog.example/pack";
	public static final String CATEGORIES_ADDR = "http://catalog.example/tree";

	/**
	 * Written by the packages worker thread. Null until that load finishes, and stays null if the
	 * request failed or the server did not answer with HTTP 200.
	 */
	private String packages;
	/**
	 * Written by the categories worker thread, under the same null rules as packages.
	 */
	private String tree;
	private OnLoadCompleteListener loadCompleteListener;

	private PackagesInfoLoader () {
	}

    /**
     *
     * @return Xml loaded
     */
	public String getPackages() {
		return packages;
	}

    /**
     *
     * @return Xml loaded
     */
	public String getCategories() {
		return tree;
	}

    public static final String LOAD_INFO = "_loadInfo";

	/**
	 * Returns before any network work is done, so callers must wait for onLoadCompleted before
	 * reading getPackages or getCategories.
	 */
	@Async(alias=LOAD_INFO)
	public static PackagesInfoLoader loadInfo (OnLoadCompleteListener loadCompleteListener) {
		final PackagesInfoLoader loader = new PackagesInfoLoader();
		loader.setLoadCompleteListener(loadCompleteListener);
		
		Ticker packagesLoader = new Ticker();
		Ticker categoriesLoader = new Ticker();
		
		// notifies the listener once both xml parts are loaded
		QCall loadCompleteLatch = new Listener() {
			// One count per XML part. It reaches zero only after both tasks have called exec,
			// whether or not their loads succeeded.
			private int latch = 2;

			@Override
			public synchronized void onListen() {
				latch--;
				// The listener field is read at completion time, so a listener set through
				// setLoadCompleteListener after loadInfo returns is still notified. A null
				// listener means completion passes silently.
				if (latch == 0 && loader.loadCompleteListener != null) {
					loader.loadCompleteListener.onLoadCompleted(loader);
				}
			}
		};

		new Listener(packagesLoader) {

			@Override
			public void onListen() {
				// A failed load stores null here but still counts down the latch, so the listener
				// also fires when a part is missing.
				loader.packages = loadXml(PackagesInfoLoader.PACKAGES_ADDR);
				Log.i("PersonalGuide", "packages xml loaded");
				loadCompleteLatch.exec();
				packagesLoader.interrupt();
			}
		}.queue();
		
		new Listener (categoriesLoader) {

			@Override
			public void onListen() {
				loader.tree = loadXml(PackagesInfoLoader.CATEGORIES_ADDR);
				Log.i("PersonalGuide", "categories xml loaded");
				loadCompleteLatch.exec();
				categoriesLoader.interrupt();
			}
		}.queue();

		// Each Ticker is run as the Runnable of its own named thread. Both downloads therefore
		// proceed in parallel.
		new Thread(packagesLoader, "PackagesLoaderThread").start();
		new Thread(categoriesLoader, "CategoriesLoaderThread").start();

		return loader;
	}


	/**
	 * Method loads xml string from the given address
	 */
	private static String loadXml (String addr) {
		// Stays null on a malformed URL, an IOException, or a response code other than 200.
		String result = null;
		try {
			URL url = new URL(addr);

			// A positive default proxy port from the Android settings sends the request through
			// that HTTP proxy. Otherwise the connection is made directly.
			int portOfProxy = Proxy.getDefaultPort();
			HttpURLConnection conn = portOfProxy > 0 ?
					(HttpURLConnection) url.openConnection(new java.net.Proxy(java.net.Proxy.Type.HTTP,
                            new InetSocketAddress(Proxy.getDefaultHost(), portOfProxy))) :
					(HttpURLConnection) url.openConnection();

			try {
			conn.setRequestMethod("POST");
			conn.setRequestProperty("User-Agent", "MyAndroid/1.6");
			conn.setRequestProperty("Content-Language", "ru-RU");
			conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
			// Output is enabled for the POST, but no request body is written before connect.
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.connect();

			int responsecode = conn.getResponseCode();

			// Only an exact 200 response is read. Any other code, redirects included, is logged
			// and yields null.
			if (responsecode == HttpURLConnection.HTTP_OK)
			{
		        InputStream in = conn.getInputStream();
		        // The body is decoded as UTF-8 whatever charset the server declares, and read in
		        // chunks of 8192 characters.
		        InputStreamReader isr = new InputStreamReader(in, "UTF-8");
		        StringBuilder data = new StringBuilder();
		        char[] cdata = new char[8192];
		        int len;
		        try {
		        while (-1 != (len = isr.read(cdata))) {
                    data.append(cdata, 0, len);
		        }
		        } finally {
		            isr.close();
		        }
		        result = new String(data.toString());
			}
			else
			{
				Log.w("PersonalGuide", "Server does not respond");
			}
			} finally {
				// Runs whether the body was read, the code was rejected or an IOException was
				// thrown, so the connection is released in every case.
				conn.disconnect();
			}

		} catch (MalformedURLException e) {
			Log.w("PersonalGuide", "MalformedURLException: " + e.getMessage());
		} catch (IOException e) {
			Log.w("PersonalGuide", "IOException: " + e.getMessage());
		}

		return result;
	}


	public OnLoadCompleteListener getLoadCompleteListener() {
		return loadCompleteListener;
	}

	public void setLoadCompleteListener(
			OnLoadCompleteListener loadCompleteListener) {
		this.loadCompleteListener = loadCompleteListener;
	}


	/**
	 * Listener of the completed event of the both xml parts of the project.
	 */
	public static interface OnLoadCompleteListener {
		
		/**
		 * Called on a worker thread, not on the UI thread, so implementations must post any view
		 * updates themselves.
		 */
		public void onLoadCompleted (PackagesInfoLoader loader);
		
	}

}
