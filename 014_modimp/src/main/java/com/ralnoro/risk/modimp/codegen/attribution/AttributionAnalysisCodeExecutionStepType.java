package com.ralnoro.risk.modimp.codegen.attribution;

import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.text.Message;

import java.text.MessageFormat;

/**
 * Attribution Analysis steps represented in the code.
 * 
 * The order field is used to sort the tasks in the timeline
 * 
 *
 */
public enum AttributionAnalysisCodeExecutionStepType {

	/**
	 * The arguments are order (sort position in the timeline), totalSteps, task name and resource
	 * key; orders have to stay unique and increasing.
	 */
	dataPreparationStart(1, 1, "DATA_PREPARATION", "execution_status.step.start.txt"),
	dataPreparationCompleted(2, 1, "DATA_PREPARATION", "execution_status.step.completed.txt"),

	runExecStart(3, 0, "RUN_EXECUTION", "execution_status.step.start.txt"),
	runExecFactorAnalysis(4, 0, "RUN_EXECUTION",
			"execution_status.step.attribution.factorAnalysis.fmt"),
	runExecCompleted(5, 0, "RUN_EXECUTION", "execution_status.step.completed.txt"),

	queryResultStart(6, 1, "QUERY_RESULT", "execution_status.step.start.txt"),
	queryResultCompleted(7, 1, "QUERY_RESULT", "execution_status.step.completed.txt"),

	cleanCubesStart(8, 1, "CLEAN_CUBE", "execution_status.step.start.txt"),
	cleanCubesCompleted(9, 1, "CLEAN_CUBE", "execution_status.step.completed.txt");

	// Leading part of the resource key
	private static final String KEY_START = "execution_status.step.";

	private static final String KEY_END = ".txt";

	// Resource strings file key for each step
	private String resourceKey = null;
	
	private String taskName = null;
	
	// Order in the list where the values appear (lowest number first)
	private int order = 0;
	/**
	 * Each step declares 1 total step, except the RUN_EXECUTION steps, which declare 0.
	 */
	private int totalSteps = 0;
	
	AttributionAnalysisCodeExecutionStepType(int order, int totalSteps, String taskName, String key) {
		this.order = order;
		this.totalSteps = totalSteps;
		this.resourceKey = key;
		this.taskName = taskName;
	}
	
	public int getOrder() {
		return order;
	}
	public int getTotalSteps() {
		return totalSteps;
	}

	public String getResourceKey() {
		return resourceKey;
	}

	// Return the message per given value based on the resource string file
	public String getMessage(Object[] args) {

		String msg = Messages.getString(getResourceKey());

		if (args != null) {
			// check for {0}, use Message.format
			if (msg.indexOf("{0}") != -1) {
				msg = Message.format(msg, args);
			} else {
				msg = MessageFormat.format(msg, args);
			}
		}

		return msg;
	}
	
	public String getTaskName() {
		return taskName;
	}


	/**
	 * Extract the simple string from the resourceKey. 
	 * 
	 * See setup at KEY_START, KEY_END
	 * 
	 * @return the resource key without its leading and trailing parts
	 */
	public String getSimpleKey() {
		String key = resourceKey;

		// The prefix and suffix are swapped for spaces and then trimmed, so
		// "execution_status.step.start.txt" gives "start".
		key = resourceKey.replace(KEY_START, " ");
		key = key.replace(KEY_END, " ");

		key = key.trim();
		return key;
	}

	/**
	 * Static method to find the enum value based on the simple key
	 * 
	 * @return this enum type
	 */
	public static AttributionAnalysisCodeExecutionStepType fromSimpleKey(String str) {

		// The trimmed input is matched against the constant names first, then against the
		// simple keys ignoring case (the first in declaration order wins). If both lookups fail,
		// IllegalArgumentException is thrown; null input throws NullPointerException.
		str = str.trim();
		try {
			return AttributionAnalysisCodeExecutionStepType.valueOf(str);
		} catch (IllegalArgumentException ex) {
			for (AttributionAnalysisCodeExecutionStepType type : values()) {
				if (type.getSimpleKey().equalsIgnoreCase(str)) {
					return type;
				}
			}
			throw ex;
		}
	}
}
