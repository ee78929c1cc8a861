/*
 * Each test gets a fresh Ticker running on its own thread, hands it work through QCall or a
 * Channel, and waits on a latch until the callback has run on that thread. The callback records
 * the thread and the value it was given for the test to check. After each test the ticker is
 * interrupted and joined for up to two seconds.
 */
package org.raldarix.ticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.raldarix.ticker.annotation.Async;
import org.raldarix.ticker.core.QCall;
import org.raldarix.ticker.core.Ticker;
import org.raldarix.ticker.util.Channel;
import org.raldarix.ticker.util.Listener;

public class TickerTest {
    private Ticker ticker;
    private Thread thread;
    /**
     * Counted down once by whichever callback a test triggers; the two-second await makes a
     * missing call fail the test instead of hanging it.
     */
    private final CountDownLatch done = new CountDownLatch(1);
    /**
     * Volatile because the ticker thread writes these fields and the test thread reads them.
     */
    private volatile Thread ranOn;
    private volatile Object received;

    @Before
    public void startTicker() {
        ticker = new Ticker(false);
        thread = new Thread(ticker, "ticker");
        thread.start();
    }

    @After
    public void stopTicker() throws InterruptedException {
        ticker.interrupt();
        thread.join(2000);
    }

    /**
     * QCall finds this method by the alias whenDone, not by the name finish.
     */
    @Async(alias = "whenDone")
    public void finish(String value) {
        ranOn = Thread.currentThread();
        received = value;
        done.countDown();
    }

    @Test
    public void aliasedMethodRunsOnTheTickersThread() throws Exception {
        new QCall(ticker, this, "whenDone").queue("ok");

        assertTrue(done.await(2, TimeUnit.SECONDS));
        assertSame(thread, ranOn);
        assertEquals("ok", received);
    }

    @Test
    public void channelTransmitsToItsListener() throws Exception {
        Listener listener = new Listener(ticker, "onMessage") {
            public void onMessage(Integer value) {
                received = value;
                done.countDown();
            }
        };
        Channel.channel("ticker-test", listener).transmit(42);

        assertTrue(done.await(2, TimeUnit.SECONDS));
        // 42 is boxed to Integer here, so the listener must have received an Integer for the
        // values to compare equal.
        assertEquals(42, received);
        // Clears the subscribers of the channel named ticker-test before the ticker they queue
        // onto is stopped.
        Channel.channel("ticker-test").unsubscribeAll();
    }

    @Test(expected = RuntimeException.class)
    public void argumentsMatchingNoAllowedMethodAreRefused() {
        // whenDone takes a String, so a single int argument fits no allowed method.
        new QCall(ticker, this, "whenDone").args(1);
    }
}
