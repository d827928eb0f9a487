package com.ralnoro.risk.codegen;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

/**
 * Small helpers of the code generators.
 */
public class Utils {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private Utils() {
    }

    /** True when the list holds the value, ignoring case. */
    public static boolean containsIgnoreCase(List<String> values, String value) {
        for (String item : values) {
            // A null item matches only a null value; a null value never matches a non-null item,
            // since equalsIgnoreCase(null) is false.
            if (item == null ? value == null : item.equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    /** A number as a literal of generated code: without exponent or trailing zeros; null (missing) as ".". */
    public static String toString(BigDecimal value) {
        // Trailing zeros go and no exponent is printed: 2.50 gives "2.5" and 1.2E+3 gives "1200".
        return value == null ? "." : value.stripTrailingZeros().toPlainString();
    }

    /** A number as text of the locale, with all its digits; null as an empty string. */
    public static String toString(BigDecimal value, Locale locale) {
        if (value == null) {
            return "";
        }
        NumberFormat format = NumberFormat.getNumberInstance(locale);
        // NumberFormat keeps three fraction digits by default, so 1.23456 would print as 1.235;
        // the value's scale keeps all five. A negative scale, as in 1E+3, gives 0. Grouping
        // follows the locale: 1234.5 is "1,234.5" in Locale.US.
        format.setMaximumFractionDigits(Math.max(0, value.scale()));
        return format.format(value);
    }

    /** The path quoted for a libname statement, e.g. 'C:\\x' or '/a/b''c'. */
    public static String enquoteLibnamePath(String path) {
        // A quote is doubled to stay inside the quoted string, so /a/b'c becomes '/a/b''c';
        // backslashes are left as they are.
        return "'" + path.replace("'", "''") + "'";
    }

    /** The last folder name of a path, with or without a trailing separator (/ or \). */
    public static String getLastDirName(String path) {
        String trimmed = path;
        // Length above 1 keeps a lone separator, so "a//" becomes "a" while "/" stays "/" and then
        // yields an empty name.
        while (trimmed.length() > 1 && (trimmed.endsWith("/") || trimmed.endsWith("\\"))) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        // The later of either separator wins, so mixed paths work: "C:\\data\\models\\" gives
        // "models". With no separator, cut is -1 and the whole string is returned.
        int cut = Math.max(trimmed.lastIndexOf('/'), trimmed.lastIndexOf('\\'));
        return trimmed.substring(cut + 1);
    }
}
