// Stand-in for com.google.android.gms.drive.query.SearchableField (Play services Drive Android
// API): the metadata fields the project's queries use.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.DriveId;

public final class SearchableField<T> {
    public static final SearchableField<String> TITLE = new SearchableField<>("title");
    public static final SearchableField<Boolean> TRASHED = new SearchableField<>("trashed");
    public static final SearchableField<DriveId> PARENTS = new SearchableField<>("parents");

    private final String name;

    private SearchableField(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
