package com.ralnoro.stress.schema;

import com.ralnoro.risk.common.schema.DatabaseInfo;
import com.ralnoro.risk.common.schema.ISQLPreprocessor;

import java.util.regex.Pattern;

/**
 * SQL Pre-processor that replaces abstract <code>%</code> macro commands for data types, sequences and triggers with the
 * database-specific SQL. For example {@code %text} becomes {@code clob} on Oracle and {@code text} otherwise, and
 * {@code %trigger(table, sequence, column)} becomes a trigger on Oracle and a column default otherwise. A macro can be
 * escaped with a doubled <code>%</code>.
 *
 */
public class MacroSQLPreprocessor implements ISQLPreprocessor {

    /** 
     * Replaces the macro commands in the given SQL depending on whether the given DatabaseInfo helper is set to
     * deploy to an Oracle database or not.
     * 
     * @see com.ralnoro.risk.common.schema.ISQLPreprocessor#clean(java.lang.String, com.ralnoro.risk.common.schema.DatabaseInfo)
     */
    @Override
    public String clean(String sql, DatabaseInfo dbInfo) {
        // Any database name containing "oracle" in any case selects Oracle output; a null name
        // throws here.
        boolean isOracle = dbInfo.getDbName().toLowerCase().contains("oracle");    
        // The captured preceding character must not be a backslash or percent, so a macro at the
        // very start of the string is not replaced, and a doubled percent is left for the escape
        // step.
        sql = Pattern.compile("([^\\\\%])\\%text").matcher(sql).replaceAll(isOracle ? "$1clob" : "$1text");
        sql = Pattern.compile("([^\\\\%])\\%numeric").matcher(sql).replaceAll(isOracle ? "$1number" : "$1numeric");
        // Both branches give the same replacement, so booleans are char(1) on every database.
        sql = Pattern.compile("([^\\\\%])\\%boolean").matcher(sql).replaceAll(isOracle ? "$1char(1)" : "$1char(1)");
        sql = Pattern.compile("([^\\\\%])\\%true").matcher(sql).replaceAll(isOracle ? "$1\\1" : "$1\\1");
        sql = Pattern.compile("([^\\\\%])\\%false").matcher(sql).replaceAll(isOracle ? "$1\\0" : "$1\\0");
        // %nextval(sequence) becomes the database-specific sequence call
        sql = Pattern.compile("([^\\\\%])\\%nextval\\(([a-zA-Z0-9_]*)\\)").matcher(sql)
                .replaceAll(isOracle ? "$1$2.nextval" : "$1nextval('$2')");
        // %trigger(table, sequence, column) becomes an insert trigger on Oracle and a column default otherwise
        String replace = isOracle ? "$1CREATE TRIGGER $2_trg BEFORE INSERT ON $2 FOR EACH ROW WHEN (new.$4 is null)\n"+
            "BEGIN SELECT $3.nextval INTO :new.$4 FROM dual;\nEND;\n/\n" :
            "$1ALTER TABLE $2 ALTER COLUMN $4 SET DEFAULT nextval('$3'::regclass);";
        // The greedy leading group consumes text up to the last non-escaped character before
        // %trigger and is written back as $1; a trigger macro must end with a semicolon to match.
        String pattern = "(^.*[^\\\\%])*\\%trigger\\(\\s*([a-zA-Z0-9_]*)\\s*,\\s*([a-zA-Z0-9_]*)\\s*,\\s*([a-zA-Z0-9_]*)\\s*\\)\\s*;";
        sql = Pattern.compile(pattern).matcher(sql).replaceAll(replace);
        // Finally check for escape scenarios since the text contents may now be %text, but we really intended to use the macro for %text
        sql = Pattern.compile("\\%\\%([text|numeric|boolean|sequence])").matcher(sql).replaceAll("%$1");
        return sql;
    }

}
