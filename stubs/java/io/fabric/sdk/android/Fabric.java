/*
 * Initialises no kits.
 */
package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for the Fabric kit loader, which no registry here serves. It accepts the kits and
 * starts nothing.
 */
public class Fabric {

    public static void with(Context context, Object... kits) {
    }
}
