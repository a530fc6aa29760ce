package jp.co.dorrivex.hobonichiapp.database

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single

import jp.co.dorrivex.hobonichiapp.database.DatabaseManager.DatabaseManagerException

internal fun DataSnapshot.toBookmarkItemList(): List<BookmarkItem> {

    val bookmarks = mutableListOf<BookmarkItem>()
    this.children.forEach {
        // Children that map to null are skipped, so the list can be shorter than the child count,
        // and empty when there are none.
        val item = it.getValue(BookmarkItem::class.java)
        item?.let {
            bookmarks.add(it)
        }
    }

    return bookmarks.toList()
}

internal fun Query.singleData(): Single<DataSnapshot> {
    return Single.create { emitter ->
        val listener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                emitter.onSuccess(snapshot)
            }

            override fun onCancelled(error: DatabaseError) {
                // tryOnError is used because the emitter may already be disposed; a plain onError
                // would then hand the error to the global RxJava handler.
                emitter.tryOnError(DatabaseManagerException.createDatabaseError(error))
            }
        }

        this.addListenerForSingleValueEvent(listener)
        // Removing the listener on dispose keeps a late single-value callback from reaching a
        // disposed emitter.
        emitter.setCancellable {
            this.removeEventListener(listener as ValueEventListener)
        }
    }
}

internal fun Query.observeData(): Observable<DataSnapshot> {
    return Observable.create { emitter ->
        val listener = this.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // Each change to the queried data emits a new snapshot until the stream is
                // disposed or the query is cancelled.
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

internal fun Single<DataSnapshot>.updateChildren(database: DatabaseReference, adapter: (DataSnapshot) -> Map<String, Any>): Completable {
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

internal fun Single<DataSnapshot>.updateFirstChild(database: DatabaseReference, adapter: (String) -> (Map<String, Any>)): Completable {
    return this.flatMapCompletable { snapshot ->
        Completable.create { emitter ->
            if (!snapshot.hasChildren()) {
                // An empty snapshot has no child to update, so this fails with a parameter error
                // rather than completing.
                emitter.tryOnError(DatabaseManagerException.createParamError())
            } else {
                // Only the first child's key is used; any further children in the snapshot are
                // ignored.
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

            // The write cannot be withdrawn once sent, so disposal only stops the result from
            // being delivered downstream.
            emitter.setCancellable {

            }
        }
    }
}
