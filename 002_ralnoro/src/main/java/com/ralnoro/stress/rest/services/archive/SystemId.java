/*
 * Pairs a type name with an id that is unique only within that type, identifying an object across
 * all types. It serves as a map key, so equality and hash both use the two parts.
 */
package com.ralnoro.stress.rest.services.archive;

import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.util.Utils;

public class SystemId {
	public SystemId() {
	}

	public SystemId(String type, int id) {
		if (type == null) {
			throw new IllegalArgumentException("Can't create a SystemId with a null type.");
		}
		this.type = type;
		this.id = id;
	}

	/**
	 * Uses the enum constant's name, which is the same string ObjsToArchive builds its keys from.
	 */
	public SystemId(ObjectType otype, int id) {
		this(otype.name(), id);
	}
	
	
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String type;
	public int id;

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof SystemId)) {
			return false;
		}
		SystemId that = (SystemId) o;
		return this.id == that.id && this.type.equals(that.type);
	}

	@Override
	public int hashCode() {
		return id + type.hashCode();
	}

	@Override
	public String toString() {
		return Utils.toLogString(this);
	}

}
