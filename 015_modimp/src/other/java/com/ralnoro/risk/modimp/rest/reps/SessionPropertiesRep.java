package com.ralnoro.risk.modimp.rest.reps;

import com.ralnoro.commons.rest.links.Link;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/**
 * Represents a user session
 *
 */
@ApiModel(description = "User session")
public class SessionPropertiesRep
{
    /**
     * Media type version stamped into every new instance through the version field.
     */
    public static final int API_VERSION = 1;

    /**
     * Vendor media type; MEDIA_TYPE_JSON adds the "+json" suffix.
     */
    public static final String MEDIA_TYPE = "application/vnd.sas.modimp.session";

    public static final String MEDIA_TYPE_JSON = MEDIA_TYPE + "+json";

    /**
     * Unlike the other representations this field has no getter or setter in this class, so it is
     * not reachable through accessors.
     */
    @ApiModelProperty("Media type version. Supported values in the set {1}.")
    private Integer version = API_VERSION;

    @ApiModelProperty(value = "User name", required = true)
    private String userName;

    @ApiModelProperty(value = "User display name", required = true, readOnly = true)
    private String userDisplayName;

    /**
     * Active work group for the session, separate from the full list in workGroups.
     */
    @ApiModelProperty(value = "Current work group", required = true)
    private WorkGroupRep currentWorkGroup;

    @ApiModelProperty(value = "List of current user's work groups")
    private List<WorkGroupRep> workGroups;

    @ApiModelProperty(value = "Links", readOnly = true)
    private List<Link> links;

    /**
     * @return the userName
     */
    public String getUserName()
    {
        return userName;
    }

    /**
     * @param userName the userName to set
     */
    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    /**
     * @return the userDisplayName
     */
    public String getUserDisplayName()
    {
        return userDisplayName;
    }

    /**
     * @param userDisplayName the userDisplayName to set
     */
    public void setUserDisplayName(String userDisplayName)
    {
        this.userDisplayName = userDisplayName;
    }

    /**
     * @return the currentWorkGroup
     */
    public WorkGroupRep getCurrentWorkGroup()
    {
        return currentWorkGroup;
    }

    /**
     * @param currentWorkGroup the currentWorkGroup to set
     */
    public void setCurrentWorkGroup(WorkGroupRep currentWorkGroup)
    {
        this.currentWorkGroup = currentWorkGroup;
    }

    /**
     * @return the workGroups
     */
    public List<WorkGroupRep> getWorkGroups()
    {
        return workGroups;
    }

    /**
     * @param workGroups the workGroups to set
     */
    public void setWorkGroups(List<WorkGroupRep> workGroups)
    {
        this.workGroups = workGroups;
    }

    /**
     * @return the links
     */
    public List<Link> getLinks()
    {
        return links;
    }

    /**
     * @param links the links to set
     */
    public void setLinks(List<Link> links)
    {
        this.links = links;
    }
}
