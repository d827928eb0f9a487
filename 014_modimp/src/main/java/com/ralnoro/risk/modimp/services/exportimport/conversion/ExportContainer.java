package com.ralnoro.risk.modimp.services.exportimport.conversion;

import java.util.Collection;

/**
 * Holds one export batch: a marker, the entity class name, and the entities themselves. All fields
 * are protected and there are no setters, so only subclasses or same-package code can fill it.
 */
public class ExportContainer<T> {
	
	protected ExportMarker			exportMarker;
	protected String				className;
	protected Collection<T>			exports;
		
	/**
	 * @return the collection of entities for the export
	 */
	public Collection<T> getExports() {
		return this.exports;
	}

	/**
	 * @return the {@link ExportMarker}
	 */
	public ExportMarker getExportMarker() {
		return this.exportMarker;
	}
	
	/**
	 * @return the class name of the T entities (as String) 
	 */
	public String getClassName() {
		return this.className;
	}

	//--------------------------------------------------------
	// Object
	//--------------------------------------------------------

	@Override
	public String toString() {
		// The exports collection is left out of the text, so it stays short even for large
		// exports.
		return "ExportContainer [exportMarker=" + this.exportMarker + ", className=" + this.className + "]";
	}
}
