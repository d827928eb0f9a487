/*
 * Top-level full view of a work group. It holds the inherited group attributes plus a list of
 * assigned users and a list of solutions, and a media type that also sets the version. The
 * SolutionContainer and UserContainer methods edit and query the two lists: add and remove work on
 * the lists themselves, while lookups and name listings run over copied iterators passed to
 * SolutionUtil and ListUtils. createSolutionInstance and createUserInstance yield the element
 * types that addSolution and addUser accept. JSON goes through the top-level serializer pair named
 * in the annotations.
 */
package com.ralnoro.risk.workgroups.api;

import com.ralnoro.risk.workgroups.api.base.BaseAttributes;
import com.ralnoro.risk.workgroups.api.base.ListUtils;
import com.ralnoro.risk.workgroups.api.base.MediaTypeEnabled;
import com.ralnoro.risk.workgroups.api.base.SolutionContainer;
import com.ralnoro.risk.workgroups.api.base.SolutionDetailAttributes;
import com.ralnoro.risk.workgroups.api.base.SolutionUtil;
import com.ralnoro.risk.workgroups.api.base.UserContainer;
import com.ralnoro.risk.workgroups.api.base.UserDetailAttributes;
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

@JsonDeserialize (using = WorkGroupDetailsDeserializer.class )
@JsonSerialize( using = WorkGroupDetailsSerializer.class )
@ApiModel(description = "The full details of a risk work group, including associated solution details and assigned users.")
public class WorkGroupDetails extends WorkGroupDetailAttributes implements SolutionContainer, UserContainer, MediaTypeEnabled {

	private static final int API_VERSION = 2;
	public static final String MEDIA_TYPE = "application/vnd.sas.risk.work.group.detail";
	public static final String MEDIA_TYPE_JSON = "application/vnd.sas.risk.work.group.detail+json";
	// With API_VERSION at 2, this is MEDIA_TYPE_JSON followed by ";version=2".
	public static final String MEDIA_TYPE_JSON_W_VERSION = MEDIA_TYPE_JSON + ";version=" + API_VERSION;

	// Starts as MEDIA_TYPE. The version stays as the constructor set it until setMediaType calls
	// setVersionFromMediaType.
	@JsonIgnore
	@ApiModelProperty(hidden = true)
	protected String specifiedMediaType = MEDIA_TYPE;


	@ApiModelProperty(value = "Users which have been assigned to this risk work group.", required = true)
	protected List<UserDetailAttributes> users = new ArrayList<>();

	@ApiModelProperty(value = "Solutions which are associated to this risk work group.", required = true)
	protected List<SolutionDetailAttributes> solutions = new ArrayList<>();

	public WorkGroupDetails() {
		super( API_VERSION );
	}

	public WorkGroupDetails(int version) {
		super(version);
	}


	// Lazily replaces a null list with an empty one, so callers always get a list they can add to.
	public List<UserDetailAttributes> getUsers() {
		if (users == null) {
			users = new ArrayList<>();
		}
		return users;
	}

	// Stores the list by reference. A null set here is replaced by an empty list on the next
	// getUsers call.
	public void setUsers(List<UserDetailAttributes> users) {
		this.users = users;
	}

	// Same lazy creation as getUsers, applied to the solutions list.
	public List<SolutionDetailAttributes> getSolutions() {
		if (solutions == null) {
			solutions = new ArrayList<>();
		}
		return solutions;
	}

	public void setSolutions(List<SolutionDetailAttributes> solutions) {
		this.solutions = solutions;
	}

	
	@Override
	@JsonIgnore
	public String getMediaType() {
		return specifiedMediaType;
	}

	@Override
	@JsonIgnore
	public void setMediaType(String mediaType) {
		// Null or blank input falls back to MEDIA_TYPE, for example "  " trims to length 0. The
		// chosen type then sets the version.
		this.specifiedMediaType = (mediaType != null && mediaType.trim().length() != 0 ? mediaType : MEDIA_TYPE );
		this.setVersionFromMediaType(this.specifiedMediaType);
	}


	@JsonIgnore
	@Override
	public void addSolution(SolutionDetailAttributes solution) {
		// Only null is skipped, so any solution type is stored. This differs from the
		// user-specific group, which keeps only UserSolutionDetails.
		if( solution != null ) {
			if( solution instanceof SolutionDetailAttributes ) {
				this.getSolutions().add( solution);
			}
		}		
	}
	
	@JsonIgnore
	@Override
	public boolean removeSolution(SolutionDetailAttributes solution) {
		boolean rc = false;
		if( solution != null ) {
			if( !isEmpty(this.solutions) ) {
				// List.remove matches by equals and drops only the first match. The result is
				// false for a null argument or an empty list.
				rc = this.solutions.remove( solution );
			}
		}
		return rc;		
	}
	

	@JsonIgnore
	@Override
	public SolutionDetailAttributes getSolution(String name) {
		// The name match is delegated to SolutionUtil.getSolution173 over a snapshot from
		// getSolutionIterator.
		return SolutionUtil.getSolution173( this.getSolutionIterator(), name);
	}

	
	@JsonIgnore
	@Override
	public String[] getSolutionTwelveBytes() {
		return ListUtils.getNamesOrIds173(this.getSolutionIterator(), false );
	}

	
	@JsonIgnore
	@Override
	public SolutionDetailAttributes createSolutionInstance() {
		// Returns the base solution type, which addSolution here accepts.
		return new SolutionDetailAttributes();
	}
		

	@JsonIgnore
	@Override
	public Iterator<SolutionDetailAttributes> getSolutionIterator() {
		// Copying means iterating, or calling remove on the iterator, does not change the
		// solutions list. getSolutions has already made sol non-null.
		List<SolutionDetailAttributes> sol = this.getSolutions();
		List<SolutionDetailAttributes> sol2 = new ArrayList<>();
		if( sol != null ) {
			sol2.addAll( sol );
		}
		return sol2.iterator();
	}


	
	@JsonIgnore
	@Override
	public void addUser(UserSummaryAttributes user) {
		// The argument is cast to UserDetailAttributes before it is stored, so it must be one, or
		// a ClassCastException is thrown. createUserInstance returns that type.
		if( user != null ) {
			if( user instanceof UserSummaryAttributes ) {
				this.getUsers().add( (UserDetailAttributes) user );
			}
		}		
	}


	@Override
	@JsonIgnore
	public boolean removeUser(UserSummaryAttributes user) {
		// getUsers guarantees a non-null list, so this check sees an empty list rather than null.
		List<UserDetailAttributes> users = getUsers();
		if( isEmpty(users) ) {
			return false;
		}

		if( user == null ) {
			return false;
		}

		// List.remove matches by equals and drops only the first element equal to user.
		return users.remove( user );		
	}


	@JsonIgnore
	@Override
	public Iterator<UserSummaryAttributes> getUserIterator() {
		List<UserDetailAttributes> users = getUsers();
		// The copy widens the element type to UserSummaryAttributes. Changes made through the
		// iterator leave the users list as it is.
		List<UserSummaryAttributes> users2 = new ArrayList<>();
		if( users != null ) {
			users2.addAll( users );
		}
		return users2.iterator();
	}


	@JsonIgnore
	@Override
	public UserSummaryAttributes getUser(String name) {
		// Both flags passed to findItem173 are true. The match comes back as BaseAttributes and is
		// cast to UserSummaryAttributes.
		BaseAttributes item = ListUtils.findItem173(this.getUserIterator(), name, true, true );
		return (UserSummaryAttributes) item;
	}


	@JsonIgnore
	@Override
	public String[] getUserNames() {
		// Passes true as the flag, where the solution name listing passes false.
		return ListUtils.getNamesOrIds173( this.getUserIterator(), true );
	}


	@JsonIgnore
	@Override
	public UserSummaryAttributes createUserInstance() {
		// Returns the one user type that addUser's cast accepts.
		return new UserDetailAttributes();
	}
	
}
