/*
 * Holds a model group's definition as a JSON-mapped bean, with nested types for business
 * assumptions, output variables grouped by hierarchy, and member-to-variable mappings.
 * isSubstantiallyDifferent compares two groups on model keys, period type, glue code, assumptions
 * and output variables. It ignores names, descriptions, audit fields and version. getDependencies
 * reports the models and hierarchies the group refers to, for archiving. BusinessAssumption also
 * carries the SQL text used to read assumptions for a definition or a run.
 */
package com.ralnoro.stress.rest.reps;

import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.services.archive.ArchDep;
import com.ralnoro.stress.rest.services.archive.ArchDepResources;
import com.ralnoro.stress.rest.services.archive.ArchUtils;
import com.ralnoro.stress.rest.services.archive.Archivable;
import com.ralnoro.stress.rest.services.archive.ObjRelationship;
import com.ralnoro.stress.util.ParameterSetDefinition;
import com.ralnoro.stress.util.Utils;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Representation of a Model Group
 */
@JsonIgnoreProperties(
        {
            "objectType",
            "persistedVersion"
        })
public class ModelGroup implements Archivable
{
    private int key;
    private String name = "";
    // Compared without regard to order: isSubstantiallyDifferent checks only size and containsAll,
    // so [1, 1, 2] and [1, 2, 2] count as the same.
    private List<Integer> modelKeys = new ArrayList<Integer>();
    private String periodType = "";
    private String description = "";
    private Timestamp created;
    private String createdByUserId = "";
    private Timestamp lastUpdated;
    private String lastUpdatedByUserId = "";
    private String udlGlueCode = "";
    // Stays null until setExecutable is called, so isExecutable() can return null; the setter
    // takes a primitive and cannot reset it to null.
    private Boolean isExecutable;
    // Set to ObjectType.ModelGroup by the constructor and left out of JSON by the class-level
    // ignore list, along with persistedVersion.
    private ObjectType objectType;
    private String developerName = "";
    // Default runtime business assumptions, exposed through getDefaultRuntimeBusinessAssumptions
    // rather than a getter named after the field.
    private List<BusinessAssumption> busAssumps = new ArrayList<BusinessAssumption>();
    private List<HierOutVars> outputVars = new ArrayList<HierOutVars>();
    private String version = "";
    
    public ModelGroup()
    {
        this.objectType = ObjectType.ModelGroup;
    }
    
    public int getKey()
    {
        return key; 
    }
    
    public void setKey(int key)
    {
        this.key = key; 
    }
    
    // Alias of key, so id and key read and write the same value.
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
    
    public void setModelKeys(final List<Integer> modelKeys)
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
    
    public void setCreated(final Timestamp created)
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
    
    public void setUpdated(final Timestamp lastUpdated)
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
    
    public void setUdlGlueCode(final String udlGlueCode)
    {
        // Uses the local nonull, which maps null to an empty string and otherwise keeps the text
        // unchanged; isSubstantiallyDifferent compares this value exactly, so any whitespace or
        // case difference counts.
        this.udlGlueCode = nonull(udlGlueCode);
    }
    
    public List<BusinessAssumption> getDefaultRuntimeBusinessAssumptions()
    {
        return busAssumps;
    }
    
    public void setDefaultRuntimeBusinessAssumptions(final List<BusinessAssumption> assumps)
    {
        this.busAssumps = Utils.nonull(assumps);
    }
    
    public List<HierOutVars> getOutputVars()
    {
        return outputVars;
    }
    
    public void setOutputVars(List<HierOutVars> outputVars)
    {
        this.outputVars = Utils.nonull(outputVars);
    }
    
    public void setExecutable(final boolean isExecutable)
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
    
    public void setVersion(final String version)
    {
        this.version = Utils.nonNullTrim(version);
    }
    
    // Derived from version on each call and never stored.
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
    
    public String getDeveloperName()
    {
        return developerName;
    }
    
    public void setDeveloperName(String developerName)
    {
        this.developerName = Utils.nonNullTrim(developerName);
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
    
    // Named assumption value with its parameter-set type and definition; name and description go
    // through Utils.nonNullTrim, while value and definition are stored as given, so either can be
    // null.
    public static class BusinessAssumption
    {
        private String name = "";
        private String value;
        private String description = "";
        // internalFlg is used as an internal system flag for handling
        // business assumptions. Default is false.
        @JsonIgnore
        public boolean internalFlg;
        /**
         * Defaults to FreeForm, the same value the SQL coalesce gives rows whose type_cd column is
         * null.
         */
        private ParameterSetDefinition.ParameterSetType typeCd = ParameterSetDefinition.ParameterSetType.FreeForm;
        private String definition = "";
        
        /**
         * SQL select item shared by the three queries below: a null type_cd column reads as the
         * FreeForm enum name, and the result keeps the column name type_cd.
         */
        final static String type_cd = "coalesce(type_cd,'"+ParameterSetDefinition.ParameterSetType.FreeForm.name()+"') as type_cd";

    	/**
    	 * All three queries read the same columns and left join parameter_set_definition on
    	 * definition key and assumption name, so an assumption without a matching parameter row is
    	 * still returned, with content_txt null and type FreeForm. Each binds one key to ?, and
    	 * rows come back in order_no order. This one selects by run key.
    	 */
    	public static final String BUS_ASSUMP_QUERY_GROUP_RUN =
    			"select assumption_nm, value_txt, value_desc, mgba.model_group_definition_sk, mgba.order_no, content_txt, "+type_cd+
    			" from model_group_business_assumptn mgba left join parameter_set_definition psd"+
    			" on (mgba.model_group_definition_sk=psd.model_group_definition_sk and mgba.assumption_nm = psd.parameter_nm)"+
    			" where mgba.model_group_run_sk=? "+
    			" order by mgba.order_no";
    	
    	/**
    	 * Selects by definition key regardless of run key.
    	 */
    	public static final String BUS_ASSUMP_QUERY =
    			"select assumption_nm, value_txt, value_desc, mgba.model_group_definition_sk, mgba.order_no, content_txt, "+type_cd+
    			" from model_group_business_assumptn mgba left join parameter_set_definition psd"+
    			" on (mgba.model_group_definition_sk=psd.model_group_definition_sk and mgba.assumption_nm = psd.parameter_nm)"+
    			" where mgba.model_group_definition_sk=? "+
    			" order by mgba.order_no";
    	
    	/**
    	 * Selects by definition key and keeps only rows whose run key is null, that is,
    	 * assumptions not tied to a run.
    	 */
    	public static final String BUS_ASSUMP_NO_RUN =
    			"select assumption_nm, value_txt, value_desc, mgba.model_group_definition_sk, mgba.order_no, content_txt, "+type_cd+
    			" from model_group_business_assumptn mgba left join parameter_set_definition psd"+
    			" on (mgba.model_group_definition_sk=psd.model_group_definition_sk and mgba.assumption_nm = psd.parameter_nm)"+
    			" where mgba.model_group_definition_sk=? "+
    			" and model_group_run_sk is null"+
    			" order by mgba.order_no";
        
        /**
         * Leaves value null and internalFlg false.
         */
        public BusinessAssumption()
        {}
        
        public BusinessAssumption(final String name, final String value, final String desc)
        {
            setName(name);
            setValue(value);
            setDescription(desc);
            this.internalFlg = false;
        }
        
        /**
         * Leaves description at its default empty string.
         */
        public BusinessAssumption(final String name, final String value, final boolean internalFlg)
        {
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
        
        public void setValue(final String value)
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
    	
        public void setDefinition(String definition) {
			this.definition = definition;
		}
        
		public ParameterSetDefinition.ParameterSetType getTypeCd() {
			return typeCd;
		}

		public void setTypeCd(final ParameterSetDefinition.ParameterSetType typeCd) {
			this.typeCd = typeCd;
		}
		
		public String getDefinition() {
			return definition;
		}

		@Override
        public String toString()
        {
            return Utils.toLogString(this);
        }
    }
    
    // Pairs a member name with an output variable name; isSubstantiallyDifferent matches the
    // variable name ignoring case and requires the member name to match exactly.
    public static class OutputVarMapping
    {
        private String memberName = "";
        private String varName = "";
        
        public OutputVarMapping()
        {}
        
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
        
        public void setVarName(String name)
        {
            this.varName = Utils.nonNullTrim(name);
        }
        
        @Override
        public String toString()
        {
            return Utils.toLogString(this);
        }
    }
    
    // Returns true as soon as any compared part differs, and false only after every check passes;
    // other must not be null. The cheap checks come first: model keys by size and containment,
    // period type ignoring case, glue code exactly, then the counts of assumptions and output
    // variables.
    @JsonIgnore
    public boolean isSubstantiallyDifferent(final ModelGroup other)
    {
        if (modelKeys.size() != other.modelKeys.size() ||
            !modelKeys.containsAll(other.modelKeys) ||
            !periodType.equalsIgnoreCase(other.periodType) ||
            !udlGlueCode.equals(other.udlGlueCode) ||
            busAssumps.size() != other.busAssumps.size() ||
            outputVars.size() != other.outputVars.size())
        {
            return true;
        }
        
        // Assumptions are matched by name ignoring case, and the first match decides. Differing
        // values end the check at once. A null value matches only another null value.
        for (BusinessAssumption busAssump : busAssumps)
        {
            boolean found = false;
            for (BusinessAssumption otherBusAssump : other.busAssumps)
            {
                // Example: ("Rate", "1") against ("rate", "1") matches and moves on, while
                // ("Rate", "1") against ("rate", "2") returns true at once.
                if (busAssump.getName().equalsIgnoreCase(otherBusAssump.getName()))
                {
                    if (busAssump.getValue() == null ? otherBusAssump.getValue() == null : busAssump.getValue().equals(otherBusAssump.getValue()))
                    {
                        found = true;
                        break;
                    }
                    return true;
                }
            }
            if (!found)
                return true;
        }

        // Each output variable set is matched by hierarchy id, and the first set with that id
        // decides the result, as with assumptions.
        for (HierOutVars outputVar : outputVars)
        {
            boolean found = false;
            for (HierOutVars otherOutputVar : other.outputVars)
            {
                if (outputVar.hierarchyId == otherOutputVar.hierarchyId)
                {
                    List<String> classVarNames = outputVar.getClassificationVarNames();
                    List<String> otherClassVarNames = otherOutputVar.getClassificationVarNames();
                    // Classification variable names are compared position by position ignoring
                    // case, so the same names in another order count as different.
                    if (classVarNames.size() != otherClassVarNames.size())
                        return true;
                    for (int i = 0; i < classVarNames.size(); i++)
                    {
                        if (!classVarNames.get(i).equalsIgnoreCase(otherClassVarNames.get(i)))
                            return true;
                    }
                    
                    List<OutputVarMapping> outVarMappings = outputVar.getOutputVarMappings();
                    List<OutputVarMapping> otherOutVarMappings = otherOutputVar.getOutputVarMappings();
                    if (outVarMappings.size() != otherOutVarMappings.size())
                        return true;
                    // Mappings are matched by variable name ignoring case; a match with a
                    // different member name returns true, and a mapping with no match also returns
                    // true.
                    for (OutputVarMapping outVarMapping : outVarMappings)
                    {
                        boolean outVarFound = false;
                        for (OutputVarMapping otherOutVarMapping : otherOutVarMappings)
                        {
                            if (outVarMapping.getVarName().equalsIgnoreCase(otherOutVarMapping.getVarName()))
                            {
                                if (outVarMapping.getMemberName().equals(otherOutVarMapping.getMemberName()))
                                {
                                    outVarFound = true;
                                    break;
                                }
                                return true;
                            }
                        }
                        if (!outVarFound)
                            return true;
                    }
                    
                    found = true;
                    break;
                }
            }
            if (!found)
                return true;
        }
        
        return false;
    }
    
    // Output variables grouped under one hierarchy id, which getDependencies reports and
    // isSubstantiallyDifferent uses as the matching key.
    public static class HierOutVars
    {
        private int hierarchyId;
        private List<String> classificationVarNames = new ArrayList<String>();
        private List<OutputVarMapping> outputVarMappings = new ArrayList<OutputVarMapping>();
        
        public int getHierarchyId() { return hierarchyId; }
        public void setHierarchyId(final int id) { this.hierarchyId = id; }

        public List<String> getClassificationVarNames() { return classificationVarNames; }
        
        public void setClassificationVarNames(List<String> names)
        {
            names = Utils.nonull(names);
            // Walks backwards so that remove(i) only shifts entries already visited. The list from
            // Utils.nonull is edited in place through remove and set, so it must be modifiable.
            // Example: [" a", null, "b "] becomes ["a", "b"].
            for (int i = names.size() - 1; i >= 0; i--)
            {
                String s = names.get(i);
                if (s == null)
                    names.remove(i);
                else
                {
                    s = s.trim();
                    names.set(i, s);
                }
            }
            this.classificationVarNames = names;
        }
        
        public List<OutputVarMapping> getOutputVarMappings() { return outputVarMappings; } 
        public void setOutputVarMappings(final List<OutputVarMapping> outputVarMappings) { this.outputVarMappings = Utils.nonull(outputVarMappings); }

        @Override
        public String toString()
        {
            return Utils.toLogString(this);
        }
    }
    
    // Builds a new list on each call with two dependency groups. The model keys go in as used
    // models. One hierarchy id per output variable set goes in as output-variable hierarchies, in
    // list order with duplicates kept.
    @Override
    @JsonIgnore
    public List<ArchDep> getDependencies(final ArchDepResources resources)
    {
        List<ArchDep> dependencies = new ArrayList<ArchDep>();
        ArchUtils.addDependency(dependencies, ObjRelationship.USED_MODELS, ObjectType.Model, modelKeys);
        List<Integer> hierKeys = new ArrayList<Integer>();
        for (HierOutVars outvars : getOutputVars())
        {
            hierKeys.add(outvars.getHierarchyId());
        }
        ArchUtils.addDependency(dependencies, ObjRelationship.OUTVAR_HIERARCHY, ObjectType.Hierarchy, hierKeys);
        return dependencies;
    }
}
