// Stand-in for com.google.android.gms.drive.query.Query (Play services Drive Android API): the
// filters of a query, all of which an entry must pass.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * Its filter passes an entry only if every added filter does; with no filters, every entry passes.
 */
public final class Query {
    private final Filter filter;

    private Query(final List<Filter> filters) {
        this.filter = new Filter() {
            @Override
            public boolean matches(Metadata metadata) {
                for (Filter each : filters) {
                    if (!each.matches(metadata)) {
                        return false;
                    }
                }
                return true;
            }
        };
    }

    public Filter getFilter() {
        return filter;
    }

    public static final class Builder {
        private final List<Filter> filters = new ArrayList<>();

        public Builder addFilter(Filter filter) {
            filters.add(filter);
            return this;
        }

        public Query build() {
            return new Query(new ArrayList<>(filters));
        }
    }
}
