// Stand-in for firebase-config (not served by any registry here): settings object; the app only
// builds the default one, so it carries nothing.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {
    private FirebaseRemoteConfigSettings() {
    }

    /**
     * This Builder offers no setters, unlike the real one, which sets the minimum fetch interval
     * and the fetch timeout.
     */
    public static class Builder {
        public Builder() {
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
