// Stand-in for firebase-database (not served by any registry here): the server-timestamp placeholder.
// A write that carries this map as a value gets System.currentTimeMillis() stored in its place.
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {
    /**
     * Replaced by local time here; the real server stores its own time.
     */
    public static final Map<String, String> TIMESTAMP =
            Collections.singletonMap(".sv", "timestamp");

    private ServerValue() {
    }
}
