// Stand-in for com.google.android.gms.drive.query.Filter (Play services Drive Android API): a
// condition on an entry's metadata.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

public interface Filter {
    /** Stand-in only: whether the entry passes. */
    boolean matches(Metadata metadata);
}
