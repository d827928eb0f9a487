package com.ralnoro.risk.modimp.services.workgroup;

import com.ralnoro.risk.modimp.rest.reps.WorkGroupRep;
import com.ralnoro.risk.modimp.services.MimPermissionException;

import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface WorkGroupService {

    /**
     * Returns current work group that was explicitly chosen by user, or null if no work group was selected.
     * @return current session work group
     */
    @Nullable
    String getExplicitWorkingWorkGroup();

    /**
     * Returns current work group. If not explicitly set, only one work group will be returned, otherwise
     * {@link MimInvalidStateException} will be thrown
     * with {@link com.ralnoro.risk.modimp.services.MimErrorType#INVALID_WORK_GROUP} type.
     * @return current work group
     */
    @Nonnull
    String getWorkingWorkGroup();

    /**
     * Returns current work group.
     * @return current work group
     */
    @Nonnull
    String getWorkingWorkGroupOnGrid();

    /**
     * Returns work groups user belongs to
     * @return list of {@link WorkGroupRep}
     */
    @Nonnull
    List<WorkGroupRep> getUserWorkGroups();

    /**
     * Sets work group for user. This will change user work group assignment in DB every time it is called.
     * @param workGroup work group
     */
    void setCurrentWorkGroup(WorkGroupRep workGroup);

    /**
     * Throws MimPermissionException when any of the ids in tableName belongs to a work group other
     * than the current one.
     */
    void checkWorkGroupOwnership(Collection<Integer> ids, String tableName, String keyField) throws MimPermissionException;

    void checkWorkGroupOwnership(int id, String tableName, String keyField) throws MimPermissionException;

    /**
     * Sets current work group in session for internal calls only.
     * @param workGroupName work group name. Pass <code>null</code> to reset work group.
     */
    void setWorkGroupInternal(String workGroupName);

    /**
     * Returns work group by name.
     * @param workGroupName work group name
     * @return {@link WorkGroupRep} if found for this name
     */
    WorkGroupRep getWorkGroup(String workGroupName);

    /**
     * Returns all work groups registered with this MIP solution.
     */
    Collection<WorkGroupRep> getSolutionWorkGroups();
}
