// Stand-in for firebase-auth (not served by any registry here): error raised when the account is unknown, disabled, deleted, or not the signed-in one.
package com.google.firebase.auth;

public class FirebaseAuthInvalidUserException extends FirebaseAuthException {
    public FirebaseAuthInvalidUserException(String errorCode, String message) {
        super(errorCode, message);
    }
}
