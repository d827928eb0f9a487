/*
 * Describes a notification rule as a JSON-mapped bean and converts between JSON text and arrays of
 * rules with Jackson's ObjectMapper. parse accepts an array, a single object or a bare object
 * body, and wraps non-array text so Jackson always reads an array. toJson writes rules back as one
 * array. Each nested enum pairs a constant with an upper-case code and looks codes up through
 * Utils.valueOfCodeIgnoreCase, passing a fallback constant.
 */
package com.ralnoro.stress.rest.reps.notification;

import com.ralnoro.stress.util.EnumWithCode;
import com.ralnoro.stress.util.Utils;

import java.io.Serializable;
import java.sql.Timestamp;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Represents one single task rule that can be defined to create notifications.
 */
@JsonSerialize( include = JsonSerialize.Inclusion.NON_NULL )
public class NotificationRule implements Serializable{

	private static final long serialVersionUID = 1L;

	public enum EventType implements EnumWithCode<EventType, String> {
		
		TaskStarted("TASK_STARTED"),		// Notify when task starts execution.
		TaskEnded("TASK_ENDED"),			// Notify when task completes execution.
		TaskDue("TASK_DUE"),				// Notify when task is due.
		TaskActive("TASK_ACTIVE"),			// Notify that task is active.
		TaskPastDue("TASK_PAST_DUE");		// Notify when task is past due.
		
		private final String code;
		private EventType(String code) { this.code = code; }
		public String getCode() { return this.code; }
		
		public static EventType valueOfCode(String code) {
			// TaskStarted is passed as the fallback constant for this lookup.
			return Utils.valueOfCodeIgnoreCase(code, EventType.values(), TaskStarted);
		}
	}
	
	/**
	 * The type of rule: a single task or a whole workflow.
	 */
	public enum RuleType implements EnumWithCode<RuleType, String> {
	
		Task("TASK"),
		Workflow("WORKFLOW");
		
		private final String code;
		private RuleType(String code) { this.code = code; }
		public String getCode() { return this.code; }
		
		public static RuleType valueOfCode(String code) {
			// Task is passed as the fallback constant, matching the field default for ruleType.
			return Utils.valueOfCodeIgnoreCase(code, RuleType.values(), Task);
		}
	}
	
	private int id;
	private int processDefnKey;
	private String processTaskId;
	private EventType eventType;
	/**
	 * The no-argument constructor keeps Task, but the six-argument constructor overwrites it with
	 * its argument, even a null one.
	 */
	private RuleType ruleType = RuleType.Task;		// default to task
	private int days;
	private String toRecipients;
	private String ccRecipients;
	private String subject;
	private String template;
	private String message;
	private int projectId;
	private Timestamp lastExecuted;
	private int activeRuleId;
	
	/**
	 * Parse a JSONArray into an array of NotificationRule objects.
	 */
	public static NotificationRule[] parse(String jsonStr) throws Exception {
		
		// Null, empty or whitespace-only input returns null rather than an empty array.
		if( jsonStr == null || jsonStr.trim().length() == 0 )
			return null;
		
		ObjectMapper objectMapper = new ObjectMapper();
		
		jsonStr = jsonStr.trim();
		
		// Normalises the shape before reading. For example, {"id":1} becomes [{"id":1}], and a
		// bare body "id":1 first gains braces and then brackets. Text already starting with [
		// passes through unchanged.
		if( ! jsonStr.startsWith("[") ) {
		    
		    if( ! jsonStr.startsWith("{") )
		        jsonStr = "{" + jsonStr + "}";
		    
		    jsonStr = "[" + jsonStr + "]";
		}
		
		// Jackson's exceptions for malformed JSON propagate to the caller through the throws
		// clause.
		NotificationRule[] rules = objectMapper.readValue(jsonStr, NotificationRule[].class);
		
		return rules;
	}

	/**
	 * Given an array of notification rules, convert them into a single JSON array.
	 */
	public static String toJson(NotificationRule... rules) throws Exception {
		
		// An absent or empty argument yields null, not the text [].
		if( rules == null || rules.length <= 0 )
			return null;
		
		ObjectMapper objectMapper = new ObjectMapper();
		return objectMapper.writeValueAsString(rules);
	}
	
	public NotificationRule() 
	{
	}
	
	public NotificationRule(EventType eventType, RuleType ruleType, int days, 
			String subject, String template, String message) {
		
		// The empty constructor does nothing beyond the field initialisers, so each argument below
		// simply overwrites its field.
		this();
		
		this.eventType = eventType;
		this.ruleType = ruleType;
		this.days = days;
		this.subject = subject;
		this.template = template;
		this.message = message;
	}
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
	
	public EventType getEventType() {
		return eventType;
	}

	public void setEventType(EventType eventType) {
		this.eventType = eventType;
	}

	public int getDays() {
		return days;
	}

	public void setDays(int days) {
		this.days = days;
	}
	
	public String getSubject() {
		return subject;
	}
	
	public void setSubject(String subject) {
		this.subject = subject;
	}
	
	/**
	 * JsonIgnore keeps Jackson from writing this derived boolean as a subjectSpecified property. A
	 * subject counts as specified only when it is non-null and still non-empty after trim().
	 */
	@JsonIgnore
	public boolean isSubjectSpecified() {
		return subject != null && subject.trim().length() > 0;
	}

	public String getTemplate() {
		return template;
	}

	public void setTemplate(String template) {
		this.template = template;
	}
	
	@JsonIgnore
	public boolean isTemplateSpecified() {
		// Uses the same trimmed non-empty test as isSubjectSpecified and is likewise hidden from
		// JSON.
		return template != null && template.trim().length() > 0;
	}
	
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
	
	@JsonIgnore
	public boolean isMessageSpecified() {
		// Uses the same trimmed non-empty test, so a message of only spaces counts as not
		// specified.
		return message != null && message.trim().length() > 0;
	}

	public RuleType getRuleType() {
		return ruleType;
	}

	public void setRuleType(RuleType ruleType) {
		this.ruleType = ruleType;
	}
	
	public int getProcessDefnKey() {
		return processDefnKey;
	}

	public void setProcessDefnKey(int processDefnKey) {
		this.processDefnKey = processDefnKey;
	}

	public String getProcessTaskId() {
		return processTaskId;
	}

	public void setProcessTaskId(String processTaskId) {
		this.processTaskId = processTaskId;
	}

	public int getProjectId() {
		return projectId;
	}

	public void setProjectId(int projectId) {
		this.projectId = projectId;
	}
	
	public Timestamp getLastExecuted() {
		return lastExecuted;
	}

	public void setLastExecuted(Timestamp lastExecuted) {
		this.lastExecuted = lastExecuted;
	}
	
	public String getToRecipients() {
		return toRecipients;
	}

	public void setToRecipients(String toRecipients) {
		this.toRecipients = toRecipients;
	}

	public String getCcRecipients() {
		return ccRecipients;
	}

	public void setCcRecipients(String ccRecipients) {
		this.ccRecipients = ccRecipients;
	}
	
	@Override
	public String toString() {
		return Utils.toLogString(this, "id", "eventType", "duration");
	}

    public int getActiveRuleId() {
        return activeRuleId;
    }

    public void setActiveRuleId(int activeRuleId) {
        this.activeRuleId = activeRuleId;
    }
	
}
