/*
 * Carries what a client sends to start a run of a script in a project: two ids, a name, a
 * description, a work group name and a list of BusinessAssumption values as overridden parameters,
 * with toString going through Utils.toLogString.
 */
package com.ralnoro.stress.rest.reps;

import com.ralnoro.stress.rest.reps.ModelGroup.BusinessAssumption;
import com.ralnoro.stress.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class CreateScriptRunRequest {
    private int projectId;
    private int scriptId;
    /**
     * Name and description start as empty strings, and their setters pass input through
     * Utils.nonNullTrim rather than storing it as given.
     */
    private String name = "";
    private String description = "";
    private List<BusinessAssumption> overriddenParms = new ArrayList<BusinessAssumption>();
    private String workGroupName;


    public CreateScriptRunRequest() {}


    public int getProjectId() { return projectId; }
    public void setProjectId(int value) { projectId = value; }

    public int getScriptId() { return scriptId; }
    public void setScriptId(int value) { scriptId = value; }

    public String getName() { return name; }
    public void setName(String value) { name = Utils.nonNullTrim(value); }

    public String getDescription() { return description; }
    public void setDescription(String value) { description = Utils.nonNullTrim(value); }

    /**
     * The getter returns the field itself, so changing the returned list changes this request.
     */
    public List<BusinessAssumption> getOverriddenParameters() { return overriddenParms; }
    public void setOverriddenParameters(List<BusinessAssumption> value) { overriddenParms = Utils.nonull(value); }

    public String getWorkGroupName() { return workGroupName; }
    public void setWorkGroupName(String name) { workGroupName = name; }

    @Override public String toString() { return Utils.toLogString(this);  }
}
