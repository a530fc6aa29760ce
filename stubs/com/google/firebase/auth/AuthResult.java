// Stand-in for firebase-auth (not served by any registry here): result of a sign-in, holding the signed-in user.
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();
}
