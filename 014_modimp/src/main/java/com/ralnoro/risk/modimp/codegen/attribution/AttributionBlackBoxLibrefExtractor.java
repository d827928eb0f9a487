/*
 * Spring JDBC extractor that reads every row into an insertion-ordered map from trimmed TEXT_VALUE
 * to trimmed DIR_PATH.
 */
package com.ralnoro.risk.modimp.codegen.attribution;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

public class AttributionBlackBoxLibrefExtractor implements ResultSetExtractor<LinkedHashMap<String, String>> {

    public static final String TEXT_VALUE_FIELD = "TEXT_VALUE";
    public static final String DIR_PATH_FIELD = "DIR_PATH";

    @Override
    public LinkedHashMap<String, String> extractData(ResultSet rs) throws SQLException, DataAccessException {
        LinkedHashMap<String, String> librefs = new LinkedHashMap<>();
        while (rs.next()) {
            // A NULL in either column makes trim throw NullPointerException.
            String libref = rs.getString(TEXT_VALUE_FIELD).trim();
            String path = rs.getString(DIR_PATH_FIELD).trim();
            // A repeated libref replaces the earlier path but keeps its first position.
            librefs.put(libref, path);
        }
        return librefs;
    }

}
