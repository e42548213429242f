package com.google.android.gms.auth.api.signin;

/** Stand-in for Play Games sign-in (a sign-in service, not rebuilt): the signed-in player. */
public class GoogleSignInAccount {
    private final String email;

    GoogleSignInAccount(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}
