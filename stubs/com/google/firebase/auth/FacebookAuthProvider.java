// Stand-in for firebase-auth (not served by any registry here): Facebook credentials.
// The access token is the account's key, by the same rule as GoogleAuthProvider (see there): the same token
// is the same "facebook.com" account; a token that is an e-mail address also gives the account that address.
package com.google.firebase.auth;

public class FacebookAuthProvider {
    public static final String PROVIDER_ID = "facebook.com";

    private FacebookAuthProvider() {
    }

    public static AuthCredential getCredential(String accessToken) {
        if (accessToken == null) {
            throw new IllegalArgumentException("Must specify an accessToken.");
        }
        return new AuthCredential(PROVIDER_ID, accessToken, null);
    }
}
