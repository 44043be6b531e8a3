/*
 * Holds the shared context, callback and path for a request, and makes every request a Runnable
 * whose run does the work.
 */
package com.vellatia.sdk.request;

import com.vellatia.sdk.core.AppContext;
import com.vellatia.sdk.external.Callback;

public abstract class BaseRequest implements Runnable {

    public final AppContext context;
    public final Callback callback;

    public String path;

    public BaseRequest(final AppContext context, String path, Callback callback) {
        this.context = context;
        this.path = path;
        this.callback = callback;
    }
}
