/*
 * Holds one task of a process as a serializable bean that Jackson writes to JSON, together with
 * the nested Script record and the TaskMode code table. Callers fill it through setters, or derive
 * a per-process copy with the three-argument constructor. That constructor takes over only the
 * identity, ownership, type, status, actions, mode and impl of a source task, and sets the two
 * keys. The valid-action list is created lazily by its getter, so addValidAction and serialization
 * never see null. Mode is kept as a string, and TaskMode maps it to an integer code and a
 * one-letter spreadsheet value.
 */
package com.ralnoro.stress.process.bean;

import com.ralnoro.stress.process.parm.bean.BaseParm;
import com.ralnoro.stress.rest.reps.JobStatus;
import com.ralnoro.stress.util.EnumWithCode;
import com.ralnoro.stress.util.Utils;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize
public class ProcessTask implements Serializable
{
	/**
	 * Fixes the Java serialization version; changing it makes previously serialized instances fail
	 * to deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = 7276197234912014206L;
	public static final String PROCESS_TASK_MEDIA_TYPE = "application/vnd.sas.stress.rest.process.task";
	
	private int                      projectKey;
	private String                   projectName;
	private String                   id;
	private String                   name;
	private String                   description;
	private String                   owner;
	private String                   mode;
	private String                   impl;
	private BaseParm                 parms;
	private int                      notificationType;
	private String                   notificationParms; 
	private ProcessTaskStatus        status;
	private String                   type;
	private List<ProcessNodeAction>  validActions;
	private String[]                 users;
	private int                      dueInDays;
	private int						 iterationNum;
	private int						 commentCount;//the number of comments attached to a task

	/**
	 * Plain record of a script run tied to the task: job status, timestamp, user and two integer
	 * keys, with no logic, and every field starts null or zero.
	 */
	public static class Script
	{
		private JobStatus status;
		private Timestamp timestamp;
		private String user;
		private int key;
		private int runKey;

		public JobStatus getStatus()
		{
			return status;
		}

		public void setStatus(final JobStatus status)
		{
			this.status = status;
		}

		public Timestamp getTimestamp()
		{
			return timestamp;
		}

		public void setTimestamp(final Timestamp timestamp)
		{
			this.timestamp = timestamp;
		}

		public String getUser()
		{
			return user;
		}

		public void setUser(final String user)
		{
			this.user = user;
		}

		public int getKey()
		{
			return key;
		}

		public void setKey(final int key)
		{
			this.key = key;
		}

		public int getRunKey()
		{
			return runKey;
		}

		public void setRunKey(final int runKey)
		{
			this.runKey = runKey;
		}
	}

	/**
	 * Starts as an empty Script, so getScript returns non-null unless setScript is given null.
	 */
	private Script script = new Script();

	/**
	 * Maps each mode to a fixed integer code for EnumWithCode lookups and to a one-letter
	 * spreadsheet value; for example, Edit is code 1 and "E".
	 */
	public enum TaskMode implements EnumWithCode<TaskMode, Integer>
	{
		None(0, "N"), Edit(1, "E"), Read(2, "R");

		private final Integer code;
		private final String preferredSpreadsheetValue;

		TaskMode(final Integer code, final String preferredSpreadsheetValue)
		{
			this.code = code;
			this.preferredSpreadsheetValue = preferredSpreadsheetValue;
		}

		@Override
		public Integer getCode()
		{
			return code;
		}

		public String getPreferredSpreadsheetValue()
		{
			return preferredSpreadsheetValue;
		}

		/**
		 * Lookup by code is delegated to Utils.valueOfCode over all three constants, with null
		 * passed as the last argument.
		 */
		public static TaskMode valueOfCode(final Integer code)
		{
			return Utils.valueOfCode(code, values(), null);
		}

		@Override
		public String toString()
		{
			// None prints as an empty string while name() stays "None", so valueOf(toString())
			// works for Edit and Read but throws for None; code that reparses a printed mode must
			// treat "" separately.
			return this == None ? "" : super.toString();
		}
	}

	/**
	 * Exposed as the bean property taskGroup through isTaskGroup and setTaskGroup.
	 */
	private boolean isTaskGroup;
	private int processKey;
	private String parentNodeId;
	@JsonIgnore // this is not exposed through the output
	private int processDefinitionKey;
	@JsonIgnore // this is not exposed through the output
	private AccessDirective[] onEnterDirectives;
	@JsonIgnore // this is not exposed through the output
	private AccessDirective[] onExitDirectives;
	private Date plannedStartDate;
	private Date plannedEndDate;

	public ProcessTask()
	{

	}

	/**
	 * Copies only a subset of the source, and its keys are replaced by the two arguments.
	 * Description, parms, users, notification settings, project, parent node, directives, dates
	 * and counters are left at their defaults.
	 */
	public ProcessTask(final ProcessTask pTask, final int processDefnKey, final int processKey)
	{
		this.id = pTask.getId();
		this.name = pTask.getName();
		this.owner = pTask.getOwner();
		this.type = pTask.getType();
		this.status = pTask.getStatus();
		this.processDefinitionKey = processDefnKey;
		this.processKey = processKey;
		// Shares the source's list object rather than copying it, so actions added to either task
		// later show in both. Calling getValidActions also creates an empty list on the source if
		// it had none.
		this.validActions = pTask.getValidActions();
		// Throws IllegalArgumentException when the source mode is non-empty but not an exact
		// constant name such as "Edit"; a null or empty mode (None prints as "") is kept as is.
		final String srcMode = pTask.getMode();
		this.mode = (srcMode == null || srcMode.isEmpty()) ? srcMode : TaskMode.valueOf(srcMode).toString();
		this.impl = pTask.getImpl();
	}

	public int getProjectKey()
	{
		return projectKey;
	}

	public void setProjectKey(final int projectKey)
	{
		this.projectKey = projectKey;
	}

	public String[] getUsers()
	{
		return users;
	}

	/**
	 * Keeps the caller's array itself, so later changes to that array are seen by this task.
	 */
	public void setUsers(final String[] users)
	{
		this.users = users;
	}

	public String getProjectName()
	{
		return projectName;
	}

	public void setProjectName(final String projectName)
	{
		this.projectName = projectName;
	}

	public int getProcessKey()
	{
		return processKey;
	}

	public void setProcessKey(final int processKey)
	{
		this.processKey = processKey;
	}

	public void setProcessDefinitionKey(final int processDefinitionKey)
	{
		this.processDefinitionKey = processDefinitionKey;
	}

	public int getProcessDefinitionKey()
	{
		return processDefinitionKey;
	}

	public String getId()
	{
		return id;
	}

	public void setId(final String id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(final String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(final String description)
	{
		this.description = description;
	}

	public int getNotificationType()
	{
		return notificationType;
	}

	public void setNotificationType(final int notificationType)
	{
		this.notificationType = notificationType;
	}

	public String getNotificationParms()
	{
		return notificationParms;
	}

	public void setNotificationParms(final String notificationParms)
	{
		this.notificationParms = notificationParms;
	}

	public String getOwner()
	{
		return owner;
	}

	public void setOwner(final String owner)
	{
		this.owner = owner;
	}

	public ProcessTaskStatus getStatus()
	{
		return status;
	}

	public void setStatus(final ProcessTaskStatus status)
	{
		this.status = status;
	}

	public String getType()
	{
		return type;
	}

	public void setType(final String type)
	{
		this.type = type;
	}

	public String getMode()
	{
		return mode;
	}

	/**
	 * Stores the string unchecked; only the copy constructor parses it against TaskMode.
	 */
	public void setMode(final String mode)
	{
		this.mode = mode;
	}

	public String getImpl()
	{
		return impl;
	}

	public void setImpl(final String impl)
	{
		this.impl = impl;
	}

	public int getDueInDays()
	{
		return dueInDays;
	}

	public void setDueInDays(final int dueInDays)
	{
		this.dueInDays = dueInDays;
	}

	public int getIterationNum()
	{
		return iterationNum;
	}

	public void setIterationNum(final int iterationNum)
	{
		this.iterationNum = iterationNum;
	}

	public int getCommentCount()
	{
		return commentCount;
	}

	public void setCommentCount(final int commentCount)
	{
		this.commentCount = commentCount;
	}

	public Script getScript()
	{
		return script;
	}

	public void setScript(final Script script)
	{
		this.script = script;
	}

	/**
	 * Goes through getValidActions rather than the field, so the first add creates the list
	 * instead of failing on null.
	 */
	public void addValidAction(final ProcessNodeAction action)
	{
		getValidActions().add(action);
	}

	/**
	 * The getter never returns null, so NON_EMPTY is what keeps a task without actions from
	 * writing an empty array; serializing also creates the list as a side effect.
	 */
	@JsonSerialize(include=JsonSerialize.Inclusion.NON_EMPTY)
	public List<ProcessNodeAction> getValidActions()
	{
		if (validActions == null)
		{
			validActions = new ArrayList<ProcessNodeAction>();
		}
		return validActions;
	}

	@Override
	public String toString()
	{
		return Utils.toLogString(this);
	}

	public BaseParm getParms()
	{
		return parms;
	}

	public void setParms(final BaseParm nodeParms)
	{
		this.parms = nodeParms;
	}

	public AccessDirective[] getOnEnterDirectives()
	{
		return onEnterDirectives;
	}

	public void setOnEnterDirectives(final AccessDirective[] onEnterDirectives)
	{
		this.onEnterDirectives = onEnterDirectives;
	}

	public AccessDirective[] getOnExitDirectives()
	{
		return onExitDirectives;
	}

	public void setOnExitDirectives(final AccessDirective[] onExitDirectives)
	{
		this.onExitDirectives = onExitDirectives;
	}

	public boolean isTaskGroup()
	{
		return isTaskGroup;
	}

	public void setTaskGroup(final boolean isTaskGroup)
	{
		this.isTaskGroup = isTaskGroup;
	}

	public String getParentNodeId()
	{
		return parentNodeId;
	}

	public void setParentNodeId(final String parentNodeId)
	{
		this.parentNodeId = parentNodeId;
	}

	public Date getPlannedStartDate()
	{
		return plannedStartDate;
	}

	/**
	 * Stores the caller's Date object itself, so later changes to that Date change this task's
	 * planned start too.
	 */
	public void setPlannedStartDate(final Date plannedStartDate)
	{
		this.plannedStartDate = plannedStartDate;
	}

	public Date getPlannedEndDate()
	{
		return plannedEndDate;
	}

	public void setPlannedEndDate(final Date plannedEndDate)
	{
		this.plannedEndDate = plannedEndDate;
	}
}
