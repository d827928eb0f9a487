/*
 * Gathers everything that one model group run needs into one mutable object: the run key, model
 * group, project, entity line item, scenario, the effective and overridden assumptions, models by
 * key, output settings, an executor, a URL base and authentication info. All fields are public.
 * Seven of them (runKey, mg, effectiveBusinessAssumptions, project, entity, scenario, codeHolder)
 * also have getters and setters. codeHolder, modelKeyToModel and authInfo start as new empty
 * objects, while the other reference fields stay null until they are set. toString renders through
 * Utils.toLogString.
 */
package com.ralnoro.stress.rest.services.model_group;

import com.ralnoro.stress.config.bean.HierarchyLineItem;
import com.ralnoro.stress.config.bean.Model;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.config.bean.Scenario;
import com.ralnoro.stress.rest.reps.ModelGroup;
import com.ralnoro.stress.rest.reps.ModelGroupRunInput;
import com.ralnoro.stress.util.PlatformAuthentication;
import com.ralnoro.stress.util.SASCodeExecutorCapture;
import com.ralnoro.stress.util.Utils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SingleRunContext
{
    public int                                  runKey;
    public ModelGroup                           mg;
    public Map<String,String>                   effectiveBusinessAssumptions;
    public Project                              project;
    public HierarchyLineItem                    entity;
    public Scenario                             scenario;
    /**
     * Starts as its own empty holder; setCodeHolder replaces the reference rather than copying
     * into it.
     */
    public CodeHolder                           codeHolder = new CodeHolder();
    /**
     * A LinkedHashMap, so iterating the models follows the order in which they were put.
     */
    public Map<Integer,Model>                   modelKeyToModel = new LinkedHashMap<Integer,Model>();
    public String                               outputDir;
    public int                                  debug;
    public String                               workGroupName;
    public String                               name;
    public String                               description;
    public ModelGroupRunInput.RunType           runType;
    public int                                  entityHierKey;
    public String                               entityLIKey;
    public List<ModelGroup.BusinessAssumption>  overriddenAssumptions;
    public SASCodeExecutorCapture               exec;
    public String                               urlBase;
    public PlatformAuthentication.AuthInfo      authInfo = new PlatformAuthentication.AuthInfo();

    public int getRunKey()
    {
        return runKey;
    }

    public void setRunKey(int runKey)
    {
        this.runKey = runKey;
    }

    public ModelGroup getMg()
    {
        return mg;
    }

    public void setMg(ModelGroup mg)
    {
        this.mg = mg;
    }

    public Map<String,String> getEffectiveBusinessAssumptions()
    {
        return effectiveBusinessAssumptions;
    }

    public void setEffectiveBusinessAssumptions(Map<String,String> effectiveBusinessAssumptions)
    {
        this.effectiveBusinessAssumptions = effectiveBusinessAssumptions;
    }

    public Project getProject()
    {
        return project;
    }

    public void setProject(Project project)
    {
        this.project = project;
    }

    public HierarchyLineItem getEntity()
    {
        return entity;
    }

    public void setEntity(HierarchyLineItem entity)
    {
        this.entity = entity;
    }

    public Scenario getScenario()
    {
        return scenario;
    }

    public void setScenario(Scenario scenario)
    {
        this.scenario = scenario;
    }

    public CodeHolder getCodeHolder()
    {
        return codeHolder;
    }

    public void setCodeHolder(CodeHolder holder)
    {
        this.codeHolder = holder;
    }

    @Override
    public String toString()
    {
        return Utils.toLogString(this);
    }
}
