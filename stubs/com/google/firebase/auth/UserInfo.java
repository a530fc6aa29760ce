// Stand-in for firebase-auth (not served by any registry here): one entry of FirebaseUser.getProviderData().
package com.google.firebase.auth;

public interface UserInfo {
    /** "firebase" for the first entry, then the account's providers ("password", "google.com", ...). */
    String getProviderId();

    /** The user's id within that provider (for "firebase", the account uid). */
    String getUid();

    String getEmail();
}
