package com.ralnoro.risk.codegen.modelimport;

import org.apache.commons.lang.StringUtils;

/**
 * The model inventory's mapping of variable rows, with the naming of piecewise linear variable
 * groups that model imports use.
 */
public class VariableMapper extends com.ralnoro.risk.modinv.beans.jdbc.VariableMapper {

    /** The name of a piecewise linear variable's group: its own, else the group's id. */
    public static String determinePwlGroupName(String pwlGroupName, int pwlGroupId) {
        return StringUtils.isNotBlank(pwlGroupName) ? pwlGroupName : String.valueOf(pwlGroupId);
    }
}
