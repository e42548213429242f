package com.google.android.gms.auth.api.signin;

/** Stand-in for Play Games sign-in (a sign-in service, not rebuilt): the options the app passes. */
public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions();
}
