/*
 * Wraps the Firebase Realtime Database in RxJava types to store and read a signed-in user's
 * favorites and browsing histories. Every write is one multi-path updateChildren on the root, so
 * each favorite is kept under the same push key both in the shared favorites node and in the
 * user's own node. Removes and edits first run a one-shot query by URL through singleData, then
 * write to the key of the first match. Live lists come from observeData mapped to BookmarkItem
 * lists. Each public operation checks account availability first, and the observers log failure
 * types through EventTracker.
 */
package jp.co.dorrivex.hobonichiapp.database

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ValueEventListener

import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import io.reactivex.CompletableObserver
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.Single
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable

import java.util.Date
import java.util.concurrent.TimeUnit

import jp.co.dorrivex.hobonichiapp.account.AccountManager
import jp.co.dorrivex.hobonichiapp.database.DatabaseManager.DatabaseManagerException
import jp.co.dorrivex.hobonichiapp.tracking.EventTracker
import jp.co.dorrivex.hobonichiapp.webview.WebViewManager

object DatabaseManager {
    /**
     * These root node names are joined with the user id and a push key into write paths, for
     * example /user-favorites/{uid}/{key}.
     */
    private const val userAllHistoriesKey = "user-all-histories"
    private const val userFavoritesKey = "user-favorites"
    private const val userHistoriesKey = "user-histories"
    private const val favoritesKey = "favorites"

    private const val urlKey = "url"
    private const val titleKey = "title"
    private const val iconKey = "icon"
    private const val notesKey = "notes"
    private const val timestampKey = "timestamp"
    /**
     * In milliseconds: CallbackChecker logs CALLBACK_NOT_CALLED if no result arrives within 5
     * seconds of subscribing.
     */
    private const val CALLBACK_CHECK_DURATION = 5000L

    /**
     * Each public read or write checks this before it touches any user path.
     */
    private val isAvailable: Boolean
        get() {
            return AccountManager.isAvailable
        }

    private val dbInstance: FirebaseDatabase
        get() {
            return FirebaseDatabase.getInstance()
        }

    internal val database: DatabaseReference
        get() {
            return dbInstance.reference
        }

    private val favorites: DatabaseReference
        get() {
            return database.child(favoritesKey)
        }

    /**
     * Uses userId!!, so reading this with a null userId throws; the public methods reach it only
     * after the isAvailable check.
     */
    private val userFavorites: DatabaseReference
        get() {
            return database.child(userFavoritesKey).child(userId!!)
        }

    internal val userAllHistories: DatabaseReference
        get() {
            return database.child(userAllHistoriesKey).child(userId!!)
        }

    private val userHistories: DatabaseReference
        get() {
            return database.child(userHistoriesKey).child(userId!!)
        }

    internal val userId: String?
        get() {
            return AccountManager.userId
        }

    /**
     * Failure categories carried by DatabaseManagerException and passed to
     * EventTracker.logDatabaseErrorEvent.
     */
    enum class Error {
        DB_ERROR,
        ACCOUNT_NOT_AVAILABLE,
        PARAM_ERROR,
        CALLBACK_NOT_CALLED,
        ;

        /**
         * createDatabaseError stores the Firebase error here.
         */
        var dbError: DatabaseError? = null
            set(error) {
                field = error
            }
    }

    /**
     * Carries an Error category next to a message that is either Firebase's error text or fixed
     * text.
     */
    class DatabaseManagerException (
        val type: Error,
        message: String
    ) : Exception(message) {
        companion object {
            /**
             * Wraps a Firebase failure as DB_ERROR and keeps the original error on the type.
             */
            fun createDatabaseError(dbError: DatabaseError): DatabaseManagerException {
                return DatabaseManagerException(Error.DB_ERROR, dbError.message).apply {
                    type.dbError = dbError
                }
            }

            fun createAccountError(): DatabaseManagerException {
                return DatabaseManagerException(Error.ACCOUNT_NOT_AVAILABLE, "Account Not Available")
            }

            fun createParamError(): DatabaseManagerException {
                return DatabaseManagerException(Error.PARAM_ERROR, "Parameter Error")
            }
        }
    }

    /**
     * Base observer for the live bookmark streams. Subscribing arms a CallbackChecker; the first
     * onNext, completion, error or dispose() disarms it. Subclasses that override these methods
     * need to call super to keep the timer and the error logging.
     */
    open class BookmarkObserver : Observer<List<BookmarkItem>> {
        private var disposable: Disposable? = null // disposable for use cases where dispose() is used
        private val callbackChecker = CallbackChecker()

        override fun onSubscribe(d: Disposable) {
            disposable = d
            callbackChecker.start()
        }

        /**
         * Only the first value matters for the timer; stopping an already stopped checker does
         * nothing.
         */
        override fun onNext(newList: List<BookmarkItem>) {
            callbackChecker.stop()
        }

        override fun onComplete() {
            disposable = null
            callbackChecker.stop()
        }

        /**
         * Only DatabaseManagerException is logged, by its type; other throwables end the
         * subscription silently.
         */
        override fun onError(e: Throwable) {
            disposable = null
            callbackChecker.stop()

            when (e) {
                is DatabaseManagerException -> {
                    EventTracker.logDatabaseErrorEvent(e.type)
                }
            }
        }

        /**
         * Lets the owner end the live Firebase listener, which then removes itself through the
         * cancellable set in observeData.
         */
        fun dispose() {
            disposable?.dispose()

            disposable = null

            callbackChecker.stop()
        }

    }

    /**
     * Same timer and logging as BookmarkObserver, for one-shot writes that end in onComplete or
     * onError.
     */
    open class BookmarkCompletableObserver : CompletableObserver {
        private var disposable: Disposable? = null
        private val callbackChecker = CallbackChecker()

        override fun onSubscribe(d: Disposable) {
            disposable = d
            callbackChecker.start()
        }

        override fun onComplete() {
            disposable = null
            callbackChecker.stop()
        }

        override fun onError(e: Throwable) {
            disposable = null
            callbackChecker.stop()

            when (e) {
                is DatabaseManagerException -> {
                    EventTracker.logDatabaseErrorEvent(e.type)
                }
            }
        }
    }

    /**
     * Watchdog started on subscribe. If stop() does not run within CALLBACK_CHECK_DURATION, the
     * timer fires and records CALLBACK_NOT_CALLED.
     */
    private class CallbackChecker {
        private var disposable: Disposable? = null

        fun start() {
            // Cancels any running timer first, so a restart never leaves two timers that could
            // each log.
            stop()

            Single.timer(CALLBACK_CHECK_DURATION, TimeUnit.MILLISECONDS)
                .subscribe(object : SingleObserver<Long> {
                    override fun onSubscribe(d: Disposable) {
                        disposable = d
                    }

                    override fun onSuccess(t: Long) {
                        // stop() clears disposable, so a timer that fires after being stopped logs
                        // nothing.
                        if (disposable != null) {
                            EventTracker.logDatabaseErrorEvent(Error.CALLBACK_NOT_CALLED)
                        }
                        disposable = null
                    }

                    override fun onError(e: Throwable) {
                        disposable = null
                    }
                })
        }

        fun stop() {
            disposable?.dispose()
            disposable = null
        }


    }

    fun setupDatabase() {
        accountStatusUpdated()
    }

    /**
     * keepSynced keeps the user's favorites cached and refreshed locally; it runs at setup and on
     * each account change.
     */
    fun accountStatusUpdated() {
        if (isAvailable) {
            userFavorites.keepSynced(true)
        }
    }

    /**
     * Matches the children whose url field equals url exactly.
     */
    private fun userFavoriteQueryAt(url: String): Query {
        return userFavorites.orderByChild(urlKey).equalTo(url)
    }

    private fun userHistoryQueryAt(url: String): Query {
        return userHistories.orderByChild(urlKey).equalTo(url)
    }

    private fun userFavoritesQuery(): Query {
        return userFavorites.orderByChild(timestampKey)
    }

    fun canAddToFavorites(url: String?): Boolean {
        // Null, one fixed page address and every address under one fixed search prefix are
        // refused; all other URLs are decided by WebViewManager.
        return if (url == null || url == "https://www.diary-shop.example/home.html" || url.startsWith("https://www.diary-shop.example/search/")) {
            false
        } else {
            WebViewManager.shouldOpenInWebView(url)
        }
    }

    /**
     * Writes one favorite to both the shared and the per-user node in a single atomic update. For
     * push key k, the same map goes to /favorites/k and /user-favorites/{uid}/k.
     */
    fun addFavoriteCompletable(url: String, title: String, icon: String?, notes: String?): Completable {
        if (!isAvailable) return createUnavailableCompletable()

        val data = mutableMapOf<String, Any?>(
            urlKey to url,
            titleKey to title
        )
        if (icon != null) {
            data[iconKey] = icon
        }
        if (notes != null) {
            data[notesKey] = notes
        }

        // The server fills in its own time in milliseconds, which the timestamp ordering in the
        // read queries uses.
        data[timestampKey] = ServerValue.TIMESTAMP

        // push() only generates a key on the device; no data is written here.
        val key = favorites.push().key
        val childUpdates = HashMap<String, Any?>()
        childUpdates["/$favoritesKey/$key"] = data
        childUpdates["/$userFavoritesKey/$userId/$key"] = data

        // The write runs once per subscription, and a second subscription rewrites the same map
        // under the same key.
        return Completable.create { emitter: CompletableEmitter ->
            database.updateChildren(childUpdates, DatabaseReference.CompletionListener { error, _ ->
                if (error == null) {
                    emitter.onComplete()
                } else {
                    emitter.tryOnError(DatabaseManagerException.createDatabaseError(error))
                }
            })

            // A sent update cannot be withdrawn, so there is nothing to cancel.
            emitter.setCancellable {}
        }
    }

    fun canAddToHistories(url: String?): Boolean {
        return canAddToAllHistories(url)
    }

    private fun canAddToAllHistories(url: String?): Boolean {
        return if (url == null) {
            false
        } else {
            WebViewManager.shouldOpenInWebView(url)
        }
    }

    /**
     * Refuses two fixed store page addresses as well as everything canAddToFavorites refuses.
     */
    private fun canAddToBrowsableHistories(url: String?): Boolean {
        return when {
            url == "https://www.diary-shop.example/store/" || url == "https://www.diary-shop.example/store/index.html" -> {
                false
            }
            else -> {
                canAddToFavorites(url)
            }
        }
    }

    /**
     * Chooses one of three cases. A browsable URL replaces its old entry in user-histories and is
     * added to user-all-histories. A URL that passes only the all-histories check is just appended
     * to user-all-histories. Any other URL completes without writing.
     */
    fun addHistoryCompletable(url: String, title: String, icon: String?): Completable {
        if (!isAvailable) return createUnavailableCompletable()

        val data = mutableMapOf<String, Any?>(
            urlKey to url,
            titleKey to title
        )
        if (icon != null) {
            data[iconKey] = icon
        }

        data[timestampKey] = ServerValue.TIMESTAMP

        val childUpdates = HashMap<String, Any?>()

        if (canAddToBrowsableHistories(url)) {
            // The key is made inside the adapter, after the lookup, so every subscription writes
            // under a fresh key.
            return userHistoryQueryAt(url).singleData().updateChildren(database) { snapshot ->
                val key = userAllHistories.push().key

                // Replace any existing entry for the same URL with the new one
                if (snapshot.hasChildren() && snapshot.children.first().key != null) {
                    // Only the first matching child is deleted. Setting the path to null in the
                    // same update removes it at the moment the new entry is written.
                    childUpdates["/$userHistoriesKey/$userId/${snapshot.children.first().key}"] = null
                }
                childUpdates["/$userAllHistoriesKey/$userId/$key"] = data
                childUpdates["/$userHistoriesKey/$userId/$key"] = data

                childUpdates.toMap()
            }
        } else if (canAddToAllHistories(url)) {
            val key = userAllHistories.push().key
            childUpdates["/$userAllHistoriesKey/$userId/$key"] = data

            return Completable.create { emitter: CompletableEmitter ->
                database.updateChildren(childUpdates, DatabaseReference.CompletionListener { error, _ ->
                    if (error == null) {
                        emitter.onComplete()
                    } else {
                        emitter.tryOnError(DatabaseManagerException.createDatabaseError(error))
                    }
                })

                emitter.setCancellable {}
            }
        } else {
            // Completes at once, so callers need not filter out URLs that are not recorded.
            return createNothingCompletable()
        }
    }

    /**
     * Finds the first user favorite with this URL and deletes both copies; with no match the
     * result is PARAM_ERROR from updateFirstChild.
     */
    fun removeFavoriteCompletable(url: String): Completable {
        if (!isAvailable) return createUnavailableCompletable()

        return userFavoriteQueryAt(url).singleData().updateFirstChild(database) { key: String ->
            val childUpdates = HashMap<String, Any?>()
            childUpdates["/$favoritesKey/$key"] = null
            childUpdates["/$userFavoritesKey/$userId/$key"] = null
            childUpdates.toMap()
        }
    }

    fun removeHistoryCompletable(url: String): Completable {
        if (!isAvailable) return createUnavailableCompletable()

        // Deletes only from user-histories; the entries in user-all-histories stay.
        return userHistoryQueryAt(url).singleData().updateFirstChild(database) { key ->
            val childUpdates = HashMap<String, Any?>()
            childUpdates["/$userHistoriesKey/$userId/$key"] = null
            childUpdates.toMap()
        }
    }

    /**
     * Reads all of the user's favorites and deletes each one from both nodes, then clears both
     * history subtrees, all in one update. Two favorites a and b give four favorite paths plus two
     * history paths.
     */
    fun removeAllBookmarksCompletable(): Completable {
        if (!isAvailable) return createUnavailableCompletable()

        return userFavoritesQuery().singleData().updateChildren(database) { snapshot ->
            val childUpdates = mutableMapOf<String, Any?>()
            // Reads the account's user id once for every path built in the loop.
            val userId = userId

            for (child in snapshot.children) {
                val key = child.key
                childUpdates["/$favoritesKey/$key"] = null
                childUpdates["/$userFavoritesKey/$userId/$key"] = null
            }
            childUpdates["/$userAllHistoriesKey/$userId"] = null
            childUpdates["/$userHistoriesKey/$userId"] = null

            childUpdates.toMap()
        }
    }

    /**
     * Sets title and notes on both copies of the first favorite that matches the URL; a null value
     * removes that field, because Firebase deletes paths set to null.
     */
    fun updateFavoriteCompletable(url: String, newTitle: String?, newNotes: String?): Completable {
        if (!isAvailable) return createUnavailableCompletable()

        return userFavoriteQueryAt(url).singleData().updateFirstChild(database) { key ->
            val childUpdates = HashMap<String, Any?>()
            childUpdates["/$favoritesKey/$key/$titleKey"] = newTitle
            childUpdates["/$userFavoritesKey/$userId/$key/$titleKey"] = newTitle

            childUpdates["/$favoritesKey/$key/$notesKey"] = newNotes
            childUpdates["/$userFavoritesKey/$userId/$key/$notesKey"] = newNotes

            childUpdates.toMap()
        }
    }

    /**
     * Emits the whole matching list again on every change and never completes. A since date is
     * compared as epoch milliseconds with the stored timestamps.
     */
    fun favoritesObservable(since: Date?): Observable<List<BookmarkItem>> {
        if (!isAvailable) return createUnavailableObservable()

        val query = if (since != null) {
            userFavorites.startAt(since.time.toDouble(), null).orderByChild(timestampKey)
        } else {
            userFavorites.orderByChild(timestampKey)
        }

        return query.observeData().mapToBookmarkItemList()
    }

    /**
     * Live list of the user's favorites stored with exactly this URL; an empty list means none.
     */
    fun favoritesObservableByUrl(url: String): Observable<List<BookmarkItem>> {
        if (!isAvailable) return createUnavailableObservable()

        return userFavorites.orderByChild(urlKey).equalTo(url).observeData().mapToBookmarkItemList()
    }

    fun historiesObservable(since: Date?): Observable<List<BookmarkItem>> {
        if (!isAvailable) return createUnavailableObservable()

        val query = if (since != null) {
            userHistories.startAt(since.time.toDouble(), null).orderByChild(timestampKey)
        } else {
            userHistories.orderByChild(timestampKey)
        }

        return query.observeData().mapToBookmarkItemList()
    }

    /**
     * Fails with ACCOUNT_NOT_AVAILABLE on subscription, so callers still receive a stream.
     */
    private fun createUnavailableObservable(): Observable<List<BookmarkItem>> {
        return Observable.create { emitter ->
            emitter.tryOnError(DatabaseManagerException.createAccountError())
        }
    }

    private fun createUnavailableCompletable(): Completable {
        return Completable.create { emitter ->
            emitter.tryOnError(DatabaseManagerException.createAccountError())
        }
    }

    private fun createNothingCompletable(): Completable {
        return Completable.create { emitter ->
            emitter.onComplete()
        }
    }
}

/**
 * Keeps the snapshot's child order, which follows the query's ordering, and skips children that do
 * not map to a BookmarkItem.
 */
internal fun DataSnapshot.toBookmarkItemList(): List<BookmarkItem> {

    val bookmarks = mutableListOf<BookmarkItem>()
    this.children.forEach {
        val item = it.getValue(BookmarkItem::class.java)
        item?.let {
            bookmarks.add(it)
        }
    }

    return bookmarks.toList()
}

/**
 * Reads the query once. Disposing before the answer removes the listener, so a late result is
 * dropped.
 */
internal fun Query.singleData(): Single<DataSnapshot> {
    return Single.create { emitter ->
        val listener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                emitter.onSuccess(snapshot)
            }

            override fun onCancelled(error: DatabaseError) {
                emitter.tryOnError(DatabaseManagerException.createDatabaseError(error))
            }
        }

        this.addListenerForSingleValueEvent(listener)
        emitter.setCancellable {
            this.removeEventListener(listener)
        }
    }
}

/**
 * Emits a fresh snapshot on every change until disposed; the cancellable removes the listener
 * again.
 */
internal fun Query.observeData(): Observable<DataSnapshot> {
    return Observable.create { emitter ->
        val listener = this.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                emitter.onNext(snapshot)
            }

            override fun onCancelled(error: DatabaseError) {
                emitter.tryOnError(DatabaseManagerException.createDatabaseError(error))
            }
        })

        emitter.setCancellable {
            this.removeEventListener(listener)
        }
    }
}

internal fun Observable<DataSnapshot>.mapToBookmarkItemList(): Observable<List<BookmarkItem>> =
        this.map {
            it.toBookmarkItemList()
        }

/**
 * Reads once, lets the adapter build a path-to-value map from the snapshot, then applies it as one
 * atomic update. A failed read arrives as the error without any write.
 */
internal fun Single<DataSnapshot>.updateChildren(database: DatabaseReference, adapter: (DataSnapshot) -> Map<String, Any?>): Completable {
    return this.flatMapCompletable { snapshot ->
        Completable.create { emitter ->
            val map = adapter(snapshot)
            database.updateChildren(map, DatabaseReference.CompletionListener { error, _ ->
                if (error == null) {
                    emitter.onComplete()
                } else {
                    emitter.tryOnError(DatabaseManagerException.createDatabaseError(error))
                }
            })

            // A sent update cannot be withdrawn, so there is nothing to cancel
            emitter.setCancellable {}
        }
    }
}

/**
 * Passes the key of the first child of the result to the adapter and writes its map. An empty
 * result or a null key fails with PARAM_ERROR and writes nothing.
 */
internal fun Single<DataSnapshot>.updateFirstChild(database: DatabaseReference, adapter: (String) -> (Map<String, Any?>)): Completable {
    return this.flatMapCompletable { snapshot ->
        Completable.create { emitter ->
            if (!snapshot.hasChildren()) {
                emitter.tryOnError(DatabaseManagerException.createParamError())
            } else {
                snapshot.children.first().key?.let { potentialKey ->
                    val map = adapter(potentialKey)
                    database.updateChildren(map, DatabaseReference.CompletionListener { error, _ ->
                        if (error == null) {
                            emitter.onComplete()
                        } else {
                            emitter.tryOnError(DatabaseManagerException.createDatabaseError(error))
                        }
                    })
                } ?: run {
                    emitter.tryOnError(DatabaseManagerException.createParamError())
                }
            }

            // A sent update cannot be withdrawn, so cancelling only stops the result from being
            // delivered.
            emitter.setCancellable {

            }
        }
    }
}
