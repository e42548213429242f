package com.iflytek.cloud;

/** Stand-in for the iFlytek speech SDK: a session's error. */
public class SpeechError extends Exception {
    private final int code;

    SpeechError(int code, String description) {
        super(description);
        this.code = code;
    }

    public int getErrorCode() {
        return code;
    }

    public String getPlainDescription(boolean withCode) {
        return withCode ? getMessage() + " (" + code + ")" : getMessage();
    }
}
