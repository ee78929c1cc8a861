package org.raldarix.ticker.util;

import org.raldarix.ticker.annotation.Async;
import org.raldarix.ticker.core.QCall;

/**
 * Class is used to keep internal expectation data
 * 
 */
public class Expectation {
    // Private static fields
    private static final String checkSuccess = "checkSuccess_";
    /**
     * Reaches the static checkSuccess through its async alias. It has no context, so each use
     * clones it and sets the checker's context.
     */
    private static final QCall updaterProto = new QCall(null,
            Expectation.class, checkSuccess);
    
    // Private fields
    private QCall onSuccess;
    private QCall onExpire;
    private int checkDuration;
    private boolean completed;
    private QCall updater;
    private Expectation () {}

    /**
     * Create an instance of expectation object
     */
    public static Expectation expectation() {
        return new Expectation();
    }
    
    /**
     * Check if expectation is completed. (assume it have been set to be checked)
     * @return <b>true</b> if successful or expired
     */
    public boolean isCompleted() {
        return completed;
    }
    
    /**
     * Set expectation flag as "done". If another check is queued, than it will
     * do nothing on the next cycle
     * @param completed Completion status
     */
    public void setCompleted(boolean completed) {
        this.completed = completed;
    }
    
    /**
     * Set a condition checker
     * @param checker Condition check method call</br>
     * NULL means "unset"
     * @param checkDuration Check loop interval. Check is stopped on the first
     * success
     * @return  Current expectation instance for sequential call
     */
    public Expectation setChecker(QCall checker, int checkDuration) {
        if (checker != null) {
            // The checker's timeout window starts now. getDelta later measures what is left of it.
            checker.initTimeout(System.currentTimeMillis());
            if (updater != null)
                updater.setDisabled();
            updater = updaterProto.clone()
                    .context(checker.getContext());
            // Cleared before queuing so that the first check is not skipped.
            setCompleted(false);
            // The first check runs after one interval, not immediately.
            updater.args(checker, this).queue(checkDuration);
            this.checkDuration = checkDuration;
        } else if (updater != null) {
            // A null checker cancels the pending updater. The completed flag is left as it is.
            updater.setDisabled();
            updater = null;
        }
        return this;
    }
    
    /**
     * Queued by the updater call to check the condition on each interval
     * @param checker Expectation checker call
     * @param exp Expectation instance
     */
    @Async(alias = checkSuccess)
    protected static void checkSuccess(QCall checker, Expectation exp) {
        // Check for completion flag
        if (!checker.isEnabled())
            exp.setCompleted(true);
        else if (!exp.isCompleted())
            if ((boolean)checker.exec()) {
                QCall onSuccess = exp.getOnSuccess();
                if (onSuccess != null)
                    onSuccess.queue();
                exp.setCompleted(true);
            } else {
                // Less than one unit of the window left means the expectation expired.
                if (checker.getDelta(System.currentTimeMillis()) < 1) {
                    QCall onExpire = exp.getOnExpire();
                    if (onExpire != null)
                        onExpire.queue();
                    exp.setCompleted(true);
                }
                else 
                    exp.updater.queue(exp.getCheckDuration());
            }
    }
    
    /**
     * Get instance of method call to be executed on success
     * @return Call or null if not set
     */
    public QCall getOnSuccess() {
        return onSuccess;
    }
    /**
     * Set on success call
     * @param onSuccess A call to execute on condition success
     * @return  Current expectation instance for sequential call
     */
    public Expectation setOnSuccess(QCall onSuccess) {
        this.onSuccess = onSuccess;
        return this;
    }

    /**
     * Get instance of method to call on expiration
     * @return Call or null if not set
     */
    public QCall getOnExpire() {
        return onExpire;
    }
    
    /**
     * Set an action for expectation failure
     * @param onExpire A call to execute on condition timeout
     * @return  Current expectation instance for sequential call
     */
    public Expectation setOnExpire(QCall onExpire) {
        this.onExpire = onExpire;
        return this;
    }
    
    /**
     * Get duration of check loop interval
     * @return Loop interval
     */
    public int getCheckDuration() {
        return checkDuration;
    }
    
    /**
     * Set interval to recheck condition
     * @param checkDuration Checking loop interval
     */
    public void setCheckDuration(int checkDuration) {
        this.checkDuration = checkDuration;
    }

}
