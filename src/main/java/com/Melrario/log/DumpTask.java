/*
 * Runs in the background to drain pending events from the StatsCollector singleton and append
 * their text lines to a file in the app cache directory. Before writing, the file is deleted once
 * it grows past LOG_FILE_LIMIT_BYTES, so logging then starts again from an empty file. After
 * doInBackground returns, onPostExecute on the main thread tells StatsCollector the dump is done.
 * getSummaryStatsFile only builds a path on external storage.
 */
package com.Melrario.log;

import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.Melrario.activity.App;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class DumpTask extends AsyncTask<Void, Void, Void> {

    private static final String LOG_FILE_NAME = "1000guides_stats.dat";
    private static final String SUMMARY_STATS_FILE_NAME = "1000guides_stats_all.dat";
    /**
     * 1048576 bytes is 1 MiB.
     */
    private static final int LOG_FILE_LIMIT_BYTES = 1048576;

    public static File getLogFile(){
        return new File(String.format("%s/%s", App.getInstance().getCacheDir(), LOG_FILE_NAME));
    }

    public static File getSummaryStatsFile(){
        return new File(String.format("%s/%s",
                Environment.getExternalStorageDirectory().getAbsolutePath(),
                SUMMARY_STATS_FILE_NAME)
        );
    }

    @Override
    protected Void doInBackground(Void... params) {
        StatsCollector collector = StatsCollector.getInstance();
        FileWriter writer = null;

        File statsFile = getLogFile();
        // length() is 0 for a file that does not exist yet, so the first run never deletes.
        if(statsFile.length() > LOG_FILE_LIMIT_BYTES){
            //слишком большой размер логов, удаляем файл
            Log.e(StatsCollector.TAG, String.format(
                    "deleting log file! (file sz exceeds permitted size of %d)",
                    LOG_FILE_LIMIT_BYTES));
            statsFile.delete();
        }
        Log.i(StatsCollector.TAG, "dumping log data.. ");

        try{
            // Append mode lets successive dumps add to the same file until the size cap clears it.
            writer = new FileWriter(statsFile, true);
            LogEvent event = null;
            // Events are read until readNextEvent returns null. Each one is written in LogEvent's
            // line format, which already ends with CRLF.
            while( (event = collector.readNextEvent()) != null ){
                String formatted = event.getRepr();
                writer.append(formatted);
            }
            Log.i(StatsCollector.TAG, "Log data dump process completed");
        }
        catch(IOException e){
            e.printStackTrace();
        }
        finally{
            if(writer != null){
                try{
                    // The nested try makes close run even when flush throws. Either failure is
                    // caught by the outer handler.
                    try{
                        writer.flush();
                    }
                    finally{
                        writer.close();
                    }
                }
                catch(IOException e){
                    e.printStackTrace();
                }
            }
        }


        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // Reached even after a caught IOException, because doInBackground swallows it and returns
        // normally.
        StatsCollector.getInstance().onDumpCompleted();
    }
}
