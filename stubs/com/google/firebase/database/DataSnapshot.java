// Stand-in for firebase-database (not served by any registry here): an immutable copy of the data
// at a location (or a query's result) in the in-memory tree, children in query order.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    /** null, a leaf (String, Long, Double, Boolean) or a LinkedHashMap in iteration order. */
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public boolean hasChildren() {
        return value instanceof Map && !((Map<?, ?>) value).isEmpty();
    }

    public Iterable<DataSnapshot> getChildren() {
        if (!(value instanceof Map)) {
            return Collections.emptyList();
        }
        List<DataSnapshot> children = new ArrayList<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
            children.add(new DataSnapshot((String) e.getKey(), e.getValue()));
        }
        return Collections.unmodifiableList(children);
    }

    /**
     * The data converted to valueType: String, Long, Integer, Double, Float, Boolean (or their
     * primitives), Object or Map, or a class with a no-argument constructor filled from the child
     * map by setter (setName) or field name. Null when there is no data here.
     */
    public <T> T getValue(Class<T> valueType) {
        return Nodes.convert(value, valueType);
    }
}
