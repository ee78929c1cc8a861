/*
 * Runs queued calls on whichever thread executes run, each once its delay has passed. The loop
 * processes the queue, then waits on the Ticker's monitor until the nearest due time. queue,
 * pause, unpause and interrupt all notify that monitor to wake the loop early. When a call fails,
 * the optional exception handler returns an OnExceptionAction that decides whether the call is
 * retried, dropped or the loop stops.
 */
package org.raldarix.ticker.core;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Ticker implements Runnable {

	public static enum OnExceptionAction {
        SKIP, RETRY, INTERRUPT
	}
	
	/**
	 * Set by the first Ticker built with the no-argument constructor, or explicitly by setDefault.
	 */
	private static Ticker defaultTicker;
	
	private Queue <QStaticCall> proclist;	
	
	private boolean hasNew;
	private boolean paused;

    private boolean interruptOnComplete;
    private boolean interrupted;
	
	private QCall exceptionHandler;
    private QCall workCompleteHandler;

	private static final int MIN_WAIT = 16;
	
	private long wait_ms;
	
	private int mHashCode = super.hashCode();
	
	@Override
	public int hashCode() {
		return mHashCode;
	}
	
	public Ticker(boolean setDefault) {
		if (setDefault) 
			defaultTicker = this;
		
		proclist = new ConcurrentLinkedQueue <QStaticCall>();
	}
	
	public Ticker() {
		this(defaultTicker == null);	
	}
	
	public static Ticker getDefault() {
		if (defaultTicker != null)
			defaultTicker.onGettingByDefault();
		return defaultTicker;
	}
	
	public static void setDefault(Ticker ticker) {
		defaultTicker = ticker;
	}

    public boolean isInterruptOnComplete() {
        return interruptOnComplete;
    }

    public void setInterruptOnComplete(boolean interruptOnComplete) {
        this.interruptOnComplete = interruptOnComplete;
    }

    protected void onGettingByDefault() {
		
	}
	
	public int getQueueLength() {
		return proclist.size();
	}
	
	public void pause() {
		paused = true;
		synchronized (this) {
			notify();
		}		
	}
	
	public void unpause() {
		paused = false;
		synchronized (this) {
			notify();
		}
	}

    public void interrupt() {
        interrupted = true;
        synchronized (this) {
            notify();
        }
    }

    public boolean isInterrupted() {
        return interrupted;
    }
	
	public void queue(QStaticCall ... qcalls) {
		synchronized (this) {
			for (QStaticCall qcall : qcalls) {
				qcall.initTimeout(System.currentTimeMillis());
				proclist.add(qcall);
			}

			// Tells a loop that is about to wait that new calls have arrived, so it goes round
			// again instead of sleeping.
			hasNew = true;
			notify();
		}
	}
	
	@Override
	public void run() {
		try {
            // Cleared on entry so the same Ticker can run again on a new thread after an
            // interrupt.
            interrupted = false;
			while (!interrupted) {
				while (paused)
					synchronized (this) {
						wait();
					}
				
				wait_ms = 0;
				
				wait_ms = process();

                if (proclist.isEmpty() && isInterruptOnComplete())
                    interrupt();

				// Waits only when the next call is more than MIN_WAIT/2 = 8 ms away. With nothing
				// pending, process returns Integer.MAX_VALUE, so the wait lasts until a notify.
				if (!paused && !interrupted && 
						wait_ms > MIN_WAIT/2)
				synchronized (this) {
					if (!hasNew) {
                        if (workCompleteHandler != null && proclist.isEmpty()) {
                            // A workCompleteHandler that returns Boolean true sends the loop round
                            // again without waiting.
                            Object ret = workCompleteHandler.args(this).exec();
                            if (new Boolean(true).equals(ret)) continue;
                        }

						wait(wait_ms);
					} else
						hasNew = false;
				}					
			}
		} catch (InterruptedException e) {
            return;
        }
	}

    private long returnInterrupt() {
        interrupt();
        return 0;
    }
	
	private long process() {
		long time = System.currentTimeMillis();
		long wait = Integer.MAX_VALUE;
		
		
		// The size is read once, so calls re-added during this pass wait for the next one.
		for (int sz = proclist.size(), i = 0; i < sz; i ++) {
			QStaticCall qcall = proclist.poll();
			
			// A disabled call is polled and never put back, so it is dropped.
			if (qcall.isEnabled()) {
				long delta = qcall.getDelta(time);

				if (delta <= 0) {
					try {
						qcall.exec();
						continue;
					} catch (Exception e) {
						if (exceptionHandler == null) {
							System.out.println("Uncaucht Exception in " + Thread.currentThread().getName() + " " +e.getMessage());
							e.printStackTrace();						

                            // Without a handler, the pass ends at once with a wait of 0 and the
                            // loop stops; calls not yet polled stay queued.
                            return returnInterrupt();
						} else {
							Object ret = exceptionHandler.
									args(e).
									exec();
							
							if (ret.getClass().equals(OnExceptionAction.class)) {
								OnExceptionAction action = (OnExceptionAction) ret;
								
								switch (action) {
								// RETRY re-adds the already due call for the next pass; INTERRUPT
								// lets this pass finish before the loop ends; any other action
								// drops the call.
								case RETRY:
									proclist.add(qcall);
									continue;
								case INTERRUPT:
                                    returnInterrupt();
									continue;
								default:
									continue;
								}
							} else {
								System.out.println("Ticker ExceptionHandler should return OnExceptionAction instance");
                                returnInterrupt();
							}
							
						}
					}
				} else {
					proclist.add(qcall);
				}

                // For example, pending calls 500 ms and 120 ms away give a wait of 120; a pass
                // that only ran due calls leaves Integer.MAX_VALUE.
                if (wait > delta)
				    if (delta > 0)
				        wait = delta;
                    else
                        wait = 0;
			}
		}
		
		return wait;
	}

		
	public QStaticCall getExceptionHandler() {
		return exceptionHandler;
	}

	public void setExceptionHandler(QCall exceptionHandler) {
		this.exceptionHandler = exceptionHandler;
	}

    public void setWorkCompleteHandler(QCall workCompleteHandler) {
        this.workCompleteHandler = workCompleteHandler;
    }

    public QCall getWorkCompleteHandler() {
        return workCompleteHandler;
    }
}
