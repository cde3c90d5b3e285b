/*
 * Stand-in for Google Play services' client (its work is done by Google Play services on a device).
 * A failed call with its status code.
 */
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    public ApiException(int statusCode) {
        super(statusCode + ": ");
    }
}
