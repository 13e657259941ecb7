// Stand-in for Google Play services' ResultCallback (not served by any registry here): only the
// member the app implements.
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
