// Stand-in for Google Play services' PendingResult (not served by any registry here): only the
// member the app calls. The result is already known when this is made; setResultCallback posts
// its delivery to the main Looper, as the real API calls back on the client's Looper, so a
// Robolectric test sees it after idling the main looper.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public final class PendingResult<R> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    /**
     * Delivers on each call; the real one throws once the result is consumed.
     */
    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
