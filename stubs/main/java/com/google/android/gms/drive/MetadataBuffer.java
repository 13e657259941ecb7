// Stand-in for Google Play services' MetadataBuffer (not served by any registry here): only the
// members the app calls, over a snapshot taken when the query ran.
package com.google.android.gms.drive;

import java.util.List;

public final class MetadataBuffer {

    private final List<Metadata> items;

    MetadataBuffer(List<Metadata> items) {
        this.items = items;
    }

    public int getCount() {
        return items.size();
    }

    public Metadata get(int index) {
        return items.get(index);
    }

    /** The snapshot holds no resources, so there is nothing to free. */
    public void release() {
    }
}
