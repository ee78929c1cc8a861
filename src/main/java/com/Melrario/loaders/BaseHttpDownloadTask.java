/*
 * Sends a form-encoded POST to a configured URL on a background thread, retrying up to three
 * times, and reads the whole response body into memory. createRequest, handleResponse and
 * executeInBackground are hooks for subclasses: the first builds the request, the second sees each
 * response before its body is read, and the third runs after the attempts end, with the byte
 * count. The result is the number of bytes read, or -1 if no attempt completed; getLoadedData
 * returns the body.
 */
package com.Melrario.loaders;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

abstract public class BaseHttpDownloadTask extends AsyncTask<Void, Integer, Long> {
	public static final String TAG = BaseHttpDownloadTask.class.getSimpleName();
	public static final int HTTP_CONNECTION_TIMEOUT_DEFAULT = 12000;
	public static final int CONNECTION_RETRY_COUNT = 3;

	private String url;
	private List<NameValuePair> params;
	/**
	 * Content length of the latest response. HttpEntity reports a negative value when the length
	 * is unknown.
	 */
	private long streamLength;
	/**
	 * Stays an empty array until a download completes.
	 */
	private byte[] loadedData;
	
	public BaseHttpDownloadTask() {
		loadedData = new byte[]{};
		params = new ArrayList<NameValuePair>();		
	}
	
	public BaseHttpDownloadTask(String url, List<NameValuePair> params) {
		loadedData = new byte[]{};
		this.url = url;
		// Stores the given list itself, so setParams later clears and refills the caller's list in
		// place.
		this.params = params;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}
	
	protected HttpParams prepareParams() {
		HttpParams params = new BasicHttpParams();

		// Redirects are not followed, so a 3xx response goes to handleResponse and loadData
		// unchanged.
		params.setParameter(ClientPNames.HANDLE_REDIRECTS, false);

		// Default connection and socket timeout of 12 seconds.
		HttpConnectionParams.setConnectionTimeout(params, HTTP_CONNECTION_TIMEOUT_DEFAULT);
		HttpConnectionParams.setSoTimeout(params, HTTP_CONNECTION_TIMEOUT_DEFAULT);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "UTF-8");
		HttpConnectionParams.setStaleCheckingEnabled(params, false);
		HttpConnectionParams.setSocketBufferSize(params, 8192);

		return params;
	}
	
	public void setParams(List<NameValuePair> params) {
		// Replaces the contents of the stored list rather than the reference.
		this.params.clear();
		this.params.addAll(params);
	}
	
	public List<NameValuePair> getParams() {
		return params;
	}
	
	protected void setStreamLength(long streamLength) {
		this.streamLength = streamLength;
	}
	
	public long getStreamLength() {
		return streamLength;
	}
	
	protected HttpPost createRequest(String url, List<NameValuePair> params) throws Exception {
		HttpPost request = new HttpPost(url);
		// The form body is encoded as UTF-8. If an override returns null, doInBackground skips the
		// network and returns -1.
		request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		return request;
	}
	
	@Override
	protected Long doInBackground(Void... PARAMETR) {
		if (url == null) {
			throw new RuntimeException("URL address wasn't set to the BaseHttpDownloadTask");
		}
		streamLength = 0;
		// Stays -1 unless an attempt finishes reading the body.
		long totalLoaded = -1;
		DefaultHttpClient httpClient = new DefaultHttpClient(prepareParams());
		try {
			HttpUriRequest request = createRequest(url, params);
			if (request != null) {
				HttpResponse response;
				BufferedInputStream is = null;
				for (int attempt = 0; attempt < CONNECTION_RETRY_COUNT; attempt++) {
					try {
						// Reports 0 at the start of every attempt, so progress restarts on each
						// retry.
						publishProgress(0);
						response = httpClient.execute(request);
						// This runs before the body is read. An IOException it throws leads to a
						// retry, and any other exception ends all attempts.
						handleResponse(response);
						streamLength = response.getEntity().getContentLength();
						is = new BufferedInputStream(response.getEntity().getContent());
						totalLoaded = loadData(is);
						// loaded successfully, no further attempts
						break;
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (SocketTimeoutException e) {
						Log.w(TAG, "Request failed: socket timed out: " + e.getMessage());
					} catch (HttpHostConnectException e) {
						Log.w(TAG, "Request failed: HttpHostConnectException - " + e.getMessage());
					} catch (UnknownHostException e) {
						Log.w(TAG, "Request failed: unknown host - " + e.getMessage());
					} catch (ConnectTimeoutException e) {
						Log.w(TAG, "Request execution failed: connect timed out: " + e.getMessage());
					} catch (IOException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
						httpClient.getConnectionManager().shutdown();
						break;
					} finally {
						// Closes the stream after every attempt, whether it succeeded or failed.
						if (is != null) {
							try {
								is.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
					// Reached only after an attempt that failed without breaking out of the loop.
					if (attempt < CONNECTION_RETRY_COUNT) {
						Log.i(TAG, "Connection retry: " + (attempt + 1));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Shuts the client down on every path, including success.
			httpClient.getConnectionManager().shutdown();
		}
		// Called on the background thread even when every attempt failed, in which case it
		// receives -1.
		executeInBackground(totalLoaded);
		return totalLoaded;
	}
	
	protected void handleResponse(HttpResponse response) {
		/* do nothing unless overridden */
	}
	
	protected void executeInBackground(long totalLoaded) {
		/* do nothing unless overridden */
	}
	
	public long loadData(BufferedInputStream bis) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(256);
		int readCount = 0;
		byte[] chunk = new byte[8192];
		long totalLoaded = 0;

		try {
			// Reads in 8 KB chunks until read returns -1. For example, reads of 8192, 8192 and
			// 3616 bytes give totalLoaded 20000.
			while ((readCount = bis.read(chunk)) > 0) {
				buffer.write(chunk, 0, readCount);
				totalLoaded += readCount;
			}
			setLoadedData(buffer.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
			// The exception is rethrown so that the retry loop in doInBackground handles it.
			throw e;
		}
		return totalLoaded;
	}

	public void setLoadedData(byte[] loadedData) {
		this.loadedData = loadedData;
	}

	public byte[] getLoadedData() {
		return loadedData;
	}
}
