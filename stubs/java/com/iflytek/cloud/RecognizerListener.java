package com.iflytek.cloud;

import android.os.Bundle;

/** Stand-in for the iFlytek speech SDK: what a recognition session tells its caller. */
public interface RecognizerListener {
    void onBeginOfSpeech();

    void onEndOfSpeech();

    void onError(SpeechError error);

    void onEvent(int eventType, int arg1, int arg2, Bundle obj);

    void onResult(RecognizerResult result, boolean isLast);

    void onVolumeChanged(int volume, byte[] data);
}
