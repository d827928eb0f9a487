// Stand-in for GemFire's backport of java.util.Arrays (only asList is called).
package com.gemstone.bp.edu.emory.mathcs.backport.java.util;

import java.util.List;

public final class Arrays {

    private Arrays() {
    }

    @SafeVarargs
    public static <T> List<T> asList(T... a) {
        return java.util.Arrays.asList(a);
    }
}
