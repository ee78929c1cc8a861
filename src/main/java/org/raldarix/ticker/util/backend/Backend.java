package org.raldarix.ticker.util.backend;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.raldarix.ticker.core.QCall;
import org.raldarix.ticker.util.Util;

/**
 * QTicker Backend class
 *
 * <p> Holds backend proxy routines working on {@link QCall} objects.
 *
 */
public final class Backend {
    
    /**
     * Repeat proxy routine
     *
     * <p>
     * Executes the original call and reschedules the repeated call until
     * 'shots' is 0 or the original call is disabled; a negative 'shots'
     * value repeats without limit
     *
     * @param origin
     *          Original scheduled {@link QCall}
     * @param repeated
     *          The repeat-call being executed
     * @param shots
     *          Repeats to be executed (including this one)
     * @param onEnd
     *          Optional finish {@link QCall}
     */
    public static void repeatProxy(QCall origin, QCall repeated, 
            Integer shots, QCall onEnd) {
    
        // Unboxing means a null shots throws here. With shots = 3, origin runs three times, and
        // the fourth call (shots = 0) runs only onEnd.
        if (shots == 0) {
            if (onEnd != null) {
                QCall.exec(onEnd);
            }
        } else {
            // A disabled origin ends the loop early but still fires onEnd.
            if (!origin.isEnabled()) {
                if (onEnd != null) {
                    QCall.exec(onEnd);
                }
            } else {
                // A negative count is passed on unchanged, so it never reaches 0 and the loop ends
                // only when origin is disabled.
                Integer n = shots > 0 ? shots - 1 : shots;
                origin.exec();
                // The count is rebound on the same repeated call before it is scheduled, so the
                // next run sees the decremented value.
                repeated.args(origin, repeated, n, onEnd);

                // The delay is read from origin on every round, so a change to origin's delay
                // applies to the next repeat.
                QCall.exec(repeated.delay(origin.getDelay()));
            }
        }
    }

    /**
     * Bound calls proxy 
     * 
     * <p>
     * Executes the original call, then each of the bound
     * {@link QCall} objects in order
     *
     * @param origin
     *         Original scheduled {@link QCall}
     *
     * @param bound
     *          {@link QCall} objects to invoke after origin
     */
    public static void bindProxy(QCall origin, QCall... bound) {
        origin.exec();

        for (QCall c : bound) {
            QCall.exec(c);
        }
    }

    /**
     * Linked call (sub-calls) proxy
     *
     * <p>
     * Executes linked {@link QCall} chain passing result of the start 
     * call to each linked call which has no arguments of its own.
     * 
     * <p>
     * Calls without delay are executed immediately; the first call with 
     * a delay is queued together with the rest of the chain.
     *
     * @param start
     *        {@link QCall} whose result is the data source for the chain
     *
     * @param linked
     *        {@link QCall} objects to be linked ordered ascending hierarchically 
     */
    public static void linkedCallsProxy(QCall start, QCall... linked) {
        Object args = start.exec();
        for (int i = 0; i < linked.length; i++) {
            QCall c = linked[i];

            // Only calls with no arguments of their own are filled, and only if start returned
            // non-null.
            if (args != null && c.getArgs() == null) {
                // Safe fetching is switched off only while the start result is tried as arguments,
                // then switched back on.
                c.setSafeFetching(false);

                // The chain fails only if the result cannot be bound and the call still has no
                // arguments.
                if (c.args(args) == null && c.args() == null) {
                    throw new RuntimeException(String.format("Linked-calls chain has"
                                + " broken on: %s \r\nwith arguments: %s", c, args));
                }

                c.setSafeFetching(true);
            }

            // The first delayed call ends synchronous execution. The rest runs behind it as a new
            // linked chain, so c's result feeds them. With 4 calls and a delay at index 1, calls 2
            // and 3 follow c.
            if (c.getDelay() > 0) {
                // queue sub-chain, if any
                if (linked.length - i > 1) {
                    QCall[] chain = Arrays.copyOfRange(linked, i + 1, linked.length);
                    Util.linkedCalls(c, chain).queue();

                } else {
                    c.queue();
                }

                // This prevents the queued calls from also running in this loop.
                break;
            }

            c.exec();
        }
    }

    /**
     * Timeout condition callback checker proxy
     *
     * <p>
     * Executes the condition call while it is enabled and its time has 
     * not run out, requeueing the condition checker until it is met
     *
     * @param qCondCall
     *         Condition call
     *
     * @param onSuccess
     *         Success {@link QCall} to be invoked on success condition state
     *
     * @param cond
     *         {@link QCall} to be conditionally checked such:
     *         cond.enabled && cond.delta {@code >} 0
     *
     * @param onFail
     *         If cond's time has ran out onFail will be fired 
     *         instead of invoking (rescheduling) qCondCall
     */
    public static void conditionProxy(QCall qCondCall, QCall onSuccess, QCall cond, QCall onFail) {

        // With cond disabled, neither onSuccess nor onFail fires, and checking stops.
        if (cond.isEnabled()) {
            long time = System.currentTimeMillis();
            if (cond.getDelta(time) > 0) {
                // cond must return a Boolean, and a null result throws on unboxing.
                boolean ret = (boolean) cond.exec();
                if (ret) {
                    QCall.exec(onSuccess);
                } else {
                    // Requeueing runs this proxy again after qCondCall's delay.
                    qCondCall.queue();
                }
            } else {
                QCall.exec(onFail);
            }
        }
    }

    /**
     * Completion call (decreaser) timer call proxy 
     *
     * <p>
     * Executes the source call, then the decreaser call
     *
     * @param srcCall
     *        {@link QCall} to be executed first
     *
     * @param decreaser
     *        {@link QCall} to be invoked after srcCall
     */
    public static void completionCheckerCallProxy(QCall srcCall, 
            QCall decreaser) {

        srcCall.exec();
        decreaser.exec();
    }

    /**
     * Check if completion calls are completed
     *
     * @param i
     *        {@link AtomicInteger} to be checked if completed
     *        (value is 0)
     *
     */
    public static boolean completionCallCheckProxy(AtomicInteger i) {
        // Returns true only at exactly 0, so a negative count also reads as not completed.
        return i.get() == 0;
    }
}
