package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for Play Games sign-in (a sign-in service, not rebuilt). It keeps the signed-in
 * player in memory.
 */
public class GoogleSignIn {
    static GoogleSignInAccount signedIn = null;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return signedIn;
    }
}
