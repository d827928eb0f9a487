/*
 * Resolves which work group the current user works in, persists the user's choice, and checks that
 * database rows belong to that group. A lookup tries the session attribute first, then the user's
 * mip_user row. If neither has a value, it falls back to the public group when the user has no
 * other group, and throws otherwise. The result is cached per thread; the cache is cleared when
 * Spring publishes RequestHandledEvent and by both setters. A user's available groups are the
 * identity service groups that have a matching work group directory and match one of the user's
 * group authorities, with the public group placed first.
 */
package com.ralnoro.risk.modimp.services.workgroup;

import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.modimp.jdbc.DataSourceProvider;
import com.ralnoro.risk.modimp.rest.reps.SessionProperties;
import com.ralnoro.risk.modimp.rest.reps.WorkGroupRep;
import com.ralnoro.risk.modimp.services.MimBadRequestException;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.MimInvalidStateException;
import com.ralnoro.risk.modimp.services.MimPermissionException;
import com.ralnoro.risk.modimp.services.SQLHelper;
import com.ralnoro.risk.modimp.services.directory.DirectoryService;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.risk.modimp.util.RestUtils;
import com.ralnoro.svcs.authorization.client.GroupGrantedAuthority;
import com.ralnoro.svcs.resource.platform.identity.client.IdentityService;
import com.ralnoro.svcs.resource.platform.identity.client.UserGroup;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.context.support.RequestHandledEvent;

public class WorkGroupServiceImpl implements WorkGroupService, ApplicationListener<RequestHandledEvent> {
	private static final Logger logger = Logger.getLogger(WorkGroupServiceImpl.class);
	

	/**
	 * Static, so it is shared across instances; it is cleared at request end and on every change
	 * so that a pooled thread does not carry a name into a later request.
	 */
	private static ThreadLocal<String> threadLocal = new ThreadLocal<String>();
	private final JdbcTemplate jdbcTemplate;

	@Autowired
	private IdentityService informationService;
	@Autowired 
	private DirectoryService directoryService;
	
    @Autowired
	protected WorkGroupServiceImpl(DataSourceProvider dataSourceProvider) {
    	jdbcTemplate = new JdbcTemplate(dataSourceProvider.getDataSource());
	}
    


	@Override
	public @Nullable String getExplicitWorkingWorkGroup() throws MimException {

		// Unlike getWorkingWorkGroup this uses no cache and no public fallback, so it returns null
		// when neither the session nor the table has a value.
		String workingWorkGroup = (String) RiskSessionHolder.getSession().getAttribute(WorkGroupHelper.CURRENT_WORK_GROUP_SESSION_PROPERTY);
		if (workingWorkGroup != null) {
			return workingWorkGroup;			
		}
		// this will only work if the user has a persisted value, otherwise it will return null
		return getPersistedWorkingWorkGroup();
		
	}

	private String getPersistedWorkingWorkGroup() {
		String sql = "select work_group_nm from mip_user mu where mip_user_nm = ?";
		String username = RiskSessionHolder.getSession().getUser().getName();
		List<String> workGroupName = jdbcTemplate.queryForList(sql, new Object[] {username}, String.class);
		// queryForList returns an empty list for a user with no row, so a missing row yields null
		// instead of an exception; more than one row also yields null.
		if (workGroupName.size() == 1) {
			return workGroupName.get(0);
		}
		return null;
	}

	@Override
	public @Nonnull String getWorkingWorkGroup() {
		String workGroupName = threadLocal.get();

		if (workGroupName == null) {
			// Resolution locks the session object, the same lock updateSessionProperties takes, so
			// a read does not interleave with a change; only the cache write happens outside the
			// lock.
			synchronized(RiskSessionHolder.getSession()) {
				workGroupName = getWorkingWorkGroupInternal();
			}
			threadLocal.set(workGroupName);
		} 
		
		return workGroupName;
	}

	// clear the thread local
	@Override
	public void onApplicationEvent(RequestHandledEvent event) {
		// obvious but this will give us some minimum control over this variable.
		threadLocal.remove();
	}

	
	
	/**
	 * Example: a user with no matching group authority gets only the public group, so the size is
	 * 1 and "data" is returned. A user with one matching group gets a size of 2 and an exception
	 * until a group is chosen.
	 */
	private @Nonnull String getWorkingWorkGroupInternal() {
		String workingWorkGroup = (String) RiskSessionHolder.getSession().getAttribute(WorkGroupHelper.CURRENT_WORK_GROUP_SESSION_PROPERTY);
		if (workingWorkGroup != null) {
			return workingWorkGroup;			
		}
		
		
		workingWorkGroup = getPersistedWorkingWorkGroup();
		if (workingWorkGroup != null) { 
			return workingWorkGroup;
		}


		try {
			List<WorkGroupRep> userWorkGroups = getUserWorkGroups();
			if (userWorkGroups.size() < 2) {
				// Storing the public name in the session makes later lookups stop at the first
				// check, without querying mip_user or the identity service.
				RiskSessionHolder.getSession().setAttribute(WorkGroupHelper.CURRENT_WORK_GROUP_SESSION_PROPERTY, WorkGroupHelper.PUBLIC_WORK_GROUP_NAME);
				return WorkGroupHelper.PUBLIC_WORK_GROUP_NAME;
			}
			
		} catch (MimException e) {
			// this should never happen
			throw new RuntimeException(e);
		}
		
		// Reached when the user has at least one non-public group and no chosen group in the
		// session or the table.
		throw new MimInvalidStateException(MimErrorType.INVALID_WORK_GROUP, Messages.getString("WorkGroupServiceImpl.Error.WorkGroupNotSelected.txt"));
	}

	@Override
	public List<WorkGroupRep> getUserWorkGroups() throws MimException {
		List<WorkGroupRep> userWorkGroups = getUserWorkGroupsOMRGroups();
		// The shared static public rep is prepended to the new ArrayList built for this call, so
		// the public group is always at index 0.
		userWorkGroups.add(0, WorkGroupHelper.publicWorkGroup);
		return userWorkGroups;
	}


	@Override
	public void checkWorkGroupOwnership(Collection<Integer> objectIds, String table, String idColumn) throws MimPermissionException {
		
		String workingWorkGroup = getWorkingWorkGroup();
		String idPlaceholders = SQLHelper.getInPlaceholdersExpr(objectIds.size());
		// Selects those of the given ids whose group differs from the working group; table and
		// idColumn go into the SQL text, while the ids and the group are bound. A null
		// work_group_nm compares as unknown, so such rows are not flagged, and ids with no
		// matching row are not flagged either.
		String sql = String.format("select %s from %s where %s in %s and not work_group_nm = ?", idColumn, table, idColumn, idPlaceholders);
		
		
		// Values must bind in placeholder order: the ids first, then the group name.
		List<Integer> invalidIds = jdbcTemplate.queryForList(sql, SQLHelper.getSqlParams(new ArrayList<>(objectIds), workingWorkGroup), Integer.class);
		if (invalidIds.size() > 0) {
			// The rejected ids are attached to the exception as JSON details.
			String detailsJson = RestUtils.getErrorDetailsWithIdJson(invalidIds);

			throw new MimPermissionException(MimErrorType.INVALID_WORK_GROUP, MessageFormat.format(Messages.getString("WorkGroupServiceImpl.Error.AttemptToWorkOnWrongWorkGroup.txt"), workingWorkGroup),
					Arrays.asList(detailsJson));
		}
	}

	
	@Override
	public void checkWorkGroupOwnership(int objectId, String table, String idColumn) throws MimPermissionException {
		checkWorkGroupOwnership(Arrays.asList(objectId), table, idColumn);
	}

	
	
	@Override
	public void updateSessionProperties(SessionProperties sessionProperties) throws MimException {
		synchronized (RiskSessionHolder.getSession()) {
			RiskSession session = RiskSessionHolder.getSession();

			String username = session.getUser().getName();
			
			WorkGroupRep workingWorkGroup = sessionProperties.getCurrentWorkGroup();
			
			
			logger.info("Setting work group to " + workingWorkGroup);

			// Clearing the cache first makes the next getWorkingWorkGroup on this thread resolve
			// again from the session.
			threadLocal.remove();
			
			// A null group clears both the stored column and the session attribute, so the next
			// lookup takes the fallback path.
			if (workingWorkGroup == null) {
				jdbcTemplate.update("update mip_user set work_group_nm = null where mip_user_nm = ?", username);
				session.setAttribute(WorkGroupHelper.CURRENT_WORK_GROUP_SESSION_PROPERTY, null);
				return;
			}
			
			
			// Returns the matching rep from the user's list, or the request's own rep when its
			// name is public or null; it throws if the user is not a member.
			workingWorkGroup = validateSessionProperties(sessionProperties);
			
			String workingWorkGroupName = workingWorkGroup.getName();
			// we use the return value instead of querying, which is not transactional.
			int count = jdbcTemplate.update("update mip_user set work_group_nm = ? where  mip_user_nm = ?", workingWorkGroupName, username);				
			// Zero updated rows means the user has no mip_user row yet. If another thread inserts
			// the row first, the DuplicateKeyException leads to a repeat of the update; any other
			// data access error propagates.
			if (count == 0) {
				// need to insert the user so as to save the current work_group for the session.
				// if there is a real exception (SQL Exception), let it fly, so the operator can know the cause.
				try {
					jdbcTemplate.update("insert into mip_user (mip_user_nm, work_group_nm) values(?, ?)", username, workingWorkGroupName);
				} catch (DataAccessException e) {
					// insert failed because there was another thread, trying to do the same
					if (e instanceof DuplicateKeyException) {
						count = jdbcTemplate.update("update mip_user set work_group_nm = ? where  mip_user_nm = ?", workingWorkGroupName, username);					
					} else {
						throw e;
					}
				}
			}
			// The session is set only after the database write succeeds.
			session.setAttribute(WorkGroupHelper.CURRENT_WORK_GROUP_SESSION_PROPERTY, workingWorkGroupName);			
					
		}

	}

	@Override
	public void setWorkGroupInternal(String workingWorkGroup) {
		threadLocal.remove();
		// Sets only the session value; the session attribute is read before the table, so this
		// value takes precedence for the rest of the session.
		RiskSessionHolder.getSession().setAttribute(WorkGroupHelper.CURRENT_WORK_GROUP_SESSION_PROPERTY, workingWorkGroup);
	}




	private WorkGroupRep validateSessionProperties(SessionProperties sessionProperties)
			throws MimException {

		WorkGroupRep workingWorkGroup = sessionProperties.getCurrentWorkGroup();
		// A null or public name skips the membership check.
		if (workingWorkGroup.getName() == null || workingWorkGroup.getName().equals(WorkGroupHelper.PUBLIC_WORK_GROUP_NAME)) {
			return workingWorkGroup;
		}
		
		List<WorkGroupRep> userWorkGroups = getUserWorkGroups();
		for (WorkGroupRep workGroupRep : userWorkGroups) {
			// Membership depends on WorkGroupRep.equals between the requested rep and each rep
			// built from the user's groups.
			if (workGroupRep.equals(workingWorkGroup)) {
				return workGroupRep;
			}
		}
		String username = SecurityContextHolder.getContext().getAuthentication().getName();
		String message = MessageFormat.format(Messages.getString("WorkGroupServiceImpl.Error.UserDoesNotBelongToWorkGroup.txt"), username, workingWorkGroup.getName());
		throw new MimBadRequestException(MimErrorType.BAD_ID, message);
	}
	
	
	private List<UserGroup> filterWorkGroupsByDirectories(List<UserGroup> groups) throws MimException {
		if (groups.isEmpty()) {
			return groups;
		}
		// Keeps the groups whose name appears in the directory list; empty input returns before
		// the directory service is called.
		List<String> buDirectories = directoryService.getWorkGroupDirectories();
		logger.debug("work group directories found: " + buDirectories);
		List<UserGroup> validWorkGroups = new ArrayList<>();
		for (UserGroup workGroupRep : groups) {
			if (buDirectories.contains(workGroupRep.getName())) {
				validWorkGroups.add(workGroupRep);
			}
		}
		return validWorkGroups;
	}
	
	// work groups of the current user's group authorities that have a data directory
    private List<WorkGroupRep> getUserWorkGroupsOMRGroups() throws MimException {
    	List<WorkGroupRep> workGroups = new ArrayList<>();
		List<UserGroup> groups = getOmrGroupsWithDataDirectories();
    	Map<String, UserGroup> omrGroupMap = getNamedMap(groups); 
    	
		// Only GroupGrantedAuthority entries whose group name is in the filtered map become work
		// groups, in the order the authorities are listed.
		Collection<? extends GrantedAuthority> authorities = SecurityContextHolder.getContext().getAuthentication().getAuthorities();
		for (GrantedAuthority grantedAuthority : authorities) {
			if (grantedAuthority instanceof GroupGrantedAuthority) {
				String groupName = ((GroupGrantedAuthority)grantedAuthority).getGroupName();
				UserGroup omrGroup = omrGroupMap.get(groupName);
				if (omrGroup == null) {
					continue;
				}
				WorkGroupRep workGroup = new WorkGroupRep();
				workGroup.setName(groupName);
				workGroup.setDisplayName(omrGroup.getDisplayName());
				workGroup.setDescription(omrGroup.getDescription());
				workGroups.add(workGroup);
			}
		}
	    return workGroups;
    }



	@Override
	public List<UserGroup> getOmrGroupsWithDataDirectories() {
		List<UserGroup> groups = informationService.getAllUserGroups();
		groups = filterWorkGroupsByDirectories(groups);
		return groups;
	}
    
    /**
     * If two groups share a name, the later one replaces the earlier one in the map.
     */
    private static Map<String, UserGroup> getNamedMap(List<UserGroup> omrGroups) {
    	Map<String, UserGroup> omrGroupMap = new HashMap<>();
    	for (UserGroup group : omrGroups) {
    		omrGroupMap.put(group.getName(), group);
    	}
    	return omrGroupMap;
    }
    
}
