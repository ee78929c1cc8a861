/*
 * Holds a QCall through a weak reference. Its hash follows the referenced call's hash, or is 0
 * once the reference has been cleared.
 */
package org.raldarix.ticker.util;

import java.lang.ref.WeakReference;

import org.raldarix.ticker.core.QCall;

public class WeakListener extends WeakReference<QCall> {
    public WeakListener(QCall arg0) {
        super(arg0);
    }
    
    @Override
    public int hashCode() {
        QCall mValue = this.get();
        return mValue == null ?
                0 : mValue.hashCode();
    }

}
