// Stand-in for Google Play services' Drive SearchableField (not served by any registry here): only
// TITLE, the one field the app queries on.
package com.google.android.gms.drive.query;

public final class SearchableField {

    public static final SearchableField TITLE = new SearchableField();

    private SearchableField() {
    }
}
