// Stand-in for firebase-database (not served by any registry here): a location plus an optional
// orderByChild and one filter (startAt or equalTo), read from the in-memory tree of FirebaseDatabase.
// Children are ordered by the ordering child's value (missing first, then booleans, numbers, strings,
// objects), ties by key; without orderByChild, by key (integer-like keys first, numerically).
package com.google.firebase.database;

import java.util.List;
import java.util.Objects;

public class Query {
    final FirebaseDatabase db;
    final List<String> path;
    /** Path of the ordering child below each child ("a/b" allowed), or null (key order). */
    final String[] orderBy;
    final boolean hasStart;
    final Object startValue;
    final String startKey;
    final boolean hasEqual;
    final Object equalValue;

    Query(FirebaseDatabase db, List<String> path) {
        this(db, path, null, false, null, null, false, null);
    }

    private Query(FirebaseDatabase db, List<String> path, String[] orderBy, boolean hasStart,
                  Object startValue, String startKey, boolean hasEqual, Object equalValue) {
        this.db = db;
        this.path = path;
        this.orderBy = orderBy;
        this.hasStart = hasStart;
        this.startValue = startValue;
        this.startKey = startKey;
        this.hasEqual = hasEqual;
        this.equalValue = equalValue;
    }

    public Query orderByChild(String path) {
        if (path == null) {
            throw new NullPointerException("Key can't be null");
        }
        if (orderBy != null) {
            throw new IllegalArgumentException("You can't combine multiple orderBy calls!");
        }
        List<String> segments = Nodes.parsePath(path);
        if (segments.isEmpty()) {
            throw new IllegalArgumentException("Can't use '" + path + "' as path for orderByChild()");
        }
        return new Query(db, this.path, segments.toArray(new String[0]), hasStart, startValue,
                startKey, hasEqual, equalValue);
    }

    public Query equalTo(String value) {
        if (hasStart || hasEqual) {
            throw new IllegalArgumentException("Can't combine equalTo() with startAt() or equalTo()");
        }
        return new Query(db, path, orderBy, false, null, null, true, value);
    }

    public Query startAt(double value, String key) {
        if (hasStart || hasEqual) {
            throw new IllegalArgumentException("Can't combine startAt() with startAt() or equalTo()");
        }
        return new Query(db, path, orderBy, true, Nodes.normalize(value, 0L), key, false, null);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        db.addListener(this, listener, false);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.addListener(this, listener, true);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        db.removeListener(this, listener);
    }

    /** Local data is always complete here, so there is nothing to keep in sync. */
    public void keepSynced(boolean keepSynced) {
    }

    // ---- internals ----

    String lastKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    boolean isPlain() {
        return orderBy == null && !hasStart && !hasEqual;
    }

    boolean sameSpec(Query other) {
        return other != null && db == other.db && path.equals(other.path)
                && java.util.Arrays.equals(orderBy, other.orderBy)
                && hasStart == other.hasStart && Objects.equals(startValue, other.startValue)
                && Objects.equals(startKey, other.startKey)
                && hasEqual == other.hasEqual && Objects.equals(equalValue, other.equalValue);
    }
}
