package com.ralnoro.stress.schema;

import com.ralnoro.risk.common.schema.DatabaseInfo;
import com.ralnoro.risk.common.schema.ISQLPreprocessor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * SQL preprocessor that simply logs the SQL it is given, meant to run after the other configured preprocessors.
 *
 */
public class LogSqlPreprocessor implements ISQLPreprocessor {

    private static final Log logger = LogFactory.getLog(LogSqlPreprocessor.class);

    /** 
     * Logs the given SQL string to the logger.
     * 
     * @see com.ralnoro.risk.common.schema.ISQLPreprocessor#clean(java.lang.String, com.ralnoro.risk.common.schema.DatabaseInfo)
     */
    @Override
    public String clean(String sql, DatabaseInfo dbInfo) {
        // Logs at info level and returns the input unchanged, so placing this after other
        // preprocessors shows their combined result.
        logger.info("SQL after all preprocessing: \n" + sql);
        return sql;
    }

}
