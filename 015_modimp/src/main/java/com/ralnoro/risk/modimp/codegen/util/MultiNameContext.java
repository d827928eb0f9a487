package com.ralnoro.risk.modimp.codegen.util;

import java.util.HashSet;
import java.util.Set;

/**
 *  This class tracks unique names, and autogenerates the needed suffix to create a unique name.
 */
public class MultiNameContext {

    private Set<String> lowerCaseAlreadyUsedNames = new HashSet<>();

    /**
     * Names are lower-cased, and suffixes start at 2 with no separator, e.g. "x", "x2", "x3";
     * every result is reserved.
     */
    public String genGlobalName(String prefix) {
        int i = 2;
        prefix = prefix.toLowerCase();
        String tryit = prefix;
        while (lowerCaseAlreadyUsedNames.contains(tryit)) {
            tryit = prefix + i;
            i += 1;
        }
        lowerCaseAlreadyUsedNames.add(tryit);
        return tryit;
    }

}
