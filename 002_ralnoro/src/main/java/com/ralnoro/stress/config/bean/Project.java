package com.ralnoro.stress.config.bean;

import com.ralnoro.stress.exception.StressValidationException;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.NameItem;
import com.ralnoro.stress.rest.reps.SheetCategoryRep;
import com.ralnoro.stress.rest.services.archive.ArchDep;
import com.ralnoro.stress.rest.services.archive.ArchDepResources;
import com.ralnoro.stress.rest.services.archive.ArchUtils;
import com.ralnoro.stress.rest.services.archive.Archivable;
import com.ralnoro.stress.rest.services.archive.ObjRelationship;
import com.ralnoro.stress.rest.services.event.EventCode;
import com.ralnoro.stress.util.Utils;

import java.io.Serializable;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Null fields are left out of the JSON. Primitive fields such as keys are always written, even
 * when zero.
 */
@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
public class Project extends NameItem implements Serializable, Archivable
{
    /**
     * Media type
     */
    public static final String PROJECT_MEDIA_TYPE = "application/vnd.sas.stress.rest.project";

    /**
     * Media type for project sheet which contains data
     */
    public static final String PROJECT_SHEET_MEDIA_TYPE = "application/vnd.sas.stress.rest.sheet";
    /**
     * The formatter is per instance and not thread-safe, so one project must not format or parse
     * dates on several threads at once. SimpleDateFormat is lenient by default, so a month of 13
     * rolls into the next year instead of failing.
     */
    private SimpleDateFormat dtFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * @see Serializable
     */
    private static final long serialVersionUID = -5022601651131364227L;
    private static final Log log = LogFactory.getLog(Project.class);

    private int currentIterationNum;
    private int currentIterationKey;

    /**
     * The Date fields are hidden from JSON. They travel only through the yyyy-MM-dd string
     * accessors, so any time of day is dropped.
     */
    @JsonIgnore
    private Date asOfDate;
    private int processKey;
    private int processDefinitionKey;
    @JsonIgnore
    private Date processStartDate;
    private int processNotificationType;
    private String processDefinitionName;
    private long updatedTimeMillis;
    private boolean editable = true;
    private List<SheetDefinition> sheetDefinitions;

    /**
     * Computed sheet categories
     */
    private List<SheetCategoryRep> sheetCategories;
    private boolean locked;
    private Timestamp lockTimestamp;
    private List<LockHistory> lockHistory;
    private boolean requireComments;
    /**
     * Starts empty rather than null so that the dimension comparison in isSubstantiallyDifferent
     * has a list to call equals on.
     */
    private List<Integer> dimensions = new ArrayList<Integer>();
    private int dimCrossingKey;
    private String dimCrossingName;
    private String cpsPlanningAreaId;

    /**
     * Constructor
     */
    public Project()
    {
        super(ObjectType.Project);
    }

    /**
     * @return processStartDate
     */
    @JsonIgnore
    public Date getProcessStartDate()
    {
        return processStartDate;
    }

    /**
     * @param processStartDate processStartDate
     */
    @JsonIgnore
    public void setProcessStartDate(Date processStartDate)
    {
        this.processStartDate = processStartDate;
    }

    /**
     * @return processStartDateStr
     */
    public String getProcessStartDateStr()
    {
        String processStartDateStr = null;
        if (processStartDate != null)
            processStartDateStr = dtFormat.format(processStartDate);
        return processStartDateStr;
    }

    /**
     * @param processStartDateStr
     */
    public void setProcessStartDateStr(String processStartDateStr)
    {
        // Null clears the date. Any other value must parse as yyyy-MM-dd, or a validation
        // exception is thrown after logging the bad input.
        if (processStartDateStr == null)
            this.processStartDate = null;
        else
        {
            try
            {
                this.processStartDate = dtFormat.parse(processStartDateStr);
            }
            catch (ParseException e)
            {
                log.error("Failed to parse processStartDateStr: " + processStartDateStr, e);
                throw new StressValidationException("services.project.process.start.date.invalid.txt");
            }
        }
    }

    /**
     * @return processNotificationType
     */
    public int getProcessNotificationType()
    {
        return processNotificationType;
    }

    /**
     * @param processNotificationType processNotificationType
     */
    public void setProcessNotificationType(int processNotificationType)
    {
        this.processNotificationType = processNotificationType;
    }

    /**
     * @return currentIterationNum
     */
    public int getCurrentIterationNum()
    {
        return currentIterationNum;
    }

    /**
     * @param currentIterationNum currentIterationNum
     */
    public void setCurrentIterationNum(int currentIterationNum)
    {
        this.currentIterationNum = currentIterationNum;
    }

    /**
     * @return asOfDate
     */
    @JsonIgnore
    public Date getAsOfDate()
    {
        return asOfDate;
    }

    /**
     * @param asOfDate asOfDate
     */
    @JsonIgnore
    public void setAsOfDate(Date asOfDate)
    {
        this.asOfDate = asOfDate;
    }

    /**
     * @return asOfDateStr
     */
    public String getAsOfDateStr()
    {
        String asOfDateStr = null;
        if (asOfDate != null)
            asOfDateStr = dtFormat.format(asOfDate);
        return asOfDateStr;
    }

    /**
     * @param asOfDateStr asOfDateStr
     */
    public void setAsOfDateStr(String asOfDateStr)
    {
        // Same rules as the process start date: null clears it, and text that does not parse
        // raises a validation exception.
        if (asOfDateStr == null)
            this.asOfDate = null;
        else
        {
            try
            {
                this.asOfDate = dtFormat.parse(asOfDateStr);
            }
            catch (ParseException e)
            {
                log.error("Failed to parse asOfDateStr: " + asOfDateStr, e);
                throw new StressValidationException("services.project.as.of.date.invalid.txt");
            }
        }
    }

    /**
     * @param processDefinitionKey
     */
    public void setProcessDefinitionKey(int processDefinitionKey)
    {
        this.processDefinitionKey = processDefinitionKey;
    }

    /**
     * @param processDefinitionName
     */
    public void setProcessDefinitionName(String processDefinitionName)
    {
        this.processDefinitionName = processDefinitionName;
    }

    /**
     * @return projectKey
     */
    public int getProjectKey()
    {
        // The project key and name are aliases for the key and name held by NameItem.
        return getKey();
    }

    /**
     * @param projectKey projectKey
     */
    public void setProjectKey(int projectKey)
    {
        setKey(projectKey);
    }

    /**
     * @return projectName
     */
    public String getProjectName()
    {
        return getName();
    }

    /**
     * @param projectName projectName
     */
    public void setProjectName(String projectName)
    {
        setName(projectName);
    }

    /**
     * Keeps updatedTimeMillis in step with the timestamp stored by the superclass.
     */
    @Override
    public void setUpdatedTimestamp(Timestamp updatedTimestamp)
    {
        super.setUpdatedTimestamp(updatedTimestamp);
        // Tests the value the superclass now holds, not the argument. When that is null,
        // updatedTimeMillis keeps its previous value rather than resetting to zero.
        if (getUpdatedTime() != null)
            updatedTimeMillis = updatedTimestamp.getTime();
    }

    /**
     * @return updatedTimeMillis 
     */
    public long getUpdatedTimeMillis()
    {
        return updatedTimeMillis;
    }

    /**
     * @return processKey
     */
    public int getProcessKey()
    {
        return processKey;
    }

    /**
     * @param processKey processKey
     */
    public void setProcessKey(int processKey)
    {
        this.processKey = processKey;
    }

    /**
     * @return processDefinitionKey
     */
    public int getProcessDefinitionKey()
    {
        return processDefinitionKey;
    }

    /**
     * @return processDefinitionName
     */
    public String getProcessDefinitionName()
    {
        return processDefinitionName;
    }

    /**
     * @param currentIterationKey
     */
    public void setCurrentIterationKey(int currentIterationKey)
    {
        this.currentIterationKey = currentIterationKey;
    }

    /**
     * @return currentIterationKey
     */
    public int getCurrentIterationKey()
    {
        return currentIterationKey;
    }

    /**
     * @return editable
     */
    public boolean isEditable()
    {
        return editable;
    }

    public void setEditable(boolean editable)
    {
        this.editable = editable;
    }

    /**
     * @return locked
     */
    public boolean isLocked()
    {
        return locked;
    }

    /**
     * @param locked locked
     */
    public void setLocked(boolean locked)
    {
        this.locked = locked;
    }

    /**
     * @return lockTimestamp
     */
    public Timestamp getLockTimestamp()
    {
        return lockTimestamp;
    }

    /**
     * @param lockTimestamp
     */
    public void setLockTimestamp(Timestamp lockTimestamp)
    {
        this.lockTimestamp = lockTimestamp;
    }

    /**
     * @param lh
     */
    public void addLockHistory(LockHistory lh)
    {
        // The history list is created on first add, so the getter returns null until a lock event
        // is added or a list is set.
        if (lockHistory == null)
            lockHistory = new ArrayList<LockHistory>();
        lockHistory.add(lh);
    }

    /**
     * @param lockHistory
     */
    public void setLockHistory(List<LockHistory> lockHistory)
    {
        this.lockHistory = lockHistory;
    }

    /**
     * @return lockHistory
     */
    public List<LockHistory> getLockHistory()
    {
        return lockHistory;
    }

    /**
     * @return lockedFlag
     */
    @JsonIgnore
    public String getLockedFlag()
    {
        // Flag form for storage: "1" when locked, otherwise "0".
        return locked ? "1" : "0";
    }

    /**
     * @return sheetDefinitions
     */
    public List<SheetDefinition> getSheetDefinitions()
    {
        return sheetDefinitions;
    }

    /**
     * @param sheetDefinitions
     */
    public void setSheetDefinitions(List<SheetDefinition> sheetDefinitions)
    {
        this.sheetDefinitions = sheetDefinitions;
    }

    /**
     * @param sheetDefinition
     */
    public void addSheetDefinition(SheetDefinition sheetDefinition)
    {
        if (sheetDefinitions == null)
            sheetDefinitions = new ArrayList<SheetDefinition>();
        sheetDefinitions.add(sheetDefinition);
    }

    /**
     * @return sheetCategories 
     */
    public List<SheetCategoryRep> getSheetCategories()
    {
        return sheetCategories;
    }

    /**
     * @param sheetCategories
     */
    public void setSheetCategories(List<SheetCategoryRep> sheetCategories)
    {
        this.sheetCategories = sheetCategories;
    }

    /**
     * Gets the date of the last time that the project was locked
     * 
     * @return date 
     */
    @JsonIgnore
    public Date getLastLockDate()
    {
        // Scans the whole history, so the last ProjectLocked entry in list order wins. Null when
        // the history is null or has no lock event.
        Date lostLockDate = null;
        if (this.lockHistory != null)
            for (LockHistory lh : lockHistory)
            {
                if (lh.getEventCode() == EventCode.ProjectLocked)
                    lostLockDate = lh.getCreatedDTTM();
            }
        return lostLockDate;
    }

    /**
     * Resolves the last lock date: the lock timestamp if set, otherwise the date of the last lock
     * in the lock history, otherwise the current date.
     * 
     * @return resolved date
     */
    @JsonIgnore
    public Date getResolvedLastLockDate()
    {
        // Precedence is the explicit lock timestamp, then the history, then the current time, so
        // the result is never null.
        if (this.lockTimestamp != null)
            return lockTimestamp;

        Date date = getLastLockDate();
        if (date == null)
            date = new Date();
        return date;
    }

    /**
     * @see Object#toString()
     */
    public String toString()
    {
        return Utils.toLogString(this);
    }

    /**
     * Is this project substantially different from another project? Basically will we have to rebuild the project
     * if we pull in changes from this project.
     * 
     * The following things can change that require rebuilding the project (and therefore calculations).
     * - new sheet template
     * - removed sheet template
     * - asOfDate
     * - processStartDate
     * - process definition
     * - dimensions
     * 
     * @param other - the other project
     * @return true if they are substantially different - otherwise false. 
     */
    @JsonIgnore
    public boolean isSubstantiallyDifferent(Project other)
    {
        // The name and key are not compared. The dimension lists must match element by element in
        // order, so [1,2] differs from [2,1]. Other must not be null.
        if (equal(getAsOfDate(), other.getAsOfDate()) &&
            equal(getProcessStartDate(), other.getProcessStartDate()) &&
            getProcessDefinitionKey() == other.getProcessDefinitionKey() &&
            dimensions.equals(other.dimensions) &&
            areSheetDefinitionsEqual(other.sheetDefinitions)) //same except for name
            return false;
        return true;
    }

    /**
     * @param requireComments the requireComments to set
     */
    public void setRequireComments(boolean requireComments)
    {
        this.requireComments = requireComments;
    }

    /**
     * @return the requireComments
     */
    public boolean isRequireComments()
    {
        return requireComments;
    }

    /**
     * @param dimensions the dimensions to set
     */
    public void setDimensions(List<Integer> dimensions)
    {
        this.dimensions = dimensions;
    }

    /**
     * @return the dimensions
     */
    public List<Integer> getDimensions()
    {
        return dimensions;
    }

    /**
     * @param dimCrossingKey the dimension crossing key to be set
     */
    public void setDimensionCrossingKey(int dimCrossingKey)
    {
        this.dimCrossingKey = dimCrossingKey;
    }

    /**
     * @return the dimCrossingKey
     */
    public int getDimensionCrossingKey()
    {
        return dimCrossingKey;
    }
    
    /**
    * @param dimCrossingName the dimension crossing name to be set
    */
   public void setDimensionCrossingName(String dimCrossingName)
   {
       this.dimCrossingName = dimCrossingName;
   }
    
    /**
     * @return the dimCrossingName
     */
    public String getDimensionCrossingName()
    {
        return dimCrossingName;
    }    

    /**
     * @return requireCommentsFlag
     */
    @JsonIgnore
    public String getRequireCommentsFlag()
    {
        // Flag form for storage: "1" when comments are required, otherwise "0".
        return requireComments ? "1" : "0";
    }

    /**
     * Two nulls count as equal, and exactly one null counts as different.
     */
    private boolean equal(Date d1, Date d2)
    {
        if (d1 == null && d2 == null)
            return true;
        if (d1 == null || d2 == null)
            return false;
        return d1.equals(d2);
    }

    /**
     * Are the sheet definitions equal to a list of other sheet definitions, i.e. we don't care about key
     *
     * @param sds2 sheet definitions
     * @return true if equal otherwise false
     */
    public boolean areSheetDefinitionsEqual(List<SheetDefinition> sds2)
    {
        List<SheetDefinition> sds1 = this.getSheetDefinitions();
        if (sds1 == null && sds2 == null)
            return true;
        if (sds1 == null || sds2 == null)
            return false;
        // Equal sizes plus every template key of this list being present in the other decide
        // equality. Repeats are not counted, so template keys [1,1,2] and [1,2,2] compare equal.
        if (sds1.size() != sds2.size())
            return false;
        for (SheetDefinition sd1 : sds1)
        {
            boolean found = false;
            for (SheetDefinition sd2 : sds2)
            {
                // Only the sheet template key is compared. Other fields of the sheet definition
                // are ignored.
                if (sd1.getSheetTemplateKey() == sd2.getSheetTemplateKey())
                {
                    found = true;
                    break;
                }
            }
            if (!found)
                return false;
        }
        return true;
    }

    @Override
    @JsonIgnore
    public List<ArchDep> getDependencies(ArchDepResources resources)
    {
        // Lists sheet templates, the process definition and the dimension crossing as archive
        // dependencies.
        List<ArchDep> dependencies = new ArrayList<ArchDep>();
        if (sheetDefinitions != null && sheetDefinitions.size() > 0)
        {
            // Keys are taken in list order, and a repeated template key is added again.
            List<Integer> stKeys = new ArrayList<Integer>(sheetDefinitions.size());
            for (SheetDefinition sd : sheetDefinitions)
                stKeys.add(sd.getSheetTemplateKey());
            ArchUtils.addDependency(dependencies, ObjRelationship.PROJECT_SHEET_TEMPLATES, ObjectType.SheetTemplate, stKeys);
        }
        // The process definition is always added, even when its key is zero.
        ArchUtils.addDependency(dependencies, ObjRelationship.PROJECT_PROCESS_DEF, ObjectType.ProcessDefinition, processDefinitionKey);

        // A zero key means no dimension crossing is linked, so no dependency is added for it.
        if (dimCrossingKey != 0)
            ArchUtils.addDependency(dependencies, ObjRelationship.PROJECT_DIM_CROSSINGS, ObjectType.DimensionCrossing, dimCrossingKey);

        return dependencies;
    }

    /**
     * @return the cpsPlanningAreaId
     */
    @JsonIgnore
    public String getCPSPlanningAreaId()
    {
        // Hidden from JSON output, though the setter remains visible to the mapper.
        return cpsPlanningAreaId;
    }

    /**
     * @param cpsPlanningAreaId the cpsPlanningAreaId to set
     */
    public void setCPSPlanningAreaId(String cpsPlanningAreaId)
    {
        this.cpsPlanningAreaId = cpsPlanningAreaId;
    }
}
