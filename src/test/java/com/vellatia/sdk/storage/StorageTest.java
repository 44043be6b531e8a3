/*
 * Checks that PreferenceStore reads each supported type back as written and returns the given
 * default for missing, unsupported or mismatched entries, and that FileStorage saves and loads
 * text. preferences is the very object the store holds, so it sees every write.
 */
package com.vellatia.sdk.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;

import com.vellatia.sdk.core.AppContext;

import java.util.Collections;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final PreferenceStore store = new AppContext(context).preferenceStore;
    private final SharedPreferences preferences = store.preferences;

    @Test
    public void savedContentLoadsBack() {
        FileStorage storage = new FileStorage();
        // Before any save, loadContent is expected to give null, not an empty string.
        assertNull(storage.loadContent(context));
        storage.saveContent(context, "some content");
        assertEquals("some content", storage.loadContent(context));
    }

    @Test
    public void writtenValuesReadBackByType() {
        // One line for each type SharedPreferences can hold: boolean, float, int, long, String and
        // a String set.
        assertReadBack(new PreferenceKey<>("flag", Boolean.class), true, false);
        assertReadBack(new PreferenceKey<>("ratio", Float.class), 0.5f, 0f);
        assertReadBack(new PreferenceKey<>("count", Integer.class), 3, 0);
        assertReadBack(new PreferenceKey<>("time", Long.class), 5L, 0L);
        assertReadBack(new PreferenceKey<>("name", String.class), "ann", null);
        // Set<String> has no class literal, so the raw Set.class is cast through Class<?> to the
        // generic type.
        @SuppressWarnings("unchecked")
        Class<Set<String>> setType = (Class<Set<String>>) (Class<?>) Set.class;
        assertReadBack(new PreferenceKey<>("tags", setType), Collections.singleton("a"), null);
        // A key that was never written answers the given default, 7.
        assertEquals(7, (int) store.readValue(new PreferenceKey<>("never", Integer.class), 7, preferences));
    }

    @Test
    public void unsupportedOrMismatchedValuesGiveTheDefault() {
        // Double is not a SharedPreferences type, so the write is expected to store nothing at
        // all.
        store.writeValue(new PreferenceKey<>("amount", Double.class), 1.5);
        assertFalse(preferences.contains("amount"));

        store.writeValue(new PreferenceKey<>("label", String.class), "text");
        // A String entry read through an Integer key gives the default, 9, rather than throwing
        // ClassCastException.
        assertEquals(9, (int) store.readValue(new PreferenceKey<>("label", Integer.class), 9, preferences));
    }

    private <T> void assertReadBack(PreferenceKey<T> key, T value, T defaultValue) {
        store.writeValue(key, value);
        assertEquals(value, store.readValue(key, defaultValue, preferences));
    }
}
