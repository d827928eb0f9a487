// Stand-in for the platform's metadata helpers: a filter given as a whole search path, such as SoftwareComponent[@Name='x'].
package com.ralnoro.common.util;

import com.ralnoro.services.information.Filter;

public class FullSearchFilter extends Filter {

    public FullSearchFilter(String searchPath, String type) {
        setType(type);
        setExplicitSearchString("omi", searchPath);
    }

    /** The same filter, for objects of the template's shape (the template is not kept). */
    public FullSearchFilter(String searchPath, String type, String template) {
        this(searchPath, type);
    }
}
