/*
 * Adapts the Firebase instance id task to a DialogListener: 0 with the token on success, 1 with
 * the exception's text on failure.
 */
package com.beldelin.platform.android.google;

import com.beldelin.platform.android.Beldelin;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.InstanceIdResult;

/** Hands the instance id's token, or its failure as code 1, to the listener. */
class TokenCompleteListener implements OnCompleteListener<InstanceIdResult> {
    private final Beldelin.DialogListener listener;

    TokenCompleteListener(Beldelin.DialogListener listener) {
        this.listener = listener;
    }

    @Override
    public void onComplete(Task<InstanceIdResult> task) {
        if (task.isSuccessful()) {
            listener.onComplete(0, task.getResult().getToken());
        } else {
            // String.valueOf gives the exception's toString, or the text null when the task failed
            // without one.
            listener.onComplete(1, String.valueOf(task.getException()));
        }
    }
}
