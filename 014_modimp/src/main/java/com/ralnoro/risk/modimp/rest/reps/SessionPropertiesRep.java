package com.ralnoro.risk.modimp.rest.reps;

import com.ralnoro.commons.rest.links.Link;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/**
 * Representation of the user session data
 */
@ApiModel(description = "User session")
public class SessionPropertiesRep
{
	/**
	 * Current user, the active work group and the user's other work groups, returned as one
	 * session resource.
	 */
	public static final int API_VERSION = 1;

	public static final String MEDIA_TYPE = "application/vnd.sas.risk.modimp.session";

	public static final String MEDIA_TYPE_JSON = MEDIA_TYPE + "+json";

	@ApiModelProperty("Media type version. Supported values in the set {" + API_VERSION + "}.")
	private Integer version = API_VERSION;

	/**
	 * The version field has no accessors here, so serialisation depends on field access.
	 */
	@ApiModelProperty(value = "User name", required = true)
	private String userName;

	@ApiModelProperty(value = "User display name", required = true, readOnly = true)
	private String userDisplayName;

	/**
	 * The current work group is one object and the workGroups list is separate. Nothing in this
	 * class keeps the two consistent.
	 */
	@ApiModelProperty(value = "Current work group", required = true)
	private WorkGroupRep currentWorkGroup;

	@ApiModelProperty("List of current user's work groups")
	private List<WorkGroupRep> workGroups;

	/**
	 * Null until it is set. Callers must not assume an empty list.
	 */
	@ApiModelProperty(value = "Links", readOnly = true)
	private List<Link> links;

	/**
	 * Get the user name.
	 *
	 * @return String user name.
	 */
	public String getUserName()
	{
		return userName;
	}

	/**
	 * Set the user name.
	 *
	 * @param userName String user name to set.
	 */
	public void setUserName(String userName)
	{
		this.userName = userName;
	}
	
	/**
	 * Get the user display name.
	 *
	 * @return String user display name.
	 */
	public String getUserDisplayName()
	{
		return userDisplayName;
	}

	/**
	 * Set the user display name.
	 *
	 * @param userDisplayName String user display name to set.
	 */
	public void setUserDisplayName(String userDisplayName)
	{
		this.userDisplayName = userDisplayName;
	}

	public WorkGroupRep getCurrentWorkGroup()
	{
		return currentWorkGroup;
	}

	public void setCurrentWorkGroup(WorkGroupRep currentWorkGroup)
	{
		this.currentWorkGroup = currentWorkGroup;
	}

	public List<WorkGroupRep> getWorkGroups()
	{
		return workGroups;
	}

	public void setWorkGroups(List<WorkGroupRep> workGroups)
	{
		this.workGroups = workGroups;
	}

	/**
	 * Get the links.
	 *
	 * @return List of links.
	 */
	public List<Link> getLinks()
	{
		return links;
	}

	/**
	 * Set the links.
	 *
	 * @param links List of Link objects.
	 */
	public void setLinks(List<Link> links)
	{
		this.links = links;
	}
}
