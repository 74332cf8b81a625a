// Stand-in for com.google.android.gms.drive.MetadataBuffer (Play services Drive Android API): the
// entries a query found.
package com.google.android.gms.drive;

import com.google.android.gms.common.data.AbstractDataBuffer;

import java.util.List;

public final class MetadataBuffer extends AbstractDataBuffer<Metadata> {
    MetadataBuffer(List<Metadata> entries) {
        super(entries);
    }
}
