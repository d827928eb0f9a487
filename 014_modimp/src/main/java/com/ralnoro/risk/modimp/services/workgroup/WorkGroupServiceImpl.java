/*
 * Resolves and changes the user's current work group, and checks that rows belong to it.
 * getWorkingWorkGroup looks in four places in order: a per-thread cache, the session attribute,
 * the group persisted in the mip_user table, and finally the user's only group. It throws if none
 * of these gives an answer. Membership comes from the REST helper's user groups, intersected with
 * the solution's groups. Those solution groups are held in a shared case-insensitive map that is
 * refreshed after five minutes. setCurrentWorkGroup writes the choice to mip_user and to the
 * session. The per-thread cache is cleared when each request is handled. init must run after
 * injection, because it builds the REST helper from injected fields.
 */
package com.ralnoro.risk.modimp.services.workgroup;

import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.rest.jdbc.JdbcUtils;
import com.ralnoro.risk.common.session.SessionUtils;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.modimp.jdbc.DataSourceProvider;
import com.ralnoro.risk.modimp.rest.reps.WorkGroupRep;
import com.ralnoro.risk.modimp.services.MimBadRequestException;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.MimInvalidStateException;
import com.ralnoro.risk.modimp.services.MimPermissionException;
import com.ralnoro.risk.modimp.services.SQLHelper;
import com.ralnoro.risk.modimp.services.directory.DirectoryService;
import com.ralnoro.risk.modimp.services.system.BackgroundSessionService;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.risk.modimp.util.RestUtils;
import com.ralnoro.risk.workgroups.api.SolutionDetailsGroup;
import com.ralnoro.risk.workgroups.api.WorkGroupSummary;
import com.ralnoro.svcs.registry.client.ServiceRegistryInterface;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.PostConstruct;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.client.RestOperations;
import org.springframework.web.context.support.RequestHandledEvent;

public class WorkGroupServiceImpl implements WorkGroupService, ApplicationListener<RequestHandledEvent> {

    private static final Logger logger = Logger.getLogger(WorkGroupServiceImpl.class);

    /**
     * Time to live of the solution group map in milliseconds: 300000 ms is five minutes.
     */
    private static final int RISK_WORK_GROUP_INFO_CACHE_TTL = 300000;

    /**
     * Static, so it is shared by all instances. It holds the group already resolved on this
     * thread, and it must be cleared between requests because threads are reused.
     */
    private static ThreadLocal<WorkGroupRep> threadLocal = new ThreadLocal<>();

    @Autowired
    private DirectoryService directoryService;

    @Autowired
    public ServiceRegistryInterface registry;

    @Autowired
    public BackgroundSessionService backgroundSessionService;

    @Autowired
    private RestOperations restTemplate;

    private WorkGroupRestHelper restHelper;

    private JdbcTemplate jdbcTemplate;

    /**
     * Keys compare without case, so "Risk" and "risk" name the same entry. All access goes through
     * a lock on this map.
     */
    private final Map<String, WorkGroupRep> solutionWorkGroupMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    private long solutionWorkGroupMapTimestamp;

    /**
     * JdbcTemplate is built here from the provider's data source, while the REST dependencies are
     * field-injected and only usable later in init.
     */
    @Autowired
    protected WorkGroupServiceImpl(DataSourceProvider dataSourceProvider) {
        this.jdbcTemplate = new JdbcTemplate(dataSourceProvider.getDataSource());
    }

    @PostConstruct
    public void init() {
        // Created here and not in the constructor because registry and restTemplate are injected
        // into fields after construction.
        restHelper = new WorkGroupRestHelper(registry, restTemplate);
    }

    @Override
    @Nullable
    public String getExplicitWorkingWorkGroup() {
        // Unlike getWorkingWorkGroup, this does no validation and does not fall back to the user's
        // only group, so it returns null when nothing was chosen.
        WorkGroupRep workingWorkGroup = (WorkGroupRep) RiskSessionHolder.getSession()
                .getAttribute(WorkGroupHelper.CURRENT_WORK_GROUP_SESSION_PROPERTY);
        if (workingWorkGroup != null) {
            return workingWorkGroup.getName();
        }
        return getPersistedWorkingWorkGroup();
    }

    /**
     * A name is returned only when exactly one row matches. No row, more than one row, or a row
     * whose column was cleared to null all give null.
     */
    private String getPersistedWorkingWorkGroup() {
        String sql = "select work_group_nm from mip_user mu where mip_user_nm = ?";
        String username = RiskSessionHolder.getSession().getUser().getName();
        List<String> workGroupName = jdbcTemplate.queryForList(sql, new Object[]{username}, String.class);
        return workGroupName.size() == 1 ? workGroupName.get(0) : null;
    }

    /**
     * Returns current work group name. First it will check if work group is set for calling thread/request.
     * Second it will check session for work group that might be explicitly set.
     * Otherwise if no work group was explicitly set, but user has work group assigned to user, it will be returned.
     * If work group is not explicitly chosen and user belongs to more than one work group,
     * exception {@link MimInvalidStateException} will be thrown with {@link MimErrorType#INVALID_WORK_GROUP} type.
     * @return current work group name
     */
    @Override
    @Nonnull
    public String getWorkingWorkGroup() {
        // check if work group is set in the thread local from previous call
        WorkGroupRep workGroupName = threadLocal.get();
        // Resolution takes the lock on the session object that setCurrentWorkGroup also takes, so
        // reading the choice does not interleave with changing it.
        if (workGroupName == null) {
            synchronized (RiskSessionHolder.getSession()) {
                workGroupName = getWorkingWorkGroupInternal();
            }
            // kept for the rest of the request; removed when the request is handled
            threadLocal.set(workGroupName);
        }
        // Never null, because getWorkingWorkGroupInternal either returns a group or throws.
        return workGroupName.getName();
    }

    @Override
    @Nonnull
    @Deprecated
    public String getWorkingWorkGroupOnGrid() {
        return getWorkingWorkGroup();
    }

    /**
     * Clears only the calling thread's cache. It therefore affects the request's own cached group
     * only when the event is delivered on the thread that served that request.
     */
    @Override
    public void onApplicationEvent(RequestHandledEvent event) {
        // clear the work group cached for this thread
        threadLocal.remove();
    }

    /**
     * A persisted group is checked against the user's current memberships and throws
     * MimBadRequestException if the user has lost it. The rep returned for it carries only the
     * name, and it is not put into the session, so later requests read and validate it again.
     */
    @Nonnull
    private WorkGroupRep getWorkingWorkGroupInternal() {
        WorkGroupRep workingWorkGroup = (WorkGroupRep) RiskSessionHolder.getSession()
                .getAttribute(WorkGroupHelper.CURRENT_WORK_GROUP_SESSION_PROPERTY);
        if (workingWorkGroup != null) {
            return workingWorkGroup;
        }
        String workingWorkGroupName = getPersistedWorkingWorkGroup();
        if (workingWorkGroupName != null) {
            WorkGroupRep wrkGroup = new WorkGroupRep();
            wrkGroup.setName(workingWorkGroupName);
            validateWorkGroup(wrkGroup);
            return wrkGroup;
        }
        List<WorkGroupRep> userWorkGroups = getUserWorkGroups();
        // An automatically chosen sole group goes into the session but not into mip_user. Zero
        // groups, or two or more, end in the invalid work group error.
        if (userWorkGroups.size() == 1) {
            // the only work group of the user becomes the current one in session
            WorkGroupRep onlyWorkGroup = userWorkGroups.get(0);
            RiskSessionHolder.getSession().setAttribute(WorkGroupHelper.CURRENT_WORK_GROUP_SESSION_PROPERTY, onlyWorkGroup);
            return onlyWorkGroup;
        }

        throw new MimInvalidStateException(MimErrorType.INVALID_WORK_GROUP,
                Messages.getString("WorkGroupServiceImpl.Error.WorkGroupNotSelected.txt"),
                Messages.getString("WorkGroupServiceImpl.Remedy.SwitchTheWorkGroup.txt"));
    }

    /**
     * Returns work groups that user belongs to and which are also registered
     * with this MIP solution. The list is cached in session.
     */
    @Override
    public List<WorkGroupRep> getUserWorkGroups() {
        // The callable keeps the user's groups in the order the REST service returns them, but it
        // takes each rep from the solution map, found by case-insensitive name. For example, user
        // groups [A, b, C] against solution groups {a, B} give the reps for a and B.
        return (List<WorkGroupRep>) SessionUtils.getSessionAttribute(
                WorkGroupHelper.USER_WORK_GROUPS_SESSION_PROPERTY,
                new Callable<List<WorkGroupRep>>() {
            @Override
            public List<WorkGroupRep> call() throws Exception {
                List<WorkGroupSummary> summaries = restHelper.getUserWorkGroupSummaries();
                Map<String, WorkGroupRep> solutionWorkGroupMap = fetchMipWorkGroups();
                ArrayList<WorkGroupRep> userWorkGroups = new ArrayList<>();
                for (WorkGroupSummary userWorkGroup : summaries) {
                    if (solutionWorkGroupMap.containsKey(userWorkGroup.getName())) {
                        WorkGroupRep workGroup = solutionWorkGroupMap.get(userWorkGroup.getName());
                        userWorkGroups.add(workGroup);
                    }
                }
                return userWorkGroups;
            }
        });
    }

    @Override
    public void checkWorkGroupOwnership(Collection<Integer> ids, String tableName, String keyField) throws MimPermissionException {
        String workingWorkGroup = getWorkingWorkGroup();
        String inClause = JdbcUtils.getScalableInPlaceholdersExpr(keyField, ids.size());
        String sql = String.format("select %s from %s where %s and not work_group_nm = ?",
                keyField,
                tableName,
                inClause);
        List<Integer> invalidIds = jdbcTemplate.queryForList(sql,
                SQLHelper.getSqlParams(ids, workingWorkGroup),
                Integer.class);
        // Any returned id means a row of another group. All such ids go into the exception's JSON
        // detail together with the current group name.
        if (invalidIds.size() > 0) {
            String detailsJson = RestUtils.getErrorDetailsWithIdJson(invalidIds);
            throw new MimPermissionException(MimErrorType.INVALID_WORK_GROUP,
                    MessageFormat.format(Messages.getString("WorkGroupServiceImpl.Error.AttemptToWorkOnWrongWorkGroup.fmt"), workingWorkGroup),
                    Arrays.asList(detailsJson));
        }
    }

    @Override
    public void checkWorkGroupOwnership(int id, String tableName, String keyField) throws MimPermissionException {
        checkWorkGroupOwnership(Arrays.asList(id), tableName, keyField);
    }

    @Override
    public void setCurrentWorkGroup(WorkGroupRep workGroup) {
        // Librefs are cleared before the lock is taken and before validation, so they are gone
        // even if the new group is then rejected.
        directoryService.clearLibrefs();
        synchronized (RiskSessionHolder.getSession()) {
            RiskSession session = RiskSessionHolder.getSession();
            String username = session.getUser().getName();
            logger.info("Setting work group to " + workGroup);
            // Dropping the thread cache makes later calls in this same request resolve the newly
            // set group.
            threadLocal.remove();
            // A null group or a nameless group clears the choice in both the database and the
            // session. Later resolution then falls through to the user's only group.
            if (workGroup == null || workGroup.getName() == null) {
                jdbcTemplate.update("update mip_user set work_group_nm = null where mip_user_nm = ?",
                        new Object[]{username});
                session.setAttribute(WorkGroupHelper.CURRENT_WORK_GROUP_SESSION_PROPERTY, null);
            } else {
                // Validation throws before any write if the user lacks the group, and it replaces
                // the caller's rep with the solution's full rep.
                workGroup = validateWorkGroup(workGroup);
                String workingWorkGroupName = workGroup.getName();
                int count = jdbcTemplate.update("update mip_user set work_group_nm = ? where  mip_user_nm = ?",
                        new Object[]{workingWorkGroupName, username});
                // No row was updated, so the user has no mip_user row yet and one is inserted. If
                // a concurrent request inserted it first, the duplicate key is handled by updating
                // again, and any other data error propagates.
                if (count == 0) {
                    try {
                        jdbcTemplate.update("insert into mip_user (mip_user_nm, work_group_nm) values(?, ?)",
                                new Object[]{username, workingWorkGroupName});
                    } catch (DataAccessException e) {
                        if (e instanceof DuplicateKeyException) {
                            // record is already created, probably because it was recently added, simply update it
                            jdbcTemplate.update("update mip_user set work_group_nm = ? where  mip_user_nm = ?",
                                    new Object[]{workingWorkGroupName, username});
                        } else {
                            throw e;
                        }
                    }
                }
                // The session is changed only after the database write succeeded.
                session.setAttribute(WorkGroupHelper.CURRENT_WORK_GROUP_SESSION_PROPERTY, workGroup);
            }
        }

    }

    @Override
    public void setWorkGroupInternal(String workGroupName) {
        // Used for internal calls, so membership is not checked and mip_user is not written. The
        // name must still be a solution group, or getWorkGroup throws, and null clears the session
        // attribute.
        threadLocal.remove();
        WorkGroupRep workGroup = workGroupName != null ? getWorkGroup(workGroupName) : null;
        RiskSessionHolder.getSession().setAttribute(WorkGroupHelper.CURRENT_WORK_GROUP_SESSION_PROPERTY, workGroup);
    }

    @Override
    public WorkGroupRep getWorkGroup(String workGroupName) {
        // The lookup ignores case. An unknown name throws MimBadRequestException with that name in
        // the details.
        Map<String, WorkGroupRep> workGroupMap = fetchMipWorkGroups();
        if (!workGroupMap.containsKey(workGroupName)) {
            throw new MimBadRequestException(MimErrorType.INVALID_WORK_GROUP,
                    Messages.getString("WorkGroupServiceImpl.Error.WorkGroupNotFound.txt"),
                    Messages.getString("WorkGroupServiceImpl.Error.MakeSureWorkGroupIsRegisteredForMIP.txt"),
                    Arrays.asList(workGroupName));
        }
        WorkGroupRep workGroup = workGroupMap.get(workGroupName);
        return workGroup;
    }

    @Override
    public Collection<WorkGroupRep> getSolutionWorkGroups() {
        // Values of a copy, ordered by name without regard to case.
        return fetchMipWorkGroups().values();
    }

    private Map<String, WorkGroupRep> fetchMipWorkGroups() {
        synchronized (solutionWorkGroupMap) {
            // A refresh happens when the map is empty, or when it is older than the time to live
            // and the caller is not a background thread. For example, a request thread calling
            // 300001 ms after the last refresh refetches, while a background thread at that moment
            // gets the old entries. A solution with no groups leaves the map empty, so every call
            // fetches again.
            if (solutionWorkGroupMap.isEmpty() || (System.currentTimeMillis() - solutionWorkGroupMapTimestamp > RISK_WORK_GROUP_INFO_CACHE_TTL
                    // background threads refresh only an empty cache
                    && !backgroundSessionService.isBackgroundThread())) {

                List<SolutionDetailsGroup> solutionWorkGroups = restHelper.getSolutionWorkGroups();
                // The fetch comes before the timestamp and the clear, so a failed fetch throws
                // with the old entries and timestamp still in place.
                solutionWorkGroupMapTimestamp = System.currentTimeMillis();
                solutionWorkGroupMap.clear();
                for (SolutionDetailsGroup solutionDetailsGroup : solutionWorkGroups) {
                    // Names that differ only in case share one key, and the later group replaces
                    // the earlier one.
                    solutionWorkGroupMap.put(solutionDetailsGroup.getName(), convertToMipGroup(solutionDetailsGroup));
                }
            }
            // Returns a copy, so callers reading it outside this lock are not affected by a
            // concurrent refresh.
            Map<String, WorkGroupRep> copy = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            copy.putAll(solutionWorkGroupMap);
            return copy;
        }
    }

    /**
     * Membership is tested with WorkGroupRep.equals against the session's list of user groups. On
     * success the solution's rep is returned instead of the argument. The user name in the error
     * comes from the Spring Security context.
     */
    private WorkGroupRep validateWorkGroup(WorkGroupRep workingWorkGroup) {
        if (workingWorkGroup.getName() != null) {
            // a work group without a name is passed through unchecked
            List<WorkGroupRep> userWorkGroups = getUserWorkGroups();
            if (userWorkGroups.contains(workingWorkGroup)) {
                Map<String, WorkGroupRep> solutionWorkGroupMap = fetchMipWorkGroups();
                if (solutionWorkGroupMap.containsKey(workingWorkGroup.getName())) {
                    WorkGroupRep workGroup = solutionWorkGroupMap.get(workingWorkGroup.getName());
                    return workGroup;
                }
            }
            String username = SecurityContextHolder.getContext().getAuthentication().getName();
            String message = MessageFormat.format(Messages.getString("WorkGroupServiceImpl.Error.UserDoesNotBelongToWorkGroup.fmt"),
                    username,
                    workingWorkGroup.getName());
            throw new MimBadRequestException(MimErrorType.BAD_ID, message);
        }
        return workingWorkGroup;
    }

    private WorkGroupRep convertToMipGroup(SolutionDetailsGroup solutionDetailsGroup) {
        WorkGroupRep workGroup = new WorkGroupRep();
        workGroup.setName(solutionDetailsGroup.getName());
        workGroup.setDisplayName(solutionDetailsGroup.getDisplayName());
        // The solution location becomes the rep's path, and the grid path is copied as is.
        workGroup.setPath(solutionDetailsGroup.getSolutionLocation());
        workGroup.setGridPath(solutionDetailsGroup.getGridPath());
        return workGroup;
    }
}
