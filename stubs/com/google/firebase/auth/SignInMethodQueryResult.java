// Stand-in for firebase-auth (not served by any registry here): the sign-in methods of one e-mail address,
// e.g. ["password"] or ["google.com"]; empty when no account uses that address.
package com.google.firebase.auth;

import java.util.List;

public interface SignInMethodQueryResult {
    List<String> getSignInMethods();
}
