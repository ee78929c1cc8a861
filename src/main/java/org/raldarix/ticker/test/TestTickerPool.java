/*
 * Stress-drives TickerPool from main with 50000 distribute calls, each at a randomly chosen
 * priority and complexity level. Each call queues a testMethod call that prints its index. main
 * then blocks in run of a fresh Ticker.
 */
package org.raldarix.ticker.test;

import org.raldarix.ticker.core.Ticker;
import org.raldarix.ticker.pool.PoolDistributionPolicy;
import org.raldarix.ticker.pool.TickerPool;
import org.raldarix.ticker.util.Util;

public class TestTickerPool {

	private static PoolDistributionPolicy policy;
	private static TickerPool pool;
	
	static int getRand(int min, int max) {
		// Inclusive range: getRand(0, 4) yields 0 through 4, since Math.random() is below 1 and
		// the int cast truncates.
		return (int)(Math.random()*(max-min+1))+min;
	}
	
	public static void main(String[] args) throws CloneNotSupportedException {
		
		policy = new PoolDistributionPolicy();
		pool = new TickerPool(policy);
		
		String baseName = "-----> call number: ";
		
		for (int i = 0; i < 50000; i++) {
			
			TickerPool.PriorityLevel plev = policy.getPriorityLevels()[getRand(0, policy.getProrityLevelCount()-1)];
			TickerPool.TaskComplexity clev = policy.getComplexityLevels()[getRand(0, policy.getProrityLevelCount()-1)];
			
			pool.distribute(plev, clev, Util.QCall(TestTickerPool.class, "testMethod").args(baseName+i));
		}
		
		new Ticker().run();
	}
	
	protected static void testMethod(String str) {
		System.out.println("testMethod: "+str);
	}

}
