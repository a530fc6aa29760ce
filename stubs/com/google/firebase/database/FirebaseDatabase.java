// Stand-in for firebase-database (not served by any registry here): a JSON-like tree in memory.
// One process-wide tree (no persistence, no server). All reads and writes synchronize on it; listener
// and completion callbacks are posted to the main looper, as the real SDK delivers them.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    /** Guards the tree, the registrations and the push-key state. */
    private final Object lock = new Object();
    /** The whole tree: null, a leaf (String, Long, Double, Boolean) or a Map of child nodes. */
    private Object root;
    private final List<Registration> registrations = new ArrayList<>();

    private static final String PUSH_CHARS =
            "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private final Random random = new Random();
    private long lastPushTime;
    private final int[] lastPushRandom = new int[12];

    private FirebaseDatabase() {
    }

    /**
     * Returns the process-wide in-memory tree without any app setup; the real getInstance throws
     * IllegalStateException when the default FirebaseApp has not been initialized.
     */
    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.<String>emptyList());
    }

    // ---- internals used by Query / DatabaseReference ----

    private static final class Registration {
        final Query query;
        final ValueEventListener listener;
        final boolean continuing;
        boolean active = true;
        Object lastView;

        Registration(Query query, ValueEventListener listener, boolean continuing) {
            this.query = query;
            this.listener = listener;
            this.continuing = continuing;
        }
    }

    void addListener(Query query, ValueEventListener listener, boolean continuing) {
        if (listener == null) {
            throw new NullPointerException("listener");
        }
        final Registration reg = new Registration(query, listener, continuing);
        final DataSnapshot snapshot;
        synchronized (lock) {
            reg.lastView = Nodes.view(root, query);
            registrations.add(reg);
            snapshot = new DataSnapshot(query.lastKey(), reg.lastView);
        }
        post(() -> deliver(reg, snapshot));
    }

    void removeListener(Query query, ValueEventListener listener) {
        synchronized (lock) {
            for (int i = registrations.size() - 1; i >= 0; i--) {
                Registration reg = registrations.get(i);
                if (reg.listener == listener && reg.query.sameSpec(query)) {
                    reg.active = false;
                    registrations.remove(i);
                }
            }
        }
    }

    private void deliver(Registration reg, DataSnapshot snapshot) {
        synchronized (lock) {
            if (!reg.active) {
                return;
            }
            if (!reg.continuing) {
                reg.active = false;
                registrations.remove(reg);
            }
        }
        // Only onDataChange is ever called here; the real SDK calls onCancelled when the server
        // cancels a listen, for example on a permission error.
        reg.listener.onDataChange(snapshot);
    }

    void update(final DatabaseReference ref, Map<String, Object> updates,
                final DatabaseReference.CompletionListener completion) {
        if (updates == null) {
            throw new NullPointerException("Can't pass null for argument 'update' in updateChildren()");
        }
        List<Runnable> events = new ArrayList<>();
        synchronized (lock) {
            long now = System.currentTimeMillis();
            List<List<String>> paths = new ArrayList<>();
            List<Object> values = new ArrayList<>();
            // Validate everything first so that a bad entry leaves the tree untouched.
            for (Map.Entry<String, Object> e : updates.entrySet()) {
                List<String> path = new ArrayList<>(ref.path);
                path.addAll(Nodes.parsePath(e.getKey()));
                paths.add(path);
                values.add(Nodes.normalize(e.getValue(), now));
            }
            for (int i = 0; i < paths.size(); i++) {
                for (int j = 0; j < paths.size(); j++) {
                    if (i != j && Nodes.isPrefix(paths.get(i), paths.get(j))) {
                        throw new DatabaseException("Path '/" + String.join("/", paths.get(i))
                                + "' is an ancestor of '/" + String.join("/", paths.get(j))
                                + "' in an update.");
                    }
                }
            }
            for (int i = 0; i < paths.size(); i++) {
                root = Nodes.setIn(root, paths.get(i), 0, values.get(i));
            }
            for (final Registration reg : registrations) {
                if (!reg.continuing || !reg.active || !touches(reg.query.path, paths)) {
                    continue;
                }
                Object view = Nodes.view(root, reg.query);
                if (!Objects.equals(view, reg.lastView)) {
                    reg.lastView = view;
                    final DataSnapshot snapshot = new DataSnapshot(reg.query.lastKey(), view);
                    events.add(() -> deliver(reg, snapshot));
                }
            }
        }
        for (Runnable event : events) {
            post(event);
        }
        if (completion != null) {
            // The completion runs with a null error straight after the local write; the real SDK
            // calls it once the server accepts or rejects the write, and passes a DatabaseError on
            // rejection.
            post(() -> completion.onComplete(null, ref));
        }
    }

    private static boolean touches(List<String> queryPath, List<List<String>> written) {
        for (List<String> p : written) {
            if (Nodes.isPrefix(queryPath, p) || Nodes.isPrefix(p, queryPath)) {
                return true;
            }
        }
        return false;
    }

    /** A unique, time-ordered 20-character key (8 characters of time, then 12 of randomness). */
    String nextPushKey() {
        synchronized (lock) {
            long now = Math.max(System.currentTimeMillis(), lastPushTime);
            boolean sameTime = now == lastPushTime;
            lastPushTime = now;
            char[] key = new char[20];
            long t = now;
            for (int i = 7; i >= 0; i--) {
                key[i] = PUSH_CHARS.charAt((int) (t % 64));
                t /= 64;
            }
            if (!sameTime) {
                for (int i = 0; i < 12; i++) {
                    lastPushRandom[i] = random.nextInt(64);
                }
            } else {
                // Same millisecond: count up so keys stay strictly increasing.
                int i = 11;
                while (i >= 0 && lastPushRandom[i] == 63) {
                    lastPushRandom[i] = 0;
                    i--;
                }
                if (i >= 0) {
                    lastPushRandom[i]++;
                }
            }
            for (int i = 0; i < 12; i++) {
                key[8 + i] = PUSH_CHARS.charAt(lastPushRandom[i]);
            }
            return new String(key);
        }
    }

    private static void post(Runnable r) {
        Looper main = Looper.getMainLooper();
        if (main == null) {
            // No main looper (plain JVM outside Android/Robolectric): run in place.
            r.run();
        } else {
            new Handler(main).post(r);
        }
    }
}
