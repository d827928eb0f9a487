/*
 * Represents a task of a running process as shown to users: identity, name, description, owner, a
 * mode string, implementation, parameters, notification settings, status, type, the actions a user
 * may take, assigned users, due days, iteration number and comment count. It also holds project,
 * definition and process keys, entry and exit access directives, and a nested Script record of a
 * job run. The copy constructor derives a task for a given definition and process from a template
 * task, normalising its mode string through the TaskMode enum. The valid-action list is created on
 * demand and omitted from JSON when empty.
 */
package com.ralnoro.stress.process.bean;

import com.ralnoro.stress.rest.reps.JobStatus;
import com.ralnoro.stress.util.EnumWithCode;
import com.ralnoro.stress.util.Utils;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize
public class ProcessTask implements Serializable {

	private static final long serialVersionUID = 7276197234912014206L;
	public static final String PROCESS_TASK_MEDIA_TYPE =
		"application/vnd.sas.stress.rest.process.task";
	private int projectKey;
	private String projectName;

	/**
	 * Codes 0, 1 and 2 belong to None, Edit and Read. Because toString gives "" for None, the
	 * task's String mode field spells None as "".
	 */
	public enum TaskMode implements EnumWithCode<TaskMode, Integer>
	{
		None(0),
		Edit(1),
		Read(2);

		private final Integer	code;

		TaskMode(Integer code) {
			this.code = code;
		}

		@Override
		public Integer getCode() {
			return this.code;
		}
		
		/**
		 * Passes null as the default argument, unlike the audit enum in ProcessNodeAction, which
		 * passes NO.
		 */
		public static TaskMode valueOfCode(Integer code) {
			return Utils.valueOfCode(code, values(), null);
		}
		
		@Override
		public String toString() {
			return (this == None) ? "" : super.toString();
		}
	};


	private String id;
	private String name;
	private String description;
	private String owner;
	private String mode;
	private String impl;
	private com.ralnoro.stress.process.parm.bean.BaseParm parms;

	private int notificationType;
	private String notificationParms;

	private ProcessTaskStatus status;
	private String type;

	private List<ProcessNodeAction> validActions;

	private String[] users;
	private int dueInDays;
	private int iterationNum;
	private int commentCount;

	/**
	 * Records a script run for the task: job status, timestamp, user, key and run key, all set
	 * through setters.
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

		public void setStatus(JobStatus status)
		{
			this.status = status;
		}

		public Timestamp getTimestamp()
		{
			return timestamp;
		}

		public void setTimestamp(Timestamp timestamp)
		{
			this.timestamp = timestamp;
		}

		public String getUser()
		{
			return user;
		}

		public void setUser(String user)
		{
			this.user = user;
		}

		public int getKey()
		{
			return key;
		}

		public void setKey(int key)
		{
			this.key = key;
		}
		
		public int getRunKey()
		{
			return runKey;
		}

		public void setRunKey(int runKey)
		{
			this.runKey = runKey;
		}

	}

	/**
	 * Created eagerly, so getScript returns an object unless setScript(null) is called. The copy
	 * constructor keeps this fresh instance rather than the source's script.
	 */
	private Script script = new Script();
	@JsonIgnore private int processDefinitionKey;
	private int processKey;
	
	@JsonIgnore private AccessDirective[] onEnterDirectives;
	@JsonIgnore private AccessDirective[] onExitDirectives;
	
	public ProcessTask() {
		super();
	}

	/**
	 * Copies only id, name, owner, type, status, valid actions, mode and implementation; every
	 * other field, including description, project, notification, users, due days, iteration,
	 * comment count, parameters and directives, stays at its default. The status object and action
	 * list are shared with the source, so an action added to either task appears in both. Calling
	 * pTask.getValidActions also gives the source an empty list if it had none.
	 */
	public ProcessTask( ProcessTask pTask, int processDefnKey, int processKey )
	{
		this.id = pTask.getId();
		this.name = pTask.getName();
		this.owner = pTask.getOwner();
		this.type = pTask.getType();
		this.status = pTask.getStatus();

		this.processDefinitionKey = processDefnKey;
		this.processKey = processKey;
		this.validActions = pTask.getValidActions();
		// Throws IllegalArgumentException when the source mode is neither null, "" (None) nor an
		// exact TaskMode name; a null mode is kept as is.
		this.mode = (pTask.getMode() == null || TaskMode.None.toString().equals(pTask.getMode())) ? pTask.getMode()
			: TaskMode.valueOf(pTask.getMode()).toString();
		this.impl = pTask.getImpl();
		
	}

	public int getProjectKey() {
		return projectKey;
	}

	public void setProjectKey(int projectKey) {
		this.projectKey = projectKey;
	}

	public String[] getUsers()
	{
		return users;
	}

	public void setUsers(String[] users)
	{
		this.users = users;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public int getProcessKey()
	{
		return processKey;
	}

	public void setProcessKey(int processKey)
	{
		this.processKey = processKey;
	}
	
	public void setProcessDefinitionKey(int processDefinitionKey) {
		this.processDefinitionKey = processDefinitionKey;
	}

	public int getProcessDefinitionKey() {
		return processDefinitionKey;
	}

	public String getId() {
		return id;
	}

	public void setId(String liKey) {
		id = liKey;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getNotificationType() {
		return notificationType;
	}

	public void setNotificationType(int notificationType) {
		this.notificationType = notificationType;
	}

	public String getNotificationParms() {
		return notificationParms;
	}

	public void setNotificationParms(String notificationParms) {
		this.notificationParms = notificationParms;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public ProcessTaskStatus getStatus() {
		return status;
	}

	public void setStatus(ProcessTaskStatus status) {
		this.status = status;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getMode() {
		return this.mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public String getImpl()
	{
		return this.impl;
	}

	public void setImpl(String impl)
	{
		this.impl = impl;
	}

	public int getDueInDays() {
		return dueInDays;
	}

	public void setDueInDays(int dueInDays) {
		this.dueInDays = dueInDays;
	}

	public int getIterationNum() {
		return iterationNum;
	}

	public void setIterationNum(int iterationNum) {
		this.iterationNum = iterationNum;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}

	public Script getScript() {
		return script;
	}

	public void setScript(Script script) {
		this.script = script;
	}

	public void addValidAction(ProcessNodeAction action){
		getValidActions().add(action);
	}

	/**
	 * Creates the list on first use, so addValidAction always has a list to add to. NON_EMPTY
	 * leaves the property out of JSON when the list holds no actions.
	 */
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
	public List<ProcessNodeAction> getValidActions() {
		if( validActions == null )
		{
			validActions = new ArrayList<ProcessNodeAction>();
		}
		return validActions;
	}

	@Override
	public String toString() {
		return Utils.toLogString(this);
	}

	public com.ralnoro.stress.process.parm.bean.BaseParm getParms()
	{
		return parms;
	}

	public void setParms(com.ralnoro.stress.process.parm.bean.BaseParm nodeParms)
	{
		this.parms = nodeParms;
	}
	
	public AccessDirective[] getOnEnterDirectives() {
		return onEnterDirectives;
	}

	public void setOnEnterDirectives(AccessDirective[] onEnterDirectives) {
		this.onEnterDirectives = onEnterDirectives;
	}

	public AccessDirective[] getOnExitDirectives() {
		return onExitDirectives;
	}

	public void setOnExitDirectives(AccessDirective[] onExitDirectives) {
		this.onExitDirectives = onExitDirectives;
	}
}
