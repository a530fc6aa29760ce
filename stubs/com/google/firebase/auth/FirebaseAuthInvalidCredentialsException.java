// Stand-in for firebase-auth (not served by any registry here): error raised when a credential or e-mail address was rejected (wrong password, malformed e-mail).
package com.google.firebase.auth;

public class FirebaseAuthInvalidCredentialsException extends FirebaseAuthException {
    public FirebaseAuthInvalidCredentialsException(String errorCode, String message) {
        super(errorCode, message);
    }
}
