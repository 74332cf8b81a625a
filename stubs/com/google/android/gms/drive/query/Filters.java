// Stand-in for com.google.android.gms.drive.query.Filters (Play services Drive Android API):
// builds the query conditions: eq on TITLE or TRASHED, in on PARENTS.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.Metadata;

/**
 * Any field other than these throws IllegalArgumentException here, whereas the Drive API also
 * accepts other searchable fields such as MIME type.
 */
public final class Filters {
    private Filters() {
    }

    public static <T> Filter eq(final SearchableField<T> field, final T value) {
        if (field == SearchableField.TITLE) {
            return new Filter() {
                @Override
                public boolean matches(Metadata metadata) {
                    return value.equals(metadata.getTitle());
                }
            };
        }
        if (field == SearchableField.TRASHED) {
            return new Filter() {
                @Override
                public boolean matches(Metadata metadata) {
                    return value.equals(metadata.isTrashed());
                }
            };
        }
        throw new IllegalArgumentException("eq is not supported on " + field);
    }

    public static <T> Filter in(final SearchableField<T> field, final T value) {
        if (field == SearchableField.PARENTS) {
            return new Filter() {
                @Override
                public boolean matches(Metadata metadata) {
                    return ((DriveId) value).equals(metadata.getParentDriveId());
                }
            };
        }
        throw new IllegalArgumentException("in is not supported on " + field);
    }
}
