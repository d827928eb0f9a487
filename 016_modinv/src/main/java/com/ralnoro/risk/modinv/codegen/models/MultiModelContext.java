package com.ralnoro.risk.modinv.codegen.models;

import java.util.HashSet;
import java.util.Set;

/**
 * Each model is codegen'd in a unique context and saves info here that
 * will be used by subsequent model codegen action.
 */
public class MultiModelContext
{
    private Set<String> lowerCaseAlreadyUsedVars = new HashSet<String>();

    public String genGlobalVarName(String prefix)
    {
        int i=2;
        // Names are compared case-insensitively. The first use returns the bare lowercase prefix,
        // and later uses append 2, 3, and so on. For example, "Arr" gives "arr", then "arr2".
        prefix = prefix.toLowerCase();
        String tryit = prefix;
        while (lowerCaseAlreadyUsedVars.contains(tryit))
        {
            tryit = prefix + i++;
        }
        lowerCaseAlreadyUsedVars.add(tryit);
        return tryit;
    }

}
