package com.vellatia.sdk.config;

public final class BuildConfig {

    public static final int VERSION_CODE = 1;
}
