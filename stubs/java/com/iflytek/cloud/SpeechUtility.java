package com.iflytek.cloud;

import android.content.Context;

/** Stand-in for the iFlytek speech SDK (a speech service no registry serves): its set-up call. */
public class SpeechUtility {
    private static String params = null;

    public static SpeechUtility createUtility(Context context, String initParams) {
        params = initParams;
        return new SpeechUtility();
    }
}
