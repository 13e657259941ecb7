// Stand-in for Google Play services' Drive Query (not served by any registry here): only the
// builder members the app calls, plus matches(), which the stand-in DriveFolder uses to apply it.
// A file matches when it passes every filter.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

import java.util.ArrayList;
import java.util.List;

public final class Query {

    public static final class Builder {
        private final List<Filter> filters = new ArrayList<Filter>();

        public Builder addFilter(Filter filter) {
            filters.add(filter);
            return this;
        }

        public Query build() {
            return new Query(new ArrayList<Filter>(filters));
        }
    }

    private final List<Filter> filters;

    private Query(List<Filter> filters) {
        this.filters = filters;
    }

    /** Used by the stand-in DriveFolder; not part of the app's calls. */
    public boolean matches(Metadata metadata) {
        for (Filter filter : filters) {
            if (!filter.matches(metadata)) {
                return false;
            }
        }
        return true;
    }
}
