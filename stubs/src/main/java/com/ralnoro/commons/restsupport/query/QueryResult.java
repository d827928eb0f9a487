// Stand-in for the platform's REST support query result: one page of the items a query found.
package com.ralnoro.commons.restsupport.query;

import java.util.ArrayList;
import java.util.List;

public class QueryResult<T> {

    private final List<T> resultList;

    public QueryResult(List<T> resultList) {
        this.resultList = resultList != null ? resultList : new ArrayList<T>();
    }

    public List<T> getResultList() {
        return resultList;
    }
}
