package com.ralnoro.risk.common.regrpt.validation.common;

import javax.xml.transform.Source;

/**
 * Finds a report instance or taxonomy document by name.
 */
public interface InstanceLocator {

	/**
	 * What a name means depends on the implementation, e.g. a file path.
	 */
	Source locate(String name);
}
