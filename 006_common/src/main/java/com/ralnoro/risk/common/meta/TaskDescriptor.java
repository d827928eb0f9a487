/*
 * Passes a name, path and description unchanged to MetaDescriptor; it adds no state of its own.
 */
package com.ralnoro.risk.common.meta;

public class TaskDescriptor extends MetaDescriptor {
	
	public TaskDescriptor(String name, String path, String description) {
		super(name, path, description);
	}

}
