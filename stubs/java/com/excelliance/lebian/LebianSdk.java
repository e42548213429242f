package com.excelliance.lebian;

import android.content.Context;

/** Stand-in for the second-stage loader (outside code, not rebuilt): it keeps who called it. */
public class LebianSdk {
    public static Context loadedBy = null;

    public static void twiceLoad(Context context) {
        loadedBy = context;
    }
}
