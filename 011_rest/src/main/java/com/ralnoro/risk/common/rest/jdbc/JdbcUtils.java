/*
 * Builds SQL placeholder text for IN conditions over many bound values, splitting them into lists
 * of at most 1000 that are joined with or.
 */
package com.ralnoro.risk.common.rest.jdbc;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.lang.StringUtils;

public class JdbcUtils
{

    private static final int IN_CLAUSE_LIMIT = 1000;

    /**
     * Returns cnt question marks joined by commas, e.g. 3 gives "?,?,?".
     */
    private static String getSqlParamPlaceholders(int cnt)
    {
        String[] placeholders = new String[cnt];

        Arrays.fill(placeholders, "?");

        String placeHoldersStr = StringUtils.join(placeholders, ",");

        return placeHoldersStr;
    }

    /**
     * Generate the expression "(columnName in (?,...,?) or columnName in (?,...,?) ...)" with
     * "cnt" "?"'s in total, at most IN_CLAUSE_LIMIT per "in" list.
     *
     * @param columnName
     * @param cnt
     */
    public static String getScalableInPlaceholdersExpr(String columnName, int cnt)
    {
        ArrayList<String> list = new ArrayList<>();

        list.add("(");

        for (int i = 0; i < cnt; i += IN_CLAUSE_LIMIT)
        {
            // Only the opening "(" is present on the first pass, so " or " goes before each later
            // list only.
            if (list.size() > 1)
            {
                list.add(" or ");
            }

            list.add(columnName + " in (");

            // For example, cnt 2500 gives lists of 1000, 1000 and 500; cnt 0 or less skips the
            // loop and returns "()".
            int inCnt = (cnt - i > IN_CLAUSE_LIMIT) ? IN_CLAUSE_LIMIT : (cnt - i);

            String below1kPlaceholders = getSqlParamPlaceholders(inCnt);

            list.add(below1kPlaceholders);

            list.add(")");
        }

        list.add(")");

        return StringUtils.join(list, "");
    }
}
