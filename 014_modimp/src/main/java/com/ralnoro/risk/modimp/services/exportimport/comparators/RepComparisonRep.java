/*
 * JSON representation of one comparison result, carrying a comment, a list of conflict strings and
 * a media-type version that starts at API_VERSION. The two @JsonIgnore methods change the object
 * without being mapped as JSON properties.
 */
package com.ralnoro.risk.modimp.services.exportimport.comparators;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

@ApiModel(description = "Modeling system comparison item")
public class RepComparisonRep {

	public static final int API_VERSION = 1;

	public static final String MEDIA_TYPE = "application/vnd.sas.risk.modimp.modeling.system.comparison";

	public static final String MEDIA_TYPE_JSON = MEDIA_TYPE + "+json";

	/* Begin Swagger documentation */
	@ApiModelProperty(value = "Media type version. Supported values in the set {1}.", readOnly = true)
	/* End Swagger documentation */
	private Integer version= API_VERSION;

	@ApiModelProperty(value ="Comparison comment")
	private String comment;

	@ApiModelProperty(value ="Conflicts")
	private List<String> conflicts = new ArrayList<>();
	
	/**
	 * Has no getter or setter, so Jackson's default mapping leaves it out; it only records whether
	 * modifyComment has already run.
	 */
	private boolean compareCommentModified;
	
	public RepComparisonRep() {}
	
	public RepComparisonRep(String comment) {
		this.comment = comment;
	}
	
	public RepComparisonRep(String comment, List<String> conflicts) {
		this.comment = comment;
		this.conflicts = conflicts;
	}

	public String getComment() {
		return comment;
	}
	
	public void setComment(String comment) {
		this.comment = comment;
	}
	
	public List<String> getConflicts() {
		return conflicts;
	}
	
	public void setConflicts(List<String> conflicts) {
		this.conflicts = conflicts;
	}
	
	/**
	 * Appends to whatever list was last supplied, so a list passed to the constructor or to
	 * setConflicts is changed in place.
	 */
	@JsonIgnore
	public void addConflict(String conflict) {
		this.conflicts.add(conflict);
	}
	
	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	/**
	 * Only the first call replaces the comment and later calls are ignored, while setComment still
	 * overwrites it at any time.
	 */
	@JsonIgnore
	public void modifyComment(String newComment) 
	{
		if (!this.compareCommentModified) {
			this.comment = newComment;
			this.compareCommentModified = true;
		}
	}

}
