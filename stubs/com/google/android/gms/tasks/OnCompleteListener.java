/*
 * Stand-in for Google Play services' client (its work is done by Google Play services on a device).
 */
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
