package org.raldarix.ticker.util;

import org.raldarix.ticker.core.QCall;
import org.raldarix.ticker.core.Ticker;

/**
 * Class for creating generic listeners.<br>
 * The call targets the listener instance itself and invokes the given
 * methods, "onListen" by default.
 * 
 */
public class Listener extends QCall{
    /**
     * Targets itself, so the overridden methods of subclasses are what runs. This is set after
     * super because this cannot be passed to super.
     */
    public Listener(Ticker context, String... methods) {
        super(context, Listener.class, methods);
        target(this);
    }
    
    /**
     * Uses the default ticker and the no-op onListen.
     */
    public Listener() {
        this(Ticker.getDefault(), "onListen");
    }
    
    public Listener(Ticker context) {
        this(context, "onListen");
    }
    
    public Listener(String... methods) {
        this(Ticker.getDefault(), methods);
    }
    
    /**
     * Usual listener method
     */
    public void onListen() {
        
    }
}
