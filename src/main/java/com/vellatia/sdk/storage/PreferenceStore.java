/*
 * Typed wrapper around one private SharedPreferences file. writeValue picks the put method from
 * the value's runtime class. readValue picks the getter from the key's declared type and falls
 * back to the default when the entry is absent, stored with a different type, or unreadable. Reads
 * briefly allow disk access on the calling thread under StrictMode.
 */
package com.vellatia.sdk.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;

import com.vellatia.sdk.core.AppContext;

import java.util.Set;

public final class PreferenceStore {

    /**
     * Public so callers can edit entries that have no PreferenceKey.
     */
    public final SharedPreferences preferences;

    public PreferenceStore(final AppContext appContext) {
        preferences = appContext.getContext().getSharedPreferences("com.vellatia.sdk.userservice", Context.MODE_PRIVATE);
    }

    /**
     * A null value or an unsupported type such as Double writes nothing and skips apply, so an
     * entry cannot be cleared here. apply persists asynchronously.
     */
    public <T> void writeValue(final PreferenceKey<T> key, final T value) {

        final String name = key.name;

        final SharedPreferences.Editor editor = preferences.edit();

        boolean putForSuccess = true;

        if (value instanceof Boolean) {
            editor.putBoolean(name, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(name, (Float) value);
        } else if (value instanceof Integer) {
            editor.putInt(name, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(name, (Long) value);
        } else if (value instanceof String) {
            editor.putString(name, (String) value);
        } else if (value instanceof Set) {
            // The unchecked cast does not check the elements; they are assumed to be Strings.
            @SuppressWarnings("unchecked")
            Set<String> values = (Set<String>) value;
            editor.putStringSet(name, values);
        } else {
            putForSuccess = false;
        }
        if (putForSuccess) {
            editor.apply();
        }
    }

    /**
     * Reads from the passed instance, which need not be this.preferences. An absent entry returns
     * defaultValue unchanged.
     */
    public <T> T readValue(final PreferenceKey<T> key, final T defaultValue, SharedPreferences currentPreferences) {

        final String name = key.name;
        final Class<T> type = key.type;

        T value = defaultValue;

        // The previous policy is restored in finally, so even a failing read leaves the thread's
        // policy as it was.
        final StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskReads();

        try {

            if (currentPreferences.contains(name)) {

                Object result = null;

                if (Boolean.class.equals(type)) {
                    if (defaultValue != null) {
                        result = currentPreferences.getBoolean(name, (Boolean) defaultValue);
                    } else {
                        result = currentPreferences.getBoolean(name, false);
                    }
                } else if (Float.class.equals(type)) {
                    if (defaultValue != null) {
                        result = currentPreferences.getFloat(name, (Float) defaultValue);
                    } else {
                        result = currentPreferences.getFloat(name, 0);
                    }
                } else if (Integer.class.equals(type)) {
                    if (defaultValue != null) {
                        // A Long default is narrowed for an Integer key, so 5L becomes 5, but
                        // 4294967297L wraps to 1.
                        result = currentPreferences.getInt(name, defaultValue.getClass().equals(Long.class) ? ((Long) defaultValue).intValue() : (Integer) defaultValue);
                    } else {
                        result = currentPreferences.getInt(name, 0);
                    }
                } else if (Long.class.equals(type)) {
                    if (defaultValue != null) {
                        // An Integer default is widened for a Long key, so 7 becomes 7L.
                        result = currentPreferences.getLong(name, defaultValue.getClass().equals(Integer.class) ? ((Integer) defaultValue).longValue() : (Long) defaultValue);
                    } else {
                        result = currentPreferences.getLong(name, 0);
                    }
                } else if (String.class.equals(type)) {
                    result = currentPreferences.getString(name, (String) defaultValue);
                } else if (Set.class.isAssignableFrom(type)) {
                    result = currentPreferences.getStringSet(name, (Set) defaultValue);
                } else {
                    // An unsupported key type always yields the default.
                    result = defaultValue;
                }

                // A null result, such as getString with a null default, keeps value at the
                // default.
                if (result != null) {
                    value = type.cast(result);
                }
            }

        } catch (Throwable t) {
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }

        return value;
    }
}
