/*
 * Names the kinds of events; each constant's code is its own name, so codes match the constant
 * names exactly, and valueOfCode maps such a string back through Utils.valueOfCode.
 */
package com.ralnoro.stress.rest.services.event;

import com.ralnoro.stress.util.EnumWithCode;
import com.ralnoro.stress.util.Utils;

public enum EventCode implements EnumWithCode<EventCode, String> {

    AlterSchema,
    ModelRun,
    DataLoadProject,
    DataLoadGlobal,
    ImportModel,
    DeleteModel,
    DeleteModelGroup,
    ModelGroupRun,
    DataExport,
    ProjectLocked,
    ProjectUnlocked,

    System;

    @Override
    public String getCode() {
        return name();
    }
    
    public static EventCode valueOfCode(String code) {
        return Utils.valueOfCode(code, values(), null);
    }
}
