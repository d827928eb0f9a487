package com.ralnoro.stress.util;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Wraps a file that is deleted when delete() is called, unless it is a server-tier file that was used directly.
 */
public class FileWrapper {

	private static final Log logger = LogFactory.getLog(FileWrapper.class);
	
	
	private File f;
	private boolean isHotServerFile;
	
	public FileWrapper(File f, boolean isHotServerFile) {
		this.f = f;
		this.isHotServerFile = isHotServerFile;
	}
	
	/**
	 * The file reference is cleared after the first call, so later calls return at once and never
	 * delete twice.
	 */
	public void delete() {
		if (f == null) {
			return;
		}

		// A hot server-tier file is used in place and must stay on disk; only copies are deleted.
		if (!isHotServerFile) {
			logger.debug("Deleting file " + f.getAbsolutePath());
			f.delete();
		} else {
			logger.debug("Done using server-tier file (directly) " + f.getAbsolutePath());
		}
		f = null;
	}
	
}
