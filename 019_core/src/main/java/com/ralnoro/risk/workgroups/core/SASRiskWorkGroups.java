package com.ralnoro.risk.workgroups.core;

import com.ralnoro.nls.collator.SASCollatorFactory;
import com.ralnoro.risk.workgroups.api.SolutionDetails;
import com.ralnoro.risk.workgroups.api.SolutionDetailsGroup;
import com.ralnoro.risk.workgroups.api.SolutionSummary;
import com.ralnoro.risk.workgroups.api.UserDetails;
import com.ralnoro.risk.workgroups.api.UserDetailsWorkGroup;
import com.ralnoro.risk.workgroups.api.UserSolutionDetails;
import com.ralnoro.risk.workgroups.api.WorkGroupDetails;
import com.ralnoro.risk.workgroups.api.WorkGroupSummary;
import com.ralnoro.risk.workgroups.api.base.BaseAttributes;
import com.ralnoro.risk.workgroups.api.base.LocationAccessEnabled;
import com.ralnoro.risk.workgroups.api.base.LocationDefinitionEnabled;
import com.ralnoro.risk.workgroups.api.base.SolutionDetailAttributes;
import com.ralnoro.risk.workgroups.api.base.SolutionSummaryAttributes;
import com.ralnoro.risk.workgroups.api.base.UserDetailAttributes;
import com.ralnoro.risk.workgroups.api.base.UserSummaryAttributes;
import com.ralnoro.risk.workgroups.api.base.WorkGroupDetailAttributes;
import com.ralnoro.risk.workgroups.api.base.WorkGroupSummaryAttributes;
import com.ralnoro.risk.workgroups.core.exceptions.RiskWorkGroupException;
import com.ralnoro.risk.workgroups.core.obj.GroupHolder;
import com.ralnoro.risk.workgroups.core.obj.SolutionContainer;
import com.ralnoro.risk.workgroups.core.obj.UserContainer;
import com.ralnoro.risk.workgroups.core.util.CaseInsensitiveList;
import com.ralnoro.risk.workgroups.core.util.ToolBase;
import com.ralnoro.risk.workgroups.core.util.ToolIdentityGroups;
import com.ralnoro.risk.workgroups.core.util.ToolSolutions;
import com.ralnoro.risk.workgroups.core.util.ToolUsers;
import com.ralnoro.risk.workgroups.core.util.ToolWorkGroups;
import com.ralnoro.risk.workgroups.core.util.WorkGroupPropertyName;
import com.ralnoro.risk.workgroups.core.util.WorkGroupType;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.connection.InvalidCredentialsException;
import com.ralnoro.services.information.metadata.IdentityGroupInterface;
import com.ralnoro.services.information.metadata.IdentityInterface;
import com.ralnoro.services.information.metadata.PersonInterface;
import com.ralnoro.services.information.metadata.PropertyInterface;
import com.ralnoro.services.information.metadata.PropertySetInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.svcs.authentication.client.MissingIdentityForDomainException;
import com.ralnoro.svcs.remoting.httpinvoker.stateful.ObjectDoesntExistException;
import com.ralnoro.svcs.workspace.client.ConnectionExceptionHolder;
import com.ralnoro.svcs.workspace.client.FileServiceInterface;
import com.ralnoro.svcs.workspace.client.FilerefServiceInterface;
import com.ralnoro.svcs.workspace.client.GeneralServiceExceptionHolder;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;
import com.ralnoro.svcs.workspace.client.types.AssignFileref;
import com.ralnoro.svcs.workspace.client.types.DeassignFileref;
import com.ralnoro.svcs.workspace.client.types.FileInfoStatusType;
import com.ralnoro.svcs.workspace.client.types.ListMembersOutputControlType;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides the base support to operate on framework work group information. 
 */
public class SASRiskWorkGroups extends ToolBase{

	Log log = LogFactory.getLog(SASRiskWorkGroups.class);

	UserContextInterface _userContextInterface;
	
	WorkspaceServiceInterface _workspaceServiceInterface = null;

	public SASRiskWorkGroups(UserContextInterface uc){
		super(uc);
	}

	/**
	 * Provide a work space service interface.
	 * @param uc
	 * @param wsi
	 */
	public SASRiskWorkGroups(UserContextInterface uc, WorkspaceServiceInterface wsi){
		super(uc);
		_workspaceServiceInterface = wsi;
	}

	/**
	 * Retrieve all the work groups.
	 * @return list of work groups.
	 * @throws Exception
	 */
	public List<WorkGroupDetails> getWorkGroups()
	throws Exception{
		return getWorkGroups(null, null, null);
	}
	
	/**
	 * Search for specific work groups and return their data.
	 * @param lookForWorkGroups list of work groups to retrieve.
	 * @return list of work groups.
	 * @throws Exception
	 */
	public List<WorkGroupDetails> getWorkGroups(List<String> lookForWorkGroups)
	throws Exception{
		return getWorkGroups(lookForWorkGroups, null, null);
	}

	/**
	 * Search for work groups based up specific criteria.
	 * @param lookForWorkGroups search specifically for one or more group names.
	 * @param lookForUsers search for groups with one or more users.
	 * @param lookForSolutions search for groups with one or more solutions.
	 * @return list of work group details.
	 * @throws Exception
	 */
	public List<WorkGroupDetails> getWorkGroups(List<String> lookForWorkGroups, List<String> lookForUsers, List<String> lookForSolutions)
	throws Exception{
		return getWorkGroups(new Criteria(lookForWorkGroups, lookForUsers, lookForSolutions));
	}

	/**
	 * Search for work groups that meet the criteria.
	 */
	public List<WorkGroupDetails> getWorkGroups(Criteria criteria)
	throws Exception{
		List<WorkGroupDetails> workGroups = new ArrayList<WorkGroupDetails>();
		List<WorkGroupSummaryAttributes> tmpList = getWorkGroups(false, criteria);
		for(WorkGroupSummaryAttributes workGroup : tmpList){
			workGroups.add((WorkGroupDetails) workGroup);
		}
		return workGroups;
	}

	/**
	 * Retrieve all the work groups.
	 * @return list of work groups.
	 * @throws Exception
	 */
	public List<WorkGroupSummary> getWorkGroupSummaries()
	throws Exception{
		return getWorkGroupSummaries(null, null, null);
	}
	
	/**
	 * Retrieve a list of specific work groups from Identities.
	 * @param lookForWorkGroups identities of work groups to retrieve from the Identities
	 * @return list of work groups.
	 * @throws Exception
	 */
	public List<WorkGroupSummary> getWorkGroupSummaries(List<String> lookForWorkGroups)
	throws Exception{
		return getWorkGroupSummaries(lookForWorkGroups, null, null);
	}
	
	/**
	 * Search work groups based up specific criteria.
	 * @param lookForWorkGroups search specifically for one or more group names.
	 * @param lookForUsers search for groups with one or more users.
	 * @param lookForSolutions search for groups with one or more solutions.
	 * @return list of work groups.
	 * @throws Exception
	 */
	public List<WorkGroupSummary> getWorkGroupSummaries(List<String> lookForWorkGroups, List<String> lookForUsers, List<String> lookForSolutions)
	throws Exception{
		return getWorkGroupSummaries(new Criteria(lookForWorkGroups, lookForUsers, lookForSolutions));
	}

	/**
	 * Search the summaries of the work groups that meet the criteria.
	 */
	public List<WorkGroupSummary> getWorkGroupSummaries(Criteria criteria)
	throws Exception{
		List<WorkGroupSummary> workGroups = new ArrayList<WorkGroupSummary>();
		List<WorkGroupSummaryAttributes> tmpList = getWorkGroups(true, criteria);
		for(WorkGroupSummaryAttributes workGroup : tmpList){
			workGroups.add((WorkGroupSummary) workGroup);
		}
		return workGroups;
	}

	/**
	 * Retrieve all the solutions for all the work groups that identify solutions.
	 * @return
	 * @throws Exception
	 */
	public List<SolutionSummary> getSolutionSummaries()
	throws Exception{
		return getSolutionSummaries((List<String>) null);
	}

	/**
	 * Retrieve the summaries of a list of specific solutions. 
	 * @param lookForSolutions
	 * @return
	 * @throws Exception
	 */
	public List<SolutionSummary> getSolutionSummaries(List<String> lookForSolutions)
	throws Exception{
		return getSolutionSummaries(null, null, lookForSolutions);
	}

	/**
	 * Retrieve the solution for each work group.
	 * @return
	 * @throws Exception
	 */
	public List<SolutionSummary> getSolutionSummaries(List<String> lookForWorkGroups, List<String> lookForUsers, List<String> lookForSolutions)
	throws Exception{
		return getSolutionSummaries(new Criteria(lookForWorkGroups, lookForUsers, lookForSolutions));
	}

	/**
	 * Retrieve the summaries of the solutions of the work groups that meet the criteria.
	 */
	public List<SolutionSummary> getSolutionSummaries(Criteria criteria)
	throws Exception{
		List<SolutionSummary> solutions = new ArrayList<SolutionSummary>();
		
		List<SolutionSummaryAttributes> tmpList = getSolutions(true, criteria);
		
		for(SolutionSummaryAttributes solution : tmpList){
			solutions.add((SolutionSummary) solution);
		}
		
		return solutions;
	}

	/**
	 * Retrieve all the solutions for all the work groups that identify solutions.
	 * @return
	 * @throws Exception
	 */
	public List<SolutionDetails> getSolutionDetails()
	throws Exception{
		return getSolutionDetails((List<String>) null);
	}

	/**
	 * Retrieve the details of a list of specific solutions. 
	 * @param lookForSolutions
	 * @return
	 * @throws Exception
	 */
	public List<SolutionDetails> getSolutionDetails(List<String> lookForSolutions)
	throws Exception{
		return getSolutionDetails(null, null, lookForSolutions);
	}

	/**
	 * Retrieve the solution for each work group.
	 * @return
	 * @throws Exception
	 */
	public List<SolutionDetails> getSolutionDetails(List<String> lookForWorkGroups, List<String> lookForUsers, List<String> lookForSolutions)
	throws Exception{
		return getSolutionDetails(new Criteria(lookForWorkGroups, lookForUsers, lookForSolutions));
	}

	/**
	 * Retrieve the details of the solutions of the work groups that meet the criteria.
	 */
	public List<SolutionDetails> getSolutionDetails(Criteria criteria)
	throws Exception{
		List<SolutionDetails> solutions = new ArrayList<SolutionDetails>();
		
		List<SolutionSummaryAttributes> tmpList = getSolutions(false, criteria);
		
		for(SolutionSummaryAttributes solution : tmpList){
			solutions.add((SolutionDetails) solution);
		}
		
		return solutions;
	}

	/**
	 * Internal processing to retrieve the solutions data.
	 * @param justSummary
	 * @param criteria the work groups, users and solutions looked for.
	 * @return
	 * @throws Exception
	 */
	protected List<SolutionSummaryAttributes> getSolutions(boolean justSummary, Criteria criteria)
	throws Exception{
		List<SolutionSummaryAttributes> solutions = new ArrayList<SolutionSummaryAttributes>();
		
		// I am retrieving all the work groups and looking for the solutions associated with them.  I suppose I could 
		// do this in a more efficient manner, render the solutions as we collect them, and remove when not needed.
		List<WorkGroupDetails> workGroups = getWorkGroups(criteria);
		
		Map<String, SolutionSummaryAttributes> map = new HashMap<String, SolutionSummaryAttributes>();

		ToolSolutions solutionTool = getSolutionsTool();
		ToolWorkGroups workGroupTool = getWorkGroupTool();
		
		// ----------------------------------------------------------------------------------------
		// Identify group roles associated with the solutions.  The source workgroup may be a solution. 
		// but the list of groups could contain multiple solutions.  I must collect the solutions across the 
		// collective groups and associate these mappings within each group by name within the solution.
		// ---------------------------------------------------------------------------------------
		for(WorkGroupDetails workGroup : workGroups){
			
			List<SolutionDetailAttributes> sol = workGroup.getSolutions();
			if(sol == null) continue;
			
			// ---------------------------------------------------------------------------------
			// Associate each solution with the workgroup.  Create the mapping to the solutions 
			// directory folder within the work group definition.
			// ---------------------------------------------------------------------------------
			for(SolutionDetailAttributes solution : sol){
				
				// Solutions are keyed by their upper-cased name, so the same solution seen in
				// several work groups produces a single entry.
				String name = solution.getName().toUpperCase();
				SolutionSummaryAttributes o = map.get(name);
				if(o == null){ 
					if(justSummary){
						o = new SolutionSummary();

					}else{
						o = new SolutionDetails();
						((SolutionDetails)o).setGroups(new ArrayList<SolutionDetailsGroup>());
					}
					solutions.add(o);
					
					// Copy the solution data ...
					solutionTool.fillSolutionAttributes(solution, o);
					map.put(name, o);
				}

				// A summary needs only the solution attributes; the per-group entries below are
				// built only for details.
				if(justSummary) continue;
				
				SolutionDetails details = (SolutionDetails)o;
				List<SolutionDetailsGroup> detailsCopyGroups = details.getGroups();
				SolutionDetailsGroup sdg = (SolutionDetailsGroup) createGroup(WorkGroupType.SOLUTION_DETAILS);
				workGroupTool.fillWorkGroupSummaryAttributes(workGroup, sdg);

				sdg.setSolutionLocation(solution.getLocation());
				sdg.setSolutionLocationType(solution.getLocationType());

				List<UserSummaryAttributes> susers = new ArrayList<UserSummaryAttributes>();
				List<UserDetailAttributes> gusers = workGroup.getUsers();
				
				// ----------------------------------------------------------------------------------
				// Validate if they are there, then include them.
				// ----------------------------------------------------------------------------------
				if(gusers != null && gusers.size() != 0){
					sdg.setUsers(susers);
					for(UserDetailAttributes g : gusers){
						UserSummaryAttributes usum = new UserSummaryAttributes();
						fillBaseAttributes(g, usum);
						susers.add(usum);
					}
				}
				detailsCopyGroups.add(sdg);
			}
		}
		return solutions;
	}

	/**
	 * Retrieve the work groups of the current user.
	 * @return
	 * @throws Exception
	 */
	public List<WorkGroupSummary> getCurrentUsersGroups()
	throws Exception{
		List<WorkGroupSummary> summaries = new ArrayList<WorkGroupSummary>();
		populateCurrentUsersGroups(summaries, WorkGroupType.GROUP_SUMMARY);
		return summaries;
	}
	
	/**
	 * Each group has been placed into a container, since the need for backward compatiablity must be supported.
	 * @param groups
	 * @param type
	 * @throws Exception
	 */
	protected void populateCurrentUsersGroups(List groups, WorkGroupType type)
	throws Exception{

		Map<IdentityGroupInterface, List<IdentityGroupInterface>> allGroups = getIdentityGroupsTool().getIdentityGroups();
		
		// With no identity groups at all, the caller still receives a single logical Public group,
		// so a user is never left with an empty group list.
		if(allGroups == null || allGroups.size() == 0){
			log.trace("No groups found, creating logical public for type : " + type);
			
			// ------------------------------------------------------------------------------------------------------
			// The group does not have a public (all users) group.  Need to create one for used backward compatiablity
			// for a group that has not been registered or one that has not made the upgrade path.
			// ------------------------------------------------------------------------------------------------------
			WorkGroupSummaryAttributes publicGroup = createGroup(type); 
			populateLogicalPublic(publicGroup);
			groups.add(publicGroup);
			
			return;
		
		}
		
		List<IdentityGroupInterface> iGroups = getMemberOf(getUserName(), allGroups);
		
		// Membership is resolved only when groups exist; a user in none of them gets an empty
		// list, not the logical Public group.
		if(iGroups == null || iGroups.size() == 0) return;

		StringBuilder sb = new StringBuilder();
		
		for(IdentityGroupInterface igroup : iGroups){
			
			WorkGroupSummaryAttributes grp = createGroup(type);
			groups.add(grp);

			populateWorkGroup(grp, igroup, null);
			
			
			// -----------------------------------------------------------
			// Work groups may not contain solutions, need to back them in.
			// -----------------------------------------------------------
			if(grp instanceof SolutionContainer){
				SolutionContainer sc = (SolutionContainer)grp;
				String[] twelveBytes = sc.getSolutionTwelveBytes();
				
				// The loop discards the returned values; only the side effect of getSolution on
				// the container is wanted.
				for(String s : twelveBytes){
					sc.getSolution(s);
				}
			}
		}
	}
	
	/**
	 * Retrieve the work groups of the current user that the criteria's search of work groups finds.
	 */
	public List<WorkGroupSummary> getCurrentUsersGroups(Criteria criteria)
	throws RiskWorkGroupException{
		try{
			List<WorkGroupSummary> groups = getCurrentUsersGroups();
			groups.retainAll(getWorkGroups(true, criteria.getWorkGroupNames(), criteria.getUserNames(), criteria.getSolutionNames(), criteria.getRoleNames(), criteria.getCapabilityIDs()));
			return groups;
		}catch(Exception e){
			throw new RiskWorkGroupException(e.getMessage(), e);
		}
	}

	/**
	 * Retrieve the current user with the work groups that the criteria's search of work groups finds.
	 */
	public UserDetails getCurrentUser(Criteria criteria)
	throws Exception{
		UserDetails userDetails = getCurrentUser();
		userDetails.getGroups().retainAll(getCurrentUsersGroups(criteria));
		return userDetails;
	}

	public UserDetails getCurrentUser()
	throws Exception{

		UserDetails userDetails = new UserDetails();
		
		try{
			
			ToolUsers userTool = getUserTool();
			PersonInterface pi = userTool.getPersonIdentity(getUserName());
			userTool.fillUserAttributes(pi, userDetails);
	
			List<UserDetailsWorkGroup> dGroup = new ArrayList<UserDetailsWorkGroup>(); 
			userDetails.setGroups(dGroup);
			
			populateCurrentUsersGroups(dGroup, WorkGroupType.USER_DETAILS);
		
			resolveServerDataDirPath(userDetails);
			
			resolveGridPaths(userDetails);
			
			return userDetails;

		}catch(NullPointerException npe){
			log.error(npe.getMessage(), npe);
			throw npe;
			
		}catch(RemoteException e){
			log.error(e.getMessage(), e);
			throw e;
			
		}catch(ServiceException e){
			log.error(e.getMessage(), e);
			throw e;
		}
		
	}

	/**
	 * Retrieve all the work groups stored within the repository.
	 * @return
	 * @throws Exception
	 */
	protected List<WorkGroupDetails> _getAllWorkGroups()
	throws Exception{

		ToolIdentityGroups groupTool = getIdentityGroupsTool();
		
		Map<String, GroupHolder> groups = groupTool.getGroupHolders();

		List<WorkGroupDetails> workGroups = convertFromIdentityGToWorkGroups(groups);
		
		createLogicalPublicIfNeeded(workGroups);
		
		return workGroups;
	}
	
	/**
	 * Every search of work groups passes here, so a subclass can narrow it; the criteria's group,
	 * user, solution and role names and capability ids filter the work groups.
	 */
	protected List<WorkGroupSummaryAttributes> getWorkGroups(boolean justSummary, Criteria criteria)
	throws RiskWorkGroupException{
		try{
			return getWorkGroups(justSummary, criteria.getWorkGroupNames(), criteria.getUserNames(), criteria.getSolutionNames(), criteria.getRoleNames(), criteria.getCapabilityIDs());
		}catch(RiskWorkGroupException e){
			throw e;
		}catch(Exception e){
			throw new RiskWorkGroupException(e.getMessage(), e);
		}
	}

	/**
	 * Retrieve the work groups and filter them by the requested names.
	 * @param justSummary
	 * @param lookForGroups names of groups looking for.
	 * @param lookForUsers names of users looking for.
	 * @param lookForSolutions names of solutions looking for.
	 * @param lookForRoles names of roles looking for.
	 * @param lookForCapabilities ids of capabilities looking for.
	 * @return
	 * @throws Exception
	 */
	protected List<WorkGroupSummaryAttributes> getWorkGroups(boolean justSummary, List<String> lookForGroups, List<String> lookForUsers, List<String> lookForSolutions, List<String> lookForRoles, List<String> lookForCapabilities)
	throws Exception{
		
		List<WorkGroupSummaryAttributes> intoHere = new ArrayList<WorkGroupSummaryAttributes>();

		List<WorkGroupDetails> workGroups = _getAllWorkGroups();
		
		// ---------------------------------------------------------------------
		// Validate against the list of requested group names
		// ---------------------------------------------------------------------
		CaseInsensitiveList cGroupNames = new CaseInsensitiveList();
		if(lookForGroups != null){
			cGroupNames.addAll(lookForGroups);
		}

		// An empty or null name list means no filtering. The group, solution and user filters are
		// applied in that order, and each one narrows what the next one sees.
		boolean checkGroups = cGroupNames.size() > 0;
		if(checkGroups){
			List<WorkGroupDetails> removeThese = new ArrayList<WorkGroupDetails>();
			
			for(WorkGroupDetails w : workGroups){
				if(!cGroupNames.contains(w.getName())) removeThese.add(w);
			}

			workGroups.removeAll(removeThese);
		}
		
		// ---------------------------------------------------------------------
		// Validate against the list of requested solutions
		// ---------------------------------------------------------------------
		CaseInsensitiveList cSolutionNames = new CaseInsensitiveList();
		if(lookForSolutions != null){
			cSolutionNames.addAll(lookForSolutions);
		}
		boolean checkSolutions = cSolutionNames.size() > 0;
		if(checkSolutions){
			
			List<WorkGroupDetails> removeThese = new ArrayList<WorkGroupDetails>();
			
			for(WorkGroupDetails details : workGroups){
				
				List<SolutionDetailAttributes> solutions = details.getSolutions();
				
				List<SolutionDetailAttributes> foundSolutions = findSolutions(cSolutionNames, solutions);
				
				if(foundSolutions.size() == 0){
					removeThese.add(details);
				
				}else{
					// This narrows the group's own solution list in place, so the returned group
					// lists only the matching solutions.
					solutions.retainAll(foundSolutions);

					if(solutions.size() == 0){
						removeThese.add(details);
					}
				}
			}
			
			if(removeThese.size() > 0){
				workGroups.removeAll(removeThese);
			}

		}
		
		// ---------------------------------------------------------------------
		// Validate against the list of requested users
		// ---------------------------------------------------------------------
		CaseInsensitiveList cUserNames = new CaseInsensitiveList();
		if(lookForUsers != null){
			cUserNames.addAll(lookForUsers);
		}

		boolean checkUsers = cUserNames.size() > 0;
		if(checkUsers){
			
			List<WorkGroupDetails> removeThese = new ArrayList<WorkGroupDetails>();
			
			for(WorkGroupDetails details : workGroups){

				// The default Public group is never dropped by a user filter, because it stands
				// for all users.
				if(details.isDefaultPublicGroup()) continue;
				
				List<UserDetailAttributes> users = details.getUsers();
				
				List<UserDetailAttributes> foundUsers = findUsers(cUserNames, users);
				
				if(foundUsers.size() == 0){
					removeThese.add(details);
				
				}else{
					// This trims the group's user list in place to just the requested users.
					users.retainAll(foundUsers);

					if(users.size() == 0){
						removeThese.add(details);
					}
				}
			}
			
			if(removeThese.size() > 0){
				workGroups.removeAll(removeThese);
			}

		}

		// ---------------------------------------------------------------------
		// Validate against the requested roles and capabilities
		// ---------------------------------------------------------------------
		retainAssigned(workGroups, "@GroupType = 'ROLE' and @Name = %s", lookForRoles);
		retainAssigned(workGroups, "AccessControlEntries/AccessControlEntry/Objects/ApplicationAction/@ActionIdentifier = %s", lookForCapabilities);

		// ----------------------------------------------------------------------
		// Populate the summary obj
		// ----------------------------------------------------------------------
		if(justSummary){

			ToolWorkGroups twg = new ToolWorkGroups(getUserContextInterface());
			
			for(WorkGroupDetails ws : workGroups){
				WorkGroupSummary wgs =  (WorkGroupSummary)createGroup(WorkGroupType.GROUP_SUMMARY);
				
				twg.fillWorkGroupSummaryAttributes(ws, wgs);
				
				intoHere.add(wgs);
			}
			
		}else{
			intoHere.addAll(workGroups);
		}
		
		// Exactly one group leaves here marked as the recommended primary unless one was already
		// marked.
		return fixDisplayPrimary(intoHere);
		
	}

	/**
	 * Keeps the work groups of which a member of the identity groups that match the condition for
	 * one of the values (roles of that name, groups or roles granting that capability) is the group
	 * itself or one of its users; for the default Public group, which stands for all users, any person.
	 * @param workGroups
	 * @param condition
	 * @param values
	 * @throws Exception
	 */
	protected void retainAssigned(List<WorkGroupDetails> workGroups, String condition, List<String> values)
	throws Exception{
		if(isEmpty(values)) return;

		List<String> members = new CaseInsensitiveList();
		boolean anyPerson = false;
		for(IdentityInterface member : getIdentityGroupsTool().getMembersOfGroups(condition, values)){
			members.add(member.getName());
			anyPerson = anyPerson || member instanceof PersonInterface;
		}

		List<WorkGroupDetails> removeThese = new ArrayList<WorkGroupDetails>();
		for(WorkGroupDetails details : workGroups){
			boolean assigned = members.contains(details.getName()) || (details.isDefaultPublicGroup() && anyPerson);
			if(details.getUsers() != null){
				for(UserDetailAttributes user : details.getUsers()){
					assigned = assigned || members.contains(user.getName());
				}
			}
			if(!assigned) removeThese.add(details);
		}
		workGroups.removeAll(removeThese);
	}

	/**
	 * @param groups
	 * @return
	 * @throws Exception
	 */
	protected List<WorkGroupDetails> convertFromIdentityGToWorkGroups(Map<String, GroupHolder> groups) 
	throws Exception{

		List<WorkGroupDetails> workGroups = null;
		
		List<String> names = new CaseInsensitiveList();
		names.addAll(groups.keySet());
	
		// The names are sorted with a locale-aware case-insensitive collator, so the work groups
		// come out in display order.
		Collections.sort(names, SASCollatorFactory.createComparatorIgnoreCase());
	
		getWorkGroupTool();
		
		workGroups = new ArrayList<WorkGroupDetails>();
	
		for(int i = 0; i < names.size(); i++){
			GroupHolder gh = groups.get(names.get(i));
	
			if(gh != null){
				IdentityGroupInterface igroup = gh.igi;
				List<IdentityGroupInterface> indirects = gh.indirectGroups;
				
				WorkGroupDetails workGroup = convertToWorkGroup(igroup, indirects);
				
				workGroups.add(workGroup);
				
				// A registered group named Public, in any case, is flagged both as the default
				// group and as the recommended primary.
				if(igroup.getName().equalsIgnoreCase("Public")){
					workGroup.setDefaultPublicGroup(true);
					workGroup.setRecommendedPrimaryGroup(true);
				}
			}
		}

		return workGroups;
	}
	
	/**
	 * All users must be a part of a main Sas publicly available group.
	 * @param foundWorkGroups
	 * @throws Exception
	 */
	protected boolean createLogicalPublicIfNeeded(List<WorkGroupDetails> foundWorkGroups)
	throws Exception{
		// This returns false without adding anything when groups already exist. A null list would
		// reach the add below and throw.
		if(foundWorkGroups != null && foundWorkGroups.size() != 0){
			return false;
		}
		WorkGroupDetails publicGroup = (WorkGroupDetails) createGroup(WorkGroupType.GROUP_DETAILS);
		populateLogicalPublic(publicGroup);
		foundWorkGroups.add(publicGroup);
		return true;
	}
	
	/**
	 * There is one recommended primary group identified by property.  The tool
	 * could be enhanced to identify on the groups via property that would indicate
	 * automatic.  For now if no recommended primary exists, then use the first group.
	 * @param foundWorkGroups
	 * @throws Exception
	 */
	protected void setRecommendedPrimary(List<WorkGroupDetails> foundWorkGroups)
	throws Exception{
		for(WorkGroupDetails detail : foundWorkGroups){
			if(detail.isRecommendedPrimaryGroup()) return;
		}
 		// This throws on an empty list, so callers must pass at least one group.
 		foundWorkGroups.get(0).setRecommendedPrimaryGroup(true);
	}
	
	/**
	 * Convert the identity workgroup object into the common work group object.
	 * @param igroup
	 * @param indirects
	 * @return
	 */
	protected WorkGroupDetails convertToWorkGroup(IdentityGroupInterface igroup, List<IdentityGroupInterface> indirects) 
	throws Exception{
		if(igroup == null) return null;
		
		ToolWorkGroups workGroupTool = getWorkGroupTool();
		ToolSolutions solutionTool = getSolutionsTool();
		ToolUsers usersTool = getUserTool();

		WorkGroupDetails workGroup = (WorkGroupDetails) createGroup(WorkGroupType.GROUP_DETAILS);
		workGroupTool.fillWorkGroupSummaryAttributes(igroup, workGroup);

		List<PropertySetInterface> propertySets = igroup.getPropertySets();
		
		if(propertySets != null && propertySets.size() > 0){
			
			List<String> propertyNames = new CaseInsensitiveList();
			List<PropertyInterface> properties = new ArrayList<PropertyInterface>();

			getPropertySetProperties("RiskWorkGroupAssocApps", propertySets, propertyNames, properties);
			
			if(properties.size() > 0){

				// The names and properties lists are filled in parallel, so an index found in one
				// selects the matching property in the other.
				int groupPathIdx = propertyNames.indexOf(WorkGroupPropertyName.WORK_GROUP_PATH.getPropertyName());
				
				if(groupPathIdx != -1){
					
					PropertyInterface property = properties.get(groupPathIdx);
					workGroup.setLocation(property.getValue());
					workGroup.setLocationType("ABSOLUTE_PATH");
				}
				
				List<SolutionDetailAttributes> solutions = workGroup.getSolutions();
				solutionTool.fillSolutionsDetails(properties, solutions);
			}
		}
	
		List<UserDetailAttributes> userMetadata = new ArrayList<UserDetailAttributes>();
		usersTool.fillUser(userMetadata, igroup, indirects);

		workGroup.setUsers(userMetadata);
		
		return workGroup;
	}

	/**
	 * @param names
	 * @param users
	 * @return
	 */
	protected List<UserDetailAttributes> findUsers(List<String> names, List<UserDetailAttributes> users){
		List<UserDetailAttributes> returnUsers = new ArrayList<UserDetailAttributes>();
		
		List<BaseAttributes> elements = findBasicElements(names, users);
		for(BaseAttributes element : elements){
			returnUsers.add((UserDetailAttributes)element);
		}
		
		return returnUsers;
	}

	/**
	 * @param names
	 * @param solutions
	 * @return
	 */
	protected List<SolutionDetailAttributes> findSolutions(List<String> names, List<SolutionDetailAttributes> solutions){
		List<SolutionDetailAttributes> returnUsers = new ArrayList<SolutionDetailAttributes>();
		
		List<BaseAttributes> elements = findBasicElements(names, solutions);
		for(BaseAttributes element : elements){
			returnUsers.add((SolutionDetailAttributes)element);
		}
		
		return returnUsers;
	}

	protected ToolWorkGroups workGroupTool = null;
	protected ToolWorkGroups getWorkGroupTool(){
		if(workGroupTool == null){
			workGroupTool = new ToolWorkGroups(getUserContextInterface());
		}
		return workGroupTool;
	}

	protected ToolUsers userTool = null;
	protected ToolUsers getUserTool(){
		if(userTool == null){
			userTool = new ToolUsers(getUserContextInterface());
		}
		return userTool;
	}

	protected ToolIdentityGroups identityGroupTool = null;
	protected ToolIdentityGroups getIdentityGroupsTool(){
		if(identityGroupTool == null){
			identityGroupTool = new ToolIdentityGroups(getUserContextInterface());
		}
		return identityGroupTool;
	}

	protected ToolSolutions solutionTool = null;
	protected ToolSolutions getSolutionsTool(){
		if(solutionTool == null){
			solutionTool = new ToolSolutions(getUserContextInterface());
		}
		return solutionTool;
	}
	
	
	/**
	 * The groups include public both default and could be registered.  The UI
	 * needs to show which is the "go to" group when reviewing what group will 
	 * be shown when showing up at the entry point.
	 * @param groups
	 * @return
	 */
	protected List<WorkGroupSummaryAttributes> fixDisplayPrimary(List<WorkGroupSummaryAttributes> groups){
		
		if(groups == null || groups.size() == 0) return new ArrayList<WorkGroupSummaryAttributes>();
		
		WorkGroupSummaryAttributes publicGroup = null;
		
		// An existing recommended primary is kept as it is. Otherwise the default Public group
		// wins, and failing that the first group, which is the first by name when the list came
		// from convertFromIdentityGToWorkGroups.
		for(WorkGroupSummaryAttributes details : groups){
			if(details.isRecommendedPrimaryGroup()){
				
				return groups;
			
			}else if(details.isDefaultPublicGroup()){
				publicGroup = details;
			}
		}
	
		if(publicGroup != null){
			publicGroup.setRecommendedPrimaryGroup(true);
		} else{
			groups.get(0).setRecommendedPrimaryGroup(true);
		}
		
		return groups;
	}
	
	protected boolean canAccessWorkspaceServer(WorkspaceServiceInterface wsi){
		
		// This placeholder keeps the log messages meaningful when reading the user name is what
		// failed.
		String userName = "Undefined";
		
		try{

			userName = getUserContextInterface().getName();
		
			if(wsi == null){
				
				log.debug("No workspace server instance was provided for user " + userName + ". " + 
						"All path permissions will be set to false. ");
				
				return false;
			}

			FileServiceInterface fsi = wsi.getFileService();
			
			if(fsi != null){
				return true;
			}
			
			log.debug("The user " + userName + " could not reach the file system interface for the workspace server. " + 
				"The user may not be allocated the proper workspace server permissions. ");
			
			return false;
		
		}catch(Exception e){

			ConnectionExceptionHolder fallback = null;
			
			Throwable t = e;

			// This walks the whole cause chain and returns on the first recognised type. Each
			// returns false, and only the log message differs.
			while(t != null){
				
				if(t instanceof MissingIdentityForDomainException){
					
					log.warn("The user " + userName + " does not have authorization to access the workspace server.  Contact " +
							" the system adminstrator to grant the user permissions to do so. " + t.getMessage() );
					
					return false;

				}else if(t instanceof InvalidCredentialsException){
					
					log.warn("The user " + userName + " has entered invalid credentials and cannot access the " +
							"workspace server. " + t.getMessage() );
					
					return false;
					
				}else if(t instanceof ObjectDoesntExistException){
					
					log.warn("The user " + userName + " has experienced an error attempting to connect to the workspace server.  " +
							" This may be due to the workspace session being terminated prematurely.   Please have the user logout and log back in and " +
							" retry the action. " + t.getMessage());
					
					return false;

				}else if(t instanceof IllegalArgumentException){
					
					log.warn("The user " + userName + " has attempted to login to a server that is not a workspace server.  Please " +
							" correct the connection settings and retry the action. " + t.getClass().getSimpleName() + ":" + t.getMessage());
					
					return false;
					
				}else if(t instanceof ConnectionExceptionHolder){
					// A connection holder is only remembered, not returned at once, so that a more
					// specific cause deeper in the chain can still take precedence.
					fallback = (ConnectionExceptionHolder) t;

				}else if(t instanceof GeneralServiceExceptionHolder){

					log.warn("An error occurred processing the request of " + userName + " to connect to the workspace server. " + t.getMessage(),t);
					
					return false;
				}
					
				// This guards against an exception that reports itself as its cause, which would
				// otherwise loop forever.
				if(t.getCause() != null && t.getCause() == t){
					break;
				}
				
				t = t.getCause();
			}

			if(fallback != null){
				log.warn("An error occurred processing the request of " + userName + " to connect to the workspace server. " + fallback.getMessage(), fallback);
				
				return false;
			}
			

			// -----------------------------------------------------------------
			// Printing the error as a warning at this point, but it could be severe ...
			// -----------------------------------------------------------------
			log.warn("The user " + userName + " could not access the workspace server. Workspace Path permission will not be available. " + e.getMessage(), e);
			
			return false;
		}
	}



	/**
	 * Roll through the groups and solutions, setting all access flags to false.
	 * @param user
	 */
	protected void setPathDefaults(UserDetails user){
		
		List<UserDetailsWorkGroup> groups = user.getGroups();
		if(groups == null || groups.size() == 0) return;
		
		for(UserDetailsWorkGroup group : groups){
			
			group.setCanAccessLocation(false);
			group.setLocationExists(false);
			
			List<UserSolutionDetails> sa = group.getSolutions();
			
			// The solutions list is iterated without a null check, so every group must carry a
			// non-null list, even if it is empty.
			for(UserSolutionDetails s : sa){
				s.setCanAccessLocation(false);
				s.setLocationExists(false);
			}
		}
	}
	
	
	/**
	 * @param user
	 * @throws Exception
	 */
	protected void resolveServerDataDirPath(UserDetails user)
	throws Exception{
		
		// -----------------------------------------------------------------------
		// Set the defaults, set all values to false
		// -----------------------------------------------------------------------
		setPathDefaults(user);

		// When the server cannot be reached, the defaults set above stay in place and no group or
		// solution is marked accessible.
		if(!canAccessWorkspaceServer(_workspaceServiceInterface)){
			return;
		}
				
		FileServiceInterface fsi = _workspaceServiceInterface.getFileService();
		
		List<UserDetailsWorkGroup> groups = user.getGroups();

		if(groups == null || groups.size() == 0) return;
		
		// -----------------------------------------------------------------------
		// Validate the work group locations and their solutions if located on the fs.
		// -----------------------------------------------------------------------
		for(UserDetailsWorkGroup group : groups){
			validatePath(fsi, group.getName(), group);

			List<UserSolutionDetails> sa = group.getSolutions();
			
			for(UserSolutionDetails s : sa){
				validatePath(fsi, s.getName(), s);
			}
			
		}				
	}
	
	
	/**
	 * Set the grid path within the modimpsvrc solutions of each work group.
	 * @param details
	 * @throws Exception
	 */
	protected void resolveGridPaths(UserDetails details)
	throws Exception{
		
		if(details == null) return;
		
		try{

			Map<String,String> swcProperties = getSolutionsTool().getSWCProperties("modimpsvrc"); 

			if(swcProperties == null || swcProperties.size() == 0) return;
			
			String gridBasePath = swcProperties.get("risk.grid.path");
			
			if(gridBasePath == null || gridBasePath.trim().length() == 0) return;
			
			List<UserDetailsWorkGroup> groups = details.getGroups();
			if(groups == null || groups.size() == 0) return;
			
			for(UserDetailsWorkGroup group : groups){
				// Grid paths are built as base/group/directory, for example "/grid" + "/" + "GRP1"
				// + "/" + "dir" gives "/grid/GRP1/dir".
				String gpath = gridBasePath + '/' + group.getName();
				List<UserSolutionDetails> solutions = group.getSolutions();
				
				if(solutions == null) continue;
				
				for(UserSolutionDetails sol : solutions){
					
					// The twelve-byte value must be non-null for every solution in a group; a null
					// one throws, and the catch below then silently skips the remaining grid
					// paths.
					if(sol.getTwelveByte().equalsIgnoreCase("modimpsvrc")){
					
						String spath = gpath + '/' + sol.getDirectoryName();
						
						sol.setGridPath(spath);
						
					}
					
				}
				
			}
		
		}catch(Exception e){
			log.debug("Configuring the grid path failed. " + e.getMessage(), e);
		}
		
	}
	
	/**
	 * @param fsi
	 * @param debugName
	 * @param loc
	 */
	protected <L extends LocationAccessEnabled & LocationDefinitionEnabled> void validatePath(FileServiceInterface fsi, String debugName, L loc){

		// ---------------------------------------------------------------
		// Validate the path for the current Work Group
		// ---------------------------------------------------------------
		if(loc == null) return;
		
		// Both flags are reset first, so every early return below leaves the location reported as
		// neither existing nor accessible.
		loc.getLocationAccess().setReadable(false);
		loc.getLocationAccess().setExists(false);
		
		String path = loc.getLocationDefinition().getLocation();
		
		if(path == null || path.trim().length() == 0) return;

		if(fsi == null) return;
		
		StringBuilder refName = new StringBuilder();
		refName.append(System.currentTimeMillis());
		// The reversed millisecond clock gives the six fastest-changing digits, so two calls a few
		// milliseconds apart get different fileref names; for example 1700000123456 reversed
		// starts "654321", which gives "fr654321".
		String fileRefName = "fr" + refName.reverse().substring(0, 6);
		
		try{
		
			AssignFileref af = new AssignFileref();
	        af.setRequestedName(fileRefName);
	        af.setExternalFile(path);
	        
	        FilerefServiceInterface fileref = fsi.assignFileref(af);
	       
	        FileInfoStatusType status = fileref.getInfo().getFileInfo().getStatus().getValue();
			
	        if(!FileInfoStatusType.FILE_EXISTS.equals(status)){
	        	
	        	if(FileInfoStatusType.NO_FILE.equals(status)){
	        		log.trace("The user " + getUserName() + " has requested to the directory " + " " + path + " which does not exist. ");
	        		
	        		return;
	        	}
        		
	        	log.debug("The user " + getUserName() + " does not have access to the directory " + " " + path + 
	        		"." + "The workspace server reported an error on the access attempt. " + 
	        		"Please verify that the user has access to the file system. File status is " + status.name());
	            return;
	        }

			// Existence is recorded before the member listing, so a directory that exists but
			// cannot be listed reports exists=true and canAccess=false.
			loc.getLocationAccess().setExists(true);

			
	        // -----------------------------------------------------------------------
	        // Just check if the user can access ... 
	        // ------------------------------------------------------------------------
	        ListMembersOutputControlType listMembers = new ListMembersOutputControlType();
	        // Only the side effect matters: if the listing throws, control goes to the catch block
	        // and access stays false.
	        fileref.listMembers(listMembers);
	       
	        loc.getLocationAccess().setReadable(true);
	        
		}catch(Exception e){
			handleException(e, debugName, path);

		}finally{
			// The fileref is always deassigned, even after a failed or partial assign, so repeated
			// validations do not leave names allocated on the workspace session; any failure here
			// is swallowed so it cannot hide the real result.
			if(fileRefName != null && fileRefName.length() > 0){
				try{
					DeassignFileref deassignment = new DeassignFileref();
					deassignment.setName(fileRefName);
					fsi.deassignFileref(deassignment);
				
				}catch(Throwable eb){ }
			}
		}
	}
	
	private static int fileCounter = 0;
	/**
	 * The counter is static but the lock is per instance, so two instances can interleave the
	 * increment.
	 */
	private synchronized String getTmpName(){
		return ".rwg" + fileCounter++ + "_" + System.currentTimeMillis();
	}
	
	
	/**
	 * Unwrap the cause chain of a path validation failure and log the most specific reason.
	 * @param t
	 */
	private void handleException(Exception t, String debugName, String path){
		
		if(path == null || path.trim().length() == 0){
			log.error("Path validation could not continue, no path object was provided. ", t);
			return;
		}

		Throwable o = t;
		Throwable p = t.getCause();
		
		// This walks down the cause chain, but it stops one link early so that p is the deepest
		// cause that has no cause of its own. It stops sooner at a workspace-session or
		// missing-identity cause, which get their own messages below. The o != p check ends the
		// walk when an exception lists itself as its cause.
		while(p != null && o != p && p.getCause() != null){
			o = p;
			p = p.getCause();
			if(p instanceof ObjectDoesntExistException || p instanceof MissingIdentityForDomainException){
				break;
			}
		}
		// When t has no cause, the top-level exception itself is classified.
		Throwable e = p != null ? p : o;
		
		if(e instanceof ObjectDoesntExistException){
			log.error("The validation of the path " + path + " for the user " + getUserName() + " could not complete.  An object does not exist occurred. " +
					" The workspace connection either expired, has been closed, " +
					" or an error occurred reaching the object. " + debugName);
			log.trace("Access error =>" +  e.getMessage() + "<");
			
		}else if(e instanceof MissingIdentityForDomainException){
			log.error("The validation of the path " + path + " for the user " + getUserName() + " could not complete.  This user is a metadata only user and does not " +
					" have workspace server file system access." + debugName);
			log.trace("Access error =>" +  e.getMessage() + "<");
		
		}else{
			// Log this at warning, may want to print out the UserDetailsWorkGroup for further info.
			log.warn("The user does not have access to the requested path.  Please check with your sysadmin to allocate privs. User=" + getUserName() + " Path=" + path );
			log.trace("Access error =>" +  e.getMessage() + "<");
		}
	}

	private String getUserName(){
		try{
			return getUserContextInterface().getName();
		}catch(Exception e){}
		
		// The user name is used only for log text, so a failure here yields a placeholder and is
		// not allowed to break the caller.
		return "<Could not retrieve user name>";
	}

	protected WorkGroupSummaryAttributes createGroup(WorkGroupType type){
		// A null or unknown type falls back to a plain summary, which has no solution or user
		// containers.
		if(type == null) return new WorkGroupSummary();
		
		switch(type){
			case GROUP_SUMMARY:
				return new WorkGroupSummary();
			case USER_DETAILS:
				return new com.ralnoro.risk.workgroups.core.obj.UserDetailsWorkGroup();
			case SOLUTION_DETAILS:
				return new com.ralnoro.risk.workgroups.core.obj.SolutionDetailsGroup();
			case GROUP_DETAILS:
				return new com.ralnoro.risk.workgroups.core.obj.WorkGroupDetails();
			default:
				return new WorkGroupSummary();
		}
		
	}

	/**
	 * @param publicGroup
	 * @throws Exception
	 */
	protected void populateLogicalPublic(WorkGroupSummaryAttributes publicGroup)
	throws Exception{
		
		IdentityGroupInterface publicIdentityGroup = getIdentityGroupsTool().getIdentityGroup("Public");

		populateWorkGroup(publicGroup, publicIdentityGroup, null);
		
		publicGroup.setDefaultPublicGroup(true);
		publicGroup.setRecommendedPrimaryGroup(true);

		log.trace("populateLogicalWorkgroup : is solution population required? " + (publicGroup instanceof SolutionContainer) + "   publicGroup is " + publicGroup.getClass().getName());
		
		// ------------------------------------------------------------------------
		// Backward compatibility test
		// ------------------------------------------------------------------------
		if(publicGroup instanceof SolutionContainer){
			ToolWorkGroups workGroupTool = getWorkGroupTool();
			workGroupTool.backwardCompatible((SolutionContainer)publicGroup);
		
		}
	}

	/**
	 * Fill in the basic work group elements.
	 * @param workGroup
	 * @param igroup
	 * @param indirects
	 * @return
	 * @throws Exception
	 */
	protected boolean populateWorkGroup(WorkGroupSummaryAttributes workGroup, IdentityGroupInterface igroup, List<IdentityGroupInterface> indirects) 
	throws Exception{
		if(igroup == null) return false;
		
		ToolWorkGroups workGroupTool = getWorkGroupTool();
		ToolSolutions solutionTool = getSolutionsTool();
		ToolUsers usersTool = getUserTool();

		workGroupTool.fillWorkGroupSummaryAttributes(igroup, workGroup);
		
		// Property sets are read only for group types that can hold solutions or a location;
		// summaries skip this metadata lookup.
		if(workGroup instanceof SolutionContainer || workGroup instanceof WorkGroupDetailAttributes){

			List<PropertySetInterface> propertySets = igroup.getPropertySets();
			
			if(propertySets != null && propertySets.size() > 0){
				
				List<String> propertyNames = new CaseInsensitiveList();
				List<PropertyInterface> properties = new ArrayList<PropertyInterface>();

				getPropertySetProperties("RiskWorkGroupAssocApps", propertySets, propertyNames, properties);
				
				if(properties.size() > 0){

					if(workGroup instanceof WorkGroupDetailAttributes){
						
						// The same parallel-index rule as in convertToWorkGroup applies to the
						// names and properties lists here.
						int groupPathIdx = propertyNames.indexOf(WorkGroupPropertyName.WORK_GROUP_PATH.getPropertyName());
						
						if(groupPathIdx != -1){
							
							WorkGroupDetailAttributes wgda = (WorkGroupDetailAttributes) workGroup;
							
							PropertyInterface property = properties.get(groupPathIdx);
							wgda.setLocation(property.getValue());
							wgda.setLocationType("ABSOLUTE_PATH");
						}
					}
					
					if(workGroup instanceof SolutionContainer){
						solutionTool.fillSolutionsDetails( (SolutionContainer) workGroup, properties);
					}
				}
			}
		}
			
		if(workGroup instanceof UserContainer){
			usersTool.fillUser((UserContainer)workGroup, igroup, indirects);
		}

		if(igroup.getName().equalsIgnoreCase("Public")){
			workGroup.setDefaultPublicGroup(true);
			workGroup.setRecommendedPrimaryGroup(true);
		}
		
		return true;
	}


	/**
	 * @param user
	 * @param map
	 * @return
	 * @throws RemoteException
	 * @throws ServiceException
	 */
	protected List<IdentityGroupInterface> getMemberOf(String user, 
		Map<IdentityGroupInterface, List<IdentityGroupInterface>> map) 
	throws RemoteException, ServiceException{
		
		List<IdentityGroupInterface> groups = new ArrayList<IdentityGroupInterface>();
		
		if(map == null || map.size() == 0) return groups;
		if(user == null || user.trim().length() == 0) return groups;
		
		Iterator<Map.Entry<IdentityGroupInterface, List<IdentityGroupInterface>>> items = map.entrySet().iterator();
		
		while(items.hasNext()){
			Map.Entry<IdentityGroupInterface, List<IdentityGroupInterface>> entry = items.next();
			
			IdentityGroupInterface workgroup = entry.getKey();
			
			// Public is treated as containing every user, whatever its stored membership.
			if(workgroup.isMember(user) || workgroup.getName().equalsIgnoreCase("Public")){
				groups.add(workgroup);
				
			}else{
				
				List<IdentityGroupInterface> igroups = entry.getValue();

				if(igroups == null) continue;
			
				// Indirect groups count as membership. The work group is added at most once,
				// because of the break.
				for(IdentityGroupInterface igroup : igroups){
					if(igroup.isMember(user)){
						groups.add(workgroup);
						break;
					}
				}
			}
		}
		
		return groups;
	}

	/**
	 * True for a null or empty list.
	 */
	protected boolean isEmpty(List<?> list){
		return list == null || list.isEmpty();
	}

	protected WorkspaceServiceInterface getWorkspace(){
		return _workspaceServiceInterface;
	}
}
