// Stand-in for firebase-auth (not served by any registry here): the signed-in user of the in-memory accounts
// kept by FirebaseAuth.
//
// Like the real SDK, the user keeps a cached copy of its profile: changes made through this object
// (updateEmail, updateProfile, ...) show at once, changes made elsewhere (the verification link, see
// FirebaseAuth.completeEmailVerification) only after reload(). reload() of an account that was deleted or
// disabled fails with FirebaseAuthInvalidUserException and signs the user out.
// getProviderData() lists a "firebase" entry first, then the account's providers.
package com.google.firebase.auth;

import android.app.Activity;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Unlike the SDK's abstract FirebaseUser, whose calls finish after a round trip to the server,
 * this concrete stub checks and changes the in-memory account while holding the lock on
 * FirebaseAuth, and returns every Task already completed.
 */
public class FirebaseUser {
    final FirebaseAuth auth;
    final FirebaseAuth.Account account;

    // cached profile
    private String email;
    private String displayName;
    private Uri photoUrl;
    private boolean emailVerified;
    private List<String> providerIds;

    FirebaseUser(FirebaseAuth auth, FirebaseAuth.Account account) {
        this.auth = auth;
        this.account = account;
        copyProfile();
    }

    public String getUid() {
        return account.uid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    public List<UserInfo> getProviderData() {
        List<UserInfo> data = new ArrayList<>();
        data.add(new Entry("firebase", account.uid, email));
        for (String providerId : providerIds) {
            String providerUid = account.providerKey != null && !EmailAuthProvider.PROVIDER_ID.equals(providerId)
                    ? account.providerKey : email;
            data.add(new Entry(providerId, providerUid, email));
        }
        return Collections.unmodifiableList(data);
    }

    public Task<Void> reload() {
        synchronized (auth) {
            FirebaseAuthInvalidUserException error = auth.checkUsable(account);
            if (error != null) {
                auth.signOutIfCurrent(account);
                return Tasks.forException(error);
            }
            copyProfile();
            return Tasks.forResult(null);
        }
    }

    public Task<Void> sendEmailVerification() {
        synchronized (auth) {
            FirebaseAuthInvalidUserException error = auth.checkUsable(account);
            if (error != null) {
                return Tasks.forException(error);
            }
            if (account.email == null) {
                return Tasks.forException(new FirebaseAuthException("ERROR_MISSING_EMAIL",
                        "This account has no email address to send to. [ MISSING_EMAIL ]"));
            }
            account.verificationMailSent = true;
            return Tasks.forResult(null);
        }
    }

    /** Removes the account and signs out. */
    public Task<Void> delete() {
        synchronized (auth) {
            FirebaseAuthInvalidUserException error = auth.checkUsable(account);
            if (error != null) {
                return Tasks.forException(error);
            }
            if (!auth.isRecentLogin()) {
                return Tasks.forException(FirebaseAuth.recentLoginRequired());
            }
            auth.removeAccount(account);
            return Tasks.forResult(null);
        }
    }

    /**
     * An e-mail credential must name this account's address and its password; a provider credential must
     * name this very account (see GoogleAuthProvider). Renews the recent-login time.
     */
    public Task<Void> reauthenticate(AuthCredential credential) {
        synchronized (auth) {
            FirebaseAuthInvalidUserException error = auth.checkUsable(account);
            if (error != null) {
                return Tasks.forException(error);
            }
            if (EmailAuthProvider.PROVIDER_ID.equals(credential.providerId)) {
                if (auth.findByEmail(credential.key) != account) {
                    return Tasks.forException(FirebaseAuth.userMismatch());
                }
                if (account.password == null || !account.password.equals(credential.password)) {
                    return Tasks.forException(FirebaseAuth.wrongPassword());
                }
            } else if (auth.findByProvider(credential.providerId, credential.key) != account) {
                return Tasks.forException(FirebaseAuth.userMismatch());
            }
            auth.markRecentLogin();
            return Tasks.forResult(null);
        }
    }

    /** No browser flow runs here: succeeds when this user is the account of that provider id. */
    public Task<AuthResult> startActivityForReauthenticateWithProvider(Activity activity, OAuthProvider provider) {
        synchronized (auth) {
            FirebaseAuthInvalidUserException error = auth.checkUsable(account);
            if (error != null) {
                return Tasks.forException(error);
            }
            if (auth.findByProvider(provider.getProviderId(), provider.getProviderId()) != account) {
                return Tasks.forException(FirebaseAuth.userMismatch());
            }
            auth.markRecentLogin();
            return Tasks.forResult(FirebaseAuth.resultFor(this));
        }
    }

    /** The new address starts unverified. */
    public Task<Void> updateEmail(String newEmail) {
        synchronized (auth) {
            FirebaseAuthInvalidUserException error = auth.checkUsable(account);
            if (error != null) {
                return Tasks.forException(error);
            }
            if (!FirebaseAuth.isValidEmail(newEmail)) {
                return Tasks.forException(FirebaseAuth.invalidEmail());
            }
            if (!auth.isRecentLogin()) {
                return Tasks.forException(FirebaseAuth.recentLoginRequired());
            }
            FirebaseAuth.Account owner = auth.findByEmail(newEmail);
            if (owner != null && owner != account) {
                return Tasks.forException(new FirebaseAuthUserCollisionException("ERROR_EMAIL_ALREADY_IN_USE",
                        "The email address is already in use by another account. [ EMAIL_EXISTS ]"));
            }
            account.email = FirebaseAuth.normalize(newEmail);
            account.emailVerified = false;
            account.verificationMailSent = false;
            email = account.email;
            emailVerified = false;
            return Tasks.forResult(null);
        }
    }

    /** An account without a password gains the "password" provider. */
    public Task<Void> updatePassword(String newPassword) {
        synchronized (auth) {
            FirebaseAuthInvalidUserException error = auth.checkUsable(account);
            if (error != null) {
                return Tasks.forException(error);
            }
            if (newPassword == null || newPassword.length() < 6) {
                return Tasks.forException(FirebaseAuth.weakPassword());
            }
            if (!auth.isRecentLogin()) {
                return Tasks.forException(FirebaseAuth.recentLoginRequired());
            }
            account.password = newPassword;
            if (!account.providerIds.contains(EmailAuthProvider.PROVIDER_ID)) {
                account.providerIds.add(EmailAuthProvider.PROVIDER_ID);
                providerIds = new ArrayList<>(account.providerIds);
            }
            return Tasks.forResult(null);
        }
    }

    /**
     * Only the display name is applied here. The SDK's request can also carry a photo URI and the
     * SDK's updateProfile sets it, but this method never touches the photo.
     */
    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        synchronized (auth) {
            FirebaseAuthInvalidUserException error = auth.checkUsable(account);
            if (error != null) {
                return Tasks.forException(error);
            }
            if (request.displayNameSet) {
                account.displayName = request.displayName;
                displayName = request.displayName;
            }
            return Tasks.forResult(null);
        }
    }

    private void copyProfile() {
        email = account.email;
        displayName = account.displayName;
        photoUrl = account.photoUrl;
        emailVerified = account.emailVerified;
        providerIds = new ArrayList<>(account.providerIds);
    }

    private static final class Entry implements UserInfo {
        private final String providerId;
        private final String uid;
        private final String email;

        Entry(String providerId, String uid, String email) {
            this.providerId = providerId;
            this.uid = uid;
            this.email = email;
        }

        @Override
        public String getProviderId() {
            return providerId;
        }

        @Override
        public String getUid() {
            return uid;
        }

        @Override
        public String getEmail() {
            return email;
        }
    }
}
