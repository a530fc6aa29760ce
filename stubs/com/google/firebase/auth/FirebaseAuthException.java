// Stand-in for firebase-auth (not served by any registry here): base of the auth errors, carrying an error code.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthException extends FirebaseException {
    private final String errorCode;

    public FirebaseAuthException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    /** The "ERROR_..." code the app compares against. */
    public String getErrorCode() {
        return errorCode;
    }
}
