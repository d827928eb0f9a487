package com.ralnoro.stress.config.bean;

import com.ralnoro.stress.util.Utils;

import java.io.Serializable;

/**
 * A file or directory on the compute server: its id and name, its path, the path without the
 * location's type (the surrogate path shown to users), the id of the directory holding it and
 * its object type.
 */
public class ServerItem implements Serializable {
	/**
	 * Java serialization reads older copies as long as this id stays the same. Change it only when
	 * old data must be rejected.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String path;
	private String typelessSurrogatePath;
	/**
	 * Compared with another item's id. Nothing here checks that such an item exists.
	 */
	private String parentId;
	/**
	 * Free text, not an enum, so any string is kept as given.
	 */
	private String objectType;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public String getTypelessSurrogatePath() {
		return typelessSurrogatePath;
	}
	public void setTypelessSurrogatePath(String typelessSurrogatePath) {
		this.typelessSurrogatePath = typelessSurrogatePath;
	}
	public String getParentId() {
		return parentId;
	}
	public void setParentId(String parentId) {
		this.parentId = parentId;
	}
	public String getObjectType() {
		return objectType;
	}
	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}

	@Override
	public String toString() {
		return Utils.toLogString(this);
	}
}
