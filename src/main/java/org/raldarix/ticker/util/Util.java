package org.raldarix.ticker.util;

import java.util.concurrent.atomic.AtomicInteger;

import org.raldarix.ticker.core.QCall;
import org.raldarix.ticker.core.QStaticCall;
import org.raldarix.ticker.core.Ticker;
import org.raldarix.ticker.util.backend.Backend;

/**
 * General class containing useful QCall building utilities
 * 
 */
public final class Util {
    // Private wrappers for call checking and expectations
    private final static QCall proxyCall =
            new QCall(null, QCall.class, "exec");
    private final static QCall repeatProxy =
            new QCall(null, Backend.class, "repeatProxy");
    private final static QCall bindProxy =
            new QCall(null, Backend.class, "bindProxy");
    private final static QCall conditionProxy =
            new QCall(null, Backend.class, "conditionProxy");
    private final static QCall linkedCallsProxy =
            new QCall(null, Backend.class, "linkedCallsProxy");
    private final static QCall currentTimeProxy = new QCall(null, System.class,
            "currentTimeMillis");
    private final static QCall initTimeoutProxy =
            new QCall(null, QStaticCall.class, "initTimeout");
    
    /**
     * Holds only static helpers.
     */
    private Util(){}
    
    /**
     * Constructs call for a "static" method with given name
     * @param target Class containing static method
     * @param methods Called method name
     * @return New call
     */
    public static QCall QCall(Ticker context, Class<?> target, String... methods) {
        return new QCall(context, target, methods);
    }
    
    /**
     * Constructs call for an instance method with given name
     */
    public static QCall QCall(Ticker context, Object target, String... methods) {
        return new QCall(context, target, methods);
    }
    
    public static QCall QCall(Class<?> target, String... methods) {
        return QCall(Ticker.getDefault(), target, methods);
    }
    
    public static QCall QCall(Object target, String... methods) {
        return QCall(Ticker.getDefault(), target, methods);
    }
    
    /**
     * Wraps Runnable to QCall object
     * @param r Runnable to wrap
     * @return Call of the runnable's run() method
     */
    public static QCall QCall(Ticker context, Runnable r) {
        return QCall(context, r, "run");
    }
    
    public static QCall QCall(Runnable r) {
        return QCall(Ticker.getDefault(), r, "run");
    }
    
    /**
     * Unwraps QCall instance to runnable
     * @param wrap Call to execute
     * @return Runnable executing the call
     */
    public static Runnable runnable(final QCall wrap) {
        // The call runs synchronously on the thread calling run, without being queued.
        return new Runnable() {
            @Override
            public void run() {
                wrap.exec();
            }
        };
    }
    
    /**
     * Wrap a call to be repeated for a number of times and call onEnd
     * when repeating ends
     * @param origin QCall instance to be repeated
     * @param shots Number of repeats to be executed
     * @param onEnd Call to be executed when repeat ends
     * @return Repeating proxy call
     */
    public static QCall repeated(QCall origin, int shots, QCall onEnd) {
        QCall proxy = repeatProxy.clone().context(origin.getContext());
        // The proxy passes itself as an argument, so the backend can queue the same proxy again.
        proxy.args(origin, proxy, shots, onEnd);
        return proxy;
    }
    
    /**
     * Wrap a call to be repeated for a number of times
     * @param origin QCall instance to be repeated
     * @param shots Number of repeats to be executed
     * @return Repeating proxy call
     */
    public static QCall repeated(QCall origin, int shots) {
        // A no-op onEnd ensures the backend always receives a call. It uses the default ticker,
        // not origin's context.
        return repeated(origin, shots, new Listener(){@Override public void onListen() {}});
    }
    
    /**
     * Wrap a call to be repeated with -1 as number of shots
     * @param origin QCall instance to be repeated
     * @return Repeating proxy call
     */
    public static QCall repeated(QCall origin) {
        return repeated(origin, -1, new Listener(){@Override public void onListen() {}});
    }
    
    /**
     * Wrap the origin call into a proxy that also handles the bound calls.
     * The proxy gets the delay of the origin call.
     * @param origin Call to wrap
     * @param toBind Calls which are queued along
     * @return Proxy call, or origin if there is nothing to bind
     */
    public static QCall bind(QCall origin, QCall... toBind) {
        // With nothing to bind, origin is returned unchanged and no proxy is made.
        if (toBind.length >= 1) {
            QCall proxy = bindProxy.clone().context(origin.getContext());
            proxy.args(origin, toBind);
            // The proxy takes origin's delay, so queuing it keeps origin's timing.
            origin = proxy.delay(origin.getDelay());
        }
        return origin;
    }
    
    /**
     * Create a call that executes the given call through QCall.exec
     * @param origin Call to execute
     * @return New call with the origin as argument
     */
    public static QCall proxyCall(QCall origin) {
        return proxyCall.clone().context(origin.getContext())
                .target(QCall.class).args(origin);
    }
    
    /**
     * Set the certain calls to be executed chainly</br>
     * this call will also have delay set from the start call
     * @param start First call of the chain
     * @param linked Calls following the start call
     */
    public static QCall linkedCalls(QCall start, QCall... linked) {
        // At least one linked call is needed, two calls in total.
        if (linked.length < 1)
            throw new RuntimeException("Can not link less than two commands");
        QCall proxy = linkedCallsProxy.clone().context(start.getContext());
        proxy.args(start, linked);
        return proxy.delay(start.getDelay());
    }
    
    /**
     * Create a call that initialises the condition timeout and then checks
     * the condition in a loop
     * @param checkInterval Check loop interval
     * @param onSuccess Method to execute when condition is fulfilled
     * @param condition The condition QCall to test
     * @param onExpire Call to queue when condition fails and check interval
     * time has been reached
     */
    public static QCall expectation(Integer checkInterval, QCall onSuccess,
            QCall condition, QCall onExpire) {
        QCall proxy = conditionProxy.clone()
                        .context(condition.getContext());
        // The proxy passes itself so it can requeue. A null onExpire becomes an empty call, so the
        // backend always gets one.
        proxy.args(proxy, onSuccess, condition, onExpire == null? 
                new QCall(null) : onExpire).delay(checkInterval);
        // get current time and pass it to the condition's initTimeout
        QCall getCurrentTime = currentTimeProxy.clone()
                .context(proxy.getContext());
        QCall initTimeout = initTimeoutProxy.clone()
                .context(proxy.getContext()).target(condition);
        // Order matters. The timeout start is recorded on the condition before the delayed proxy
        // first checks it.
        return bind(linkedCalls(getCurrentTime, initTimeout), proxy);
    }
    
    /**
     * Wait for condition to complete, running a separate ticker until then
     * @param condition Condition call
     * @param checkInterval Condition check interval
     */
    public static void waitForCondition(QCall condition, int checkInterval) {
        // A delay below 1 is the window; it becomes Integer.MAX_VALUE, so the wait ends in
        // practice only on success.
        if (condition.getDelay() < 1)
            condition.delay(Integer.MAX_VALUE);

        Ticker awaiter = new Ticker();
        // Also passed as onExpire, so expiry ends the wait too.
        final Listener onSuccess = new Listener(awaiter){
            @Override
            public void onListen() {
                awaiter.interrupt();
            }
        };
        expectation(checkInterval, onSuccess,
                condition.clone().context(awaiter), onSuccess).queue();
        // Blocks the calling thread until onListen interrupts the awaiter.
        awaiter.run();
    }
    
    /**
     * Create a method checker call than will return true when whole list of
     * supplied methods are run till completion
     * @param toWait Calls to track
     * @return Checker call
     */
    public static QCall completionChecker(QCall... toWait) {
        QCall decreaser;
        // Starts at the number of calls; each completion decrements it.
        AtomicInteger i = new AtomicInteger(toWait.length);
        decreaser = new QCall(null, i, "decrementAndGet").args();
        for (QCall q : toWait) {
            // Each passed call is redefined in place. Existing references to it now run the proxy,
            // which runs the saved copy and then the decreaser.
            QCall qcopy = q.clone();
            q.redefine(q.getContext(), Backend.class,
                    "completionCheckerCallProxy");
            q.args(qcopy, decreaser);
        }
        // At least one call is required; toWait[0] supplies the context.
        return new QCall(toWait[0].getContext(),
                Backend.class, "completionCallCheckProxy").args(i);
    }
    
    /**
     * Trigger method call once after supplied condition call succeeds or fails
     * @param condChecker Condition call
     * @param doAfter    Method call to execute after condition succeeds/fails
     * @param checkInterval Condition check interval in ticks
     * @param isOnSuccessOnly If set, method call is issued only on condition
     * success
     * @return One-shot QCall instance 
     */
    public static QCall afterCondition(QCall condChecker, final QCall doAfter,
            int checkInterval, boolean isOnSuccessOnly) {
        // Bound to the default ticker. doAfter is queued in its own context.
        Listener lis = new Listener() {
            @Override
            public void onListen() {
                doAfter.queue();
            }
        };
        // Only a zero delay is widened to an unbounded window; negative delays are kept.
        if (condChecker.getDelay() == 0)
            condChecker.delay(Integer.MAX_VALUE);
        return Util.expectation(checkInterval,
                                   lis,
                                   condChecker,
                                   // if isOnSuccess is set, no call is 
                                   // provided on fail
                                   isOnSuccessOnly? null : lis);
    }
    
    /**
     * Trigger method call once after supplied condition call succeeds
     * @param condChecker Condition call
     * @param doAfter Method call to execute after condition succeeds
     * @param checkInterval Condition check interval in ticks
     * @return One-shot QCall instance
     */
    public static QCall afterCondition(QCall condChecker, final QCall doAfter,
            int checkInterval) {
        return afterCondition(condChecker, doAfter, checkInterval, true);
    }
    

}
