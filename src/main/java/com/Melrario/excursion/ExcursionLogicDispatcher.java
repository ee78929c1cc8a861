/*
 * Turns an excursion response code into a new logic object bound to the given callback. The
 * controller's initLogic calls getLogic and returns early, without starting anything, when the
 * result is null. Codes 10 and 11 choose the picked logics, 12 and 13 plain forward and backward
 * order, and 14 the standalone forward logic.
 */
package com.Melrario.excursion;

import android.util.Log;
import android.widget.Toast;

import com.Melrario.activity.App;

public class ExcursionLogicDispatcher {

    public static final int RESPONSE_NEAREST_FORWARD = 10;
    public static final int RESPONSE_NEAREST_BACKWARD = 11;
    public static final int RESPONSE_MOVE_FORWARD = 12;
    public static final int RESPONSE_MOVE_BACKWARD = 13;
    public static final int RESPONSE_STANDALONE = 14;

    public static AbstractExcursionLogic getLogic(int code, AbstractExcursionLogic.LogicCallback logicCallback) {
        AbstractExcursionLogic logic;
        Log.i("ExcursionLogic", String.format("Called %s getLogic() with code %d", AbstractExcursionLogic.class.getSimpleName(), code));
        if (code == RESPONSE_MOVE_FORWARD) {
            logic = new MoveForwardLogic(logicCallback);
        } else if (code == RESPONSE_STANDALONE) {
            logic = new StandaloneForwardLogic(logicCallback);
        } else if (code == RESPONSE_MOVE_BACKWARD) {
            logic = new MoveBackwardLogic(logicCallback);
        } else if (code == RESPONSE_NEAREST_FORWARD) {
            logic = new MoveForwardPickedLogic(logicCallback);
        } else if (code == RESPONSE_NEAREST_BACKWARD) {
            logic = new MoveBackwardPickedLogic(logicCallback);
        } else {
            // Any other code, for example 0 or 15, lands here: the user sees a short toast and the
            // caller gets null.
            logic = null;
            Toast.makeText(App.getInstance(), "Excursion mode is not supported", Toast.LENGTH_SHORT).show();
        }
        return logic;
    }


}
