/*
 * Bean for a server directory entry. It is tagged with the ServerDir object type and takes its
 * display name from the last segment of its path; unknown JSON properties are ignored on read.
 */
package com.ralnoro.stress.config.bean;

import com.ralnoro.stress.process.bean.ObjectType;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ServerDir extends ServerItem {

	private static final long serialVersionUID = 1510991788172093505L;
	public final static String SERVER_FILE_MEDIA_TYPE = "application/vnd.sas.stress.rest.server.dir";

	public ServerDir() {
		setObjectType(ObjectType.ServerDir.toString());
	}

	/**
	 * "/" is searched before "\", so "C:\runs\out" gives "out" but "a/b\c" gives "b\c". A path
	 * with neither separator is used whole. The path is read back through getPath before it is
	 * split.
	 */
	public ServerDir(String path, String surragatePath) {
		setObjectType(ObjectType.ServerDir.toString());
		setPath(path);
		path = getPath();
		if (path != null) {
			int idx = path.lastIndexOf("/");
			if (idx == -1)
				idx = path.lastIndexOf("\\");
			setName(idx == -1 ? path : path.substring(idx + 1));
		}
		setTypelessSurrogatePath(surragatePath);
	}

	/**
	 * An alias for the typeless surrogate path.
	 */
	@Deprecated
	public String getLocation() {
		return getTypelessSurrogatePath();
	}

	@Deprecated
	public void setLocation(String location) {
		setTypelessSurrogatePath(location);
	}

}
