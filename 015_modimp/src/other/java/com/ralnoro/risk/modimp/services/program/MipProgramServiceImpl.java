/*
 * Loads, creates, updates and deletes program records in the mip_program table through JDBC,
 * limited to the caller's working work group. Reads map rows at a chosen depth and then fill in
 * user display names and output variable details. Creates and updates validate the program, stamp
 * the user and time, write inside an explicit transaction, and then read the row back. Deletes
 * check work group ownership and write permission, and unless forced, whether a program sits in a
 * modeling system; foreign-key failures become CONFLICT errors that name the referencing objects.
 * User-facing messages are looked up by key, with the program type substituted into the key.
 */
package com.ralnoro.risk.modimp.services.program;

import com.ralnoro.risk.common.RiskUser;
import com.ralnoro.risk.common.web.RiskSessionHolder;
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
import com.ralnoro.risk.modimp.services.model.MipModelServiceImpl;
import com.ralnoro.risk.modimp.services.model.reps.OutputVariableRep;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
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

public class MipProgramServiceImpl implements MipProgramService {
    private static final Log logger = LogFactory.getLog(MipProgramServiceImpl.class);

    private static final String NAME_FIELD = "name";

    private final JdbcTemplate jdbcTemplate;

    private final NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    private final PlatformTransactionManager transactionManager;

    @Autowired
    private WorkGroupService workGroupService;

    @Autowired
    private WipProxyService wipProxyService;

    /**
     * Picks the insert or the update branch in createOrUpdateProgram, and which validator check
     * runs first.
     */
    private static enum UpdateMode {
        CREATE, UPDATE
    }

    @Autowired
    protected MipProgramServiceImpl(DataSourceProvider dataSourceProvider,
            PlatformTransactionManager transactionManager) {

        // Both templates wrap the same data source, so positional and named queries see the same
        // database.
        jdbcTemplate = new JdbcTemplate(dataSourceProvider.getDataSource());
        namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSourceProvider.getDataSource());

        this.transactionManager = transactionManager;
    }

    @Override
    public List<MipProgramRep> getPrograms(MipProgramType programType) {
        // FLAT depth is for list views; getDetailedPrograms asks for FULL depth over the same
        // query.
        MipProgramRepMapper.Depth depth = MipProgramRepMapper.Depth.FLAT;

        return getPrograms(programType, depth);
    }

    @Override
    public List<MipProgramRep> getDetailedPrograms(MipProgramType programType) {
        MipProgramRepMapper.Depth depth = MipProgramRepMapper.Depth.FULL;

        return getPrograms(programType, depth);
    }

    /**
     * Builds one positional query. The ? markers must be bound in the order they appear: the type
     * code first, then whatever the work group fragment appended below needs.
     */
    private List<MipProgramRep> getPrograms(MipProgramType programType, MipProgramRepMapper.Depth depth) {
        String sql = "select * from mip_program mp";
        sql += " left join modeling_system ms using (modeling_system_sk)";
        sql += " where type_cd = ?";

        ArrayList<Object> params = new ArrayList<>();
        params.add(programType.name());

        // The helper gets the SQL so far and the alias "mp" and returns a constraint fragment; the
        // working work group added next fills its placeholder.
        sql += WorkGroupHelper.getWorkGroupConstraint(sql, SQLHelper.SqlParameterType.POSITIONAL, "mp");

        String workingWorkGroup = workGroupService.getWorkingWorkGroup();
        params.add(workingWorkGroup);

        // Each program then needs two display-name lookups in populateProgramFields, so cost grows
        // with the number of rows returned.
        List<MipProgramRep> programs = jdbcTemplate.query(sql, params.toArray(), new MipProgramRepMapper(depth));
        for (MipProgramRep programRep : programs) {
            populateProgramFields(programRep);
        }

        logger.debug(String.format("Got %d program of type %s", programs.size(), programType));

        return programs;
    }

    /**
     * Checks work group ownership before querying. It then joins output variables and the modeling
     * system, so one program can produce several rows, and the extractor turns them into reps. A
     * null type matches any type and makes error messages say "Program".
     */
    @Override
    @Nonnull
    public MipProgramRep getProgramRep(int programId, @Nullable MipProgramType mipProgramType) {
        logger.debug("getProgram for id=" + programId + ", type= " + mipProgramType);

        workGroupService.checkWorkGroupOwnership(programId, "mip_program", "mip_program_sk");

        String sql = "select mp.*, ov.*, ms.modeling_system_nm, ms.modeling_system_version, ms.loaded_flg, ms.published_flg";
        sql += " from mip_program mp";
        sql += " left join out_variable ov on (mp.mip_program_sk = ov.mip_program_sk)";
        sql += " left join modeling_system ms on (mp.modeling_system_sk = ms.modeling_system_sk)";
        sql += " where mp.mip_program_sk = ?";
        // The type filter is added only when a type is given. Its value comes from the enum's
        // name(), not from a bound parameter.
        if (mipProgramType != null) {
            sql += " and mp.type_cd = '" + mipProgramType.name() + "'";
        }
        // The left join on out_variable gives one row per output variable (or one row with nulls
        // when there are none). Only the first rep the extractor returns is used.
        List<MipProgramRep> programReps = (List<MipProgramRep>) jdbcTemplate.query(sql,
                new Object[] { programId }, new MipProgramRepResultSetExtractor());

        logger.debug(String.format("Got %d programs for type %s", programReps.size(), mipProgramType));
        // An empty result means no program has this id with the requested type, so the caller gets
        // BAD_ID with the id in the error details.
        if (programReps.size() < 1) {
            throw new MimNotFoundException(MimErrorType.BAD_ID, getString("MipProgramServiceImpl.Error.{Program}NotFound.txt", mipProgramType),
                    Arrays.asList(new String[] { RestUtils.getErrorDetailsJson(programId, "id") }));
        }

        MipProgramRep programRep = programReps.get(0);
        populateProgramFields(programRep);

        MipModelServiceImpl.populateOutputVars(programRep.getOutputVars());

        return programRep;
    }

    @Override
    @Nonnull
    public MipProgramRep getProgramRep(int programId) {
        return getProgramRep(programId, null);
    }

    /**
     * Loads each id in turn with no type filter, so results keep the input order. The first id
     * that fails its ownership check or isn't found throws, and no partial list is returned.
     */
    @Override
    @Nonnull
    public List<MipProgramRep> getProgramReps(List<Integer> programIds) {
        logger.debug("getPrograms for ids=" + programIds);
        List<MipProgramRep> list = new ArrayList<>();
        for (Integer programId : programIds) {
            list.add(getProgramRep(programId));
        }

        return list;
    }

    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, isolation = Isolation.READ_COMMITTED, rollbackFor = MimException.class)
    public MipProgramRep createProgramRep(MipProgramRep program) {
        try {
            return createOrUpdateProgram(program, UpdateMode.CREATE);

        } catch (MimException e) {
            logger.error("Failed to create program", e);

            // don't overwrite message if bad request for a bad type
            if (e.getErrorType() == MimErrorType.BAD_TYPE) {
                // A BAD_TYPE error keeps its own message, because the wrapping key would itself be
                // built from that same type.
                throw e;
            }

            String message = MessageFormat.format(getString("MipProgramServiceImpl.Error.CannotCreate{Program}.fmt", program.getType()), e.getMessage());
            throw new MimException(e.getHttpStatus(), e.getErrorType(), message, e.getDetails());
        }
    }

    /**
     * Builds a message key from the type. For example, type postprocessMethod becomes
     * "PostprocessMethod", so "MipProgramServiceImpl.Error.{Program}NotFound.txt" turns into
     * "MipProgramServiceImpl.Error.PostprocessMethodNotFound.txt". Only the first character is
     * upper-cased. With no type, the word "Program" is used.
     */
    private static String getString(String string, @Nullable MipProgramType programType) {
        String subId = programType != null ? StringUtils.capitalize(programType.name()) : "Program";
        String msdId = string.replace("{Program}", subId);

        return Messages.getString(msdId);
    }

    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, isolation = Isolation.READ_COMMITTED, rollbackFor = MimException.class)
    public MipProgramRep updateProgramRep(MipProgramRep programRep) {
        try {
            int programId = programRep.getId();
            workGroupService.checkWorkGroupOwnership(programId, "mip_program", "mip_program_sk");
            assertCanModifyProgram(programId, programRep.getType());

            return createOrUpdateProgram(programRep, UpdateMode.UPDATE);

        } catch (MimException e) {
            logger.error("Failed to update program", e);

            String message = MessageFormat.format(getString("MipProgramServiceImpl.Error.CannotUpdate{Program}.fmt", programRep.getType()), e.getMessage());
            MimException mimException = new MimException(e.getHttpStatus(), e.getErrorType(), message, e.getDetails());

            throw mimException;
        }
    }

    /**
     * Requires a session with a user. The validator's check depends on the mode. Modifier and time
     * are set on the rep before any SQL runs, because the statements bind them as bean properties
     * :modifiedBy and :updatedTime; on create, :modifiedBy also fills created_user_id.
     */
    private MipProgramRep createOrUpdateProgram(MipProgramRep programRep, UpdateMode mode) {
        RiskUser user = RiskSessionHolder.getSession().getUser();

        MipProgramValidator programValidator = new MipProgramValidator(jdbcTemplate);
        if (mode == UpdateMode.CREATE) {
            programValidator.validateNewProgram(programRep);
        } else {
            programValidator.validateExistingProgram(programRep);
        }

        programRep.setModifiedBy(user.getName());
        final Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        programRep.setUpdatedTime(timestamp);

        // create a new TransactionDefinition instance
        TransactionDefinition def = new DefaultTransactionDefinition();
        // get new transaction
        TransactionStatus status = transactionManager.getTransaction(def);

        try {
            Integer programId;
            String sql;
            if (mode == UpdateMode.CREATE) {
                // Named parameters are read from the rep's bean properties, except workGroupName.
                // That one is added next from the working work group, so a new program always
                // lands in the caller's current group.
                sql = "insert into mip_program"
                        + " (mip_program_nm, work_group_nm, mip_program_desc, updated_user_id, created_user_id, updated_dttm, code_txt, type_cd, modeling_system_sk)"
                        + " values (:name, :workGroupName, :description, :modifiedBy, :modifiedBy, :updatedTime, :codeText, :type, :modelingSystemId)";

                String workingWorkGroup = workGroupService.getWorkingWorkGroup();

                BeanMapSqlParameterSource sqlParameters = new BeanMapSqlParameterSource(programRep);
                sqlParameters.addValue("workGroupName", workingWorkGroup);

                KeyHolder keyHolder = new GeneratedKeyHolder();
                // Asks the driver for the generated mip_program_sk by column name. The id is put
                // back on the rep so that the output variable insert and the final reload use it.
                namedParameterJdbcTemplate.update(sql, sqlParameters, keyHolder, new String[] { "mip_program_sk" });
                programId = SQLHelper.getKeyIntValue(keyHolder, "mip_program_sk");
                programRep.setId(programId);

                // Only postprocess methods tied to a modeling system also get a mip_program_ref
                // row, which stores the rep's sequence value.
                if (programRep.getType() == MipProgramType.postprocessMethod) {
                    Integer modelingSystemId = programRep.getModelingSystemId();
                    if (modelingSystemId != null) {
                        sql = "insert into mip_program_ref (modeling_system_sk, mip_program_sk, sequence_val) values (:modelingSystemId, :programId, :sequence)";
                        HashMap<String, Object> parms = new HashMap<>();
                        parms.put("modelingSystemId", modelingSystemId);
                        parms.put("programId", programId);
                        parms.put("sequence", programRep.getSequence());
                        MapSqlParameterSource modelingSystemParamSource = new MapSqlParameterSource(parms);

                        keyHolder = new GeneratedKeyHolder();
                        namedParameterJdbcTemplate.update(sql, modelingSystemParamSource, keyHolder, new String[] { "modeling_system_sk" });
                    }
                }
            } else {
                // Updates only name, description, code text, modifier and time. Work group, type
                // and modeling system stay as stored.
                programId = programRep.getId();
                sql = "update mip_program set mip_program_nm=:name, mip_program_desc=:description, updated_user_id=:modifiedBy, updated_dttm=:updatedTime, code_txt=:codeText"
                        + " where mip_program_sk=:id";

                SqlParameterSource sqlParameters = new BeanPropertySqlParameterSource(programRep);
                int rowsUpdated = namedParameterJdbcTemplate.update(sql, sqlParameters);
                // Zero rows means the id matched no row, which is reported as not found and not as
                // a database error.
                if (rowsUpdated != 1) {
                    throw new MimNotFoundException(MimErrorType.BAD_ID, getString("MipProgramServiceImpl.Error.{Program}NotFound.txt", programRep.getType()),
                            Arrays.asList(new String[] { RestUtils.getErrorDetailsJson(programId, "id") }));
                }
            }

            // Output variables are written only for types that support them. The last argument
            // tells the helper whether this is an update of an existing program.
            if (programRep.getType().isOutputVariableSupported()) {
                MipModelServiceImpl.insertOutputVariables(programRep.getId(), "mip_program_sk", programRep.getOutputVars(), namedParameterJdbcTemplate,
                        mode == UpdateMode.UPDATE);
            }

            // Call transactionManager.commit(status) if all operations performed
            // within the scope of the transaction succeed otherwise rollback.
            transactionManager.commit(status);

            // Reads the program back after commit so the result carries joined modeling-system
            // fields, output variables and display names. This runs the ownership check again.
            return getProgramRep(programId);

        } catch (DataAccessException e) {
            // Jdbc exception, rollback.
            transactionManager.rollback(status);
            // A duplicate key on the unique name index becomes a bad request carrying the
            // offending name. The transaction is already rolled back at this point.
            if (e instanceof DuplicateKeyException && JdbcUtil.isExceptionAbout(e, "mip_program_nm_ux")) {
                logger.error("Failed to create program with duplicate name: " + e.getMessage());
                throw new MimBadRequestException(MimErrorType.DUPLICATE_NAME, getString("MipProgramServiceImpl.Error.Duplicate{Program}Name.txt", programRep.getType()),
                        Arrays.asList(new String[] { programRep.getName() }));
            }

            // Any other data access failure is logged and rethrown unchanged after the rollback
            // above.
            logger.error("Failed to create program " + programRep.getType(), e);

            throw e;
        }
    }

    /**
     * Asks SecurityUtils which of the given ids are read-only for the caller. With a one-element
     * list, any result at all means this program can't be modified.
     */
    private void assertCanModifyProgram(int programId, MipProgramType programType) {
        List<Integer> readonlyIds = SecurityUtils.getReadonlyIds(jdbcTemplate, Arrays.asList(programId),
                "mip_program", "mip_program_sk");
        if (readonlyIds.size() > 0) {
            logger.debug(String.format("Can't modify program %d with no write permission", programId));

            throw new MimPermissionException(MimErrorType.PERMISSION, getString("MipProgramServiceImpl.Error.NoPermissionToModify{Program}.txt", programType));
        }
    }

    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, isolation = Isolation.READ_COMMITTED, rollbackFor = MimException.class)
    public void deleteProgramRep(List<Integer> programIds, boolean force) {
        workGroupService.checkWorkGroupOwnership(programIds, "mip_program", "mip_program_sk");

        List<Integer> readonlyIds = SecurityUtils.getReadonlyIds(jdbcTemplate, programIds, "mip_program", "mip_program_sk");
        // The modeling-system check runs only when no id is read-only, so its result replaces an
        // empty list and never hides permission failures.
        if (!force && readonlyIds.isEmpty()) {
            // unless forced, programs that belong to a modeling system cannot be deleted
            readonlyIds = SecurityUtils.getIdsWithinModelingSystem(jdbcTemplate, programIds, "mip_program", "mip_program_sk");
        }
        // Offending ids are turned into program names for the error details, under the Programs
        // title.
        if (readonlyIds.size() > 0) {
            logger.debug(String.format("Can't delete %d program with no write permission", readonlyIds.size()));

            List<String> nonWritableProgramIds = SQLHelper.getObjectNames(jdbcTemplate, readonlyIds, "mip_program",
                    "mip_program_sk", "mip_program_nm");
            String detailsJson = RestUtils.getErrorDetailsJson(nonWritableProgramIds, "mip_program_nm", Messages.getString("MipProgramServiceImpl.Programs.title.txt"));

            throw new MimPermissionException(MimErrorType.PERMISSION, Messages.getString("MipProgramServiceImpl.Error.NoPermissionToDeletePrograms.txt"),
                    Arrays.asList(new String[] { detailsJson }));
        }

        // create a new TransactionDefinition instance
        TransactionDefinition def = new DefaultTransactionDefinition();
        // get new transaction
        TransactionStatus status = transactionManager.getTransaction(def);
        // create a savepoint
        Object createSavepoint = status.createSavepoint();

        // The savepoint is taken before any delete, so the handlers below can undo the failed
        // statement and still run their lookup queries in this transaction.
        try {
            String deleteSql0 = "delete from mip_program_ref where modeling_system_sk is not null and mip_program_sk in ("
                    + SQLHelper.getSqlParamPlaceholders(programIds.size()) + ")";

            // Reference rows that point at a modeling system go first. References without one are
            // left in place, and one of those can make the program delete fail under the
            // mip_program_ref_fk03 case. Each id fills one placeholder; for example, three ids
            // give three markers.
            jdbcTemplate.update(deleteSql0, programIds.toArray());

            String deleteSql = "delete from mip_program where mip_program_sk in ("
                    + SQLHelper.getSqlParamPlaceholders(programIds.size()) + ")";

            // Count is only logged. Ids with no matching row don't cause an error.
            int count = jdbcTemplate.update(deleteSql, programIds.toArray());

            // Call transactionManager.commit(status) if all operations performed
            // within the scope of the transaction succeed otherwise rollback.
            transactionManager.commit(status);

            logger.debug(String.format("Deleted %d programs with ids: %s", count, programIds));

        } catch (DataAccessException e) {
            // Foreign key failures from run instances, modeling system references or mitigation
            // maps become a CONFLICT listing the referencing objects; any other failure is rolled
            // back and rethrown to the caller.
            if (e instanceof DataIntegrityViolationException) {
                logger.error("Data integrity violation: " + e.getMessage());

                // see if trying to delete an object being used by others
                if (JdbcUtil.isExceptionAbout(e, "run_instance_fk03") || JdbcUtil.isExceptionAbout(e, "run_instance_fk04")) {
                    // Returns to the state before the deletes so the reference lookup that follows
                    // can run. The whole transaction is then rolled back before the CONFLICT is
                    // thrown.
                    status.rollbackToSavepoint(createSavepoint);

                    // determine which, if any, objects reference these objects
                    Map<String, List<String>> programNames = SQLHelper.getReferencedObjects(jdbcTemplate, programIds, "mip_program",
                            "run_instance", "mip_program_sk", "mip_program_nm",
                            Arrays.asList("pre_execution_program_sk", "post_execution_program_sk"), "run_nm");

                    logger.debug(String.format("Got %d programs in use by other objects", programNames.size()));

                    transactionManager.rollback(status);
                    String detailsJson = RestUtils.getErrorDetailsJson(programNames, "name", Messages.getString("MipProgramServiceImpl.Programs.title.txt"));

                    throw new MimException(HttpStatus.CONFLICT, MimErrorType.OBJECT_IN_USE,
                            Messages.getString("MipProgramServiceImpl.Error.ProgramsUsedAndCannotBeDeleted.txt"),
                            Messages.getString("MipProgramServiceImpl.Error.ProgramsCannotBeDeleted.remedy.txt"), Arrays.asList(new String[] { detailsJson }));
                }

                // Programs still referenced from mip_program_ref by run instances are reported as
                // post-process methods, with run names as the referencing objects.
                if (JdbcUtil.isExceptionAbout(e, "mip_program_ref_fk03")) {
                    status.rollbackToSavepoint(createSavepoint);

                    // determine which, if any, objects reference these objects
                    // note that mip_program_ref is appropriate here even though postprocess methods go in mip_program
                    Map<String, List<String>> programNames = SQLHelper.getReferencedObjects(jdbcTemplate, programIds, "mip_program",
                            "mip_program_ref", "mip_program_sk", "mip_program_nm", "run_instance", "run_instance_sk",
                            "run_nm");
                    logger.debug(String.format("Got %d methods in use by other objects", programNames.size()));
                    transactionManager.rollback(status);
                    String detailsJson = RestUtils.getErrorDetailsJson(programNames, "name", Messages.getString("MipProgramServiceImpl.PostProcessMethods.title.txt"));

                    throw new MimException(HttpStatus.CONFLICT, MimErrorType.OBJECT_IN_USE,
                            Messages.getString("MipProgramServiceImpl.Error.PostProcessMethodsUsedAndCannotBeDeleted.txt"),
                            Messages.getString("MipProgramServiceImpl.Error.ProgramsCannotBeDeleted.remedy.txt"), Arrays.asList(new String[] { detailsJson }));
                }

                // Mitigation methods mapped in mitigation_method_x_map are reported with the names
                // of the maps that use them.
                if (JdbcUtil.isExceptionAbout(e, "mitigation_method_x_map_fk02")) {
                    status.rollbackToSavepoint(createSavepoint);

                    // determine which, if any, objects reference these objects
                    Map<String, List<String>> programNames = SQLHelper.getReferencedObjects(jdbcTemplate, programIds,
                            "mip_program", "mitigation_method_x_map", "mip_program_sk", "mip_program_nm",
                            "mitigation_map", "mitigation_map_sk", "mitigation_map_nm");

                    logger.debug(String.format("Got %d mitigation methods in use by maps", programNames.size()));
                    transactionManager.rollback(status);
                    String detailsJson = RestUtils.getErrorDetailsJson(programNames, "name", Messages.getString("MipProgramServiceImpl.MitigationMethods.title.txt"));

                    throw new MimException(HttpStatus.CONFLICT, MimErrorType.OBJECT_IN_USE,
                            Messages.getString("MipProgramServiceImpl.Error.MitigationMethodInUse.txt"), Arrays.asList(new String[] { detailsJson }));
                }
            }

            // Jdbc exception, rollback.
            transactionManager.rollback(status);
            // Integrity violations on any other constraint fall through to here as well, and are
            // rethrown as the original data access exception.
            throw e;
        }
    }

    /**
     * Display names come from the proxy service, one call for the creator and one for the last
     * modifier. Output variable details are then filled in place on the rep's collection.
     */
    private void populateProgramFields(MipProgramRep program) {
        program.setCreatedByName(wipProxyService.getUserDisplayName(program.getCreatedBy()));
        program.setModifiedByName(wipProxyService.getUserDisplayName(program.getModifiedBy()));

        Collection<OutputVariableRep> outputVars = program.getOutputVars();
        MipModelServiceImpl.populateOutputVars(outputVars);
    }

    @Override
    public String getProgramHeader(MipProgramType programType) {
        // Returns an empty string for every program type.
        return "";
    }
}
