/*
 * Declares rootMethod(String), which Test defines and testRootMethod calls by name.
 */
package org.raldarix.ticker.test;

interface RootInterface {
	
	void rootMethod(String anyparam);

}
