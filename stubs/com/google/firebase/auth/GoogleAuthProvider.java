// Stand-in for firebase-auth (not served by any registry here): Google credentials.
//
// Rule for provider credentials (Google and Facebook alike): the token is opaque and is itself the
// account's key. The same token always names the same "google.com" account; signing in with a token no
// account has yet creates that account (uid generated, e-mail verified, no name or photo). If the token is
// a well-formed e-mail address, the account gets that e-mail address, so it collides with an account of
// another provider holding the same address (ERROR_ACCOUNT_EXISTS_WITH_DIFFERENT_CREDENTIAL); any other
// token gives an account without e-mail. Reauthenticating needs the same token as the signed-in account.
package com.google.firebase.auth;

public class GoogleAuthProvider {
    public static final String PROVIDER_ID = "google.com";

    private GoogleAuthProvider() {
    }

    /** The key is idToken when given, else accessToken; at least one must be non-null. */
    public static AuthCredential getCredential(String idToken, String accessToken) {
        // The token is never verified here; the real SDK has it checked server-side.
        String key = idToken != null ? idToken : accessToken;
        if (key == null) {
            throw new IllegalArgumentException("Must specify an idToken or an accessToken.");
        }
        return new AuthCredential(PROVIDER_ID, key, null);
    }
}
