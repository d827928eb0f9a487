/*
 * A stored-process runner that carries a task descriptor, prompt values and its owning
 * StoredProcessJob. Setting the descriptor also sets the runner's path from the descriptor's path,
 * and the name and text form are drawn from the descriptor.
 */
package com.ralnoro.risk.common.exec;

import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.risk.common.meta.TaskDescriptor;
import com.ralnoro.services.information.metadata.PathUrl;

import java.util.Map;

public class DefaultStoredProcessJobTask extends DefaultStoredProcessRunner implements StoredProcessJobTask {

	private StoredProcessJob _job;

	private TaskDescriptor _descriptor;
	private PromptValuesInterface _promptValues;

	public DefaultStoredProcessJobTask() {
		// Empty constructor
	}

	/**
	 * Passes null as the superclass's first argument. The path is then set from the descriptor
	 * when one is given.
	 */
	public DefaultStoredProcessJobTask(TaskDescriptor descriptor, Map<String, String> taskParams) {
		super(null, taskParams);
		if (descriptor != null) setDescriptor(descriptor);
	}

	public void setPromptValues(PromptValuesInterface pvi)
	{
		_promptValues = pvi;
	}

	public PromptValuesInterface getPromptValues()
	{
		return _promptValues;
	}

	public void setJob(StoredProcessJob job) {
		_job = job;
	}

	public StoredProcessJob getJob() {
		return _job;
	}

	public TaskDescriptor getDescriptor() {
		return _descriptor;
	}

	public void setDescriptor(TaskDescriptor descriptor) {
		_descriptor = descriptor;
		setPath(new PathUrl(_descriptor.getPath()));
	}

	public String toString() {
		if (_descriptor != null) {
			return getId() + _descriptor.toString();
		} else {
			return getId();
		}
	}

	public String getName() {
		// Requires a descriptor to have been set, unlike toString, which falls back to the id
		// alone when there is none.
		return _descriptor.getName();
	}
}
