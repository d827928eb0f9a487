/*
 * Holds the paging, sorting and field-selection parameters for collection requests; the fields
 * cannot be reassigned after construction. Every constructor ends in the four-argument one, which
 * rejects a negative start and any negative limit other than NO_LIMIT. That constructor also
 * splits the fields string on commas. validateSortKeys is a separate static check that callers run
 * against their own set of allowed field names.
 */
package com.ralnoro.risk.modinv.services;

import com.ralnoro.commons.expr.SortKey;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Keeps main request parameters for REST service having collections as result.
 * 
 */
public class RequestParams {
    /**
     * Sentinel for no row cap, and the only negative limit the constructor accepts.
     */
    public static final int NO_LIMIT = -1;

    private final long start;
    private final int limit;
    private final List<SortKey> sortKeys;
    private final List<String> fields;

    public RequestParams() {
        this(0, NO_LIMIT, null);
    }

    public RequestParams(long start, int limit, List<SortKey> sortKeys, String fields) {
        if (start < 0) {
            throw new IllegalArgumentException("Invalid start value " + start);
        }

        // For example, a limit of -1 passes, while -2 throws IllegalArgumentException.
        if (limit != NO_LIMIT && limit < 0) {
            throw new IllegalArgumentException("Invalid limit value " + limit);
        }

        this.start = start;
        this.limit = limit;
        this.sortKeys = sortKeys;
        // StringUtils.split treats adjacent commas as one separator, so "a,,b" gives [a, b], and a
        // null string gives an empty list. The list returned by Arrays.asList has a fixed size.
        this.fields = fields != null ? Arrays.asList(StringUtils.split(fields, ',')) : Collections.emptyList();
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
     * Raises exception if some sort key not found in list of allowed fields.
     * 
     * @param sortKeys
     *        list of sort keys
     * @param fieldSet
     *        list of allowed fields
     */
    public static void validateSortKeys(List<SortKey> sortKeys, Set<String> fieldSet) {
        // Throws for the first key whose name fieldSet does not contain; an empty key list passes.
        for (SortKey sortKey : sortKeys) {
            if (!fieldSet.contains(sortKey.getKeyName())) {
                throw new IllegalArgumentException("Invalid field sort key: " + sortKey.getKeyName());
            }
        }
    }
}
