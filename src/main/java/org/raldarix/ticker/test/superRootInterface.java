/*
 * Package-private interface declaring one method that takes a String and an int.
 */
package org.raldarix.ticker.test;

interface superRootInterface {
    void superRootMethod(String param, int param1);
}
