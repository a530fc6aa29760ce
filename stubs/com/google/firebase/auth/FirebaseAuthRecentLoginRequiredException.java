// Stand-in for firebase-auth (not served by any registry here): error raised when a sensitive change needs a sign-in from the last 5 minutes.
package com.google.firebase.auth;

public class FirebaseAuthRecentLoginRequiredException extends FirebaseAuthException {
    public FirebaseAuthRecentLoginRequiredException(String errorCode, String message) {
        super(errorCode, message);
    }
}
