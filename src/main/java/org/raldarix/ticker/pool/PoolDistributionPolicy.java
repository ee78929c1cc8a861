/*
 * Supplies the tuning values a TickerPool reads while placing tasks: the priority and complexity
 * scales, the load of one task as their product, the ceiling of that load, the idle and thread
 * limits, and thread names. The constructor installs five default levels of each kind. The level
 * arrays can be replaced through the setters. The load ceiling is computed from them the first
 * time it is asked for and then kept.
 */
package org.raldarix.ticker.pool;

public class PoolDistributionPolicy {

	public static final String DEFAULT_TICKER_THREAD_NAME = "PoolTickerThread-";
	
	public static final int DEFAULT_MAXIMUM_THREAD_COUNT = 6;								// default max thread count
	public static final int DEFAULT_MAXIMUM_IDLE_THREAD_DURATION = 3*1000;	// time to determine idle, that ticker must be interrupted
	public static final int DEFAULT_MAXIMUM_IDLE_THREADS = 1;								// how much idle threads are possible at time
	
	/**
	 * Priority weights; each value multiplies a task's complexity in getComplexityModifier, so
	 * REAL_TIME (2) gives the smallest load and FOREGROUND (10) the largest.
	 */
	public static final TickerPool.PriorityLevel PRIORITY_REAL_TIME = new TickerPool.PriorityLevel(2);
	public static final TickerPool.PriorityLevel PRIORITY_HIGH = new TickerPool.PriorityLevel(4);
	public static final TickerPool.PriorityLevel PRIORITY_NORMAL = new TickerPool.PriorityLevel(6);
	public static final TickerPool.PriorityLevel PRIORITY_LOW = new TickerPool.PriorityLevel(8);
	public static final TickerPool.PriorityLevel PRIORITY_FOREGROUND = new TickerPool.PriorityLevel(10);
	
	/**
	 * Complexity weights from 1 to 10, the other factor of the load product.
	 */
	public static final TickerPool.TaskComplexity COMPLEXITY_HIGHER = new TickerPool.TaskComplexity(10);
	public static final TickerPool.TaskComplexity COMPLEXITY_HIGH = new TickerPool.TaskComplexity(8);
	public static final TickerPool.TaskComplexity COMPLEXITY_NORMAL = new TickerPool.TaskComplexity(6);
	public static final TickerPool.TaskComplexity COMPLEXITY_EASY = new TickerPool.TaskComplexity(4);
	public static final TickerPool.TaskComplexity COMPLEXITY_EASIER = new TickerPool.TaskComplexity(1);

	private TickerPool.PriorityLevel[] mPriorityLevels = new TickerPool.PriorityLevel[0];
	private TickerPool.TaskComplexity[] mComplexityLevels = new TickerPool.TaskComplexity[0];
	
	/**
	 * -1 marks the ceiling as not yet computed; a real ceiling is at least 1 because level values
	 * below 1 are rejected, so the marker cannot clash with a result.
	 */
	private int maximumComplexityCachedValue = -1;
	
	/**
	 * Static, so numbering continues across every policy instance in the process.
	 */
	private static int tickerThreadCounter = 0;
	public PoolDistributionPolicy() {
		setPriorityLeves(PRIORITY_REAL_TIME, PRIORITY_HIGH, PRIORITY_NORMAL, PRIORITY_LOW, PRIORITY_FOREGROUND);
		setComplexityLeves(COMPLEXITY_HIGHER, COMPLEXITY_HIGH, COMPLEXITY_NORMAL, COMPLEXITY_EASY, COMPLEXITY_EASIER);
	}
	
	/**
	 * The varargs array is stored as is, so an array passed in directly stays shared with the
	 * caller.
	 */
	public void setPriorityLeves(TickerPool.PriorityLevel...levels) {
		mPriorityLevels = levels;
	}
	
	public TickerPool.PriorityLevel[] getPriorityLevels() {
		return mPriorityLevels;
	}
	
	public int getProrityLevelCount() {
		return mPriorityLevels.length;
	}
	
	public void setComplexityLeves(TickerPool.TaskComplexity...levels) {
		mComplexityLevels = levels;
	}
	
	public TickerPool.TaskComplexity[] getComplexityLevels() {
		return mComplexityLevels;
	}
	
	/**
	 * Load of one task; for example PRIORITY_NORMAL (6) with COMPLEXITY_EASY (4) gives 24.
	 */
	public int getComplexityModifier(TickerPool.PriorityLevel priority, TickerPool.TaskComplexity complexity) {
		return priority.getLevel() * complexity.getLevel();
	}
	
	/**
	 * Multiplies the largest priority by the largest complexity; with the defaults that is 10 * 10
	 * = 100, the highest load any default pair can produce.
	 */
	public int getMaximumComplexityModifier() {
		if (maximumComplexityCachedValue == -1) {
			// Starting both maxima at 1 means empty level arrays give a ceiling of 1.
			int maxPriority = 1, maxComplexity = 1;
			for (TickerPool.PriorityLevel priority : getPriorityLevels()) {
				if (priority.getLevel() > maxPriority) {
					maxPriority = priority.getLevel();
				}
			}
			for (TickerPool.TaskComplexity complexity : getComplexityLevels()) {
				if (complexity.getLevel() > maxComplexity) {
					maxComplexity = complexity.getLevel();
				}
			}
			maximumComplexityCachedValue = maxPriority*maxComplexity;
		}
		
		return maximumComplexityCachedValue;
	}
	
	public int getMaxIdleThreadDuration() {
		return DEFAULT_MAXIMUM_IDLE_THREAD_DURATION;
	}
	
	public int getMaxIdleThreadCount() {
		return DEFAULT_MAXIMUM_IDLE_THREADS;
	}
	
	public int getMaximumThreadCount() {
		return DEFAULT_MAXIMUM_THREAD_COUNT;
	}
	
	/**
	 * The shared counter is incremented before use, so the first name returned is
	 * PoolTickerThread-1.
	 */
	public String generateTickerThreadName() {
		tickerThreadCounter++;
		return DEFAULT_TICKER_THREAD_NAME+String.valueOf(tickerThreadCounter);
	}
}
