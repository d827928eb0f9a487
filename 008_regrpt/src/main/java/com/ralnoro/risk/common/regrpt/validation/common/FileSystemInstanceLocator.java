package com.ralnoro.risk.common.regrpt.validation.common;

import java.io.File;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

/**
 * Reads documents from the file system; the name is a file path.
 */
public class FileSystemInstanceLocator implements InstanceLocator {

	@Override
	public Source locate(String name) {
		// The name is taken as a path, a relative one against the working directory; the file is
		// not checked for existence here.
		return new StreamSource(new File(name));
	}
}
