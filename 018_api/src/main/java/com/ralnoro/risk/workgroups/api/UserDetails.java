package com.ralnoro.risk.workgroups.api;

import com.ralnoro.risk.workgroups.api.base.GroupContainer;
import com.ralnoro.risk.workgroups.api.base.ListUtils;
import com.ralnoro.risk.workgroups.api.base.MediaTypeEnabled;
import com.ralnoro.risk.workgroups.api.base.UserSummaryAttributes;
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
 * Model class that provides information for details of a user as it relates to Work Groups.  Contains the groups
 * to which the user is assigned.
 * <p>
 *  The media type for this class is: {@value MEDIA_TYPE} (ignores the version in the media type).
 * </p>
 */
@JsonDeserialize( using = UserDetailsDeserializer.class )
@JsonSerialize( using = UserDetailsSerializer.class )
@ApiModel( description = "The details of a user assigned to risk work groups.  Contains the groups to which the user is assigned." )
public class UserDetails extends UserSummaryAttributes implements GroupContainer, MediaTypeEnabled {

    /**
     * Version used by the no-argument constructor, giving
     * "application/vnd.sas.risk.work.group.current.user.detail+json;version=2".
     */
    private static final int API_VERSION = 2;

    /**
     * Media type (ignores the version) for this class = {@value MEDIA_TYPE}.
     */
    public static final String MEDIA_TYPE      = "application/vnd.sas.risk.work.group.current.user.detail";

    /**
     * Media type for JSON format ignores the version.
     */
    public static final String MEDIA_TYPE_JSON = MEDIA_TYPE + "+json";

    /**
     * Media type for the JSON format, including the version.
     */
    public static final String MEDIA_TYPE_JSON_W_VERSION = MEDIA_TYPE_JSON + ";version=" + API_VERSION;

    @ApiModelProperty( value = "The work groups to which a user has been assigned.", required = false)
    protected List<UserDetailsWorkGroup> groups = new ArrayList<UserDetailsWorkGroup>();

    /**
     * Not serialized; changes only through setMediaType.
     */
    @JsonIgnore
    @ApiModelProperty( hidden = true )
    protected String specifiedMediaType =  MEDIA_TYPE;

    public UserDetails(){
        super(API_VERSION);
    }

    public UserDetails(int version) {
        super(version);
    }


    /**
     * Returns the live list, which may be null after setGroups(null); use getGroups(true) when a
     * list is required.
     */
    public List<UserDetailsWorkGroup> getGroups() {
        return groups;
    }

    public void setGroups(List<UserDetailsWorkGroup> groups) {
        this.groups = groups;
    }

    @Override
    @JsonIgnore
    public String getMediaType() {
        return this.specifiedMediaType;
    }

    @Override
    @JsonIgnore
    public void setMediaType( String mediaType ) {
        // Null or blank input falls back to MEDIA_TYPE, and the version is then parsed from the
        // stored value.
        this.specifiedMediaType = ( mediaType == null || mediaType.trim().length() == 0 ) ? MEDIA_TYPE : mediaType;
        setVersionFromMediaType( this.specifiedMediaType );
    }

    /**
     * Returns the collection of groups.
     * @param init if true then initializes the list if it is null.
     * @return the collection of groups.  Note this can be null if {@code init} is false, and the collection is null.
     */
    @JsonIgnore
    protected List<UserDetailsWorkGroup> getGroups(boolean init){
        
        // Initializes only on request, so read-only paths leave a null list unchanged.
        if (this.groups == null && init)
        {
            this.groups = new ArrayList<UserDetailsWorkGroup>();
        }

        return this.groups;
    }

    @JsonIgnore
    @Override
    public void addGroup( WorkGroupDetailAttributes group ) {
        // Groups of any other subtype are dropped silently instead of failing the cast.
        if ( group == null || !( group instanceof UserDetailsWorkGroup ) ) return;

        List<UserDetailsWorkGroup> groups = getGroups(true);
        groups.add((UserDetailsWorkGroup)group);
    }

    @JsonIgnore
    @Override
    public boolean removeGroup( WorkGroupDetailAttributes group ) {
        List<UserDetailsWorkGroup> groups = getGroups();

        // A null or empty list returns false before the argument is examined.
        if ( isEmpty(groups) ) return false;

        if (group == null || !( group instanceof UserDetailsWorkGroup))
        {
            return false;
        }

        return groups.remove(group);
    }

    @JsonIgnore
    @Override
    public WorkGroupDetailAttributes getGroup( String nameOrId ) {
        // Searches a copied list; a null or empty group list gives no match.
        return (WorkGroupDetailAttributes)ListUtils.findItem173( getGroupIterator(), nameOrId, true, true);
    }

    @JsonIgnore
    @Override
    public String[] getGroupNames() {
        return ListUtils.getNamesOrIds173( getGroupIterator(), true );
    }

    @JsonIgnore
    @Override
    public WorkGroupDetailAttributes createGroupInstance() {
        return new UserDetailsWorkGroup();
    }

    @JsonIgnore
    @Override
    public Iterator<WorkGroupDetailAttributes> getGroupIterator() {
        // Copies into a list of the interface type for the return signature; changes made through
        // the iterator do not reach groups.
        List<UserDetailsWorkGroup> groups = getGroups();
        List<WorkGroupDetailAttributes> wgroups = new ArrayList<WorkGroupDetailAttributes>();

        if ( isEmpty( groups ) )
        {
            return wgroups.iterator();
        }

        wgroups.addAll(groups);
        return wgroups.iterator();
    }

}
