package com.iflytek.cloud;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the iFlytek speech recognizer (a speech service, not rebuilt). It takes the
 * audio that writeAudio gives and, when listening stops, answers from it: one last result that
 * tells how much audio came (it does no recognition), or an error when none came.
 */
public class SpeechRecognizer {
    /** The SDK's code for a session that heard nothing. */
    public static final int ERROR_NO_SPEECH = 10118;

    private final Map<String, String> params = new HashMap<String, String>();
    private RecognizerListener listener = null;
    private long audioBytes = 0;

    public static SpeechRecognizer createRecognizer(Context context, Object initListener) {
        return new SpeechRecognizer();
    }

    public boolean setParameter(String key, String value) {
        params.put(key, value);
        return true;
    }

    public boolean isListening() {
        return listener != null;
    }

    public int startListening(RecognizerListener recognizerListener) {
        listener = recognizerListener;
        audioBytes = 0;
        listener.onBeginOfSpeech();
        return 0;
    }

    public int writeAudio(byte[] data, int offset, int length) {
        if (listener == null) {
            return 1;
        }
        audioBytes += length;
        return 0;
    }

    public void stopListening() {
        RecognizerListener stopped = listener;
        listener = null;
        stopped.onEndOfSpeech();
        if (audioBytes == 0) {
            stopped.onError(new SpeechError(ERROR_NO_SPEECH, "no audio"));
            return;
        }
        int rate = Integer.parseInt(params.containsKey("sample_rate") ? params.get("sample_rate") : "16000");
        long ms = audioBytes * 1000 / 2 / rate;
        stopped.onResult(new RecognizerResult(ms + " ms of " + params.get("language") + " audio"), true);
    }

    public void cancel() {
        listener = null;
    }
}
