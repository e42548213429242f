/*
 * Carries a finished result so it can be run later, handing the listener the code, the code's text
 * from message, and the data.
 */
package com.beldelin.platform.android.google;

/** Calls the listener with the code's message. */
class ListenerCallbackRunnable implements Runnable {
    private final GooglePlaySdk sdk;
    private final int retCode;
    private final GooglePlaySdk.FinishedListener listener;
    private final Object data;

    ListenerCallbackRunnable(GooglePlaySdk sdk, int retCode, GooglePlaySdk.FinishedListener listener, Object data) {
        this.sdk = sdk;
        this.retCode = retCode;
        this.listener = listener;
        this.data = data;
    }

    /** BILLING_RESPONSE_MESSAGES for 0 to 8, IAB_ERROR_MESSAGES entry n for -100n. */
    static String message(int retCode) {
        if (retCode >= 0 && retCode < GooglePlaySdk.BILLING_RESPONSE_MESSAGES.length) {
            return GooglePlaySdk.BILLING_RESPONSE_MESSAGES[retCode];
        }
        // Maps -1001 to index 1, -1002 to index 2 and so on. -1000 gives index 0, which the check
        // below skips. A positive code past the first array gives a negative index. Both of these
        // cases end as the Unknown text.
        int index = -1000 - retCode;
        if (index > 0 && index < GooglePlaySdk.IAB_ERROR_MESSAGES.length) {
            return GooglePlaySdk.IAB_ERROR_MESSAGES[index];
        }
        return retCode + ":Unknown";
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        listener.onFinished(retCode, message(retCode), data);
    }
}
