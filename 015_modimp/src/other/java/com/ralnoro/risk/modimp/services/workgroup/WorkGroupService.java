package com.ralnoro.risk.modimp.services.workgroup;

import com.ralnoro.risk.modimp.rest.reps.SessionProperties;
import com.ralnoro.risk.modimp.rest.reps.WorkGroupRep;
import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.MimPermissionException;
import com.ralnoro.svcs.resource.platform.identity.client.UserGroup;

import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface WorkGroupService {

	/**
	 * Returns null if no work group is set in the session or persisted for the user.
	 * @return the explicitly set work group
	 */
	
	@Nullable
	public String getExplicitWorkingWorkGroup() throws MimException;
	
	/**
	 * Never null; throws instead when the user has no work group set and belongs to two or more.
	 */
	@Nonnull
	public String getWorkingWorkGroup();
	
	public @Nonnull List<WorkGroupRep> getUserWorkGroups() throws MimException;
	
	public void updateSessionProperties(@Nonnull SessionProperties props) throws MimException;
	
	/**
	 * Throws when any of the given ids in the table does not belong to the current working work
	 * group.
	 */
	public void checkWorkGroupOwnership(Collection<Integer> objectIds,
			String table, String idColumn) throws MimPermissionException;
	public void checkWorkGroupOwnership(int objectId, String table,
			String idColumn) throws MimPermissionException;
	public List<UserGroup> getOmrGroupsWithDataDirectories();
	
	/**
	 * Does not persist the value, only sets it in the session to allow defaulting 
	 */
	public void setWorkGroupInternal(String workingWorkGroup);
	
	
	
}
