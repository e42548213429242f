package com.beldelin.platform.android.google;

import java.util.List;

/** Tells the listener that there is no billing service to bind. */
class NoServiceFinishThread extends Thread {
    private final GooglePlaySdk sdk;
    private final GooglePlaySdk.FinishedListener<List<Purchase>> listener;

    NoServiceFinishThread(GooglePlaySdk sdk, GooglePlaySdk.FinishedListener<List<Purchase>> listener) {
        this.sdk = sdk;
        this.listener = listener;
    }

    @Override
    public void run() {
        sdk.postResult(listener, 3, null);
    }
}
