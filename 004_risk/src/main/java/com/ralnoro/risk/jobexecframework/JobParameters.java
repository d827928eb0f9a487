package com.ralnoro.risk.jobexecframework;

import com.ralnoro.svcs.jobexecution.client.JobExecutionType;
import com.ralnoro.svcs.jobexecution.client.JobPriorityType;

import java.util.HashMap;
import java.util.Map;

import weblogic.auddi.util.Logger;

/**
 * The JobParameters is used to contain the JobExecution parameters for setup of the Job object on the JES job execution server.
 *
 */
public class JobParameters {

    // This is the static list of names and set of valid values for JobParameters
    public static final String JOB_EXECUTION_SERVER_CONTEXT_NAME = "jobExecutionServerContextName";

    // String values for property lookup
    public static final String JOB_EXECUTION_TYPE = "jobExecutionType";
    public static final String JOB_PRIORITY_TYPE = "jobPriorityType";

    // Long values for property lookup
    public static final String JOB_MAX_EXECUTION_TIME = "jobMaxExecutionTime";
    public static final String JOB_MAX_QUEUED_TIME = "jobMaxQueuedTime";
    public static final String JOB_MAX_EXECUTION_TIME_FOR_TASKS = "jobMaxExecutionTimeForTasks";
    public static final String JOB_MAX_QUEUED_TIME_FOR_TASKS = "jobMaxQueuedTimeForTasks";
    public static final String TASK_MAX_EXECUTION_TIME = "taskMaxExecutionTime";
    public static final String TASK_MAX_QUEUED_TIME = "taskMaxQueuedTime";

    // Boolean values for property lookup
    public static final String TASK_READ_LOG_SETTING = "taskReadLog";
    public static final String TASK_READ_LISTING_SETTING = "taskReadListing";
    public static final String RUN_AS_CLIENT_IDENTITY = "runAsClientIdentity";

    public static final String LOGICAL_SERVER_TYPE = "logicalServerType";

    private Map<String, Object> propertiesCache;

    /**
     * Default constructor, calls initializeDefaultValues()
     */
    public JobParameters() {
        // The constructor always starts from the defaults, so every getter has a defined starting
        // value before any setter runs.
        initializeDefaultValues();
    }

    /**
     * @return the JobExecution Context Name
     */
    public String getJobExecutonServerContextName() {
        return getStringPropertyValue(JOB_EXECUTION_SERVER_CONTEXT_NAME);
    }

    /**
     * @param contextName to be set as the JobExecution Server Context Name parameter
     */
    public void setJobExecutonServerContextName(String contextName) {
        propertiesCache.put(JOB_EXECUTION_SERVER_CONTEXT_NAME, contextName);
    }

    /**
     * @return JobExecutionType
     */
    public JobExecutionType getJobExecutionType() {
        // A null property means the caller wants the server-side default, so no enum lookup is
        // attempted.
        String property = getStringPropertyValue(JOB_EXECUTION_TYPE);
        if (property != null) {
            return JobExecutionType.fromValue(property);
        }
        else {
            // return null, to indicate job default
            return null;
        }
    }

    /**
     * @param executionType to be set as the execution type parameter
     */
    public void setJobExecutionType(String executionType) {
        propertiesCache.put(JOB_EXECUTION_TYPE, executionType);
    }

    /**
     * @return job priority type
     */
    public JobPriorityType getJobPriorityType() {
        String property = getStringPropertyValue(JOB_PRIORITY_TYPE);
        if (property != null) {
            return JobPriorityType.fromValue(property);
        }
        else {
            // return null, to indicate that the job default priority should be used
            return null;
        }
    }

    /**
     * @param priorityType to be set as the job priority type parameter
     */
    public void setJobPriorityType(String priorityType) {
        propertiesCache.put(JOB_PRIORITY_TYPE, priorityType);
    }

    /**
     * @return the job max execution time
     */
    public Long getJobMaxExecutionTime() {
        return getLongPropertyValue(JOB_MAX_EXECUTION_TIME);
    }

    /**
     * Sets the JOB MAX EXECUTION TIME paramter, if timeStr can be successfully parsed as a {@link Long}.
     * @param timeStr The string value for the execution time
     */
    public void setJobMaxExecutionTime(String timeStr) {
        setLongParameterFromString(timeStr, JOB_MAX_EXECUTION_TIME, "job max execution time");
    }

    /**
     * @return the job max queued time
     */
    public Long getJobMaxQueuedTime() {
        return getLongPropertyValue(JOB_MAX_QUEUED_TIME);
    }

    /**
     * Sets the JOB MAX QUEUED TIME paramter, if timeStr can be successfully parsed as a {@link Long}.
     * @param timeStr The string value for the queued time
     */
    public void setJobMaxQueuedTime(String timeStr) {
        setLongParameterFromString(timeStr, JOB_MAX_QUEUED_TIME, "job max queued time");
    }

    /**
     * @return the job max execution time for tasks
     */
    public Long getJobMaxExecutionTimeForTasks() {
        return getLongPropertyValue(JOB_MAX_EXECUTION_TIME_FOR_TASKS);
    }

    /**
     * Sets the JOB MAX EXECUTION TIME FOR TASKS paramter, if timeStr can be successfully parsed as a {@link Long}.
     * @param timeStr The string value for the execution time
     */
    public void setJobMaxExecutionTimeForTasks(String timeStr) {
        setLongParameterFromString(timeStr, JOB_MAX_EXECUTION_TIME_FOR_TASKS, "job max execution time for tasks");
    }

    /**
     * @return the job max queued time for tasks
     */
    public Long getJobMaxQueuedTimeForTasks() {
        return getLongPropertyValue(JOB_MAX_QUEUED_TIME_FOR_TASKS);
    }

    /**
     * Sets the JOB MAX QUEUED TIME FOR TASKS paramter, if timeStr can be successfully parsed as a {@link Long}.
     * @param timeStr The string value for the queued time
     */
    public void setJobMaxQueuedTimeForTasks(String timeStr) {
        setLongParameterFromString(timeStr, JOB_MAX_QUEUED_TIME_FOR_TASKS, "job max queued time for tasks");
    }

    /**
     * @return the job task max execution time
     */
    public Long getTaskMaxExecutionTime() {
        return getLongPropertyValue(TASK_MAX_EXECUTION_TIME);
    }

    /**
     * Sets the TASK MAX EXECUTION TIME paramter, if timeStr can be successfully parsed as a {@link Long}.
     * @param timeStr The string value for the execution time
     */
    public void setTaskMaxExecutionTime(String timeStr) {
        setLongParameterFromString(timeStr, TASK_MAX_EXECUTION_TIME, "task max execution time");
    }

    /**
     * @return the job task max queued time
     */
    public Long getTaskMaxQueuedTime() {
        return getLongPropertyValue(TASK_MAX_QUEUED_TIME);
    }

    /**
     * Sets the TASK MAX QUEUED TIME paramter, if timeStr can be successfully parsed as a {@link Long}.
     * @param timeStr The string value for the queued time
     */
    public void setTaskMaxQueuedTime(String timeStr) {
        setLongParameterFromString(timeStr, TASK_MAX_QUEUED_TIME, "task max queued time");
    }

    /**
     * @return the TASK READ LOG setting (Boolean, not string)
     */
    public Boolean getTaskReadLogSetting() {
        return getBooleanPropertyValue(TASK_READ_LOG_SETTING);
    }

    /**
     * Set Task Read Log parameter
     * @param booleanStr must be "true" or "false" to set the corresponding Boolean value.
     */
    public void setTaskReadLog(String booleanStr) {
        // Boolean.valueOf yields true only for "true" in any letter case; null, "yes", "1" or a
        // typo all store false and nothing is logged.
        Boolean value = Boolean.valueOf(booleanStr);
        propertiesCache.put(TASK_READ_LOG_SETTING, value);
    }

    /**
     * @return the TASK READ LISTING setting (Boolean, not string)
     */
    public Boolean getTaskReadListingSetting() {
        return getBooleanPropertyValue(TASK_READ_LISTING_SETTING);
    }

    /**
     * Set Task Read Listing parameter
     * @param booleanStr must be "true" or "false" to set the corresponding Boolean value.
     */
    public void setTaskReadListing(String booleanStr) {
        Boolean value = Boolean.valueOf(booleanStr);
        propertiesCache.put(TASK_READ_LISTING_SETTING, value);
    }

    /**
     * @return the RUN AS CLIENT IDENTITY setting (Boolean, not string)
     */
    public Boolean getRunAsClientIdentity() {
        return getBooleanPropertyValue(RUN_AS_CLIENT_IDENTITY);
    }

    /**
     * Set Run As Client Identity parameter
     * @param booleanStr must be "true" or "false" to set the corresponding Boolean value.
     */
    public void setRunAsClientIdentity(String booleanStr) {
        Boolean value = Boolean.valueOf(booleanStr);
        propertiesCache.put(RUN_AS_CLIENT_IDENTITY, value);
    }

    /**
     * @return the LOGICAL SERVER TYPE (String value)
     */
    public String getLogicalServerType() {
        return getStringPropertyValue(LOGICAL_SERVER_TYPE);
    }

    /**
     * Set the logical server type for the job
     * @param typeStr
     */
    public void setLogicalServerType(String typeStr) {
        propertiesCache.put(LOGICAL_SERVER_TYPE, typeStr);
    }

    /**
     * Retrieves the object value for string parameters from the propertiesCache and casts it to a {@link String}.
     * Returns null if the parameter has not been set or is null. Throws {@link ClassCastException} if the value is
     * not in fact a {@link String}.
     * @param name parameter name
     * @return the string value or null
     */
    private String getStringPropertyValue(String name) {
        Object value = propertiesCache.get(name);
        if (value != null) {
            // The cast fails if a non-String was stored under this key; all setters for string
            // keys store the argument unchanged.
            return (String) value;
        }
        else {
            return null;
        }
    }

    /**
     * Retrieves the object value for boolean parameters from the propertiesCache and casts it to a {@link Boolean}.
     * Throws {@link ClassCastException} if the value is not in fact a {@link Boolean}. Returns null if the value is
     * not in the cache.
     * @param name parameter name
     * @return the String-turned-Boolean parameter value
     */
    private Boolean getBooleanPropertyValue(String name) {
        Object value = propertiesCache.get(name);
        if (value != null) {
            return (Boolean) value;

        }
        else {
            return null;
        }
    }

    /**
     * Retrieves the object value for long parameters from the propertiesCache. Returns null if the value has not been
     * set.
     * @param name parameter name
     * @return the Long value
     */
    private Long getLongPropertyValue(String name) {
        Object value = propertiesCache.get(name);
        if (value != null) {
            // Only setLongParameterFromString and the null defaults write these keys, so the value
            // is either null or a Long.
            return (Long) value;
        }
        else {
            return null;
        }
    }

    /**
     * If longStr can be successfully parsed as a {@link Long}, puts that value into the propertiesCache at
     * parameterKey; otherwise does nothing but log an error.
     * @param longStr String to be parsed
     * @param parameterKey key referring to the specific option parameter in the properties cache
     * @param logDesc user-friendly description of the option, used only in log messages
     */
    private void setLongParameterFromString(String longStr, String parameterKey, String logDesc) {
        try {
            // Long.valueOf throws NumberFormatException for null, empty or out-of-range input such
            // as "abc" or "99999999999999999999", so those cases only log and keep the previous
            // value, which may be the null default.
            Long value = Long.valueOf(longStr);
            propertiesCache.put(parameterKey, value);
        }
        catch (NumberFormatException nfe) {
            // The log line shows the rejected text and the description, for example "Unable to
            // parse abc as job max queued time in JobParameters."
            Logger.error(String.format("Unable to parse %s as %s in JobParameters.", longStr, logDesc));
        }
    }

    /**
     * Sets the default values for the JobParameters object
     */
    public void initializeDefaultValues() {
        // A new map replaces the old one, so calling this on a used instance discards every value
        // set since construction, not just the ones listed below.
        propertiesCache = new HashMap<String, Object>();

        // The enum getters convert these strings with fromValue on every call, so only strings
        // that the JobExecutionType and JobPriorityType enums accept may be stored under these two
        // keys.
        propertiesCache.put(JOB_EXECUTION_TYPE, "immediate");
        propertiesCache.put(JOB_PRIORITY_TYPE, "normal");

        // default to null, so that the job defaults apply if not set
        propertiesCache.put(JOB_EXECUTION_SERVER_CONTEXT_NAME, null);
        propertiesCache.put(JOB_MAX_EXECUTION_TIME, null);
        propertiesCache.put(JOB_MAX_QUEUED_TIME, null);
        propertiesCache.put(JOB_MAX_EXECUTION_TIME_FOR_TASKS, null);
        propertiesCache.put(JOB_MAX_QUEUED_TIME_FOR_TASKS, null);
        propertiesCache.put(TASK_MAX_EXECUTION_TIME, null);
        propertiesCache.put(TASK_MAX_QUEUED_TIME, null);

        // set some reasonable defaults
        propertiesCache.put(TASK_READ_LOG_SETTING, Boolean.TRUE);
        propertiesCache.put(TASK_READ_LISTING_SETTING, Boolean.FALSE);
        propertiesCache.put(RUN_AS_CLIENT_IDENTITY, Boolean.FALSE);

        // The logical server type is a plain String default, passed through unchanged by
        // getLogicalServerType.
        propertiesCache.put(LOGICAL_SERVER_TYPE, "pooledworkspace");
    }

}
