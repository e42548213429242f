package com.iflytek.cloud;

/** Stand-in for the iFlytek speech SDK: one result of a session. */
public class RecognizerResult {
    private final String text;

    RecognizerResult(String text) {
        this.text = text;
    }

    public String getResultString() {
        return text;
    }
}
