/*
 * Spreads QCall tasks across a bounded set of Ticker threads, weighting each task by priority
 * times complexity as computed by a PoolDistributionPolicy. distribute prefers an idle ticker,
 * then a busy one under the load ceiling, then a new thread while under the thread limit, and
 * otherwise the least loaded busy ticker. When a ticker reports its work done through
 * onWorkComplete, it goes back on the idle list and an interrupt is scheduled after the idle
 * delay. interruptTicker stops it only if more tickers sit idle than the policy allows, and
 * workBegun cancels that pending interrupt when the ticker is picked again. One mutex guards the
 * shared maps, the list and the thread count.
 */
package org.raldarix.ticker.pool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.raldarix.ticker.annotation.Async;
import org.raldarix.ticker.core.QCall;
import org.raldarix.ticker.core.Ticker;

/**
 * Брат Ticker'а. По идее,
 * распределяет задачи по тикерам соходя из как можно равномернейшего распределения нагрузки.
 */
public class TickerPool {

	private static final String interruptTicker = "_interruptTicker";
	private static final String onWorkComplete = "_onWorkComplete"; 
	
	/**
	 * Templates only; each use clones one and then sets target, context or arguments on the clone.
	 */
	private final static QCall disableCall = new QCall(null, TickerPool.class, interruptTicker);
	private final static QCall workCompleteCall = new QCall(null, TickerPool.class, onWorkComplete);

	/**
	 * Weight of a task's priority; values below 1 are rejected so every load product stays
	 * positive.
	 */
	public static class PriorityLevel {
	
		private int level;
		
		public PriorityLevel(int priorityLevel) {
			if (priorityLevel < 1) {
				throw new RuntimeException("Priority Level value should be > 0");
			}
			
			level = priorityLevel;
		}
		
		public int getLevel() {
			return level;
		}
	}
	
	/**
	 * Weight of a task's complexity, with the same lower bound of 1.
	 */
	public static class TaskComplexity {
		
		private int level;
		
		public TaskComplexity(int complexity) {
			if (complexity < 1) {
				throw new RuntimeException("Task Complexity Level value should be > 0");
			}
			
			level = complexity;
		}
		
		public int getLevel() {
			return level;
		}
	}
	
	/**
	 * Guards tickerDisablersMap, availableTickers and threadCount, which are a plain HashMap, an
	 * ArrayList and an int; tickerPool is a ConcurrentHashMap but is also updated under this lock.
	 */
	private final Object mutex = new Object();
	
	private PoolDistributionPolicy mDistributionPolicy;
	
	/**
	 * Tickers started minus tickers interrupted; compared with the policy maximum before a new
	 * ticker is started.
	 */
	private int threadCount;
	
	/**
	 * The pending idle interrupt for each ticker, kept so workBegun can disable it.
	 */
	private Map<Ticker, QCall> tickerDisablersMap = new HashMap<Ticker, QCall>();
	/**
	 * Busy tickers and the load recorded for each; onWorkComplete removes the entry.
	 */
	private Map<Ticker, Integer> tickerPool = new ConcurrentHashMap<Ticker, Integer>();
	/**
	 * Tickers that reported work complete and have not yet been picked again or interrupted.
	 */
	private List<Ticker> availableTickers = new ArrayList<Ticker>();
	
	public TickerPool(PoolDistributionPolicy distPolicy) {
		setDistributionPolicy(distPolicy);
	}
	

	public void setDistributionPolicy(PoolDistributionPolicy policy) {
		mDistributionPolicy = policy;
	}
	
	/**
	 * Распределить задачи по тикерам исходя из их приоритета и сложности.
	 * @param priority - приоритет задачи, см. {@link TickerPool.PriorityLevel}
	 * @param complexity - сложность задачи, см. {@link TickerPool.TaskComplexity}
	 * @param task - сам task
	 */
	public void distribute(PriorityLevel priority, TaskComplexity complexity, QCall task) {
		// The ticker is chosen and recorded under the mutex, but queued to (and started) after it
		// is released: a ticker calls onWorkComplete holding its own lock, which queue() needs too.
		Ticker target = null;
		Thread starter = null;
		pick: synchronized (mutex) {
		
		if (availableTickers.isEmpty()) {
			
			System.out.println("no available tickers");
			
			int maxLoad = mDistributionPolicy.getMaximumComplexityModifier();
			Ticker ticker = null;
			
			for (Map.Entry<Ticker, Integer> tickerForLoad : tickerPool.entrySet()) {
				
				// The first busy ticker, in map iteration order, whose recorded load does not
				// exceed the ceiling is reused; with a ceiling of 100 and a recorded load of 24,
				// 100 - 24 >= 0, so that ticker takes the task and its recorded load is left
				// unchanged.
				if (maxLoad - tickerForLoad.getValue() >= 0) {
					ticker = tickerForLoad.getKey();
					break;
				}
				
			}
			
			if (ticker != null) {
				System.out.println("found available ticker at work");
				workBegun(ticker);
				target = ticker;
				break pick;
			}
			
			System.out.println("no any available ticker");
			// At the thread limit the task goes to the busy ticker with the lowest recorded load.
			if (threadCount >= mDistributionPolicy.getMaximumThreadCount()) {
				
				System.out.println("thread pool exceeded, using existent thread");
				
				Map.Entry<Ticker, Integer> bestTicker = null;
				
				for (Map.Entry<Ticker, Integer> tickerForLoad : tickerPool.entrySet()) {
					
					if (bestTicker == null) {
						bestTicker = tickerForLoad;
						continue;
					}
					
					// Strict comparison, so on a tie the entry seen first is kept.
					if (tickerForLoad.getValue() < bestTicker.getValue()) {
						bestTicker = tickerForLoad;
					}
					
				}
				
				// Reached only when no busy ticker is recorded; distribute is then entered again
				// with the same task, once the mutex is released.
				if (bestTicker == null) {
					break pick;
				}
				
				target = bestTicker.getKey();
				break pick;
				
			}
			
			System.out.println("starting new thread");
			String threadName = mDistributionPolicy.generateTickerThreadName();
			// The new ticker records this task's load and counts toward threadCount before its
			// thread exists; the thread itself is started only after the mutex is released.
			ticker = new Ticker(false);
			// A clone of the template, targeted at this pool, becomes the ticker's work-complete
			// handler, which is how onWorkComplete hears from this ticker.
			ticker.setWorkCompleteHandler(workCompleteCall.clone().target(this));
			
			workBegun(ticker);
			
			int threadLoadModifier = mDistributionPolicy.getComplexityModifier(priority, complexity);
			tickerPool.put(ticker, threadLoadModifier);
			threadCount++;
			
			starter = new Thread(ticker, threadName);
			target = ticker;
			break pick;
		}

		System.out.println("found available ticker");
		// Takes the oldest entry of the idle list, records the new task's load for it and cancels
		// its pending interrupt.
		Ticker ticker = availableTickers.remove(0);
		int threadLoadModifier = mDistributionPolicy.getComplexityModifier(priority, complexity);
		tickerPool.put(ticker, threadLoadModifier);
		workBegun(ticker);
		target = ticker;
		}
		
		if (target == null) {
			distribute(priority, complexity, task);
			return;
		}
		// Queueing before start means the new thread finds the task already waiting.
		target.queue(task);
		if (starter != null) {
			starter.start();
		}
	}
	
	/**
	 * Marks the ticker idle: drops its load entry, lists it once in availableTickers and schedules
	 * interruptTicker after the policy's idle delay (3000 with the defaults). Returns false
	 * without scheduling when an enabled interrupt is already pending, and true otherwise.
	 */
	@Async(alias = onWorkComplete)
	protected boolean onWorkComplete(Ticker ticker) {
		synchronized (mutex) {
		System.out.println("ticker work comlete");
		tickerPool.remove(ticker);
		// The contains check keeps a ticker from being listed twice if it completes again while
		// still idle.
		if (!availableTickers.contains(ticker)) {
			availableTickers.add(ticker);
		}
		
		int idleDelay = mDistributionPolicy.getMaxIdleThreadDuration();
		QCall interrupt = disableCall.clone().context(ticker).target(this).args(ticker);
		
		if (tickerDisablersMap.containsKey(ticker) && tickerDisablersMap.get(ticker).isEnabled()) {
			return false;
		} else {
			tickerDisablersMap.put(ticker, interrupt);
			interrupt.queue(idleDelay);
			System.out.println("ticker interrupter placed / interrupt duration: "+mDistributionPolicy.getMaxIdleThreadDuration());
		}
		
		return true;
		}
	}
	
	/**
	 * Stops the ticker only while the idle list is longer than the policy allows; with the default
	 * limit of 1, two idle tickers means this one is removed and interrupted, while one idle
	 * ticker is kept for reuse.
	 */
	@Async(alias = interruptTicker)
	protected void interruptTicker(Ticker ticker) {
		
		synchronized (mutex) {
			
			System.out.println("try to interrupt ticker / available ticker count: "+availableTickers.size());
			
			if (availableTickers.size() > mDistributionPolicy.getMaxIdleThreadCount()) {
				
				if (!availableTickers.remove(ticker)) {
					System.out.println("TICKER WAS NOT REMOVED");
				} else {
					System.out.println("TICKER WAS REMOVED");
				}
				
				ticker.interrupt();
				// Lowering the count lets distribute start a replacement thread later.
				threadCount--;
				
				System.out.println("ticker was interrupted");
				
			} else {
				System.out.println("ticker won't be interrupted");
			}
		}
	}
	
	/**
	 * Removes and disables the interrupt scheduled by onWorkComplete, so a ticker picked again
	 * within the idle delay keeps running; every caller holds the mutex, which the plain HashMap
	 * needs.
	 */
	private void workBegun(Ticker ticker) {
		
		System.out.println("ticker work begun");
		
		QCall disabler = tickerDisablersMap.remove(ticker);
		
		if (disabler != null) {
			System.out.println("ticker interrupter disabled");
			disabler.setDisabled();
		}

	}

	public static int[][] calculateComplexetyMatrix(PoolDistributionPolicy policy) {
		
		List<List<Integer>> results = new ArrayList<List<Integer>>();
		
		int[][] iResult = new int[results.size()][];
		int i = 0;
		
		for (List<Integer> iList : results) {
			
			for (int j = 0; j < iList.size(); j++) {
				iResult[i][j] = iList.get(j).intValue();
			}
			
			i++;
		}
		
		return iResult;
	}
}
