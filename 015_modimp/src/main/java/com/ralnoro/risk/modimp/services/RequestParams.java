/*
 * Holds the paging, sorting and field-selection options of a query, fixed at construction. Every
 * constructor ends in the four-argument one, which rejects a negative start and any negative limit
 * other than NO_LIMIT. validateSortKeys is a separate check of sort key names against an allowed
 * set.
 */
package com.ralnoro.risk.modimp.services;

import com.ralnoro.commons.expr.SortKey;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Request parameters: start offset, limit, sort keys and requested fields.
 */
public class RequestParams {

    /**
     * The only negative limit the constructor accepts, meaning no cap on rows.
     */
    public static final int NO_LIMIT = -1;

    private final long start;
    private final int limit;
    private final List<SortKey> sortKeys;
    private final List<String> fields;

    public RequestParams() {
        this(0, NO_LIMIT, (List<SortKey>) null);
    }

    public RequestParams(long start, int limit, List<SortKey> sortKeys, String fields) {
        if (start < 0) {
            throw new IllegalArgumentException("Invalid start value " + start);
        }
        if (limit != NO_LIMIT && limit < 0) {
            throw new IllegalArgumentException("Invalid limit value " + limit);
        }

        this.start = start;
        this.limit = limit;
        // Kept as passed and may be null, for example from the no-argument constructor.
        this.sortKeys = sortKeys;
        // Splits on commas, so "id,,name" gives [id, name] because empty tokens are dropped. A
        // null string gives an empty list, so getFields never returns null.
        this.fields = fields != null ? Arrays.asList(StringUtils.split(fields, ',')) : Collections.<String>emptyList();
    }

    public RequestParams(long start, int limit, List<SortKey> sortKeys) {
        this(start, limit, sortKeys, null);
    }

    public RequestParams(List<SortKey> sortKeys, String fields) {
        this(0, NO_LIMIT, sortKeys, fields);
    }

    public RequestParams(List<SortKey> sortKeys) {
        this(0, NO_LIMIT, sortKeys, null);
    }

    public long getStart() {
        return start;
    }

    public int getLimit() {
        return limit;
    }

    public List<SortKey> getSortBy() {
        return sortKeys;
    }

    public List<String> getFields() {
        return fields;
    }

    /**
     * Throws on the first key whose name is not in fieldSet. An empty list passes.
     */
    public static void validateSortKeys(List<SortKey> sortKeys, Set<String> fieldSet) {
        for (SortKey sortKey : sortKeys) {
            if (!fieldSet.contains(sortKey.getKeyName())) {
                throw new IllegalArgumentException("Invalid field sort key: " + sortKey.getKeyName());
            }
        }
    }
}
