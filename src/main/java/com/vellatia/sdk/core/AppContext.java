/*
 * Holds the Android Context and the SDK services built from it once per instance, while app
 * metadata is built on demand.
 */
package com.vellatia.sdk.core;

import android.content.Context;

import com.vellatia.sdk.core.info.AppInfo;
import com.vellatia.sdk.network.RequestExecutor;
import com.vellatia.sdk.storage.FileStorage;
import com.vellatia.sdk.storage.PreferenceStore;

import java.util.function.Supplier;

public final class AppContext {

    private final Context context;

    public final PreferenceStore preferenceStore;
    public final FileStorage fileStorage;
    public final RequestExecutor requestExecutor;
    public final Supplier<AppInfo> appInfo;

    public AppContext(final Context context) {
        this.context = context;
        // Receives this before fileStorage and requestExecutor are assigned, so both are still
        // null if PreferenceStore's constructor reads them.
        this.preferenceStore = new PreferenceStore(this);
        this.fileStorage = new FileStorage();
        this.requestExecutor = new RequestExecutor();
        // Each get() builds a new AppInfo, which queries the package manager again.
        this.appInfo = () -> new AppInfo(context);
    }

    public Context getContext() {
        return context;
    }
}
