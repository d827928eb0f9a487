// Stand-in for the platform's REST expression helpers: parses a sortBy parameter.
package com.ralnoro.commons.rest.expr;

import com.ralnoro.commons.expr.SortKey;

import java.util.ArrayList;
import java.util.List;

public final class SortBy {

    private SortBy() {
    }

    /**
     * Parses "name[:ascending|:descending][,name...]" into sort keys; null or blank gives an empty
     * list. Anything else is rejected with an IllegalArgumentException.
     */
    public static List<SortKey> parseSortKeys(String sortBy) {
        List<SortKey> keys = new ArrayList<SortKey>();
        if (sortBy == null || sortBy.trim().isEmpty()) {
            return keys;
        }
        for (String item : sortBy.split(",", -1)) {
            String[] parts = item.trim().split(":", -1);
            String name = parts[0].trim();
            if (name.isEmpty() || parts.length > 2) {
                throw new IllegalArgumentException("Invalid sortBy: " + sortBy);
            }
            boolean ascending = true;
            if (parts.length == 2) {
                String direction = parts[1].trim();
                if ("descending".equalsIgnoreCase(direction)) {
                    ascending = false;
                } else if (!"ascending".equalsIgnoreCase(direction)) {
                    throw new IllegalArgumentException("Invalid sort direction: " + direction);
                }
            }
            keys.add(new SortKey(name, ascending));
        }
        return keys;
    }
}
