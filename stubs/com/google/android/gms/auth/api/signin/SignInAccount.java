// Stand-in for Google Play services' com.google.android.gms.auth.api.signin.SignInAccount (not served on
// Maven Central): a signed-in email with its Google account and token.
package com.google.android.gms.auth.api.signin;

public final class SignInAccount {
    private final String email;
    private final GoogleSignInAccount googleSignInAccount;
    private final String userId;

    public SignInAccount(String email, GoogleSignInAccount googleSignInAccount, String userId) {
        this.email = email;
        this.googleSignInAccount = googleSignInAccount;
        this.userId = userId;
    }
}
