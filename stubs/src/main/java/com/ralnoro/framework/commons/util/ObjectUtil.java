// Stand-in for the platform's object helpers: equality that allows nulls.
package com.ralnoro.framework.commons.util;

public final class ObjectUtil {

    private ObjectUtil() {
    }

    /** True when both are null or the first equals the second. */
    public static boolean equals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
