/*
 * Empty interface: it declares no methods, so implementing it demands nothing.
 */
package com.vellatia.sdk.external;

public interface Callback {
}
