// Stand-in for the Crashlytics kit (the Fabric SDK is not served): a Kit that Fabric.with takes.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * Has no methods here, unlike the Fabric kit.
 */
public class Crashlytics extends Kit {
}
