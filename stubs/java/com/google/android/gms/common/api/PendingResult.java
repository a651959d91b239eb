/*
 * Stand-in for Google Play services' PendingResult: the result of an API call. The stand-in's calls
 * complete at once, so a callback set on it receives the result right away.
 */
package com.google.android.gms.common.api;

public class PendingResult<R extends Result> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
