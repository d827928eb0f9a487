package com.ralnoro.risk.workgroups.api;

import com.ralnoro.risk.workgroups.api.base.BaseAttributes;
import com.ralnoro.risk.workgroups.api.base.ListUtils;
import com.ralnoro.risk.workgroups.api.base.LocationDefinition;
import com.ralnoro.risk.workgroups.api.base.UserContainer;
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
 * Model class that provides the details for a group that is assigned to a solution.  Contains the list of users assigned
 * to the group.
 *
 */
@JsonDeserialize( using = SolutionDetailsGroupDeserializer.class )
@JsonSerialize( using = SolutionDetailsGroupSerializer.class )
@ApiModel( description = "The details for a specific group and associated solution.")
public class SolutionDetailsGroup extends WorkGroupDetailAttributes implements UserContainer {

    /**
     * Default version used by the no-argument constructor, which is the one the deserializer
     * calls.
     */
    private static final int API_VERSION = 2;

    @ApiModelProperty( value = "Users that have been assigned to the group associated with this solution.", required = false)
    protected List<UserSummaryAttributes> users = new ArrayList<UserSummaryAttributes>();

    /**
     * Kept out of JSON; the location getters and setters below expose its fields instead.
     */
    @JsonIgnore
    @ApiModelProperty( hidden = true )
    protected LocationDefinition solutionLocationDefinition = new LocationDefinition();


    public SolutionDetailsGroup(){
        super(API_VERSION);
    }

    public SolutionDetailsGroup(int version) {
        super(version);
    }

    /**
     * Returns the location of the solution.
     * @return the location of the solution.
     */
    public LocationDefinition getSolutionLocationDefinition() {
        return solutionLocationDefinition;
    }

    /**
     * Sets the location of the solution.
     * @param location the location of the solution.
     */
    public void setSolutionLocationDefinition( LocationDefinition location ) {
        this.solutionLocationDefinition = location;
    }

    /**
     * Provides the location that the solution is assigned.  If unassigned, this method returns null.
     *
     * @return the location that the solution is assigned.  If unassigned, this method returns null.
     */
    public String getSolutionLocation() {
        // Throws NullPointerException if setSolutionLocationDefinition was given null; the same
        // holds for the other location accessors.
        return getSolutionLocationDefinition().getLocation();
    }

    /**
     * Sets the location name for the solution.
     * @param location the location for the solution.
     */
    public void setSolutionLocation(String location) {
        getSolutionLocationDefinition().setLocation( location );
    }

    /**
     * Provides the location TYPE that the solution is assigned.  If unassigned, this method returns null.
     *
     * @return the location type that the solution is assigned.  If unassigned, this method returns null.
     */
    public String getSolutionLocationType() {
        return getSolutionLocationDefinition().getType();
    }

    /**
     * Sets the location TYPE for the solution.
     * @param type the type for the solution.
     */
    public void setSolutionLocationType(String type) {
        getSolutionLocationDefinition().setType( type );
    }

    /**
     * Returns the grid definition for this solution.
     * @return the grid definition for this solution.
     */
    public String getSolutionGridPath() {
        return getSolutionLocationDefinition().getGridPath();
    }

    /**
     * Sets the grid definition for this solution.
     * @param gridPath the grid definition for this solution.
     */
    public void setSolutionGridPath(String gridPath) {
        getSolutionLocationDefinition().setGridPath( gridPath );
    }

    /**
     * Returns the collection of users.
     * @return the collection of users.
     */
    public List<UserSummaryAttributes> getUsers() {
        // Replaces a null list with an empty one, so getUsers never returns null and callers can
        // add to it directly.
        if ( users == null )
        {
            users = new ArrayList<UserSummaryAttributes>();
        }
        return users;
    }

    /**
     * Sets the list of users.
     * @param users the list of users.
     */
    public void setUsers(List<UserSummaryAttributes> users) {
        this.users = users;
    }

    @JsonIgnore
    @Override
    public void addUser( UserSummaryAttributes user ) {
        // The instanceof test is always true for a non-null argument of this type, so only null is
        // rejected.
        if ( user == null || !( user instanceof UserSummaryAttributes ) ) return;

        getUsers().add( user );
    }

    @JsonIgnore
    @Override
    public boolean removeUser( UserSummaryAttributes user ) {
        List<UserSummaryAttributes> users = getUsers();

        // Empty list is checked first, so removal from an empty group returns false without
        // looking at the argument.
        if ( isEmpty(users) ) return false;

        if (user == null )
        {
            return false;
        }
        return users.remove(user);
    }

    @JsonIgnore
    @Override
    public Iterator<UserSummaryAttributes> getUserIterator() {
        List<UserSummaryAttributes> users = getUsers();
        // Returns an iterator over a copy, so changes made through it do not affect users; the
        // null check is redundant because getUsers never returns null.
        List<UserSummaryAttributes> result = new ArrayList<UserSummaryAttributes>();

        if ( users != null )
        {
            result.addAll( users );
        }
        return result.iterator();
    }

    @JsonIgnore
    @Override
    public UserSummaryAttributes getUser( String nameOrId ) {
        // Lookup runs over the copied user list; the result is cast back, so the list must hold
        // only UserSummaryAttributes.
        BaseAttributes attributes = ListUtils.findItem173(getUserIterator(), nameOrId, true, true);

        return (UserSummaryAttributes)attributes;
    }

    @Deprecated
    @JsonIgnore
    @Override
    public String[] getUserNames() {
        return ListUtils.getNamesOrIds173( getUserIterator(), true );
    }

    @Deprecated
    @JsonIgnore
    @Override
    public UserSummaryAttributes createUserInstance() {
        // Produces a plain summary object, not a UserDetails, for use as a list element.
        return new UserSummaryAttributes();
    }

}
