/*
 * Models a work group as seen by one user. It holds the inherited group attributes, a list of
 * UserSolutionDetails, and a LocationAccess holder whose readable and exists flags are exposed as
 * canAccessLocation and locationExists. The SolutionContainer methods add and remove entries on
 * the solutions list itself. Lookups and name listings instead run over a copied iterator that is
 * handed to SolutionUtil and ListUtils. The class annotations route JSON reading and writing to
 * the paired deserializer and serializer.
 */
package com.ralnoro.risk.workgroups.api;

import com.ralnoro.risk.workgroups.api.base.ListUtils;
import com.ralnoro.risk.workgroups.api.base.LocationAccess;
import com.ralnoro.risk.workgroups.api.base.LocationAccessEnabled;
import com.ralnoro.risk.workgroups.api.base.SolutionContainer;
import com.ralnoro.risk.workgroups.api.base.SolutionDetailAttributes;
import com.ralnoro.risk.workgroups.api.base.SolutionUtil;
import com.ralnoro.risk.workgroups.api.base.WorkGroupDetailAttributes;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonDeserialize (using = UserDetailsWorkGroupDeserializer.class)
@JsonSerialize (using = UserDetailsWorkGroupSerializer.class)
@ApiModel(description = "The summary information for a group assigned to a specific user and the solutions associated with it.")
public class UserDetailsWorkGroup extends WorkGroupDetailAttributes implements SolutionContainer, LocationAccessEnabled {
	
	
	// Starts as a new LocationAccess and backs every location accessor below. Each of those
	// accessors dereferences it, so after setLocationAccess(null) they throw NullPointerException.
	@ApiModelProperty(hidden = true)
	@JsonIgnore
	protected LocationAccess locationAccess = new LocationAccess();
	
	@ApiModelProperty(value = "Solutions which are associated to this risk work group.", required = true)
	protected List<UserSolutionDetails> solutions = new ArrayList<UserSolutionDetails>();

	// Unlike the other model classes, the no-argument constructor passes no version, so the
	// version is whatever the superclass default sets.
	public UserDetailsWorkGroup() {
		super();
	}
	
	public UserDetailsWorkGroup(int version) {
		super(version);
	}

	// Lazily replaces a null list, for example after setSolutions(null), with an empty one. The
	// result is never null and callers can add to it directly.
	public List<UserSolutionDetails> getSolutions() {
		if (solutions == null) {
			solutions = new ArrayList<UserSolutionDetails>();
		}
		return solutions;
	}

	// Stores the caller's list by reference, so later changes to that list show up here.
	public void setSolutions(List<UserSolutionDetails> solutions) {
		this.solutions = solutions;
	}

	@Override
	public LocationAccess getLocationAccess() {
		return locationAccess;
	}

	@Override
	public void setLocationAccess(LocationAccess locationAccess) {
		this.locationAccess = locationAccess;		
	}
	
	@ApiModelProperty(value = "Boolean indicating if this user has the ability to access the contents of this location.", readOnly = true)
	public boolean getCanAccessLocation() {
		return this.getLocationAccess().getReadable();
	}

	public void setCanAccessLocation(boolean readable) {
		this.getLocationAccess().setReadable(readable);
	}
	
	@ApiModelProperty(value = "Boolean indicating if location exists.", readOnly = true)
	public boolean getLocationExists() {
		return this.getLocationAccess().getExists();
	}


	public void setLocationExists(boolean exists) {
		this.getLocationAccess().setExists(exists);		
	}


	@JsonIgnore
	@Override
	public void addSolution(SolutionDetailAttributes solution) {
		// Null is skipped, and so is any solution that is not a UserSolutionDetails. A plain
		// SolutionDetailAttributes, such as WorkGroupDetails.createSolutionInstance returns, is
		// never added here.
		if( solution != null ) {
			if( solution instanceof UserSolutionDetails ) {
				this.getSolutions().add((UserSolutionDetails) solution);
			} 
		}		
	}

	
	@JsonIgnore
	@Override
	public boolean removeSolution(SolutionDetailAttributes solution) {
		boolean rc = false;
		if( solution != null ) {
			if( !isEmpty(this.solutions) ) {
				// List.remove matches by equals and drops only the first match. The result stays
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
		// Returns the one solution type that addSolution keeps.
		return new UserSolutionDetails();
	}
	

	@JsonIgnore
	@Override
	public Iterator<SolutionDetailAttributes> getSolutionIterator() {
		// Copying into a new list widens the element type to SolutionDetailAttributes. It also
		// means iterating, or calling remove on the iterator, leaves the solutions list untouched.
		// getSolutions has already made sol non-null.
		List<UserSolutionDetails> sol = this.getSolutions();
		List<SolutionDetailAttributes> sol2 = new ArrayList<SolutionDetailAttributes>();
		if( sol != null ) {
			sol2.addAll( sol );
		}
		return sol2.iterator();
	}
}
