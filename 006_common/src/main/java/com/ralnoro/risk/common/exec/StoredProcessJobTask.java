package com.ralnoro.risk.common.exec;

import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.risk.common.meta.TaskDescriptor;

/**
 * The interface for individual tasks that can be executed as part of a {@link StoredProcessJob}.
 * Stored Process job task is run remotely as a stored process.
 *
 */
public interface StoredProcessJobTask extends StoredProcessRunner {

	/**
	 * Describes the task this job step runs.
	 */
	public TaskDescriptor getDescriptor();

	public PromptValuesInterface getPromptValues();
}
