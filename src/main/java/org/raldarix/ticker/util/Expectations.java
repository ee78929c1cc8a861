package org.raldarix.ticker.util;

import java.util.HashMap;
import java.util.Map;

import org.raldarix.ticker.core.QCall;

/**
 * Expectations manager is a wrap for expectation calls, that keeps each
 * active expectation under a NID until it completes.<br>
 * <h3>onDone() method routes call to the linked expectation nid.</h3>
 * 
 */
public class Expectations {
    /**
     * Resolved by name. It has no context or target; each expect clones it and sets both.
     */
    private static final QCall onDoneCall =
            new QCall(null, Expectations.class, "onDone");
    /**
     * Maps NID to checker call while the expectation is active.
     */
    private HashMap<Integer, QCall> expectations = new HashMap<>();
    /**
     * Maps an original NID to the NID it is now linked to, so onDone bound to the original key can find it.
     */
    private HashMap<Integer, Integer> keyBounds = new HashMap<>();
    
    /**
     * Add an expectation to the list with the parameters
     * @param checkInterval Status checking interval
     * @param checker Call, that is executed by each checking cycle
     * @param onSuccess Call, that is queued in case condition matches
     * @param onExpire Call, that is queued in case condition won't match
     * @return NID of created condition
     */
    public int expect(int checkInterval, QCall checker, QCall onSuccess,
            QCall onExpire) {
        // The NID starts at the map size and skips taken keys, so the first one is 0.
        Integer key = expectations.size();
        while (expectations.containsKey(key) || keyBounds.containsKey(key))
            key++;
        // Bound to this instance and to the key, in the checker's context.
        QCall onDone = onDoneCall
                .clone().context(checker.getContext())
                .args(key).target(this);
        // Both outcomes also run onDone, so the entry is dropped either way. A null callback
        // becomes onDone alone.
        onSuccess = onSuccess != null? Util.bind(onSuccess, onDone) : onDone;
        onExpire = onExpire != null? Util.bind(onExpire, onDone) : onDone;
        expectations.put(key, checker);
        // Queued at once. The proxy sets the checker's timeout start before the first check.
        Util.expectation(checkInterval, onSuccess, checker, onExpire).queue();
        return key;
    }
    
    /**
     * Add an expectation to the list with the parameters<br>
     * @param checkInterval Status checking interval
     * @param howLong Time to wait until expiration
     * @param property Property to get
     * @param onSuccess Call, that is queued in case condition matches
     * @param onExpire Call, that is queued in case condition won't match
     * @return NID of the expectation
     */
    public int expect(int checkInterval, int howLong, Property property,
            QCall onSuccess, QCall onExpire) {
        // howLong becomes the getter's delay, which serves as the expiration window.
        return expect(checkInterval, property.getter().delay(howLong), 
                    onSuccess, onExpire);
    }
    
    /**
     * Add an expectation that will succeed when property is true.
     * @param checkInterval Status checking interval
     * @param howLong Time to wait until expiration
     * @param property Property to get
     * @param onSuccess Call, that is queued in case condition matches
     * @return NID of the expectation
     */
    public int expectSuccess(int checkInterval, int howLong, Property property,
            QCall onSuccess) {
        return expect(checkInterval, howLong, property, onSuccess, null);
    }
    
    /**
     * Add an expectation that will fire on expire call when condition
     * call doesn't success. 
     * @param checkInterval Status checking interval
     * @param howLong Time to wait until expiration
     * @param property Property to get
     * @param onExpire Call, that is queued in case condition won't match
     * @return NID of the expectation
     */
    public int expectExpire(int checkInterval, int howLong, Property property,
            QCall onExpire) {
        return expect(checkInterval, howLong, property, null, onExpire);
    }
    
    
    /**
     * Add expectation to wait until the condition succeed.
     * @param checkInterval Status checking interval
     * @param checker Call, that is executed by each checking cycle
     * @param onSuccess Call, that is queued in case condition matches
     * @return NID of the expectation
     */
    public int expectSuccess(int checkInterval, QCall checker, QCall onSuccess) {
        return expect(checkInterval, checker, onSuccess, null);
    }
    
    /**
     * Add expectation that queues a call when the condition doesn't succeed
     * in time.
     * @param checkInterval Status checking interval
     * @param checker Call, that is executed by each checking cycle
     * @param onExpire Call, that is queued in case condition won't match
     * @return NID of the expectation
     */
    public int expectExpire(int checkInterval, QCall checker, QCall onExpire) {
        return expect(checkInterval, checker, null, onExpire);
    }
    
    /**
     * Create an expectation flag that will fail in the end of reserved time
     * @param howLong Time until the flag expires
     * @return NID of the flag
     */
    public int setFlag(int howLong) {
        // A constant false property never succeeds, so the flag always expires after howLong. The
        // interval equals howLong, so there is roughly one check.
        return expect(howLong, howLong, Property.property(false), null, null);
    }
    
    /**
     * Create an expectation flag that will fail in the end of reserved time and
     * queue passed call 
     * @param howLong Time until the flag expires
     * @param onExpire Call to run on flag failure
     * @return NID of the expectation
     */
    public int setFlag(int howLong, QCall onExpire) {
        return expectExpire(howLong, howLong, Property.property(false), onExpire);
    }
    
    /**
     * Relink some expectation to some another nid
     * @param key NID to replace
     * @param newKey New NID
     * @return New NID
     */
    public int relink(int key, int newKey) {
        // An absent key changes nothing, but newKey is still returned.
        QCall exp = expectations.remove(key);
        if (exp != null) {
            // An occupied target is shifted up by one, cascading. Example: with 2 and 3 taken,
            // relink(1, 2) moves 3 to 4 and 2 to 3, then 1 to 2.
            if (expectations.containsKey(newKey))
                relink(newKey, newKey + 1);
            keyBounds.put(originOf(key), newKey);
            expectations.put(newKey, exp);
        }
        return newKey;
    }
    
    /**
     * Relink some expectation to a certain label
     * @param key NID to replace
     * @param newKey Label to link
     * @return Previous link to the label or NULL
     */
    public QCall relink(int key, String newKey) {
        QCall exp = expectations.remove(key), ret = null;
        if (exp != null) {
            // The label's hashCode is the key. A null label throws NullPointerException.
            if (expectations.containsKey(newKey.hashCode())) {
                // The previous holder of the label is returned and disabled.
                ret = getExpectation(newKey.hashCode());
                disable(newKey.hashCode());
            }
            keyBounds.put(originOf(key), newKey.hashCode());
            expectations.put(newKey.hashCode(), exp);
        }
        return ret;
    }
    
    /**
     * Requests internal expectation object by id
     * @param key Expectation NID
     * @return Expectation call or null if not found
     */
    public QCall getExpectation(int key) {
        return this.expectations.get(key);
    }
    
    private Integer originOf(int key) {
        for (Map.Entry<Integer, Integer> e : keyBounds.entrySet())
            if (e.getValue() == key)
                return e.getKey();
        return key;
    }
    
    /**
     * Disables all expectations linked to this object
     */
    public void disableAll() {
        // Entries are disabled first, then cleared, so later onDone calls find nothing to remove.
        for (QCall q :expectations.values())
            q.setDisabled();
        expectations.clear();
    }
    
    /**
     * Disables an expectation with certain nid
     * @param id Nid of target expectation
     * @return <b>true</b> if expectation was found and disabled
     */
    public boolean disable(int id) {
        QCall qcall;
        boolean ret = (qcall = getExpectation(id)) != null;
        if (ret) {
            qcall.setDisabled();
            this.expectations.remove(id);
        }
        return ret;
    }
    
    /**
     * Remove expectation from map when completion signalled
     * @param key Expectation nid
     */
    @SuppressWarnings("unused") // Invoked by name through onDoneCall
    private void onDone(Integer key) {
        // Consumes the relink record, if any, to reach the current key.
        Integer current = keyBounds.remove(key);
        expectations.remove(current != null ? current : key);
    }
}
