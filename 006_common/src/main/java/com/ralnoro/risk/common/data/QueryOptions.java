package com.ralnoro.risk.common.data;

import com.ralnoro.risk.common.util.Objects;

/**
 * <p>Contains various query parameters to be used when applying a WHERE clause with custom sorting and column selection</p>
 * <p>Any of the WHERE clause, sort order or columns may be set to null if the query should not have that option</p>
 *
 */
public class QueryOptions {

    /**
     * Each field may be null, meaning the query has no such option.
     */
    private String _filter;
    private String _columns;
    private String _sortOrder;

    /**
     * Constructor for a QueryOptions object
     *
     * @param filter WHERE clause expression, May be null.
     * @param columns a comma-delimited list of columns to extract. May be null.
     * @param sort a comma-delimited list of column names to order by, and/or ASC/DESC clause. May be null.
     */

    public QueryOptions(String filter, String columns, String sort) {

        _filter = filter;
        _columns = columns;
        _sortOrder = sort;
    }

    /**
     * Get the where clause filter
     *
     * @return a String
     */

    public String getFilter() {
        return _filter;
    }

    /**
     * Set the where clause filter.
     *
     * @param filter a where clause expression. May be null.
     */

    public void setFilter(String filter) {
        this._filter = filter;
    }

    /**
     * Get the comma-delimited list of column names to extract.
     *
     * @return a String or null if all columns are selected
     */

    public String getColumns() {
        return _columns;
    }

    /**
     * Set the names of the columns that should be extracted. May be null if all columns are to be
     * extracted.
     *
     * @param columns a comma-delimited list of column names. May be null. Should be considered case-sensitive.
     */

    public void setColumns(String columns) {
        this._columns = columns;
    }

    /**
     * Get the sort order used to extract data
     *
     * @return a String containing the sort  order
     */

    public String getSortOrder() {
        return _sortOrder;
    }

    /**
     * Set the sort order that should be applied when extracting data.
     *
     * @param sortOrder a comma-delimited list of columns to order by. Order by directive may be suffixed to each variable (e.g., "x DESC, y ASC"). May be null.
     */

    public void setSortOrder(String sortOrder) {

        this._sortOrder = sortOrder;
    }


    /**
     * The hash adds up the three strings, skipping nulls, which matches the null-tolerant equals
     * below.
     */
    public int hashCode() {
        int hashCode = 0;
        if (_sortOrder != null) hashCode += _sortOrder.hashCode();
        if (_columns != null) hashCode += _columns.hashCode();
        if (_filter != null) hashCode += _filter.hashCode();
        return hashCode;
    }

    /**
     * Determines if all of the values of this QueryOptions object are equal to the values held by the argument object.
     * @param o the object against which we should compare this reference
     * @return true if all values are equal
     */
    public boolean equals(Object o) {
        if (!(o instanceof QueryOptions)) return false;
        QueryOptions other = (QueryOptions) o;

        // Strings are compared exactly, so case or spacing differences in the filter, columns or
        // sort order make the options unequal.
        if (!Objects.bothNullOrEqual(_filter, other._filter)) return false;
        if (!Objects.bothNullOrEqual(_columns, other._columns)) return false;
        if (!Objects.bothNullOrEqual(_sortOrder, other._sortOrder)) return false;
        return true;
    }


}
