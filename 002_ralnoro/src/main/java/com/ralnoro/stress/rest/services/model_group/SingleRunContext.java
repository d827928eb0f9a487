/*
 * Holds the state of one model group run in public fields, which callers can read and set directly
 * or through the accessors defined for some of them. codeHolder, modelKeyToModel and authInfo
 * start as new objects; every other field stays null or zero until it is set. toString renders the
 * whole context for logging.
 */
package com.ralnoro.stress.rest.services.model_group;

import com.ralnoro.stress.config.bean.HierarchyLineItem;
import com.ralnoro.stress.config.bean.Model;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.config.bean.Scenario;
import com.ralnoro.stress.rest.reps.ModelGroup;
import com.ralnoro.stress.rest.reps.ModelGroupRunInput;
import com.ralnoro.stress.rest.reps.VariableShock;
import com.ralnoro.stress.util.PlatformAuthentication;
import com.ralnoro.stress.util.SASCodeExecutorCapture;
import com.ralnoro.stress.util.Utils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SingleRunContext
{
   public int runKey;
   public ModelGroup mg;
   public Map<String, String> effectiveBusinessAssumptions;
   public Project project;
   public HierarchyLineItem entity;
   public Scenario scenario;
   /**
    * setCodeHolder can replace this instance, so a holder fetched earlier may no longer be the one
    * this context uses.
    */
   public CodeHolder codeHolder = new CodeHolder();
   /**
    * Insertion-ordered, so iteration over models follows the order in which they were added.
    */
   public Map<Integer, Model> modelKeyToModel = new LinkedHashMap<Integer, Model>();
   public String outputDir;
   public int debug;
   public String workGroupName;
   public String name;
   public String description;
   public ModelGroupRunInput.RunType runType;
   public int entityHierKey;
   public String entityLIKey;
   public List<ModelGroup.BusinessAssumption> overriddenAssumptions;
   public SASCodeExecutorCapture exec;
   public String urlBase;
   /**
    * Each context gets its own AuthInfo instance, so credentials are not shared between runs
    * through this field.
    */
   public PlatformAuthentication.AuthInfo authInfo = new PlatformAuthentication.AuthInfo();
   public List<VariableShock> shocks;

   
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

   public Map<String, String> getEffectiveBusinessAssumptions()
   {
      return effectiveBusinessAssumptions;
   }

   public void setEffectiveBusinessAssumptions(Map<String, String> effectiveBusinessAssumptions)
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

   public void setCodeHolder(CodeHolder codeHolder)
   {
      this.codeHolder = codeHolder;
   }

   public List<VariableShock> getShocks()
   {
      return shocks;
   }

   public void setShocks(List<VariableShock> shocks)
   {
      this.shocks = shocks;
   }

   /**
    * The logged form of the whole context comes from Utils.toLogString.
    */
   @Override
   public String toString()
   {
      return Utils.toLogString(this);
   }


}
