// Stand-in for firebase-auth (not served by any registry here): a generic OAuth provider such as "apple.com",
// used with FirebaseAuth.startActivityForSignInWithProvider and
// FirebaseUser.startActivityForReauthenticateWithProvider. No browser flow runs: the stand-in signs in the
// one account of that provider id on this device (created on first use, without e-mail). Scopes and custom
// parameters are kept but do not change the result.
package com.google.firebase.auth;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OAuthProvider {
    private final String providerId;
    private final List<String> scopes;
    private final Map<String, String> customParameters;

    private OAuthProvider(Builder builder) {
        this.providerId = builder.providerId;
        this.scopes = Collections.unmodifiableList(new ArrayList<>(builder.scopes));
        this.customParameters = Collections.unmodifiableMap(new LinkedHashMap<>(builder.customParameters));
    }

    public static Builder newBuilder(String providerId) {
        if (providerId == null || providerId.isEmpty()) {
            throw new IllegalArgumentException("Provider id must not be empty.");
        }
        return new Builder(providerId);
    }

    public String getProviderId() {
        return providerId;
    }

    List<String> getScopes() {
        return scopes;
    }

    Map<String, String> getCustomParameters() {
        return customParameters;
    }

    public static class Builder {
        private final String providerId;
        private final List<String> scopes = new ArrayList<>();
        private final Map<String, String> customParameters = new LinkedHashMap<>();

        private Builder(String providerId) {
            this.providerId = providerId;
        }

        public Builder setScopes(List<String> scopes) {
            this.scopes.clear();
            if (scopes != null) {
                this.scopes.addAll(scopes);
            }
            return this;
        }

        public Builder addCustomParameter(String key, String value) {
            customParameters.put(key, value);
            return this;
        }

        public OAuthProvider build() {
            return new OAuthProvider(this);
        }
    }
}
