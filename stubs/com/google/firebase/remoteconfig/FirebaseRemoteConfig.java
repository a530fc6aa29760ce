// Stand-in for firebase-config (not served by any registry here): in-memory defaults, fetched and
// activated values.
//
// fetch(interval) GETs <base>/hoboapp/remote_config.json on a background thread, where <base> is the
// Java system property "hoboapp.content.server" (the stand-in content server, e.g.
// "http://localhost:8123"). The file is a flat JSON object of string keys to string values. No
// property, a failed request, a non-200 answer or bad JSON fail the task with a FirebaseException.
// Within minimumFetchIntervalSeconds of the last successful fetch, fetch answers from that cached
// fetch without a request, as the real SDK does.
// activate() applies the last fetched values at once (getString sees them on return); it yields true
// when they were not active yet. getString: the activated value, else the default, else "".
//
// Stand-in-only hook: FirebaseRemoteConfig.resetForTests() clears the cached fetch (its time and its
// not-yet-activated values), so the next fetch goes to the content server whatever the interval.
// Activated values and defaults are kept.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseRemoteConfig {
    /** System property naming the stand-in content server, e.g. "http://localhost:8123". */
    public static final String SERVER_PROPERTY = "hoboapp.content.server";
    private static final String CONFIG_PATH = "/hoboapp/remote_config.json";
    private static final int TIMEOUT_MILLIS = 5000;

    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "remote-config-stand-in");
        t.setDaemon(true);
        return t;
    });

    private FirebaseRemoteConfigSettings settings;
    private Map<String, String> defaults = Collections.emptyMap();
    private Map<String, String> activated = Collections.emptyMap();
    /** Values of the last successful fetch, or null; fetchedActive tells if activate() applied them. */
    private Map<String, String> fetched;
    private boolean fetchedActive;
    /** Time of the last successful fetch (System.currentTimeMillis), or -1. */
    private long lastFetchMillis = -1;

    private FirebaseRemoteConfig() {
    }

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    /** Stand-in only: forget the cached fetch so the next fetch() asks the content server. */
    public static void resetForTests() {
        synchronized (INSTANCE) {
            INSTANCE.fetched = null;
            INSTANCE.fetchedActive = false;
            INSTANCE.lastFetchMillis = -1;
        }
    }

    public synchronized Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        // Stored but never read by this stub, unlike the real SDK, where the settings (fetch
        // timeout, default fetch interval) take effect; here the timeout is always TIMEOUT_MILLIS
        // and only the interval passed to fetch counts.
        this.settings = settings;
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> setDefaultsAsync(Map<String, Object> defaults) {
        Map<String, String> copy = new HashMap<>();
        if (defaults != null) {
            for (Map.Entry<String, Object> e : defaults.entrySet()) {
                if (e.getKey() != null && e.getValue() != null) {
                    copy.put(e.getKey(), String.valueOf(e.getValue()));
                }
            }
        }
        this.defaults = copy;
        return Tasks.forResult(null);
    }

    public Task<Void> fetch(long minimumFetchIntervalSeconds) {
        synchronized (this) {
            if (lastFetchMillis >= 0
                    && System.currentTimeMillis() - lastFetchMillis < minimumFetchIntervalSeconds * 1000L) {
                return Tasks.forResult(null);
            }
        }
        final String base = System.getProperty(SERVER_PROPERTY);
        if (base == null || base.trim().isEmpty()) {
            return Tasks.forException(new FirebaseException(
                    "Remote config fetch failed: system property " + SERVER_PROPERTY + " is not set"));
        }
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        EXECUTOR.execute(() -> {
            try {
                Map<String, String> values = download(stripSlash(base.trim()) + CONFIG_PATH);
                synchronized (FirebaseRemoteConfig.this) {
                    fetched = values;
                    fetchedActive = false;
                    lastFetchMillis = System.currentTimeMillis();
                }
                source.setResult(null);
            } catch (Exception e) {
                source.setException(e instanceof FirebaseException ? e
                        : new FirebaseException("Remote config fetch failed: " + e, e));
            }
        });
        return source.getTask();
    }

    public synchronized Task<Boolean> activate() {
        if (fetched == null || fetchedActive) {
            return Tasks.forResult(false);
        }
        activated = fetched;
        fetchedActive = true;
        return Tasks.forResult(true);
    }

    public synchronized String getString(String key) {
        String v = activated.get(key);
        if (v == null) {
            v = defaults.get(key);
        }
        return v == null ? "" : v;
    }

    // ---- internals ----

    private static String stripSlash(String s) {
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    private static Map<String, String> download(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT_MILLIS);
            conn.setReadTimeout(TIMEOUT_MILLIS);
            conn.setUseCaches(false);
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new FirebaseException("Remote config fetch failed: HTTP " + code + " for " + url);
            }
            String body;
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                body = new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
            JSONObject json = new JSONObject(body);
            Map<String, String> values = new HashMap<>();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                if (!json.isNull(k)) {
                    values.put(k, String.valueOf(json.get(k)));
                }
            }
            return values;
        } finally {
            conn.disconnect();
        }
    }
}
