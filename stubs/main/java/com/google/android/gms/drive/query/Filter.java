// Stand-in for Google Play services' Drive query Filter (not served by any registry here): an
// equality test on one field, made by Filters.eq.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

public final class Filter {

    private final SearchableField field;
    private final String value;

    Filter(SearchableField field, String value) {
        this.field = field;
        this.value = value;
    }

    boolean matches(Metadata metadata) {
        // TITLE is the only searchable field in the stand-in.
        return field == SearchableField.TITLE && value != null && value.equals(metadata.getTitle());
    }
}
