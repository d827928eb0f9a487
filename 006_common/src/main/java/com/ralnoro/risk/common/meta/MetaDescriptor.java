package com.ralnoro.risk.common.meta;

/**
 * Describes a metadata object by its name, its metadata path and a description.
 */
public class MetaDescriptor {

	private final String _name;
	private final String _path;
	private final String _description;

	public MetaDescriptor(String name, String path, String description) {
		_name = name;
		_path = path;
		_description = description;
	}

	public String getName() {
		return _name;
	}

	public String getPath() {
		return _path;
	}

	public String getDescription() {
		return _description;
	}

	/**
	 * The description is left out, so two descriptors that differ only there print the same.
	 */
	public String toString() {
		return "[" + _name + ", " + _path + "]";
	}
}
