// Stand-in for Google Play services' Drive query Filters (not served by any registry here): only
// eq, which the app calls.
package com.google.android.gms.drive.query;

public final class Filters {

    private Filters() {
    }

    public static Filter eq(SearchableField field, String value) {
        return new Filter(field, value);
    }
}
