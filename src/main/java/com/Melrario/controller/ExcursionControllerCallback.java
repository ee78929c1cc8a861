package com.Melrario.controller;

import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.Melrario.R;
import com.Melrario.activity.App;
import com.Melrario.dao.PointInterest;
import com.Melrario.excursion.ExcursionController;

/**
 * This class implements callback methods provided by ExcursionController class
 * and passes the events on to a registered listener.
 */
public class ExcursionControllerCallback implements ExcursionController.ExcursionCallbackInterface {

    /**
     * Captured at construction, so App.getInstance must already be set when this callback is
     * created.
     */
    private App app = App.getInstance();
    /**
     * May be null. Every forwarding method checks it first.
     */
    private ExcursionControllerListener listener;

    /**
     * This interface should be implemented by a listener which wants to receive events
     * from ExcursionControllerCallback.
     */
    public interface ExcursionControllerListener {
        /**
         * This method is called when excursion is completed.
         */
        public void onExcursionCompleted();

        /**
         * This method is called when excursion is initialized.
         */
        public void onExcursionInitialized();

        /**
         * This method is called when excursion is restored.
         */
        public void onExcursionRestored();

        /**
         * This method is called when excursion is deinitialized.
         */
        public void onExcursionDeinitialized();

        /**
         * This method notifies PoiView to be rendered.
         *
         * @param poi PointInterest to draw
         */
        public void onDisplayPoi(PointInterest poi);
    }

    /**
     * This method is used to set a listener.
     *
     * @param listener a listener which will receive events
     */
    public void setExcursionControllerListener(ExcursionControllerListener listener) {
        this.listener = listener;
    }

    /**
     * It's called when current location is close to the start point of excursion.
     *
     * @param controller ExcursionController object
     */
    @Override
    public void onStartPointReached(ExcursionController controller) {
        // Posted to the main handler because the controller may call this from a thread without a
        // Looper, and a Toast needs one.
        Handler handler = App.getInstance().getMainHandler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(App.getInstance(), R.string.start_point_reached,
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * It's called when PoiView should be rendered.
     * This method simply passes poi to registered listener.
     *
     * @param poi PointInterest to draw
     */
    @Override
    public void showPoiView(final PointInterest poi) {
        Handler handler = app.getMainHandler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The listener is read when the runnable runs, so a listener cleared in the
                // meantime is skipped.
                if (listener != null) {
                    listener.onDisplayPoi(poi);
                }
            }
        });
    }

    /**
     * It's called when excursion is initialized.
     *
     * @param controller ExcursionController object
     */
    @Override
    public void onLogicInitialized(ExcursionController controller) {
        Log.i("PersonalGuide", "MapMain: excursion logic is initialized");
        if (listener != null) {
            // The listener is captured at call time, so the event goes to the listener that was
            // set when it fired, even if it is replaced before the post runs.
            final ExcursionControllerListener recipient = listener;
            Handler handler = App.getInstance().getMainHandler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    recipient.onExcursionInitialized();
                }
            });
        }
    }

    /**
     * It's called when initialization of the excursion logic fails.
     *
     * @param controller ExcursionController object
     */
    @Override
    public void onLogicInitFailed(ExcursionController controller) {
        // Not posted, unlike onStartPointReached. The caller's thread must have a Looper.
        Toast toast = Toast.makeText(app, "Can't initialize the excursion logic", Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * It's called when excursion is completed.
     *
     * @param controller ExcursionController object
     */
    @Override
    public void onExcursionCompleted(ExcursionController controller) {
        // Both the Toast and the listener run on the calling thread, so this must be called from a
        // Looper thread.
        Toast.makeText(app, app.getString(R.string.excursion_complete), Toast.LENGTH_SHORT).show();
        if (listener != null) {
            listener.onExcursionCompleted();
        }
    }

    /**
     * It's called when excursion is deinitialized.
     *
     * @param controller ExcursionController object
     */
    @Override
    public void onLogicDeinitialized(ExcursionController controller) {
        if (listener != null) {
            // Called directly on the controller's thread, not posted to the main handler.
            listener.onExcursionDeinitialized();
        }
    }

    /**
     * It's called when excursion is restored.
     *
     * @param controller ExcursionController object
     */
    @Override
    public void onLogicRestored(ExcursionController controller) {
        if (listener != null) {
            // Called directly on the controller's thread, not posted to the main handler.
            listener.onExcursionRestored();
        }
    }
}
