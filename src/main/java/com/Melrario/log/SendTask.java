/*
 * Uploads a stats log file as one URL-encoded form POST on AsyncTask's background thread and
 * reports the outcome back to StatsCollector. The constructor fills params with the device's
 * security parameters. doInBackground checks for an active network, reads the file into one
 * string, adds it under DATA_VALUE_NAME and posts it to the given URL. onPostExecute then passes
 * the boolean result to StatsCollector.onSendCompleted, which deletes the file only when it is
 * true. The nested Transliterator is a separate static helper that swaps characters through a
 * lookup map.
 */
package com.Melrario.log;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.util.Log;

import com.Melrario.activity.App;
import com.Melrario.loaders.DeviceDataGetter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class SendTask extends AsyncTask<File, Void, Boolean> {

    public static final String DATA_VALUE_NAME = "data";

    private String url;
    /**
     * Built in the constructor and extended in doInBackground with the data pair, so an instance
     * serves a single execution, which AsyncTask itself enforces by refusing a second execute.
     */
    private List<NameValuePair> params;

    public SendTask(String url) {
        this.url = url;
        params = new ArrayList<>();
        // Uses App.getInstance() rather than a passed Context, so the application object must
        // exist before a task is constructed.
        params.addAll(DeviceDataGetter.getSecurityPostParams(App.getInstance()));
    }

    @Override
    protected Boolean doInBackground(File... args) {
        Log.i(StatsCollector.TAG, "SendTask.doInBackground()");

        // Without an active network the file is never opened, and returning false makes
        // onSendCompleted keep the file for a later attempt.
        if (!isNetworkConnected()) {
            Log.w(StatsCollector.TAG, "SendTask can't send log data: no active network were found");
            return false;
        }

        boolean result = false;
        AndroidHttpClient httpClient = null;

        int lineCount = 0;
        // Only args[0] is read. A missing file throws FileNotFoundException, which the outer
        // IOException handler catches before any HTTP client is created, so the result is false.
        try {
            // read log file
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(args[0])));
            StringBuilder content = new StringBuilder();
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine drops line terminators, so lines are joined with no separator: a
                    // file holding "a" and "b" on two lines posts "ab".
                    content.append(line);
                    lineCount++;
                }
                // result reflects whether the whole file was read, and is set back to false if the
                // upload fails with an I/O or protocol error. If reading fails, result
                // stays false but the content read so far is still posted. The HTTP response never
                // changes result.
                result = true;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }

            // send log data
            httpClient = AndroidHttpClient.newInstance("Android_1000Guides");
            HttpPost post = new HttpPost(url);

            // The log text becomes one more form field next to the security parameters, and the
            // UTF-8 charset given to the entity on the next line keeps non-ASCII text intact in
            // the percent-encoded body.
            params.add(new BasicNameValuePair(DATA_VALUE_NAME, content.toString()));

            UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(params, "UTF-8");
            post.setEntity(formEntity);

            HttpResponse response = httpClient.execute(post);
            // Only the first Status header is logged, if the server sends one; the response status
            // line itself is not inspected.
            Header[] headers = response.getHeaders("Status");
            if (headers.length > 0) {
                Log.i(StatsCollector.TAG, String.format("log file sent: response header status: %s", headers[0].getValue()));
            }
            Log.i(StatsCollector.TAG, String.format("log file sent: %d lines sent", lineCount));
        }
        catch (ClientProtocolException e) {
            e.printStackTrace();
            result = false;
        }
        catch (IOException e) {
            e.printStackTrace();
            result = false;
        } finally {
            // httpClient is still null when opening or reading the file threw before the client
            // was created, so the guard avoids a NullPointerException; closing releases the
            // client's connections.
            if (httpClient != null) {
                httpClient.close();
            }
        }

        return result;
    }

    private boolean isNetworkConnected() {
        ConnectivityManager connectivity = (ConnectivityManager)App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        // Returns true whenever the system reports an active network, without further checks on
        // that network's state.
        return info != null;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // Runs on the main thread after doInBackground. StatsCollector clears its running send
        // task here, so another send or dump can start only after this call.
        StatsCollector.getInstance().onSendCompleted(result);
    }


    /**
     * This class replaces mapped characters with Latin equivalents
     */
    public static class Transliterator {

        /**
         * Map of supported characters to equivalent Latin characters
         */
        private static final Map<Character, String> charMap;

        static {
            charMap = new HashMap<>();  // O(1) for search
            charMap.put('\ufffd', "A");
            charMap.put('\ufffd', "B");
            charMap.put('\ufffd', "V");
            charMap.put('\ufffd', "G");
            charMap.put('\ufffd', "D");
            charMap.put('\ufffd', "E");
            charMap.put('\ufffd', "E");
            charMap.put('\ufffd', "Zh");
            charMap.put('\ufffd', "Z");
            charMap.put('\ufffd', "I");
            charMap.put('\ufffd', "I");
            charMap.put('\ufffd', "K");
            charMap.put('\ufffd', "L");
            charMap.put('\ufffd', "M");
            charMap.put('\ufffd', "N");
            charMap.put('\ufffd', "O");
            charMap.put('\ufffd', "P");
            charMap.put('\ufffd', "R");
            charMap.put('\ufffd', "S");
            charMap.put('\ufffd', "T");
            charMap.put('\ufffd', "U");
            charMap.put('\ufffd', "F");
            charMap.put('\ufffd', "H");
            charMap.put('\ufffd', "C");
            charMap.put('\ufffd', "Ch");
            charMap.put('\ufffd', "Sh");
            charMap.put('\ufffd', "Sh");
            charMap.put('\ufffd', "'");
            charMap.put('\ufffd', "Y");
            charMap.put('\ufffd', "'");
            charMap.put('\ufffd', "E");
            charMap.put('\ufffd', "U");
            charMap.put('\ufffd', "Ya");
            charMap.put('\ufffd', "a");
            charMap.put('\ufffd', "b");
            charMap.put('\ufffd', "v");
            charMap.put('\ufffd', "g");
            charMap.put('\ufffd', "d");
            charMap.put('\ufffd', "e");
            charMap.put('\ufffd', "e");
            charMap.put('\ufffd', "zh");
            charMap.put('\ufffd', "z");
            charMap.put('\ufffd', "i");
            charMap.put('\ufffd', "i");
            charMap.put('\ufffd', "k");
            charMap.put('\ufffd', "l");
            charMap.put('\ufffd', "m");
            charMap.put('\ufffd', "n");
            charMap.put('\ufffd', "o");
            charMap.put('\ufffd', "p");
            charMap.put('\ufffd', "r");
            charMap.put('\ufffd', "s");
            charMap.put('\ufffd', "t");
            charMap.put('\ufffd', "u");
            charMap.put('\ufffd', "f");
            charMap.put('\ufffd', "h");
            charMap.put('\ufffd', "c");
            charMap.put('\ufffd', "ch");
            charMap.put('\ufffd', "sh");
            charMap.put('\ufffd', "sh");
            charMap.put('\ufffd', "'");
            charMap.put('\ufffd', "y");
            charMap.put('\ufffd', "'");
            charMap.put('\ufffd', "e");
            charMap.put('\ufffd', "u");
            charMap.put('\ufffd', "ya");
        }

        /**
         * Converts every mapped character in {>text<} to its Latin equivalent. Will keep original char if not found
         * @param text Text to process
         * @return Modified text
         */
        public static String transliterate(String text) {
            StringBuilder transliteratedString = new StringBuilder();
            // Works one UTF-16 char at a time; a mapped char may expand to two letters, making the
            // output longer than the input. An empty text returns an empty string, and a null text
            // throws NullPointerException.
            for (int i = 0; i < text.length(); i++) {
                Character ch = text.charAt(i);
                String charFromMap = charMap.get(ch);
                if (charFromMap == null) {
                    transliteratedString.append(ch);
                } else {
                    transliteratedString.append(charFromMap);
                }
            }
            return transliteratedString.toString();
        }

    }
}
