/*
 * Summarizes a modeling system found in an export package: name, version, source and exporter
 * details, a loaded flag and a summary of what the package contains. buildContentSummary fills
 * that summary from a map of exported entity collections keyed by ExportDataType.
 * hasValidModelingSystem then checks that the name, the version and the summary are all present.
 * The export time is stored as a java.sql.Timestamp and crosses JSON only as a formatted string,
 * while the raw bytes are kept out of JSON and links are written through getLinks.
 */
package com.ralnoro.risk.modimp.services.modelingsystem.reps;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.risk.modimp.services.exportimport.ExportDataType;
import com.ralnoro.risk.modimp.services.exportimport.ModelingSystemContentSummary;
import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelRep;
import com.ralnoro.risk.modimp.services.modelgroupmap.reps.ModelGroupMapRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonPropertyOrder;
import org.springframework.util.StringUtils;

/**
 * Modeling System Summary Representation
 */
@JsonPropertyOrder({ "name", "version", "exportName", 
	"description", "sourceMIPRelease", "sourceWorkgroup", "sourceServerName", "exportUserId", 
	"exportUserName", "exportDateTimeStamp", "loaded",
	"contentSummary", "links" })
public class ModelingSystemSummaryRep {

	public static final String IMPORT_MODELING_SYSTEM_MEDIA_TYPE = "application/vnd.sas.modimp.rest.import.modelingsystem";

	private String name;
	private String version;
	private String description;
	private String label;
	private String sourceWorkgroup;
	private String sourceServerName;
	// Starts with a fixed release string that neither constructor changes; only
	// setSourceMIPRelease replaces it.
	private String sourceMIPRelease = "2.3";
	private String sourceSystem;
	private String exportUserId;
	private String exportUserName;
	private Timestamp exportDateTime;
	// A primitive, so it reads false until it is set and can never be null.
	private boolean loaded;
	private ModelingSystemContentSummary contentSummary;

	private String exportName;
	private byte[] rawData;

	public ModelingSystemSummaryRep() {

	}

	// Leaves contentSummary null, so hasValidModelingSystem returns false until a summary is built
	// or set.
	public ModelingSystemSummaryRep(String name, String version, String description) {
		this.name = name;
		this.version = version;
		this.description = description;
	}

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

	public String getSourceWorkgroup() {
		return sourceWorkgroup;
	}

	public void setSourceWorkgroup(String sourceWorkgroup) {
		this.sourceWorkgroup = sourceWorkgroup;
	}

	public String getSourceServerName() {
		return sourceServerName;
	}

	public void setSourceServerName(String sourceServerName) {
		this.sourceServerName = sourceServerName;
	}

	public String getSourceMIPRelease() {
		return sourceMIPRelease;
	}

	public void setSourceMIPRelease(String sourceMIPRelease) {
		this.sourceMIPRelease = sourceMIPRelease;
	}

	public String getSourceSystem() {
		return sourceSystem;
	}

	public void setSourceSystem(String sourceSystem) {
		this.sourceSystem = sourceSystem;
	}

	public String getExportUserId() {
		return exportUserId;
	}

	public void setExportUserId(String exportUserId) {
		this.exportUserId = exportUserId;
	}

	public String getExportUserName() {
		return exportUserName;
	}

	public void setExportUserName(String exportUserName) {
		this.exportUserName = exportUserName;
	}

	// Formats the stored time with the commons Timestamp helper. When no time is set it returns
	// null rather than an empty string.
	public String getExportDateTimeStamp() {
		if (exportDateTime != null) {
			return com.ralnoro.commons.rest.util.Timestamp.timestamp(exportDateTime);
		}

		return null;
	}

	// Parses the string to a date-time and keeps its milliseconds in a java.sql.Timestamp. A null
	// string clears the stored time, and getExportDateTimeStamp then returns null.
	public void setExportDateTimeStamp(String exportDateTime) {
		this.exportDateTime = (exportDateTime != null ? new Timestamp(
				com.ralnoro.commons.rest.util.Timestamp.parseTimestampAsDateTime(exportDateTime).getMillis()) : null);
	}
	
	@JsonIgnore
	public Timestamp getExportDateTime() {
		return exportDateTime;
	}

	public void setExportDateTime(Timestamp exportDateTime) {
		this.exportDateTime = exportDateTime;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	public ModelingSystemContentSummary getContentSummary() {
		return contentSummary;
	}

	public void setContentSummary(ModelingSystemContentSummary contentSummary) {
		this.contentSummary = contentSummary;
	}

	// Always replaces any earlier summary with a new one, then copies only the entity kinds whose
	// key is present in the map. A key mapped to null is passed on as null, a null map fails on
	// the first containsKey, and an empty map still yields a non-null summary. The casts are
	// unchecked, so the element type of each collection is not verified here.
	public void buildContentSummary(Map<ExportDataType, Collection<?>> exportEntityMap) {
		contentSummary = new ModelingSystemContentSummary();

		if (exportEntityMap.containsKey(ExportDataType.modelGroupMap)) {
			contentSummary.setFromModelGroupMapReps((Collection<ModelGroupMapRep>) exportEntityMap
					.get(ExportDataType.modelGroupMap));
		}
		if (exportEntityMap.containsKey(ExportDataType.modelGroup)) {
			contentSummary.setFromModelGroupReps((Collection<ModelGroupRep>) exportEntityMap
					.get(ExportDataType.modelGroup));
		}
		if (exportEntityMap.containsKey(ExportDataType.model)) {
			contentSummary.setFromModelReps((Collection<ModelRep>) exportEntityMap.get(ExportDataType.model));
		}
		// Post-process methods, pre- and post-execution programs and mitigation methods all arrive
		// as MipProgramRep collections. They are told apart only by their map key.
		if (exportEntityMap.containsKey(ExportDataType.postProcessMethod)) {
			contentSummary.setFromPostprocessMethodProgramReps((Collection<MipProgramRep>) exportEntityMap
					.get(ExportDataType.postProcessMethod));
		}
		if (exportEntityMap.containsKey(ExportDataType.preExecutionProgram)) {
			contentSummary.setFromPreExecutionProgramReps((Collection<MipProgramRep>) exportEntityMap
					.get(ExportDataType.preExecutionProgram));
		}
		if (exportEntityMap.containsKey(ExportDataType.postExecutionProgram)) {
			contentSummary.setFromPostExecutionProgramReps((Collection<MipProgramRep>) exportEntityMap
					.get(ExportDataType.postExecutionProgram));
		}
		if (exportEntityMap.containsKey(ExportDataType.mitigationMap)) {
			contentSummary.setFromMitigationMapReps((Collection<MitigationMapRep>) exportEntityMap
					.get(ExportDataType.mitigationMap));
		}
		if (exportEntityMap.containsKey(ExportDataType.mitigationMethod)) {
			contentSummary.setFromMitigationMethodProgramReps((Collection<MipProgramRep>) exportEntityMap
					.get(ExportDataType.mitigationMethod));
		}
	}

	@JsonIgnore
	public boolean hasValidModelingSystem() {
		// Spring's isEmpty treats null and "" as empty but accepts whitespace. For example, a
		// version of " " with a name and a summary set still returns true.
		if (StringUtils.isEmpty(name)) {
			return false;
		}
		if (StringUtils.isEmpty(version)) {
			return false;
		}
		if (contentSummary == null) {
			return false;
		}

		return true;
	}

	// Marked transient and JsonIgnore, so the list reaches JSON only through the annotated
	// getLinks. It starts empty, so getLinks stays non-null until a setter assigns null.
	@JsonIgnore
	private transient List<Link> _links = new ArrayList<Link>();

	public void setLinks(List<Link> links) {
		_links = links;
	}

	@JsonIgnore
	public void setLinks(Links links) {
		_links = (links == null ? null : links.getLinks());
	}

	@JsonProperty
	public List<Link> getLinks() {
		return _links;
	}

	public String getExportName() {
		return exportName;
	}

	public void setExportName(String exportName) {
		this.exportName = exportName;
	}

	// The getter carries JsonIgnore so that the byte array is not written to JSON.
	@JsonIgnore
	public byte[] getRawData() {
		return rawData;
	}

	public void setRawData(byte[] rawData) {
		this.rawData = rawData;
	}

}
