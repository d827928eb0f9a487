/*
 * Holds the settings for a job submission in one string-keyed map that is filled with defaults
 * when the object is built. Setters take text and convert it on the way in: time limits are parsed
 * to Long, flags to Boolean, and names and types stay as String. Getters read the map back and
 * cast to the type their setter stored, and the execution and priority getters turn the stored
 * text into client enums on each call. Calling initializeDefaultValues after construction swaps in
 * a fresh map and drops every value set so far.
 */
package com.ralnoro.risk.modimp.jobexecution;

import com.ralnoro.svcs.jobexecution.client.JobExecutionType;
import com.ralnoro.svcs.jobexecution.client.JobPriorityType;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class JobParameters {

   /**
    * Map keys for each setting; each key holds only the value type its getter casts to, which the
    * setters and defaults keep.
    */
   public static final String JOB_EXECUTION_SERVER_CONTEXT_NAME = "jobExecutionServerContextName";
   public static final String JOB_EXECUTION_TYPE = "jobExecutionType";
   public static final String JOB_PRIORITY_TYPE = "jobPriorityType";
   public static final String JOB_MAX_EXECUTION_TIME = "jobMaxExecutionTime";
   public static final String JOB_MAX_QUEUED_TIME = "jobMaxQueuedTime";
   public static final String JOB_MAX_EXECUTION_TIME_FOR_TASKS = "jobMaxExecutionTimeForTasks";
   public static final String JOB_MAX_QUEUED_TIME_FOR_TASKS = "jobMaxQueuedTimeForTasks";
   public static final String TASK_MAX_EXECUTION_TIME = "taskMaxExecutionTime";
   public static final String TASK_MAX_QUEUED_TIME = "taskMaxQueuedTime";
   public static final String TASK_READ_LOG_SETTING = "taskReadLog";  
   public static final String TASK_READ_LISTING_SETTING = "taskReadListing";  
   public static final String RUN_AS_CLIENT_IDENTITY = "runAsClientIdentity";  
   public static final String LOGICAL_SERVER_TYPE = "logicalServerType";  



   /**
    * Created by initializeDefaultValues with every key present from the start, many mapped to
    * null, so a null from a getter means the setting has no value.
    */
   private Map<String, Object> propertiesCache;

   public JobParameters(){
      initializeDefaultValues();
   }
   public String getJobExecutonServerContextName() {
      return getStringPropertyValue(JOB_EXECUTION_SERVER_CONTEXT_NAME);
   }

   public void setJobExecutonServerContextName(String contextName) {
      propertiesCache.put(JOB_EXECUTION_SERVER_CONTEXT_NAME, contextName);
   }

   /**
    * Stored as text so the setter accepts any string; conversion happens here through the client
    * enum's fromValue, and a null stored value returns null without calling it.
    */
   public JobExecutionType getJobExecutionType() {
      String property = getStringPropertyValue(JOB_EXECUTION_TYPE);
      if (property != null) {
         return JobExecutionType.fromValue(property);
      } else {
         return null;
      }
   }

   public void setJobExecutionType(String executionType) {
      propertiesCache.put(JOB_EXECUTION_TYPE, executionType);
   }

   public JobPriorityType getJobPriorityType() {
      String property = getStringPropertyValue(JOB_PRIORITY_TYPE);
      if (property != null) {
         return JobPriorityType.fromValue(property);
      } else {
         return null;
      }
   }

   public void setJobPriorityType(String priorityType) {
      propertiesCache.put(JOB_PRIORITY_TYPE, priorityType);
   }

   public Long getJobMaxExecutionTime() {
      return getLongPropertyValue(JOB_MAX_EXECUTION_TIME);
   }

   /**
    * Times arrive as decimal text: "3600" stores Long 3600, while unparsable text is logged and
    * leaves the earlier value in place.
    */
   public void setJobMaxExecutionTime(String timeStr) {
      setLongParameterFromString(timeStr, JOB_MAX_EXECUTION_TIME, "job max execution time");
   }

   public Long getJobMaxQueuedTime() {
      return getLongPropertyValue(JOB_MAX_QUEUED_TIME);
   }

   public void setJobMaxQueuedTime(String timeStr) {
      setLongParameterFromString(timeStr,JOB_MAX_QUEUED_TIME, "job max queued time");
   }

   public Long getJobMaxExecutionTimeForTasks() {
      return getLongPropertyValue(JOB_MAX_EXECUTION_TIME_FOR_TASKS);
   }

   public void setJobMaxExecutionTimeForTasks(String timeStr) {
      setLongParameterFromString(timeStr, JOB_MAX_EXECUTION_TIME_FOR_TASKS, "job max execution time for tasks");
   }

   public Long getJobMaxQueuedTimeForTasks() {
      return getLongPropertyValue(JOB_MAX_QUEUED_TIME_FOR_TASKS);
   }

   public void setJobMaxQueuedTimeForTasks(String timeStr) {
      setLongParameterFromString(timeStr, JOB_MAX_QUEUED_TIME_FOR_TASKS, "job max queued time for tasks");
   }

   public Long getTaskMaxExecutionTime() {
      return getLongPropertyValue(TASK_MAX_EXECUTION_TIME);
   }

   public void setTaskMaxExecutionTime(String timeStr) {
      setLongParameterFromString(timeStr, TASK_MAX_EXECUTION_TIME, "task max execution time");
   }

   public Long getTaskMaxQueuedTime() {
      return getLongPropertyValue(TASK_MAX_QUEUED_TIME);
   }

   public void setTaskMaxQueuedTime(String timeStr) {
      setLongParameterFromString(timeStr, TASK_MAX_QUEUED_TIME, "task max queued time");
   }

   public Boolean getTaskReadLogSetting() {
      return getBooleanPropertyValue(TASK_READ_LOG_SETTING);
   }

   /**
    * Boolean.valueOf gives TRUE only for "true" in any letter case, so "yes", "1" or null all
    * store FALSE, which overrides the TRUE default.
    */
   public void setTaskReadLog(String booleanStr) {
      Boolean value = Boolean.valueOf(booleanStr);
      propertiesCache.put(TASK_READ_LOG_SETTING, value);
   }

   public Boolean getTaskReadListingSetting() {
      return getBooleanPropertyValue(TASK_READ_LISTING_SETTING);
   }

   public void setTaskReadListing(String booleanStr) {
      Boolean value = Boolean.valueOf(booleanStr);
      propertiesCache.put(TASK_READ_LISTING_SETTING, value);
   }

   public Boolean getRunAsClientIdentity() {
      return getBooleanPropertyValue(RUN_AS_CLIENT_IDENTITY);
   }

   public void setRunAsClientIdentity(String booleanStr) {
      Boolean value = Boolean.valueOf(booleanStr);
      propertiesCache.put(RUN_AS_CLIENT_IDENTITY, value);
   }
   
   public String getLogicalServerType() {
	      return getStringPropertyValue(LOGICAL_SERVER_TYPE);
   }

   public void setLogicalServerType(String typeStr) {
	      propertiesCache.put(LOGICAL_SERVER_TYPE, typeStr);
   }


   /**
    * Returns null for an absent or null-mapped key; otherwise the cast holds because only String
    * values are put under the string keys.
    */
   private String getStringPropertyValue(String name) {
      String result = null;
      Object value = propertiesCache.get(name);
      if (value != null) {
         result = (String) value;
      }
      return result;
   }   

   /**
    * Relies on the flag setters and defaults storing Boolean objects; a null entry comes back as
    * null.
    */
   private Boolean getBooleanPropertyValue(String name) {
      Object value = propertiesCache.get(name);
      return (Boolean) value;
   }

   /**
    * Only setLongParameterFromString puts non-null values under the time keys, so the cast always
    * sees a Long.
    */
   private Long getLongPropertyValue(String name) {
      Long result = null;
      Object value = propertiesCache.get(name);
      if (value != null) {
         result = (Long) value;
      }
      return result;
   }

   /**
    * Shared by every time setter so a bad value never reaches the map. Long.valueOf throws
    * NumberFormatException for null, empty or non-numeric text and for numbers beyond the long
    * range. The catch logs the failure with logDesc, e.g. "Unable to parse 1h as job max execution
    * time in JobParameters.", and returns without changing the map.
    */
   private void setLongParameterFromString(String longStr, String parameterKey, String logDesc) {
      try {
         Long value = Long.valueOf(longStr);
         propertiesCache.put(parameterKey, value);
      } catch (NumberFormatException nfe) {
         Logger.getLogger(this.getClass()).error(String.format("Unable to parse %s as %s in JobParameters.", longStr, logDesc));
      }
   }

   /**
    * Public and callable at any time; it replaces the map instead of clearing it and restores
    * immediate execution, normal priority, the workspace logical server type, log reading on,
    * listing reading and client identity off, and no context name or time limits.
    */
   public void initializeDefaultValues() {
      propertiesCache = new HashMap<String, Object>();
      propertiesCache.put(JOB_EXECUTION_TYPE, "immediate");
      propertiesCache.put(JOB_PRIORITY_TYPE, "normal");
      propertiesCache.put(JOB_EXECUTION_SERVER_CONTEXT_NAME, null);
      propertiesCache.put(JOB_MAX_EXECUTION_TIME, null);
      propertiesCache.put(JOB_MAX_QUEUED_TIME, null);
      propertiesCache.put(JOB_MAX_EXECUTION_TIME_FOR_TASKS, null);
      propertiesCache.put(JOB_MAX_QUEUED_TIME_FOR_TASKS, null);
      propertiesCache.put(TASK_MAX_EXECUTION_TIME, null);
      propertiesCache.put(TASK_MAX_QUEUED_TIME, null);
      propertiesCache.put(TASK_READ_LOG_SETTING, Boolean.TRUE);
      propertiesCache.put(TASK_READ_LISTING_SETTING, Boolean.FALSE);
      propertiesCache.put(RUN_AS_CLIENT_IDENTITY, Boolean.FALSE);
      propertiesCache.put(LOGICAL_SERVER_TYPE, "workspace");

   }
}
