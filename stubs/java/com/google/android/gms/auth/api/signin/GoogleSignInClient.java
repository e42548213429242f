package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Play Games sign-in (a sign-in service, not rebuilt): silent sign-in takes the
 * device's Google account, and fails with SIGN_IN_REQUIRED when there is none.
 */
public class GoogleSignInClient {
    private final Activity activity;

    GoogleSignInClient(Activity activity) {
        this.activity = activity;
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        Account[] accounts = AccountManager.get(activity).getAccountsByType("com.google");
        if (accounts.length == 0) {
            GoogleSignIn.signedIn = null;
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        }
        GoogleSignIn.signedIn = new GoogleSignInAccount(accounts[0].name);
        return Tasks.forResult(GoogleSignIn.signedIn);
    }

    /** The service's own sign-in screen. */
    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }
}
