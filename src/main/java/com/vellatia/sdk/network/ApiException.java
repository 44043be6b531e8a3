/*
 * Checked exception whose message holds the status code; RequestExecutor passes -1 when no status
 * arrived.
 */
package com.vellatia.sdk.network;

public class ApiException extends Exception {

    public ApiException(int code, Throwable cause) {
        super("Request failed with code " + code, cause);
    }
}
