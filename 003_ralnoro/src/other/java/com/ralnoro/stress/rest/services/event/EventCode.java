/*
 * Enumerates the kinds of event. Each constant's code is its own name(), and valueOfCode looks up
 * a code among values() through Utils.valueOfCode, passing null as the last argument.
 */
package com.ralnoro.stress.rest.services.event;

import com.ralnoro.stress.util.EnumWithCode;
import com.ralnoro.stress.util.Utils;

public enum EventCode implements EnumWithCode<EventCode, String>
{
    AlterSchema, ModelRun, DataLoadProject, DataLoadGlobal, ImportModel, DeleteModel, DeleteModelGroup, ModelGroupRun, DataExport, ProjectLocked, ProjectUnlocked;

    @Override
    public String getCode()
    {
        return name();
    }

    public static EventCode valueOfCode(String code)
    {
        return Utils.valueOfCode(code,values(),null);
    }
}
