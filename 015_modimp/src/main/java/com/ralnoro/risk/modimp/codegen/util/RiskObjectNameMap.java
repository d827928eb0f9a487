package com.ralnoro.risk.modimp.codegen.util;

import com.ralnoro.risk.common.util.CaseInsensitiveList;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * This class maintains collisions between riskObject names and definitions
 *
 * The map contains a key of name (lower-case) and a list of definitions (i.e. scoring dataset names,
 * output matrix names, transition matrix names)
 *
 */

public class RiskObjectNameMap {
    /**
     * Keys are lower-cased names; each list holds distinct definitions compared without regard to
     * case.
     */
    private Map<String, List<String>> riskObjectMap = new HashMap<>();

    // registerName is used to keep track of the names of riskObject objects and their definitions
    // and search for naming collisions.
    // Return true if no conflict
    public boolean registerName(String name, String definition) {
        // Names are matched ignoring case, so "A" and "a" share one definition list.
        List<String> transmatDefinitionsUnderThisName = riskObjectMap.get(name.toLowerCase());
        if(transmatDefinitionsUnderThisName == null) {
            transmatDefinitionsUnderThisName = new CaseInsensitiveList();
            riskObjectMap.put(name.toLowerCase(), transmatDefinitionsUnderThisName);
        }

        if(!transmatDefinitionsUnderThisName.contains(definition)) {
            transmatDefinitionsUnderThisName.add(definition);
        }

        // Registration always records the definition, even when the name is already in conflict.
        return !hasConflict(name);
    }


    // Does this name already have a conflict?
    public boolean hasConflict(String name) {
        List<String> transmatDefinitionsUnderThisName = riskObjectMap.get(name.toLowerCase());
        // A conflict means one name carries two or more definitions that differ beyond case.
        return (transmatDefinitionsUnderThisName != null && transmatDefinitionsUnderThisName.size() > 1);
    }
}
