/*
 * Abstract base giving superRootMethod a body that prints both of its arguments.
 */
package org.raldarix.ticker.test;

abstract class SuperUpTest implements superRootInterface {

	@Override
	public void superRootMethod(String anyparam, int anyInt) {
		System.out.println("super root method WORKS! anyparam = "+anyparam+"; anyint = "+anyInt);
	}

}
