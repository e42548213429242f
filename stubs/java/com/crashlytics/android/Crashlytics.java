package com.crashlytics.android;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

/** Stand-in for Crashlytics (crash reporting, not rebuilt). */
public class Crashlytics extends Kit {

    public static Crashlytics getInstance() {
        return Fabric.getKit(Crashlytics.class);
    }

    /** Throws, as a crash test must. */
    public void crash() {
        throw new RuntimeException("This is a crash");
    }
}
