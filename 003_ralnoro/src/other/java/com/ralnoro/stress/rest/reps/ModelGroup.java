/*
 * Represents a group of models, with its period type, glue code, default business assumptions and
 * per-hierarchy output variables, plus audit fields. Each string and list setter of ModelGroup
 * passes its input through a nonull or nonNullTrim helper, and the three nested classes hold the
 * assumption and output-variable details. isSubstantiallyDifferent compares only the fields that
 * bear on execution and ignores name, description, key, audit fields and version. objectType and
 * persistedVersion are kept out of JSON.
 */
package com.ralnoro.stress.rest.reps;

import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.util.Utils;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties({"objectType", "persistedVersion"})
public class ModelGroup
{
  // Pairs a member name with an output variable name. Both setters go through Utils.nonNullTrim,
  // and both fields start empty rather than null.
  public static class OutputVarMapping
  {
    private String memberName = "";
    private String varName = "";

    public OutputVarMapping() { }

    /**
     * Routes both values through the setters, so they are handled the same way as values set
     * later.
     */
    public OutputVarMapping(String memberName, String outputVarName)
    {
      setMemberName(memberName);
      setVarName(outputVarName);
    }

    public String getMemberName()
    {
      return memberName;
    }

    public void setMemberName(String memberName)
    {
      this.memberName = Utils.nonNullTrim(memberName);
    }

    public String getVarName()
    {
      return varName;
    }

    public void setVarName(String varName)
    {
      this.varName = Utils.nonNullTrim(varName);
    }

    @Override
    public String toString()
    {
      return Utils.toLogString(this);
    }
  }


  // Groups the classification variable names and the output variable mappings of one hierarchy id;
  // both lists start empty.
  public static class HierOutVars // Hierarchy Output Variables
  {
    private int hierarchyId;
    private List<String> classificationVarNames = new ArrayList<String>();
    private List<OutputVarMapping> outputVarMappings = new ArrayList<OutputVarMapping>();

    public int getHierarchyId()
    {
      return hierarchyId;
    }

    public void setHierarchyId(int hierarchyId)
    {
      this.hierarchyId = hierarchyId;
    }

    public List<String> getClassificationVarNames()
    {
      return classificationVarNames;
    }

    /**
     * Trim and set names, dropping null entries
     */
    public void setClassificationVarNames(List<String> names)
    {
      names = Utils.nonull(names);
      // Walks from the end so that removing index i does not shift entries still to be visited.
      // For example, ["a", null, " b"] becomes ["a", "b"]: i=2 trims, i=1 removes and i=0 keeps.
      // The list from Utils.nonull is edited in place and then stored, so a list that does not
      // support remove or set throws UnsupportedOperationException.
      for ( int i = names.size()-1; i >= 0; --i )
      {
        String s = names.get(i);
        if ( s == null )
        {
          names.remove(i);
        }
        else
        {
          names.set(i, s.trim());
        }
      }
      this.classificationVarNames = names;
    }

    public List<OutputVarMapping> getOutputVarMappings()
    {
      return outputVarMappings;
    }

    public void setOutputVarMappings(List<OutputVarMapping> mappings)
    {
      this.outputVarMappings = Utils.nonull(mappings);
    }

    @Override
    public String toString()
    {
      return Utils.toLogString(this);
    }
  }


  // Holds a named assumption value. Name and description go through Utils.nonNullTrim and start
  // empty, while value is stored as given and may be null.
  public static class BusinessAssumption
  {
    private String name = "";
    private String value;
    private String description = "";

    /**
    * Internal flag; excluded from JSON.
    */
    @JsonIgnore
    public boolean internalFlg;

	/**
	 * Leaves every default in place: empty name and description, null value and a false flag.
	 */
	public BusinessAssumption ()
    {
    }

    public BusinessAssumption(String name, String value, String desc)
    {
      setName(name);
      setValue(value);
      setDescription(desc);
      this.internalFlg = false;
    }

    /**
    * @param internalFlg value of the internal flag
    */
    public BusinessAssumption(String name, String value, boolean internalFlg)
    {
      // Description is not set here, so it keeps its empty initial value.
      setName(name);
      setValue(value);
      this.internalFlg = internalFlg;
    }

	  public String getName()
    {
      return name;
    }

    public void setName(String name)
    {
      this.name = Utils.nonNullTrim(name);
    }

    public String getValue()
    {
      return value;
    }

    public void setValue(String value)
    {
      this.value = value;
    }

    public String getDescription()
    {
      return description;
    }

    public void setDescription(String description)
    {
      this.description = Utils.nonNullTrim(description);
    }

    @Override
    public String toString()
    {
      return Utils.toLogString(this);
    }
  }

  private int key;
  private String name = "";
  private List<Integer> modelKeys;
  private String periodType = "";
  private String description = "";
  private Timestamp created;
  private String createdByUserId = "";
  private Timestamp lastUpdated;
  private String lastUpdatedByUserId = "";
  private String udlGlueCode = "";
  // Boxed, so it stays null until setExecutable is called, and isExecutable returns that null.
  private Boolean isExecutable;
  private ObjectType objectType;

  private List<BusinessAssumption> busAssumps = new ArrayList<BusinessAssumption>();
  private List<HierOutVars> outputVars = new ArrayList<HierOutVars>();

  private String version = "";


  // Starts with an empty model key list and objectType ModelGroup; the class annotation still
  // keeps objectType out of JSON.
  public ModelGroup()
  {
    this.modelKeys = new ArrayList<Integer>();
    this.objectType = ObjectType.ModelGroup;
  }

  public int getKey()
  {
    return key;
  }

  public void setKey(int id)
  {
    this.key = id;
  }

  public int getId()
  {
    return getKey();
  }

  public void setId(int id)
  {
    setKey(id);
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = Utils.nonNullTrim(name);
  }

  public List<Integer> getModelKeys()
  {
    return modelKeys;
  }

  public void setModelKeys(List<Integer> modelKeys)
  {
    this.modelKeys = Utils.nonull(modelKeys);
  }

  public String getPeriodType()
  {
    return periodType;
  }

  public void setPeriodType(String periodType)
  {
    this.periodType = Utils.nonNullTrim(periodType);
  }

  public String getDescription()
  {
    return description;
  }

  public void setDescription(String description)
  {
    this.description = Utils.nonNullTrim(description);
  }

  public Timestamp getCreated()
  {
    return created;
  }

  public void setCreated(Timestamp created)
  {
    this.created = created;
  }

  public String getCreatedByUserId()
  {
    return createdByUserId;
  }

  public void setCreatedByUserId(String createdByUserId)
  {
    this.createdByUserId = Utils.nonNullTrim(createdByUserId);
  }

  public Timestamp getUpdated()
  {
    return lastUpdated;
  }

  public void setUpdated(Timestamp lastUpdated)
  {
    this.lastUpdated = lastUpdated;
  }

  public String getUpdatedByUserId()
  {
    return lastUpdatedByUserId;
  }

  public void setUpdatedByUserId(String lastUpdatedByUserId)
  {
    this.lastUpdatedByUserId = Utils.nonNullTrim(lastUpdatedByUserId);
  }

  public String getUdlGlueCode()
  {
    return udlGlueCode;
  }

  public void setUdlGlueCode(String udlGlueCode)
  {
    // Uses the private nonull, which turns null into an empty String but leaves the text
    // untrimmed. isSubstantiallyDifferent compares this code exactly.
    this.udlGlueCode = nonull(udlGlueCode);
  }

  public List<BusinessAssumption> getDefaultRuntimeBusinessAssumptions()
  {
    return busAssumps;
  }

  public void setDefaultRuntimeBusinessAssumptions(List<BusinessAssumption> busAssumps)
  {
    this.busAssumps = Utils.nonull(busAssumps);
  }

  public List<HierOutVars> getOutputVars()
  {
    return outputVars;
  }

  public void setOutputVars(List<HierOutVars> outputVars)
  {
    this.outputVars = Utils.nonull(outputVars);
  }

  public void setExecutable(boolean isExecutable)
  {
    this.isExecutable = isExecutable;
  }

  public Boolean isExecutable()
  {
    return isExecutable;
  }

  public String getVersion()
  {
    return version;
  }

  public void setVersion(String version)
  {
    this.version = Utils.nonNullTrim(version);
  }

  // Derived from version on each call, and listed in @JsonIgnoreProperties, so it is not written
  // to JSON.
  public String getPersistedVersion()
  {
    return Utils.toPersistedVersion(version);
  }

  public ObjectType getObjectType()
  {
    return objectType;
  }

  public void setObjectType(ObjectType objectType)
  {
    this.objectType = objectType;
  }

  @Override
  public String toString()
  {
    return Utils.toLogString(this);
  }

  private static String nonull(String s)
  {
    return s == null ? "" : s;
  }

  /*
   * Returns true if the passed-in ModelGroup will consider this ModelGroup to have been substantially changed
   */
  @JsonIgnore
  public boolean isSubstantiallyDifferent(ModelGroup mg)
  {
    // If model keys, period type, things related to execution changed, they are substantially different
    if ( this.modelKeys.size() !=  mg.modelKeys.size() || !this.modelKeys.containsAll(mg.modelKeys) ||
         !this.periodType.equalsIgnoreCase(mg.periodType) ||
         !this.udlGlueCode.equals(mg.udlGlueCode) ||
         this.busAssumps.size() != mg.busAssumps.size() ||
         this.outputVars.size() != mg.outputVars.size() )
      return true;

    // Compare buss assumps
    for ( BusinessAssumption busAssump : busAssumps )
    {
      // Reached only when sizes and the scalar fields match. Model keys are compared as
      // equal-sized collections, so [3, 1] and [1, 3] count as the same. mg must not be null,
      // because its fields are read directly.
      boolean found = false;
      for ( BusinessAssumption mgBusAssump : mg.busAssumps )
      {
       // Names match regardless of case, so Rate=5 against RATE=5 is no change, while Rate=5
       // against Rate=6 returns true at once.
       if ( busAssump.getName().equalsIgnoreCase(mgBusAssump.getName()) )
       {
         // Null-aware equality: two nulls match, a null against a non-null differs, and non-null
         // values compare case-sensitively.
         if ( busAssump.getValue() == null ? mgBusAssump.getValue() != null
                                           : !busAssump.getValue().equals(mgBusAssump.getValue()) )
         {
           return true;
         }
         else
         {
           found = true;
           break;
         }
       }
     }
     // An assumption name with no match in mg counts as a change.
     if ( !found )
       return true;
   }
   // Compare output variables
   for ( HierOutVars outVars : outputVars )
   {
     boolean found = false;
     for ( HierOutVars mgOutVars : mg.outputVars )
     {
       // Hierarchies are paired by id, and the first match in mg is the one compared.
       if ( outVars.hierarchyId == mgOutVars.hierarchyId  )
       {
         List<String> lhsClassVarNames = outVars.getClassificationVarNames();
         List<String> rhsClassVarNames = mgOutVars.getClassificationVarNames();
         if ( lhsClassVarNames.size() != rhsClassVarNames.size() )
           return true;
         // Compared position by position, ignoring case, so [Region, Sector] against [sector,
         // region] is a change, while [Region] against [REGION] is not.
         for ( int i = 0; i < lhsClassVarNames.size(); ++i )
         {
           if ( !lhsClassVarNames.get(i).equalsIgnoreCase(rhsClassVarNames.get(i)) )
             return true;
         }
         List<OutputVarMapping> outVarMappings = outVars.getOutputVarMappings();
         List<OutputVarMapping> mgOutVarMappings = mgOutVars.getOutputVarMappings();
         if ( outVarMappings.size() != mgOutVarMappings.size() )
           return true;
         for ( OutputVarMapping ovMap : outVarMappings )
         {
           boolean mFound = false;
           for ( OutputVarMapping mgOvMap : mgOutVarMappings )
           {
             // Pairs mappings by variable name, ignoring case, but member names must match
             // exactly, case included; the order of the mappings does not matter.
             if ( ovMap.getVarName().equalsIgnoreCase(mgOvMap.getVarName()) )
             {
               if ( ovMap.getMemberName().equals(mgOvMap.getMemberName()) )
               {
                 mFound = true;
                 break;
               }
               else
               {
                 return true;
               }
             }
           }
           // A variable name with no partner among mg's mappings for that hierarchy counts as a
           // change.
           if ( !mFound )
             return true;
         }
         found = true;
         break;
       }
     }
     // A hierarchy id that is absent from mg counts as a change.
     if ( !found )
       return true;
   }
   // Matching is checked only from this group's side; with equal counts, each entry here has found
   // a partner in mg.
   return false;
 }

}
