/*
 * Splits a file path into a directory and a member name so callers can write a SAS libname
 * statement and a two-level libname.memname reference.
 */
package com.ralnoro.risk.scenariorepo.services;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MSAPathSplitter {
	private static final Log log = LogFactory.getLog(MSAPathSplitter.class);
	private String libname;
	private String memname;
	private String libnamePath;
	
	/**
	 * Splits at the last / or \, whichever is later. For "C:\data\base.sas7bdat" with libname
	 * test_in, libnamePath is "C:\data" and memname is "base". Null or blank input throws
	 * IOException.
	 */
	public MSAPathSplitter( String fullPath, String libname ) throws IOException {
		log.debug(String.format("Entry, fullPath=[%s],libname=[%s]",fullPath,libname));
		if (fullPath != null && !fullPath.trim().equals("")) {
			this.libname = libname;
			int p1 = fullPath.lastIndexOf("/");
			int p2 = fullPath.lastIndexOf("\\");
			int p = Math.max(p1,p2);
			if ( p > -1 ) {
				log.debug(String.format("Last index of %c is at position %d", fullPath.charAt(p),p));
				libnamePath = fullPath.substring(0, p);
				memname = fullPath.substring(p+1);
			} else {
				log.debug("No path separators found (/ or \\)");
				libnamePath = null;
				memname = fullPath;
			}
			// remove file extension if found
			int q = memname.lastIndexOf(".");
			// ignore if the name starts with . eg .test
			if (q > 0) {
				log.debug(String.format("Removing file extension \"%s\"", memname.substring(q)));
				memname = memname.substring(0, q);
			}
		} else {
            String errmsg = String.format("Invalid path specified: [%s]", fullPath);
            log.warn(errmsg);
            throw new IOException(errmsg);
        }
	}
	public String getLibnamePath() {
		return libnamePath;
	}
	public String getLibname() {
		return libname;
	}
	public void setLibname(String libname) {
		this.libname = libname;
	}
	public String getMemname() {
		return memname;
	}
	
	public String getLibnameMemname() {
	    return this.getLibname() + "." + this.getMemname();
	}
	
	public String getLibnameStatement() {
	    // Single quotes in the path are doubled to stay inside the quoted literal. A path with no
	    // separator has a null libnamePath, which String.valueOf writes as the text null.
	    return String.format("libname %s '%s';", this.getLibname(), String.valueOf(this.getLibnamePath()).replace("'", "''"));
	}
	
	@Override
	public String toString() {
	    return this.getLibnameMemname();
	}
}
