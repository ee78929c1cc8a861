/*
 * Abstract type joining SuperUpTest and RootInterface, sharing a static flag starting false.
 */
package org.raldarix.ticker.test;

abstract class UpTest extends SuperUpTest implements RootInterface {
    protected static boolean testProperty = false;
}
