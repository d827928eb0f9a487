package com.ralnoro.risk.workgroups.api;

import com.ralnoro.risk.workgroups.api.base.GroupContainer;
import com.ralnoro.risk.workgroups.api.base.ListUtils;
import com.ralnoro.risk.workgroups.api.base.MediaTypeEnabled;
import com.ralnoro.risk.workgroups.api.base.SolutionSummaryAttributes;
import com.ralnoro.risk.workgroups.api.base.WorkGroupDetailAttributes;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Model class the provides the details of the solution.  Contains the groups to which the solution is assigned.
 *<p>
 *  The media type for this class is: {@value MEDIA_TYPE} (ignores the version in the media type).
 *</p>
 */
@JsonDeserialize( using = SolutionDetailsDeserializer.class )
@JsonSerialize( using = SolutionDetailsSerializer.class )
@ApiModel( description = "The details for a solution.  Contains the groups to which this solution is associated." )
public class SolutionDetails extends SolutionSummaryAttributes implements GroupContainer, MediaTypeEnabled {

    /**
     * Version passed to the superclass by the no-argument constructor and appended to
     * MEDIA_TYPE_JSON_W_VERSION, giving
     * "application/vnd.sas.risk.work.group.solution.detail+json;version=2".
     */
    private static final int API_VERSION = 2;

    /**
     * Media type (ignores the version) for this class = {@value MEDIA_TYPE}.
     */
    public static final String MEDIA_TYPE      = "application/vnd.sas.risk.work.group.solution.detail";

    /**
     * Media type for JSON format ignores the version.
     */
    public static final String MEDIA_TYPE_JSON = MEDIA_TYPE + "+json";

    /**
     * Media type for the JSON format, including the version.
     */
    public static final String MEDIA_TYPE_JSON_W_VERSION = MEDIA_TYPE_JSON + ";version=" + API_VERSION;

    /**
     * Starts as the unversioned media type and is excluded from JSON, so it only changes through
     * setMediaType.
     */
    @JsonIgnore
    @ApiModelProperty( hidden = true )
    protected String specifiedMediaType =  MEDIA_TYPE;

    @ApiModelProperty( value = "Risk Work Groups to which this solution is assigned.", required = true )
    protected List<SolutionDetailsGroup> groups = new ArrayList<SolutionDetailsGroup>();

    /**
     * Returns the live list, which can be null after setGroups(null); callers that need a list
     * should use getGroups(true).
     */
    public List<SolutionDetailsGroup> getGroups() {
        return groups;
    }

    public void setGroups(List<SolutionDetailsGroup> groups) {
        this.groups = groups;
    }

    public SolutionDetails() {
        super(API_VERSION);
    }

    public SolutionDetails(int version) {
        super(version);
    }

    @Override
    @JsonIgnore
    public String getMediaType() {
        return this.specifiedMediaType;
    }

    @Override
    @JsonIgnore
    public void setMediaType( String mediaType ) {
        // A null, empty or blank value falls back to MEDIA_TYPE, so the stored type is never
        // blank; the version is then parsed from whatever was stored.
        this.specifiedMediaType = ( mediaType == null || mediaType.trim().length() == 0 ) ? MEDIA_TYPE : mediaType;
        setVersionFromMediaType( this.specifiedMediaType );
    }

    /**
     * Returns the collection of groups.
     * @param init if true then initializes the list if it is null.
     * @return the collection of groups.  Note this can be null if {@code init} is false, and the collection is null.
     */
    @JsonIgnore
    protected List<SolutionDetailsGroup> getGroups(boolean init){
        // Creates the list only when asked, so read-only callers never replace a null list.
        if (this.groups == null && init)
        {
            this.groups = new ArrayList<SolutionDetailsGroup>();
        }

        return this.groups;
    }

    @JsonIgnore    
    @Override
    public void addGroup( WorkGroupDetailAttributes group ) {
        // Only SolutionDetailsGroup instances are kept; any other WorkGroupDetailAttributes is
        // dropped silently rather than failing the cast below.
        if ( group == null || !( group instanceof SolutionDetailsGroup ) ) return;

        List<SolutionDetailsGroup> groups = getGroups(true);
        groups.add((SolutionDetailsGroup)group);
    }

    @JsonIgnore    
    @Override
    public boolean removeGroup( WorkGroupDetailAttributes group ) {
        List<SolutionDetailsGroup> groups = getGroups();
        // A null or empty list returns false before the type check, so removing from an empty
        // container never throws.
        if ( isEmpty(groups) ) return false;

        if ( group == null || !( group instanceof SolutionDetailsGroup ) )
        {
            return false;
        }

        return groups.remove(group);
    }

    @JsonIgnore    
    @Override
    public WorkGroupDetailAttributes getGroup( String nameOrId ) {
        // Searches a copy from getGroupIterator, so an empty or null list simply yields no match.
        return (WorkGroupDetailAttributes)ListUtils.findItem173(getGroupIterator(), nameOrId, true, true);
    }

    @JsonIgnore    
    @Override
    public String[] getGroupNames() {
        return ListUtils.getNamesOrIds173( getGroupIterator(), true );
    }

    @JsonIgnore
    @Override
    public WorkGroupDetailAttributes createGroupInstance() {
        return new SolutionDetailsGroup();
    }

    @JsonIgnore
    @Override
    public Iterator<WorkGroupDetailAttributes> getGroupIterator() {
        // Copies into a list of the interface type because List of SolutionDetailsGroup cannot be
        // returned as an Iterator of WorkGroupDetailAttributes; the copy also means removing
        // through the iterator does not change groups.
        List<SolutionDetailsGroup> groups = getGroups();
        List<WorkGroupDetailAttributes> wgroups = new ArrayList<WorkGroupDetailAttributes>();

        if ( isEmpty( groups ) )
        {
            return wgroups.iterator();
        }

        wgroups.addAll(groups);
        return wgroups.iterator();
    }

}
