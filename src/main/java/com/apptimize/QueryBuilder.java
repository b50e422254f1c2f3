/*
 * Self-typed builder that gathers a limit, a set of ids and a list of time-range filters, then
 * builds a Query from itself.
 */
package com.apptimize;

import java.util.List;
import java.util.Set;

public abstract class QueryBuilder<T extends QueryBuilder<T>> extends AbstractRequest<T, Query> {
    /**
     * Unset fields keep Java defaults: limit is 0, and ids and filters are null.
     */
    private int limit;
    private Set<Long> ids;
    private List<TimeRange> filters;

    public T setLimit(int limit) {
        this.limit = limit;
        return self();
    }

    public T setIds(Set<Long> ids) {
        this.ids = ids;
        return self();
    }

    public T setFilters(List<TimeRange> filters) {
        this.filters = filters;
        return self();
    }

    @Override
    public Query build() {
        return new Query(this);
    }
}
