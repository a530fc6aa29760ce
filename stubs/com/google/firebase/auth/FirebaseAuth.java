// Stand-in for firebase-auth (not served by any registry here): accounts kept in memory.
//
// One process-wide instance holds every account (uid, e-mail, password, display name, photo, verified and
// disabled flags, provider ids) and the signed-in user. Every call answers at once with an already
// completed com.google.android.gms.tasks Task; auth-state listeners are called on the main looper when
// added, on each sign-in and on sign-out. Provider credential rules: see GoogleAuthProvider and
// OAuthProvider. E-mail addresses are compared without case.
//
// Recent-login rule: FirebaseUser.updateEmail, updatePassword and delete fail with
// FirebaseAuthRecentLoginRequiredException ("ERROR_REQUIRES_RECENT_LOGIN") when the last sign-in or
// reauthentication happened more than 5 minutes ago (System.currentTimeMillis()).
//
// Stand-in-only calls (not in the real SDK), for tests:
//   completeEmailVerification(String email)  does what the verification mail's link does: marks the
//       account verified if a verification mail was sent to its current address. Returns whether it did.
//       The signed-in FirebaseUser shows it after reload(), as with the real SDK.
//   disableUser(String email)  disables that account, as from the console: later sign-ins fail with
//       ERROR_USER_DISABLED, and reload() of a signed-in user of it fails and signs out. Returns whether
//       the account exists.
//   expireRecentLogin()  ages the current sign-in past the 5 minutes of the recent-login rule.
//   reset()  removes every account and signs out (as signOut does), for a clean start between tests.
package com.google.firebase.auth;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    /** One account as the server would hold it. */
    static final class Account {
        final String uid;
        String email;
        String password;
        String displayName;
        Uri photoUrl;
        boolean emailVerified;
        boolean disabled;
        boolean verificationMailSent;
        /** The account's providers in the order they were added. */
        final List<String> providerIds = new ArrayList<>();
        /** For a provider account: its key (the token, or the OAuth provider id); null for e-mail accounts. */
        final String providerKey;

        Account(String uid, String email, String providerId, String providerKey) {
            this.uid = uid;
            this.email = email;
            this.providerIds.add(providerId);
            this.providerKey = providerKey;
        }
    }

    static final long RECENT_LOGIN_MILLIS = 5 * 60 * 1000L;
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private static final String UID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static FirebaseAuth instance;

    private final List<Account> accounts = new ArrayList<>();
    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private FirebaseUser currentUser;
    private long lastSignInMillis;

    private FirebaseAuth() {
    }

    /**
     * The real getInstance throws IllegalStateException when no default FirebaseApp is
     * initialized; this one never checks and always answers.
     */
    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    // ---- the SDK's calls

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized void signOut() {
        if (currentUser != null) {
            currentUser = null;
            notifyListeners();
        }
    }

    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        post(listener);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    /**
     * Each Task here is already complete when returned, while the real SDK completes it only after
     * the server answers.
     */
    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (!isValidEmail(email)) {
            return Tasks.forException(invalidEmail());
        }
        if (password == null || password.length() < 6) {
            return Tasks.forException(weakPassword());
        }
        if (findByEmail(email) != null) {
            return Tasks.forException(new FirebaseAuthUserCollisionException("ERROR_EMAIL_ALREADY_IN_USE",
                    "The email address is already in use by another account. [ EMAIL_EXISTS ]"));
        }
        Account account = new Account(newUid(), normalize(email), EmailAuthProvider.PROVIDER_ID, null);
        account.password = password;
        accounts.add(account);
        return Tasks.forResult(signIn(account));
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        if (!isValidEmail(email)) {
            return Tasks.forException(invalidEmail());
        }
        Account account = findByEmail(email);
        if (account == null) {
            return Tasks.forException(userNotFound());
        }
        if (account.disabled) {
            return Tasks.forException(userDisabled());
        }
        if (account.password == null || !account.password.equals(password)) {
            return Tasks.forException(wrongPassword());
        }
        return Tasks.forResult(signIn(account));
    }

    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (EmailAuthProvider.PROVIDER_ID.equals(credential.providerId)) {
            return signInWithEmailAndPassword(credential.key, credential.password);
        }
        return signInWithProvider(credential.providerId, credential.key,
                isValidEmail(credential.key) ? normalize(credential.key) : null);
    }

    /** No browser flow runs here: signs in (creating on first use) the one account of that provider id. */
    public synchronized Task<AuthResult> startActivityForSignInWithProvider(Activity activity, OAuthProvider provider) {
        return signInWithProvider(provider.getProviderId(), provider.getProviderId(), null);
    }

    /** No web sign-in is ever left pending by this stand-in. */
    public Task<AuthResult> getPendingAuthResult() {
        return null;
    }

    public synchronized Task<SignInMethodQueryResult> fetchSignInMethodsForEmail(String email) {
        if (!isValidEmail(email)) {
            return Tasks.forException(invalidEmail());
        }
        Account account = findByEmail(email);
        final List<String> methods = account == null
                ? Collections.<String>emptyList()
                : Collections.unmodifiableList(new ArrayList<>(account.providerIds));
        SignInMethodQueryResult result = () -> methods;
        return Tasks.forResult(result);
    }

    /**
     * Only checks the address; no mail is sent, while the real SDK mails a reset link.
     */
    public synchronized Task<Void> sendPasswordResetEmail(String email) {
        if (!isValidEmail(email)) {
            return Tasks.forException(invalidEmail());
        }
        if (findByEmail(email) == null) {
            return Tasks.forException(userNotFound());
        }
        return Tasks.forResult(null);
    }

    // ---- stand-in-only calls (see the top of this file)

    public synchronized boolean completeEmailVerification(String email) {
        Account account = findByEmail(email);
        if (account == null || !account.verificationMailSent) {
            return false;
        }
        account.verificationMailSent = false;
        account.emailVerified = true;
        return true;
    }

    public synchronized boolean disableUser(String email) {
        Account account = findByEmail(email);
        if (account == null) {
            return false;
        }
        account.disabled = true;
        return true;
    }

    public synchronized void expireRecentLogin() {
        lastSignInMillis = System.currentTimeMillis() - RECENT_LOGIN_MILLIS - 1;
    }

    public synchronized void reset() {
        accounts.clear();
        signOut();
    }

    // ---- used by FirebaseUser

    /** null when the account may be used; else the error the server would give. */
    synchronized FirebaseAuthInvalidUserException checkUsable(Account account) {
        if (!accounts.contains(account)) {
            return userNotFound();
        }
        if (account.disabled) {
            return userDisabled();
        }
        return null;
    }

    synchronized boolean isRecentLogin() {
        return System.currentTimeMillis() - lastSignInMillis <= RECENT_LOGIN_MILLIS;
    }

    synchronized void markRecentLogin() {
        lastSignInMillis = System.currentTimeMillis();
    }

    /** Removes the account; signs out if it is the signed-in one. */
    synchronized void removeAccount(Account account) {
        accounts.remove(account);
        signOutIfCurrent(account);
    }

    synchronized void signOutIfCurrent(Account account) {
        if (currentUser != null && currentUser.account == account) {
            signOut();
        }
    }

    synchronized Account findByEmail(String email) {
        if (email == null) {
            return null;
        }
        String wanted = normalize(email);
        for (Account account : accounts) {
            if (wanted.equals(account.email)) {
                return account;
            }
        }
        return null;
    }

    synchronized Account findByProvider(String providerId, String key) {
        for (Account account : accounts) {
            if (key.equals(account.providerKey) && account.providerIds.contains(providerId)) {
                return account;
            }
        }
        return null;
    }

    static boolean isValidEmail(String email) {
        return email != null && EMAIL.matcher(email).matches();
    }

    static String normalize(String email) {
        return email.toLowerCase(Locale.ROOT);
    }

    static AuthResult resultFor(final FirebaseUser user) {
        return () -> user;
    }

    static FirebaseAuthInvalidCredentialsException invalidEmail() {
        return new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL",
                "The email address is badly formatted. [ INVALID_EMAIL ]");
    }

    static FirebaseAuthInvalidCredentialsException wrongPassword() {
        return new FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD",
                "The password is invalid or the user does not have a password. [ INVALID_PASSWORD ]");
    }

    static FirebaseAuthWeakPasswordException weakPassword() {
        return new FirebaseAuthWeakPasswordException("ERROR_WEAK_PASSWORD",
                "The password must be 6 characters long or more. [ WEAK_PASSWORD ]");
    }

    static FirebaseAuthInvalidUserException userNotFound() {
        return new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND",
                "There is no user record for this identifier. The user may have been deleted. [ USER_NOT_FOUND ]");
    }

    static FirebaseAuthInvalidUserException userDisabled() {
        return new FirebaseAuthInvalidUserException("ERROR_USER_DISABLED",
                "The user account has been disabled by an administrator. [ USER_DISABLED ]");
    }

    static FirebaseAuthInvalidUserException userMismatch() {
        return new FirebaseAuthInvalidUserException("ERROR_USER_MISMATCH",
                "The credential does not belong to the signed-in user. [ USER_MISMATCH ]");
    }

    static FirebaseAuthRecentLoginRequiredException recentLoginRequired() {
        return new FirebaseAuthRecentLoginRequiredException("ERROR_REQUIRES_RECENT_LOGIN",
                "This operation is sensitive and requires recent authentication. Log in again before retrying. [ CREDENTIAL_TOO_OLD_LOGIN_AGAIN ]");
    }

    // ---- internals

    private Task<AuthResult> signInWithProvider(String providerId, String key, String email) {
        Account account = findByProvider(providerId, key);
        if (account == null) {
            if (email != null && findByEmail(email) != null) {
                return Tasks.forException(new FirebaseAuthUserCollisionException(
                        "ERROR_ACCOUNT_EXISTS_WITH_DIFFERENT_CREDENTIAL",
                        "An account already exists with the same email address but different sign-in credentials. [ ACCOUNT_EXISTS_WITH_DIFFERENT_CREDENTIAL ]"));
            }
            account = new Account(newUid(), email, providerId, key);
            account.emailVerified = email != null;
            accounts.add(account);
        }
        if (account.disabled) {
            return Tasks.forException(userDisabled());
        }
        return Tasks.forResult(signIn(account));
    }

    private AuthResult signIn(Account account) {
        currentUser = new FirebaseUser(this, account);
        markRecentLogin();
        notifyListeners();
        return resultFor(currentUser);
    }

    private void notifyListeners() {
        for (AuthStateListener listener : listeners) {
            post(listener);
        }
    }

    private void post(final AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listeners.contains(listener)) {
                listener.onAuthStateChanged(this);
            }
        });
    }

    private String newUid() {
        StringBuilder uid = new StringBuilder(28);
        for (int i = 0; i < 28; i++) {
            uid.append(UID_CHARS.charAt(random.nextInt(UID_CHARS.length())));
        }
        return uid.toString();
    }
}
