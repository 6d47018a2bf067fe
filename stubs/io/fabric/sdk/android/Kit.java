// Stand-in for Fabric's Kit (the Fabric SDK is not served): a part that Fabric.with starts.
package io.fabric.sdk.android;

public abstract class Kit {
}
