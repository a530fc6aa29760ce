// Stand-in for firebase-database (not served by any registry here): package-private helpers for the
// in-memory tree: path parsing, value normalization, ordering, query views and object mapping.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Nodes {
    private Nodes() {
    }

    // ---- paths ----

    static List<String> parsePath(String pathString) {
        List<String> segments = new ArrayList<>();
        for (String s : pathString.split("/")) {
            if (s.isEmpty()) {
                continue;
            }
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '.' || c == '#' || c == '$' || c == '[' || c == ']' || c < 0x20 || c == 0x7f) {
                    throw new DatabaseException("Invalid Firebase Database path: " + pathString
                            + ". Firebase Database paths must not contain '.', '#', '$', '[', or ']'");
                }
            }
            segments.add(s);
        }
        return segments;
    }

    /** True when a is a prefix of b (or equal to it). */
    static boolean isPrefix(List<String> a, List<String> b) {
        return a.size() <= b.size() && b.subList(0, a.size()).equals(a);
    }

    // ---- values ----

    /**
     * A fresh tree-node copy of an app value: Maps (with String keys) and Lists become HashMaps,
     * empty ones and nulls become null, integral numbers become Long, others Double, Character a
     * String, ServerValue.TIMESTAMP the given time.
     */
    static Object normalize(Object v, long now) {
        if (v == null) {
            return null;
        }
        if (v instanceof String || v instanceof Boolean) {
            return v;
        }
        if (v instanceof Character) {
            return v.toString();
        }
        if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return ((Number) v).longValue();
        }
        if (v instanceof Number) {
            double d = ((Number) v).doubleValue();
            if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 9.0e18) {
                return (long) d;
            }
            return d;
        }
        if (v instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) v;
            if (m.size() == 1 && "timestamp".equals(m.get(".sv"))) {
                return now;
            }
            Map<String, Object> out = new HashMap<>();
            for (Map.Entry<?, ?> e : m.entrySet()) {
                if (!(e.getKey() instanceof String)) {
                    throw new DatabaseException("Map keys must be Strings: " + e.getKey());
                }
                String k = (String) e.getKey();
                List<String> seg = parsePath(k);
                if (seg.size() != 1 || !seg.get(0).equals(k)) {
                    throw new DatabaseException("Invalid key in object: " + k);
                }
                Object c = normalize(e.getValue(), now);
                if (c != null) {
                    out.put(k, c);
                }
            }
            return out.isEmpty() ? null : out;
        }
        if (v instanceof Collection) {
            Map<String, Object> out = new HashMap<>();
            int i = 0;
            for (Object item : (Collection<?>) v) {
                Object c = normalize(item, now);
                if (c != null) {
                    out.put(Integer.toString(i), c);
                }
                i++;
            }
            return out.isEmpty() ? null : out;
        }
        // Other types, such as plain objects with getters or public fields, are rejected here; the
        // real SDK serializes such objects through its bean mapper.
        throw new DatabaseException("Stand-in database can't store values of type "
                + v.getClass().getName());
    }

    /** Sets value at path below node (in place where possible); returns the new node. */
    @SuppressWarnings("unchecked")
    static Object setIn(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) {
            return value;
        }
        if (!(node instanceof Map)) {
            if (value == null) {
                return node; // nothing below a leaf or an empty node to delete
            }
            node = new HashMap<String, Object>();
        }
        Map<String, Object> map = (Map<String, Object>) node;
        String seg = path.get(i);
        Object child = setIn(map.get(seg), path, i + 1, value);
        if (child == null) {
            map.remove(seg);
        } else {
            map.put(seg, child);
        }
        return map.isEmpty() ? null : map;
    }

    static Object childAt(Object node, List<String> path) {
        for (String seg : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(seg);
        }
        return node;
    }

    private static Object childAt(Object node, String[] path) {
        for (String seg : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(seg);
        }
        return node;
    }

    /** A copy with every Map as a LinkedHashMap in key order. */
    static Object orderedCopy(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        List<String> keys = new ArrayList<>();
        for (Object k : ((Map<?, ?>) node).keySet()) {
            keys.add((String) k);
        }
        keys.sort(KEY_ORDER);
        Map<String, Object> out = new LinkedHashMap<>();
        for (String k : keys) {
            out.put(k, orderedCopy(((Map<?, ?>) node).get(k)));
        }
        return out;
    }

    // ---- ordering ----

    static final Comparator<String> KEY_ORDER = Nodes::compareKeys;

    static int compareKeys(String a, String b) {
        Integer ia = asIntKey(a);
        Integer ib = asIntKey(b);
        if (ia != null && ib != null) {
            int c = Integer.compare(ia, ib);
            return c != 0 ? c : Integer.compare(a.length(), b.length());
        }
        if (ia != null) {
            return -1;
        }
        if (ib != null) {
            return 1;
        }
        return a.compareTo(b);
    }

    private static Integer asIntKey(String k) {
        if (k.isEmpty() || k.length() > 11) {
            return null;
        }
        try {
            int v = Integer.parseInt(k);
            return Integer.toString(v).equals(k) ? v : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static int rank(Object v) {
        if (v == null) {
            return 0;
        }
        if (v instanceof Boolean) {
            return 1;
        }
        if (v instanceof Number) {
            return 2;
        }
        if (v instanceof String) {
            return 3;
        }
        return 4;
    }

    /** null < false < true < numbers < strings < objects (objects are equal among themselves). */
    static int compareValues(Object a, Object b) {
        int ra = rank(a);
        int rb = rank(b);
        if (ra != rb) {
            return Integer.compare(ra, rb);
        }
        switch (ra) {
            case 1:
                return Boolean.compare((Boolean) a, (Boolean) b);
            case 2:
                if (a instanceof Long && b instanceof Long) {
                    return Long.compare((Long) a, (Long) b);
                }
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            case 3:
                return ((String) a).compareTo((String) b);
            default:
                return 0;
        }
    }

    // ---- query views ----

    /** What a query sees now: null, a leaf, or a LinkedHashMap of the matching children in order. */
    static Object view(Object root, Query q) {
        Object node = childAt(root, q.path);
        if (q.isPlain()) {
            return orderedCopy(node);
        }
        if (!(node instanceof Map)) {
            return (q.hasStart || q.hasEqual) ? null : node;
        }
        List<Map.Entry<String, Object>> entries = new ArrayList<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
            @SuppressWarnings("unchecked")
            Map.Entry<String, Object> entry = (Map.Entry<String, Object>) e;
            Object ov = orderValue(entry.getValue(), q);
            if (q.hasStart) {
                int c = compareValues(ov, q.startValue);
                if (c < 0 || (c == 0 && q.startKey != null && compareKeys(entry.getKey(), q.startKey) < 0)) {
                    continue;
                }
            }
            if (q.hasEqual && compareValues(ov, q.equalValue) != 0) {
                continue;
            }
            entries.add(entry);
        }
        entries.sort((x, y) -> {
            int c = compareValues(orderValue(x.getValue(), q), orderValue(y.getValue(), q));
            return c != 0 ? c : compareKeys(x.getKey(), y.getKey());
        });
        if (entries.isEmpty()) {
            return null;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : entries) {
            out.put(e.getKey(), orderedCopy(e.getValue()));
        }
        return out;
    }

    /** The ordering value of a child; without orderByChild every child has none (null). */
    private static Object orderValue(Object child, Query q) {
        return q.orderBy == null ? null : childAt(child, q.orderBy);
    }

    // ---- reading values into app types ----

    @SuppressWarnings("unchecked")
    static <T> T convert(Object value, Class<T> type) {
        if (value == null) {
            return null;
        }
        if (type == Object.class) {
            // A stored list reads back here as a HashMap keyed "0", "1" and so on; the real SDK
            // returns a List when all keys are integers and the map is dense enough.
            return (T) plainCopy(value);
        }
        if (type == String.class) {
            if (value instanceof String) {
                return (T) value;
            }
            throw mismatch(value, type);
        }
        if (type == Long.class || type == long.class) {
            if (value instanceof Long) {
                return (T) value;
            }
            throw mismatch(value, type);
        }
        if (type == Integer.class || type == int.class) {
            if (value instanceof Long && (Long) value == ((Long) value).intValue()) {
                return (T) Integer.valueOf(((Long) value).intValue());
            }
            throw mismatch(value, type);
        }
        if (type == Double.class || type == double.class) {
            if (value instanceof Number) {
                return (T) Double.valueOf(((Number) value).doubleValue());
            }
            throw mismatch(value, type);
        }
        if (type == Float.class || type == float.class) {
            if (value instanceof Number) {
                return (T) Float.valueOf(((Number) value).floatValue());
            }
            throw mismatch(value, type);
        }
        if (type == Boolean.class || type == boolean.class) {
            if (value instanceof Boolean) {
                return (T) value;
            }
            throw mismatch(value, type);
        }
        if (type == Map.class || type == HashMap.class) {
            if (value instanceof Map) {
                return (T) plainCopy(value);
            }
            throw mismatch(value, type);
        }
        if (!(value instanceof Map)) {
            throw mismatch(value, type);
        }
        return toBean((Map<String, Object>) value, type);
    }

    private static DatabaseException mismatch(Object value, Class<?> type) {
        return new DatabaseException("Failed to convert value of type "
                + value.getClass().getName() + " to " + type.getName());
    }

    private static Object plainCopy(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
            out.put((String) e.getKey(), plainCopy(e.getValue()));
        }
        return out;
    }

    private static <T> T toBean(Map<String, Object> map, Class<T> type) {
        T obj;
        try {
            Constructor<T> ctor = type.getDeclaredConstructor();
            ctor.setAccessible(true);
            obj = ctor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Class " + type.getName()
                    + " does not define a no-argument constructor", e);
        }
        for (Map.Entry<String, Object> e : map.entrySet()) {
            String name = e.getKey();
            try {
                Method setter = findSetter(type, name);
                if (setter != null) {
                    setter.invoke(obj, convert(e.getValue(), setter.getParameterTypes()[0]));
                    continue;
                }
                Field field = findField(type, name);
                if (field != null) {
                    // Non-public fields are written here through setAccessible; the real mapper
                    // only uses public fields and public setters, and it honours annotations such
                    // as PropertyName and Exclude, which this stub ignores.
                    field.setAccessible(true);
                    Object v = convert(e.getValue(), field.getType());
                    if (v == null && field.getType().isPrimitive()) {
                        continue;
                    }
                    field.set(obj, v);
                }
                // No setter or field: the value is ignored, as the real mapper does (it logs).
            } catch (ReflectiveOperationException ex) {
                throw new DatabaseException("Could not set " + name + " on " + type.getName(), ex);
            }
        }
        return obj;
    }

    private static Method findSetter(Class<?> type, String name) {
        if (name.isEmpty()) {
            return null;
        }
        String setterName = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Method m : type.getMethods()) {
            if (m.getName().equals(setterName) && m.getParameterTypes().length == 1
                    && !Modifier.isStatic(m.getModifiers())) {
                return m;
            }
        }
        return null;
    }

    private static Field findField(Class<?> type, String name) {
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (f.getName().equals(name) && !Modifier.isStatic(mod) && !Modifier.isTransient(mod)) {
                    return f;
                }
            }
        }
        return null;
    }
}
