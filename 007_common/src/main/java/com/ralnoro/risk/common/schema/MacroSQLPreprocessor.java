/*
 * Rewrites portable macros in schema SQL into types and statements for the target database, with
 * one set of output for Oracle and another for everything else. Each macro must follow a character
 * other than a backslash or "%". That character is captured and written back through $1, so
 * "%%text" stays untouched by the first replacements.
 */
package com.ralnoro.risk.common.schema;

import java.util.regex.Pattern;

public class MacroSQLPreprocessor implements ISQLPreprocessor {

    public MacroSQLPreprocessor() {
    }

    @Override
    public String clean(String sql, DatabaseInfo dbInfo) {
        boolean isOracle = dbInfo.getDbName().toLowerCase().contains("oracle");

        /* Replace macros */
        sql = Pattern.compile("([^\\\\%])\\%text").matcher(sql).replaceAll(isOracle ? "$1clob" : "$1text");
        sql = Pattern.compile("([^\\\\%])\\%numeric").matcher(sql).replaceAll(isOracle ? "$1number" : "$1numeric");
        sql = Pattern.compile("([^\\\\%])\\%boolean").matcher(sql).replaceAll(isOracle ? "$1char(1)" : "$1char(1)");
        // In the replacement string, "\\1" is a literal "1" after group 1, so %true becomes 1 and
        // %false becomes 0.
        sql = Pattern.compile("([^\\\\%])\\%true").matcher(sql).replaceAll(isOracle ? "$1\\1" : "$1\\1");
        sql = Pattern.compile("([^\\\\%])\\%false").matcher(sql).replaceAll(isOracle ? "$1\\0" : "$1\\0");

        // %trigger(table, sequence, column); becomes an insert trigger on Oracle
        // and a column default taken from the sequence elsewhere
        String replace = isOracle ? "$1CREATE TRIGGER $2_trg BEFORE INSERT ON $2 FOR EACH ROW WHEN (new.$4 is null)\n"
                + "BEGIN SELECT $3.nextval INTO :new.$4 FROM dual; END;\n/\n"
                : "$1ALTER TABLE $2 ALTER COLUMN $4 SET DEFAULT nextval('$3'::regclass);";

        // Groups 2, 3 and 4 capture the table, sequence and column names, and the whole call, up
        // to and including its semicolon, is replaced.
        String pattern = "(^.*[^\\\\%])*\\%trigger\\(\\s*"
            + "([a-zA-Z0-9_]*)"
            + "\\s*,\\s*"
            + "([a-zA-Z0-9_]*)"
            + "\\s*,\\s*"
            + "([a-zA-Z0-9_]*)"
            + "\\s*\\)\\s*;";
        sql = Pattern.compile(pattern).matcher(sql).replaceAll(replace);

        sql = Pattern.compile("\\%\\%([text|numeric|boolean|sequence])").matcher(sql).replaceAll("%$1");

        return sql;
    }
}
