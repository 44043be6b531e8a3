/*
 * Pairs a stored preference's name with the Class of its value; the three constants are the String
 * entries that ApiRequestTest expects saveUserInfo to fill.
 */
package com.vellatia.sdk.storage;

public final class PreferenceKey<T> {

    public static final PreferenceKey<String> USER_ID =
            new PreferenceKey<>("com.vellatia.sdk.user_service.user_id", String.class);
    public static final PreferenceKey<String> USER_INFO =
            new PreferenceKey<>("com.vellatia.sdk.user_service.user_info", String.class);
    public static final PreferenceKey<String> REMOTE_CONFIG =
            new PreferenceKey<>("com.vellatia.sdk.user_service.remote_config", String.class);

    public final String name;
    public final Class<T> type;

    /**
     * Nothing ties a name to one type, so two keys may share a name while having different
     * classes.
     */
    public PreferenceKey(String name, Class<T> type) {
        this.name = name;
        this.type = type;
    }
}
