/*
 * Represents a modeling system with its identity, source and export details, and its entity
 * sections, on top of SecuredMipEntityBase, which supplies getId and the time conversion helpers.
 * The export time is kept as a java.sql.Timestamp. It is exposed to JSON as a string through
 * getExportedTimeStamp and setExportedTimeStamp, which convert with the inherited getTimeString
 * and getTimeFromString. The JsonPropertyOrder annotation fixes the order in which the JSON fields
 * are written.
 */
package com.ralnoro.risk.modimp.services.modelingsystem.reps;

import com.ralnoro.risk.modimp.rest.reps.SecuredMipEntityBase;

import java.sql.Timestamp;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonPropertyOrder;

/**
 * Modeling System Representation
 */
@JsonPropertyOrder({ "id", "name", "version", "description", "label", "sourceWorkGroupName", "sourceServerName", "sourceMipRelease", "exportedBy", "exportedByName", "exportedTimeStamp", "modifiedTimeStamp", "entities", "links" })
public class ModelingSystemRep extends SecuredMipEntityBase {

	public static final String MEDIA_TYPE = "application/vnd.sas.modimp.rest.modeling.system";
	
	// Length limits for name, version and description. The setters in this class store values as
	// given and do not apply these limits.
	public static final int NAME_MAX_LENGTH = 32;
	public static final int VERSION_MAX_LENGTH = 32;
	public static final int DESCRIPTION_MAX_LENGTH = 1024;
	
	private String name;
	private String version;
	private String description;
	private String label; 
	private String sourceWorkGroupName; 
	private String sourceServerName;
	private String sourceMipRelease;
	private String sourceSystem;
	private String exportedBy;
	private String exportedByName; 
	private java.sql.Timestamp exportedTime; 
	private ModelingSystemEntitiesRep entities;

	// These flags are Boolean wrappers rather than primitives, so each can also be null when it
	// was never set. Callers that unbox isLoaded or isPublished must handle that case.
	private Boolean loaded;
	private Boolean published;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	public String getSourceWorkGroupName() {
		return sourceWorkGroupName;
	}

	public void setSourceWorkGroupName(String sourceWorkGroupName) {
		this.sourceWorkGroupName = sourceWorkGroupName;
	}

	public String getSourceServerName() {
		return sourceServerName;
	}

	public void setSourceServerName(String sourceServerName) {
		this.sourceServerName = sourceServerName;
	}

	public String getSourceMipRelease() {
		return sourceMipRelease;
	}

	public void setSourceMipRelease(String sourceMipRelease) {
		this.sourceMipRelease = sourceMipRelease;
	}
	
	public String getSourceSystem() {
		return sourceSystem;
	}

	public void setSourceSystem(String sourceSystem) {
		this.sourceSystem = sourceSystem;
	}

	public String getExportedBy() {
		return exportedBy;
	}

	public void setExportedBy(String exportedBy) {
		this.exportedBy = exportedBy;
	}

	public String getExportedByName() {
		return exportedByName;
	}

	public void setExportedByName(String exportedByName) {
		this.exportedByName = exportedByName;
	}

	// Hidden from JSON so that the export time is written only in its string form, by
	// getExportedTimeStamp.
	@JsonIgnore
	public java.sql.Timestamp getExportedTime() {
		return exportedTime;
	}

	public void setExportedTime(java.sql.Timestamp exportedTime) {
		this.exportedTime = exportedTime;
	}

	public String getExportedTimeStamp() {
		return getTimeString(this.exportedTime);
	}

	// Parses the string with the inherited getTimeFromString and replaces exportedTime. This
	// setter and setExportedTime therefore write the same field.
	public void setExportedTimeStamp(String timestamp) {
		this.exportedTime = getTimeFromString(timestamp);
	}

	public ModelingSystemEntitiesRep getEntities() {
		return entities;
	}

	public void setEntities(ModelingSystemEntitiesRep modelingSystemEntities) {
		this.entities = modelingSystemEntities;
	}

	public Boolean isLoaded() {
		return loaded;
	}

	public void setLoaded(Boolean loaded) {
		this.loaded = loaded;
	}

	public Boolean isPublished() {
		return published;
	}

	public void setPublished(Boolean published) {
		this.published = published;
	}

	// Includes only id, name and version, leaving out the source details and the entities.
	@Override
	public String toString() {
		return "ModelingSystemRep [id=" + getId() + ", name=" + name + ", version=" + version + "]";
	}
}
