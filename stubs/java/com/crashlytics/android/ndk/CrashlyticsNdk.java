package com.crashlytics.android.ndk;

import io.fabric.sdk.android.Kit;

/** Stand-in for Crashlytics' native crash kit (crash reporting, not rebuilt). */
public class CrashlyticsNdk extends Kit {
}
