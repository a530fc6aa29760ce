// Stand-in for firebase-database (not served by any registry here): a location in the in-memory
// tree of FirebaseDatabase; child paths, push keys and atomic multi-path updates.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(FirebaseDatabase db, List<String> path) {
        super(db, Collections.unmodifiableList(path));
    }

    /** A "/"-separated path below this location. */
    public DatabaseReference child(String pathString) {
        if (pathString == null) {
            throw new NullPointerException("Can't pass null for argument 'pathString' in child()");
        }
        List<String> p = new ArrayList<>(path);
        p.addAll(Nodes.parsePath(pathString));
        return new DatabaseReference(db, p);
    }

    /** A new child location with a unique, time-ordered key; nothing is written. */
    public DatabaseReference push() {
        List<String> p = new ArrayList<>(path);
        p.add(db.nextPushKey());
        return new DatabaseReference(db, p);
    }

    /** The last segment of the path; null at the root. */
    public String getKey() {
        return lastKey();
    }

    /**
     * Writes each value at its path (relative to here; "a/b/c" allowed) in one atomic step. A null
     * value deletes that node; ServerValue.TIMESTAMP becomes the current time in milliseconds.
     * Value listeners whose data changed are called, then the completion listener.
     */
    public void updateChildren(Map<String, Object> update, CompletionListener listener) {
        // The completion listener always gets a null error here; the real SDK passes a
        // DatabaseError when the server rejects the write.
        db.update(this, update, listener);
    }
}
