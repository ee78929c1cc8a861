/*
 * Uncaught-exception handler that marks the app as exiting, releases its threads and logs the
 * thread name, the exception and any text set through setData. It then passes the exception to the
 * handler that was the default when this one was constructed.
 */
package com.Melrario.controller;

import android.util.Log;

import com.Melrario.activity.App;

/**
 * This class is used to handle exceptions if they are not caught in the app
 */
public class Guides1000ExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler defaultHandler;
    /**
     * Extra context text included in the log line; empty until setData is called.
     */
    private String data = "";

    public Guides1000ExceptionHandler() {
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    public void setData(String d) {
        data = d;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        App app = App.getInstance();
        app.setApplicationExitRequested(true);
        app.releaseThreads();

        String message = String.format("%s: uncaught exception in the Thread \"%s\" // Exception: \"%s\" // data: \"%s\"",
                this.getClass().getSimpleName(), Thread.currentThread().getName(), e, data);

        Log.e("PersonalGuide", message);
        e.printStackTrace();
        // Passing the exception on keeps the platform's normal crash handling after this handler's
        // logging.
        defaultHandler.uncaughtException(t, e);
    }

}
