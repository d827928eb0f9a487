/*
 * A run instance's status representation that Jackson serializes to JSON. Only id, execution
 * status, its name and progress text, the error message and the links are written; the fields and
 * getters marked JsonIgnore stay internal to the server. It implements SecurityObject by exposing
 * the creator through getCreatedBy.
 */
package com.ralnoro.risk.modimp.rest.reps;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.risk.modimp.services.runinstance.reps.ExecutionStatus;
import com.ralnoro.risk.modimp.domain.RunInstErrorType;
import com.ralnoro.risk.modinv.rest.reps.SecurityObject;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

public class RunInstanceStatusRep implements SecurityObject {

	/**
	 * Media type identifying this representation in REST responses.
	 */
	public static final String RUN_INSTANCE_STATUS_MEDIA_TYPE = "application/vnd.sas.modimp.rest.run.instance.status"; //$NON-NLS-1$
	
	private int id;
	private ExecutionStatus executionStatus;
	private String executionStatusName;
	private String executionProgress;
	@JsonIgnore
	private String executionProgressKey;
	private RunInstErrorType errorType;
	private String errorMessage;
	
	@JsonIgnore
	private String systemJobID;
	@JsonIgnore
	private String createdBy;
	@JsonIgnore
	private boolean genCodeOnly;
	@JsonIgnore
	private String name;

	/**
	 * The field itself is excluded from JSON and from Java serialization. Links are written
	 * through getLinks, which carries the JsonProperty annotation. The list starts empty, not
	 * null.
	 */
	@JsonIgnore
	private transient List<Link> _links = new ArrayList<>();

	public int getId () {
		return id;
	}

	public void setId ( int id ) {
		this.id = id;
	}

	@JsonIgnore
	public String getSystemJobID () {
		return systemJobID;
	}

	public void setSystemJobID(String systemJobID){
		this.systemJobID = systemJobID;
	}

	/**
	 * Implements SecurityObject; it is hidden from JSON like the createdBy field.
	 */
	@JsonIgnore
	@Override
	public String getCreatedBy () {
		return createdBy;
	}

	@JsonIgnore
	public boolean isGenCodeOnly () {
		return genCodeOnly;
	}

	public void setGenCodeOnly ( boolean genCodeOnly ) {
		this.genCodeOnly = genCodeOnly;
	}

	@JsonIgnore
	public String getName () {
		return name;
	}

	public void setName ( String name ) {
		this.name = name;
	}

	public void setCreatedBy(String createdBy){
		this.createdBy = createdBy;
	}

	public ExecutionStatus getExecutionStatus () {
		return executionStatus;
	}

	/**
	 * Requires executionStatus to be set first; a null status makes name() throw
	 * NullPointerException.
	 */
	@JsonIgnore
	public String getExecutionStatusCode () {
		return executionStatus.name();
	}

	public void setExecutionStatus ( ExecutionStatus executionStatus ) {
		this.executionStatus = executionStatus;
	}

	public String getExecutionStatusName () {
		return executionStatusName;
	}

	public void setExecutionStatusName ( String executionStatusName ) {
		this.executionStatusName = executionStatusName;
	}

	public String getExecutionProgress () {
		return executionProgress;
	}

	public void setExecutionProgress ( String executionProgress ) {
		this.executionProgress = executionProgress;
	}

	@JsonIgnore
	public String getExecutionProgressKey () {
		return executionProgressKey;
	}

	@JsonIgnore
	public void setExecutionProgressKey ( String executionProgressKey ) {
		this.executionProgressKey = executionProgressKey;
	}

	@JsonIgnore
	public RunInstErrorType getErrorType () {
		return errorType;
	}

	public void setErrorType ( RunInstErrorType errorType ) {
		this.errorType = errorType;
	}

	public String getErrorMessage () {
		return errorMessage;
	}

	public void setErrorMessage ( String errorMessage ) {
		this.errorMessage = errorMessage;
	}
	/**
	 * Stores the caller's list directly, so later changes to that list show up here.
	 */
	public void setLinks ( List<Link> links ) {
		this._links = links;
	}
	
	/**
	 * A null Links argument sets _links to null, replacing the default empty list. Otherwise it
	 * takes the list that Links holds.
	 */
	@JsonIgnore
	public void setLinks ( Links links ) {
		this._links =  links==null?null:links.getLinks();
	}

	/**
	 * Returns the stored list itself, which may be null after setLinks.
	 */
	@JsonProperty
	public List<Link> getLinks () {
		return this._links;
	}

}
