/*
 * Carries a request's URL, method, body and headers, copied into final fields from a public,
 * mutable Builder.
 */
package com.vellatia.sdk.network;

import java.util.Map;

public final class RequestData<T> {

    public final String url;
    public final String method;
    public final T body;
    public final Map<String, String> headers;

    public RequestData(Builder<T> builder) {
        this.url = builder.url;
        this.method = builder.method;
        this.body = builder.body;
        // The map is shared with the builder, not copied, so later changes to it show here too.
        this.headers = builder.headers;
    }

    public static final class Builder<T> {
        public String url;
        public String method;
        public T body;
        public Map<String, String> headers;
    }
}
