package org.raldarix.ticker.core;

/**
 * Base for queued calls. It holds a delay in ms, an absolute due time stamped when the call is
 * queued, and an enabled flag that the Ticker checks before each run.
 */
public abstract class QStaticCall {
	private long timeout;
	private int interval;
	
	private volatile boolean enabled = true;
	
	public QStaticCall queue(Ticker context) {
		context.queue(this);
		return this;
	}

	public abstract Object exec();
	
	public final void initTimeout(long ms) {
		// For example, delay(30000) queued at time t gives a timeout of t+30000; getDelta at
		// t+1000 is 29000, and the call is due once the delta is 0 or less.
		timeout = interval + ms;
	}
	
	public long getDelta(long ms) {
		return timeout - ms;
	}
	
	public QStaticCall delay(int ms) {
		interval = ms;
		return this;
	}

	public int getDelay() {
		return interval;
	}
	
	public void setDisabled() {
		enabled = false;
	}
	
	public void setEnabled() {
		enabled = true;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
}
