// Stand-in for Pikkel (com.github.yamamotoj, not served by any registry here): PikkelDelegate keeps the
// values of its state(...) delegates in memory, keyed by the Kotlin property name, and writes them into /
// reads them from one Bundle stored in the instance state under KEY.
// Storage: Int/Long/Boolean/... with the matching put*; String/CharSequence; Bundle; Parcelable; a List
// whose elements are all Parcelable as a Parcelable ArrayList, otherwise (Serializable elements) as a
// Serializable ArrayList; other Serializable values (enums included) with putSerializable; null as a null
// entry. Lists come back as ArrayList (a kotlin.collections.List).
package com.github.yamamotoj.pikkel;

import android.os.Bundle;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.properties.ReadWriteProperty;
import kotlin.reflect.KProperty;

public class PikkelDelegate implements Pikkel {

    /** Key of the state Bundle inside the saved instance state. */
    static final String KEY = "com.github.yamamotoj.pikkel.PikkelDelegate.state";

    /** Current values of the state properties that were written or restored, by property name. */
    private final Map<String, Object> values = new LinkedHashMap<>();

    /** The Bundle last written by saveInstanceState or read by restoreInstanceState. */
    private Bundle pikkelBundle = new Bundle();

    public PikkelDelegate() {
    }

    @Override
    public Bundle getPikkelBundle() {
        return pikkelBundle;
    }

    @Override
    public void restoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        Bundle bundle = savedInstanceState.getBundle(KEY);
        if (bundle == null) {
            return;
        }
        bundle.setClassLoader(PikkelDelegate.class.getClassLoader());
        for (String key : bundle.keySet()) {
            values.put(key, readValue(bundle, key));
        }
        pikkelBundle = bundle;
    }

    @Override
    public void saveInstanceState(Bundle outState) {
        Bundle bundle = new Bundle();
        bundle.setClassLoader(PikkelDelegate.class.getClassLoader());
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            writeValue(bundle, entry.getKey(), entry.getValue());
        }
        pikkelBundle = bundle;
        if (outState != null) {
            outState.putBundle(KEY, bundle);
        }
    }

    @Override
    public <T> ReadWriteProperty<Pikkel, T> state(T initial) {
        return new StateProperty<>(initial);
    }

    /** One state(...) delegate: the shared map holds its value once written or restored. */
    private final class StateProperty<T> implements ReadWriteProperty<Pikkel, T> {
        private final T initial;

        StateProperty(T initial) {
            this.initial = initial;
        }

        @SuppressWarnings("unchecked")
        @Override
        public T getValue(Pikkel thisRef, KProperty<?> property) {
            String name = property.getName();
            if (values.containsKey(name)) {
                return (T) values.get(name);
            }
            return initial;
        }

        @Override
        public void setValue(Pikkel thisRef, KProperty<?> property, T value) {
            values.put(property.getName(), value);
        }
    }

    @SuppressWarnings("deprecation")
    private static Object readValue(Bundle bundle, String key) {
        return bundle.get(key);
    }

    private static void writeValue(Bundle bundle, String key, Object value) {
        if (value == null) {
            bundle.putString(key, null);
        } else if (value instanceof Integer) {
            bundle.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            bundle.putBoolean(key, (Boolean) value);
        } else if (value instanceof Long) {
            bundle.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            bundle.putFloat(key, (Float) value);
        } else if (value instanceof Double) {
            bundle.putDouble(key, (Double) value);
        } else if (value instanceof Short) {
            bundle.putShort(key, (Short) value);
        } else if (value instanceof Byte) {
            bundle.putByte(key, (Byte) value);
        } else if (value instanceof Character) {
            bundle.putChar(key, (Character) value);
        } else if (value instanceof String) {
            bundle.putString(key, (String) value);
        } else if (value instanceof Bundle) {
            bundle.putBundle(key, (Bundle) value);
        } else if (value instanceof List) {
            writeList(bundle, key, (List<?>) value);
        } else if (value instanceof Parcelable) {
            bundle.putParcelable(key, (Parcelable) value);
        } else if (value instanceof CharSequence) {
            bundle.putCharSequence(key, (CharSequence) value);
        } else if (value instanceof Serializable) {
            bundle.putSerializable(key, (Serializable) value);
        } else {
            throw new IllegalArgumentException("Pikkel state '" + key + "' holds a value that a Bundle cannot store: "
                    + value.getClass().getName());
        }
    }

    private static void writeList(Bundle bundle, String key, List<?> list) {
        boolean allParcelable = true;
        boolean allSerializable = true;
        for (Object item : list) {
            if (item == null) {
                continue;
            }
            if (!(item instanceof Parcelable)) {
                allParcelable = false;
            }
            if (!(item instanceof Serializable)) {
                allSerializable = false;
            }
        }
        if (allParcelable) {
            ArrayList<Parcelable> copy = new ArrayList<>(list.size());
            for (Object item : list) {
                copy.add((Parcelable) item);
            }
            bundle.putParcelableArrayList(key, copy);
        } else if (allSerializable) {
            bundle.putSerializable(key, new ArrayList<Object>(list));
        } else {
            throw new IllegalArgumentException("Pikkel state '" + key
                    + "' holds a List whose items are neither Parcelable nor Serializable");
        }
    }
}
