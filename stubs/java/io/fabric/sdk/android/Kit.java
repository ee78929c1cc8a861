// Stand-in for Fabric's Kit (a service that Fabric.with starts), written from the app's callers.
package io.fabric.sdk.android;

public abstract class Kit {
}
