/*
 * Reads, creates, updates and deletes mitigation maps stored in the mitigation_map table, together
 * with their method entries in mitigation_method_x_map, using two JDBC templates built on one data
 * source. Reads join each map with its entries and modeling system and hand the rows to
 * MitigationMapResultSetExtractor. They then swap each entry's method for the full program record
 * from MipProgramService and fill in creator and modifier display names through WipProxyService.
 * Writes are validated by MitigationMapValidator, write the map row, replace all of its entries
 * and commit a programmatic transaction, then re-read the map through getMitigationMapRep.
 * Database errors on known constraints become MimBadRequestException or a CONFLICT MimException.
 */
package com.ralnoro.risk.modimp.services.mitigation;

import com.ralnoro.risk.common.RiskUser;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.modimp.common.CollectionUtils;
import com.ralnoro.risk.modimp.jdbc.BeanMapSqlParameterSource;
import com.ralnoro.risk.modimp.jdbc.DataSourceProvider;
import com.ralnoro.risk.modimp.jdbc.JdbcUtil;
import com.ralnoro.risk.modimp.services.MimBadRequestException;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.MimNotFoundException;
import com.ralnoro.risk.modimp.services.MimPermissionException;
import com.ralnoro.risk.modimp.services.SQLHelper;
import com.ralnoro.risk.modimp.services.WipProxyService;
import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapItemRep;
import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapRep;
import com.ralnoro.risk.modimp.services.program.MipProgramService;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramType;
import com.ralnoro.risk.modimp.services.workgroup.WorkGroupHelper;
import com.ralnoro.risk.modimp.services.workgroup.WorkGroupService;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.risk.modimp.util.RestUtils;
import com.ralnoro.risk.modimp.util.SecurityUtils;

import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.DefaultTransactionDefinition;

public class MitigationMapServiceImpl implements MitigationMapService {

    private final static Log logger = LogFactory.getLog(MitigationMapServiceImpl.class);

    /**
     * Positional-parameter template, used for ownership and permission helpers, the single-map
     * read, entry deletion and bulk map deletion.
     */
    private final JdbcTemplate jdbcTemplate;

    /**
     * Named-parameter template, used where values come from beans or maps: the work-group list
     * query, map insert and update, and the batch insert of entries.
     */
    private final NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    private final PlatformTransactionManager transactionManager;

    /**
     * Not final and not built in the constructor because it needs mipProgramService, which is
     * field-injected after construction; init assigns it.
     */
    private MitigationMapValidator mitigationMapValidator;

    @Autowired
    private WorkGroupService workGroupService;

    @Autowired
    private MipProgramService mipProgramService;

    @Autowired
    private WipProxyService wipProxyService;

    /**
     * Key under which object names are placed in error-detail JSON for delete failures.
     */
    private final static String NAME_FIELD = "name";

    @Autowired
    protected MitigationMapServiceImpl(DataSourceProvider dataSourceProvider,
            PlatformTransactionManager transactionManager) {
        this.jdbcTemplate = new JdbcTemplate(dataSourceProvider.getDataSource());
        this.namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSourceProvider.getDataSource());
        this.transactionManager = transactionManager;
    }

    @PostConstruct
    protected void init() {
        // Runs after field injection, so mipProgramService is already set here; create and update
        // depend on this validator being assigned.
        mitigationMapValidator = new MitigationMapValidator(jdbcTemplate, mipProgramService);
    }

    @Override
    public MitigationMapRep getMitigationMapRep(int mapId) {
        logger.debug("getMitigationMapRep for modelGroupMappingId=" + mapId);
        List<MitigationMapRep> mitigationMapList = checkMitigationMapPermissions(mapId);
        // checkMitigationMapPermissions throws on an empty list, so index 0 exists; the query
        // filters on a single map key.
        MitigationMapRep mitigationMapRep = mitigationMapList.get(0);
        /*
         * FK constraint ensures that the mitgationMethodId is valid Therefore, it is ok to do the method lookup below
         * and never get nulls
         *
         * Retrieving all mitigation methods first, outside the loop and using it in memory for the lookups reduces the
         * number of DB calls
         */
        List<MipProgramRep> mitigationMethods = mipProgramService.getPrograms(MipProgramType.mitigationMethod);
        for (MitigationMapItemRep entry: mitigationMapRep.getMapEntries()) {
            // Only the id of the method object built by the extractor is used; the whole object is
            // then replaced by the matching summary program record.
            int id = entry.getMethod().getId();
            MipProgramRep mitigationMethod = CollectionUtils.findItem(mitigationMethods, id);
            entry.setMethod(mitigationMethod);
        }
        populateMitigationMapFields(mitigationMapRep);
        return mitigationMapRep;
    }

    @Override
    public MitigationMapRep getDetailedMitigationMapRep(int mapId) {
        logger.debug("getMitigationMapRep for modelGroupMappingId=" + mapId);
        List<MitigationMapRep> mitigationMapList = checkMitigationMapPermissions(mapId);
        MitigationMapRep mitigationMapRep = mitigationMapList.get(0);
        /*
         * FK constraint ensures that the mitgationMethodId is valid Therefore, it is ok to do the method lookup below
         * and never get nulls
         * 
         * Retrieving all mitigation methods first, outside the loop and using it in memory for the lookups reduces the
         * number of DB calls
         */
        List<MipProgramRep> mitigationMethods = mipProgramService.getDetailedPrograms(MipProgramType.mitigationMethod);
        for (MitigationMapItemRep entry: mitigationMapRep.getMapEntries()) {
            int id = entry.getMethod().getId();
            MipProgramRep mitigationMethod = CollectionUtils.findItem(mitigationMethods, id);
            entry.setMethod(mitigationMethod);
        }
        populateMitigationMapFields(mitigationMapRep);
        return mitigationMapRep;
    }

    /**
     * Does more than check permissions: it first runs the work-group ownership check for this id,
     * then loads the map. The left joins keep a map that has no entries or no modeling system.
     */
    private List<MitigationMapRep> checkMitigationMapPermissions(int mapId)
            throws MimPermissionException, MimNotFoundException {
        workGroupService.checkWorkGroupOwnership(mapId, "mitigation_map", "mitigation_map_sk");
        String sql = "select * from mitigation_map";
        sql += " left join mitigation_method_x_map using(mitigation_map_sk)";
        sql += " left join modeling_system ms using(modeling_system_sk)";
        sql += " where mitigation_map_sk = ?";
        List<MitigationMapRep> mapList = jdbcTemplate.query(sql, new Object[] { mapId },
                new MitigationMapResultSetExtractor());
        // No rows means the id does not exist, reported with the id in the error details.
        if (mapList.size() < 1) {
            throw new MimNotFoundException(MimErrorType.BAD_MITIGATION_MAP_ID, Messages
                    .getString("MitigationMapServiceImpl.Error.MitigationMapNotFound.txt"), Arrays.asList(RestUtils
                            .getErrorDetailsJson(mapId, "id")));
        }
        return mapList;
    }

    @Override
    public List<MitigationMapRep> getMitigationMapReps() {
        logger.debug("getMitigationMapReps");
        String sql = "select * from mitigation_map mmm";
        sql += " left join mitigation_method_x_map using(mitigation_map_sk)";
        sql += " left join modeling_system ms using(modeling_system_sk)";
        // The trailing where is completed by the fragment appended below, built for named
        // parameters against the mmm alias; workGroupName is added to the parameter source for
        // that fragment.
        sql += " where";

        MapSqlParameterSource sqlParameterSource = new MapSqlParameterSource();
        String workingWorkGroup = workGroupService.getWorkingWorkGroup();
        sqlParameterSource.addValue("workGroupName", workingWorkGroup);
        sql += WorkGroupHelper.getWorkGroupConstraint(sql, SQLHelper.SqlParameterType.NAMED, "mmm");

        List<MitigationMapRep> mitigationMapList = namedParameterJdbcTemplate.query(sql, sqlParameterSource,
                new MitigationMapResultSetExtractor());

        /*
         * FK constraint ensures that the mitgationMethodId is valid Therefore, it is ok to do the method lookup below
         * and never get nulls
         *
         * Retrieving all mitigation methods first, outside the loop and using it in memory for the lookups reduces the
         * number of DB calls
         */
        List<MipProgramRep> mitigationMethods = mipProgramService.getPrograms(MipProgramType.mitigationMethod);
        // The programs are fetched once for all maps, so n maps with m entries each cost one
        // program query plus in-memory lookups rather than n times m queries.
        for (MitigationMapRep mitigationMapRep: mitigationMapList) {
            for (MitigationMapItemRep entry: mitigationMapRep.getMapEntries()) {
                MipProgramRep mipProgramRep = CollectionUtils.findItem(mitigationMethods, entry.getMethod().getId());
                entry.setMethod(mipProgramRep);
            }
            // Each map still costs two display-name lookups through wipProxyService.
            populateMitigationMapFields(mitigationMapRep);
        }

        return mitigationMapList;
    }

    @Override
    public void populateMitigationMapFields(MitigationMapRep mitigationMapRep) {
        // resolve display names of the last modifier and the creator
        mitigationMapRep.setModifiedByName(wipProxyService.getUserDisplayName(mitigationMapRep.getModifiedBy()));
        mitigationMapRep.setCreatedByName(wipProxyService.getUserDisplayName(mitigationMapRep.getCreatedBy()));
    }

    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, isolation = Isolation.READ_COMMITTED, rollbackFor = MimException.class)
    public MitigationMapRep createMitigationMap(MitigationMapRep mitigationMapRep) {
        try {
            return createOrUpdateMitigationMap(mitigationMapRep, true);
        } catch (MimException e) {
            // Catch and rethrow a more descriptive error
            logger.error("Failed to update mitigation map: " + e.getMessage());
            // The original message is the single format argument, so the caller sees the create
            // context followed by the underlying reason.
            String message = MessageFormat.format(
                    Messages.getString("MitigationMapServiceImpl.Error.MitigationMapCannotBeCreated.fmt"),
                    e.getMessage());
            MimException mimException = new MimException(e.getHttpStatus(), e.getErrorType(), message,
                    e.getDetails());
            // Exceptions that are not MimException, such as a DataAccessException rethrown by
            // createOrUpdateMitigationMap, pass through without this wrapping.
            throw mimException;
        }
    }

    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, isolation = Isolation.READ_COMMITTED, rollbackFor = MimException.class)
    public MitigationMapRep updateMitigationMap(MitigationMapRep mitigationMap) {
        try {
            final int mgmId = mitigationMap.getId();
            workGroupService.checkWorkGroupOwnership(mgmId, "mitigation_map",
                    "mitigation_map_sk");
            assertCanModifyMitigationMap(mgmId);

            return createOrUpdateMitigationMap(mitigationMap, false);
        } catch (MimException e) {
            // Catch and rethrow a more descriptive error
            logger.error("Failed to update mitigation map: " + e.getMessage());
            String message = MessageFormat.format(
                    Messages.getString("MitigationMapServiceImpl.Error.MitigationMapCannotBeUpdated.fmt"),
                    e.getMessage());
            MimException mimException = new MimException(e.getHttpStatus(), e.getErrorType(), message,
                    e.getDetails());
            throw mimException;
        }
    }

    private void assertCanModifyMitigationMap(int mapId) throws MimPermissionException {
        // A single-id list is passed; any id coming back means the current user lacks write
        // permission on this map.
        List<Integer> readonlyIds = SecurityUtils.getReadonlyIds(jdbcTemplate, Arrays.asList(mapId),
                "mitigation_map", "mitigation_map_sk");
        if (readonlyIds.size() > 0) {
            logger.debug(String.format("Can't modify mitigation map %d with no write permission", mapId));
            throw new MimPermissionException(MimErrorType.PERMISSION,
                    Messages.getString("MitigationMapServiceImpl.Error.NoPermissionToModifyMitigationMap.txt"));
        }
    }

    /**
     * The create flag selects the validator method, the SQL and whether existing entries are
     * deleted first; both paths finish by re-inserting entries and re-reading the map.
     */
    private MitigationMapRep createOrUpdateMitigationMap(MitigationMapRep mapRep, boolean create) {
        // A session user must be present; its name is stored as modifier and, on create, also as
        // creator.
        final RiskUser user = RiskSessionHolder.getSession().getUser();
        if (create) {
            mitigationMapValidator.validateNewMap(mapRep);
        } else {
            mitigationMapValidator.validateMap(mapRep);
        }

        mapRep.setModifiedBy(user.getName());
        // One timestamp is taken before the transaction starts and is used for updated_dttm on
        // both insert and update.
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        mapRep.setUpdatedTime(timestamp);

        // DefaultTransactionDefinition uses PROPAGATION_REQUIRED, so when called from the
        // @Transactional public methods this joins their transaction rather than starting a
        // separate one.
        final TransactionDefinition def = new DefaultTransactionDefinition();
        final TransactionStatus status = transactionManager.getTransaction(def);
        try {
            final Integer mapId;
            if (create) {
                // name, description, modifiedBy, updatedTime and modelingSystemId are read from
                // the bean; :modifiedBy fills both user columns, so the creator equals the first
                // modifier.
                final String sql = "insert into mitigation_map (mitigation_map_nm, work_group_nm, "
                        + "mitigation_map_desc, updated_user_id, created_user_id, updated_dttm, modeling_system_sk) "
                        + "values (:name, :workGroupName, :description, :modifiedBy, :modifiedBy, "
                        + ":updatedTime, :modelingSystemId)";
                final String workingWorkGroup = workGroupService.getWorkingWorkGroup();
                final BeanMapSqlParameterSource fileParameters = new BeanMapSqlParameterSource(mapRep);
                // workGroupName is not a property of the rep, so it is added explicitly; the new
                // map belongs to the caller's working work group.
                fileParameters.addValue("workGroupName", workingWorkGroup);
                final KeyHolder keyHolder = new GeneratedKeyHolder();
                // Asking only for mitigation_map_sk makes the key holder return that column; the
                // id is then set on the rep because insertMapEntries reads it from there.
                namedParameterJdbcTemplate.update(sql, fileParameters, keyHolder,
                        new String[] { "mitigation_map_sk" });
                mapId = SQLHelper.getKeyIntValue(keyHolder, "mitigation_map_sk");
                mapRep.setId(mapId);
            } else {
                mapId = mapRep.getId();
                // The update leaves work_group_nm, created_user_id and modeling_system_sk
                // unchanged, so a map cannot move between work groups or modeling systems here.
                final String sql = "update mitigation_map"
                        + " set mitigation_map_nm=:name" +
                        ", mitigation_map_desc=:description" +
                        ", updated_user_id=:modifiedBy" +
                        ", updated_dttm=:updatedTime" +
                        " where mitigation_map_sk=:id";
                final SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(mapRep);
                int rowsUpdated = namedParameterJdbcTemplate.update(sql, fileParameters);

                // Zero rows means the id no longer exists even though the earlier checks passed;
                // any count other than one is reported as not found.
                if (rowsUpdated != 1) {
                    throw new MimNotFoundException(MimErrorType.BAD_MITIGATION_MAP_ID, Messages
                            .getString("MitigationMapServiceImpl.Error.MitigationMapNotFound.txt"), Arrays.asList(RestUtils
                            .getErrorDetailsJson(mapId, "id")));
                }

                // Entries are replaced wholesale: for example, a map holding A and B updated to B
                // and C has both rows deleted, then B and C inserted.
                final String deleteSql = "delete from mitigation_method_x_map where mitigation_map_sk = ?";
                jdbcTemplate.update(deleteSql, mapId);
            }

            insertMapEntries(mapRep);
            // Commits before the re-read, which runs the ownership and existence checks again and
            // fills in display names.
            transactionManager.commit(status);
            final MitigationMapRep createdMap = getMitigationMapRep(mapId);
            return createdMap;
        } catch (DataAccessException e) {
            logger.error("Database error:", e);
            transactionManager.rollback(status);
            // Only a duplicate on the mitigation_map_nm_ux index becomes DUPLICATE_NAME with the
            // submitted name; other duplicate keys fall through to the rethrow.
            if (e instanceof DuplicateKeyException) {
                if (JdbcUtil.isExceptionAbout(e, "mitigation_map_nm_ux")) {
                    String message = MessageFormat.format(Messages.getString("MitigationMapServiceImpl.Error.MitigationMapNameAlreadyExists.fmt"), mapRep.getName());
                    throw new MimBadRequestException(MimErrorType.DUPLICATE_NAME, message);
                }
            } else if (e instanceof DataIntegrityViolationException) {
                // A violation of mitigation_method_x_map_fk02 means an entry names a method id
                // with no program row, reported as BAD_MITIGATION_METHOD.
                if (JdbcUtil.isExceptionAbout(e, "mitigation_method_x_map_fk02")) {
                    throw new MimBadRequestException(MimErrorType.BAD_MITIGATION_METHOD,
                            Messages.getString("MitigationMapServiceImpl.Error.InvalidMitigationMethodId.txt"));
                }
            }
            // Errors that match neither constraint are rethrown unchanged after the rollback.
            throw e;
        }
    }

    /**
     * Builds one parameter set per entry and sends them as a single batch; the map id comes from
     * the rep, so it must be set before this is called.
     */
    private void insertMapEntries(MitigationMapRep mitigationMethodMapRep) {
        final String sql = "insert into mitigation_method_x_map (mitigation_map_sk, mip_program_sk, mitigation_type_nm)" +
                " values (:mapId, :methodId, :type)";
        final Collection<MitigationMapItemRep> mapEntries = mitigationMethodMapRep.getMapEntries();
        final List<SqlParameterSource> mgmSqlParametersList = new ArrayList<>(mapEntries.size());
        for (final MitigationMapItemRep mapEntry : mapEntries) {
            MapSqlParameterSource mgmSqlParameters = new MapSqlParameterSource();
            mgmSqlParameters.addValue("mapId", mitigationMethodMapRep.getId());
            mgmSqlParameters.addValue("methodId", mapEntry.getMethod().getId());
            mgmSqlParameters.addValue("type", mapEntry.getType());
            mgmSqlParametersList.add(mgmSqlParameters);
        }
        namedParameterJdbcTemplate.batchUpdate(sql, mgmSqlParametersList.toArray(new SqlParameterSource[0]));
    }

    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, isolation = Isolation.READ_COMMITTED, rollbackFor = MimException.class)
    public void deleteMitigationMap(List<Integer> mapIds, boolean force) {
        workGroupService.checkWorkGroupOwnership(mapIds, "mitigation_map", "mitigation_map_sk");
        List<Integer> readonlyIds = SecurityUtils.getReadonlyIds(jdbcTemplate, mapIds, "mitigation_map",
                "mitigation_map_sk");
        // force only skips the modeling-system rule; read-only maps are always blocked. The extra
        // lookup runs only when nothing is read-only yet, since any read-only id already blocks
        // the delete.
        if (!force && readonlyIds.isEmpty()) {
            /*
             * Unless forced, maps within a modeling system are treated as not deletable
             */

            readonlyIds = SecurityUtils.getIdsWithinModelingSystem(jdbcTemplate, mapIds,
                    "mitigation_map", "mitigation_map_sk");
        }
        if (readonlyIds.size() > 0) {
            logger.debug(String.format("Can't delete %d mitigation map with no write permission", readonlyIds.size()));
            // Names rather than ids are returned so the error details list the maps the user can
            // recognise.
            List<String> nonWritableModelIds = SQLHelper.getObjectNames(jdbcTemplate, readonlyIds,
                    "mitigation_map", "mitigation_map_sk",
                    "mitigation_map_nm");
            String detailsJson = RestUtils.getErrorDetailsJson(nonWritableModelIds, NAME_FIELD,
                    Messages.getString("MitigationMapServiceImpl.MitigationMethodMaps.title.txt"));

            throw new MimPermissionException(MimErrorType.PERMISSION,
                    Messages.getString("MitigationMapServiceImpl.Error.NoPermissionToDeleteMitigationMaps.txt"),
                    Arrays.asList(detailsJson));
        }

        final TransactionDefinition def = new DefaultTransactionDefinition();
        final TransactionStatus status = transactionManager.getTransaction(def);
        // The savepoint lets the reference lookup below run after rolling back only the failed
        // delete, not in the state that delete left behind.
        final Object savepoint = status.createSavepoint();
        final Object[] mapIdArray = mapIds.toArray(new Integer[0]);
        // One placeholder per id, matching the array bound below; three ids give an IN list with
        // three parameters.
        final String inPlaceholdersClause = SQLHelper.getInPlaceholdersExpr(mapIds.size());
        try {
            String deleteSql = "delete from mitigation_map where mitigation_map_sk"
                    + " in" + inPlaceholdersClause;
            // A single statement deletes all requested maps, so a constraint failure on any one
            // leaves all of them in place.
            int count = jdbcTemplate.update(deleteSql, mapIdArray);
            transactionManager.commit(status);
            logger.debug(String.format("Deleted %d mitigation map with ids: %s", count, mapIds));
        } catch (DataAccessException e) {
            logger.error("Database error:", e);
            if (e instanceof DataIntegrityViolationException) {
                // run_instance_fk06 means a run instance still references one of the maps; the
                // lookup collects, per map name, the run names that use it.
                if (JdbcUtil.isExceptionAbout(e, "run_instance_fk06")) {
                    status.rollbackToSavepoint(savepoint);
                    final Map<String, List<String>> usedMmmNames = SQLHelper.getReferencedObjects(jdbcTemplate,
                            mapIds,
                            "mitigation_map", "run_instance", "mitigation_map_sk",
                            "mitigation_map_nm", Arrays.asList("mitigation_map_sk"),
                            "run_nm");
                    String detailsJson = RestUtils.getErrorDetailsJson(usedMmmNames, NAME_FIELD,
                            Messages.getString("MitigationMapServiceImpl.MitigationMethodMaps.title.txt"));
                    // The whole transaction is rolled back only after the referencing names have
                    // been read, then the CONFLICT error is raised with those names as details.
                    transactionManager.rollback(status);
                    throw new MimException(HttpStatus.CONFLICT, MimErrorType.OBJECT_IN_USE,
                            Messages.getString("MitigationMapServiceImpl.Error.MitigationMapInUse.txt"),
                            Messages.getString("MitigationMapServiceImpl.Error.MitigationMapCannotBeDeleted.remedy.txt"),
                            Arrays.asList(detailsJson));
                }
            }
            // Any other database error rolls back the transaction and is rethrown unchanged.
            transactionManager.rollback(status);
            throw e;
        }

    }

}
