// Stand-in for firebase-auth (not served by any registry here): a credential from one of the providers,
// read by FirebaseAuth and FirebaseUser. For "password" the key is the e-mail address and the secret the
// password; for the other providers the key is the opaque token (see GoogleAuthProvider).
package com.google.firebase.auth;

public class AuthCredential {
    final String providerId;
    final String key;
    final String password;

    AuthCredential(String providerId, String key, String password) {
        this.providerId = providerId;
        this.key = key;
        this.password = password;
    }

    /** The provider id, e.g. "password", "google.com", "facebook.com". */
    public String getProvider() {
        return providerId;
    }
}
