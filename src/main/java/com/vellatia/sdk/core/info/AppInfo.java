/*
 * Reads the app's package name, version name and label from a Context once, at construction.
 */
package com.vellatia.sdk.core.info;

import android.content.Context;
import android.content.pm.PackageManager;

public final class AppInfo {

    public final String bundleId;
    public final String clientVersion;
    public final String appName;

    public AppInfo(Context context) {
        PackageManager packageManager = context.getPackageManager();
        bundleId = context.getPackageName();
        String versionName = null;
        try {
            versionName = packageManager.getPackageInfo(bundleId, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        // This is null when the package manager does not find the package, so callers must allow a
        // null clientVersion.
        clientVersion = versionName;
        appName = context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}
