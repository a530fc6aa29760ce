// Stand-in for firebase-auth (not served by any registry here): a profile change; only the fields set on the
// Builder are changed by FirebaseUser.updateProfile.
package com.google.firebase.auth;

/**
 * Carries only a display name; the real request can also carry a photo URI.
 */
public class UserProfileChangeRequest {
    final boolean displayNameSet;
    final String displayName;

    private UserProfileChangeRequest(Builder builder) {
        this.displayNameSet = builder.displayNameSet;
        this.displayName = builder.displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public static class Builder {
        private boolean displayNameSet;
        private String displayName;

        public Builder() {
        }

        /** null clears the name. */
        public Builder setDisplayName(String displayName) {
            this.displayNameSet = true;
            this.displayName = displayName;
            return this;
        }

        public UserProfileChangeRequest build() {
            return new UserProfileChangeRequest(this);
        }
    }
}
