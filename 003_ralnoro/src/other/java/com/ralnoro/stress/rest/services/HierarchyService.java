/*
 * Reads and maintains hierarchy categories, hierarchies with ordered level names, line items with
 * formulas and workgroup visibility, and hierarchy-to-hierarchy mappings, through JdbcTemplate and
 * NamedParameterJdbcTemplate on one data source. File uploads enter through
 * handleHierarchyLineItemsAsInputStream, which checks locks, package ownership and the scenario
 * category, then picks the time or regular import from the header row. Each import validates every
 * row, throws one StressValidationException listing all errors, rewrites hierarchy_level, and then
 * writes line items and workgroup memberships. Reads add visibility clauses from
 * accessControlService. Blank versions are stored as NO_VERSION, and formula changes regenerate
 * mapping details from the li_keys the formulas reference.
 */
package com.ralnoro.stress.rest.services;

import static com.ralnoro.stress.util.Utils.containsIgnoreCase;
import static com.ralnoro.stress.util.Utils.toList;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.stress.config.bean.Hierarchy;
import com.ralnoro.stress.config.bean.HierarchyCategory;
import com.ralnoro.stress.config.bean.HierarchyCategory.HierarchyCategoryCode;
import com.ralnoro.stress.config.bean.HierarchyDetail;
import com.ralnoro.stress.config.bean.HierarchyFormula;
import com.ralnoro.stress.config.bean.HierarchyItemMap;
import com.ralnoro.stress.config.bean.HierarchyItemMapDetail;
import com.ralnoro.stress.config.bean.HierarchyLineItem;
import com.ralnoro.stress.config.bean.HierarchyMapping;
import com.ralnoro.stress.config.bean.HierarchyMaps;
import com.ralnoro.stress.config.bean.SheetTemplateAxis;
import com.ralnoro.stress.config.bean.TimePeriod;
import com.ralnoro.stress.engine.ExpressionCalculator;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.exception.StressValidationException;
import com.ralnoro.stress.jdbc.FileLoader;
import com.ralnoro.stress.jdbc.FileLoader.FileResultSet;
import com.ralnoro.stress.jdbc.mapper.HierarchyCategoryMapper;
import com.ralnoro.stress.jdbc.mapper.HierarchyFormulaMapper;
import com.ralnoro.stress.jdbc.mapper.HierarchyItemMapPairMapper;
import com.ralnoro.stress.jdbc.mapper.HierarchyLineItemMapper;
import com.ralnoro.stress.jdbc.mapper.HierarchyMapper;
import com.ralnoro.stress.jdbc.mapper.HierarchyMappingMapper;
import com.ralnoro.stress.nls.I18NMessage;
import com.ralnoro.stress.nls.I18NResolver;
import com.ralnoro.stress.process.bean.AccessPermission;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.SheetHeaderNode;
import com.ralnoro.stress.util.AppSettings;
import com.ralnoro.stress.util.BeanGetter;
import com.ralnoro.stress.util.MessageLoggingArrayList;
import com.ralnoro.stress.util.TimePeriodFinder;
import com.ralnoro.stress.util.Utils;
import com.ralnoro.stress.util.Utils.VM;

import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class HierarchyService extends BaseService implements IHierarchyService {
    private static final Log log = LogFactory.getLog(HierarchyService.class);
    /**
     * Longest li_key either import path accepts; a longer key adds a too-long error for its row
     * and is not recorded as seen.
     */
    private static final int MAX_LIKEY_LENGTH = 32;
    /**
     * Longest trimmed level member name the regular import accepts; only that path checks it, and
     * each longer value adds one error.
     */
    private static final int MAX_LEVEL_MEMBER_NAME_LENGTH = 1024;
    /**
     * Stored in hierarchy_version_txt in place of a null or blank version, so SQL equality on the
     * version column, such as upper(hierarchy_version_txt)=upper(?), can match an unversioned
     * hierarchy. Most read paths swap it back to null before returning a bean.
     */
    public static final String NO_VERSION = "__NO__VERSION__";
    private JdbcTemplate jdbcTemplate;
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;
    private IAccessControlService accessControlService;
    /**
     * Anchored at both ends, so matcher.find() succeeds only when the whole li_key is letters,
     * digits and underscores: LOAN_01 passes, while LOAN-01 or a key containing a space fails.
     */
    private static String liKeyNameRegex = "^[A-Za-z0-9_]+$";
    private static Pattern liKeyNamePattern = Pattern.compile(liKeyNameRegex);
    /**
     * Optional import column header, matched ignoring case, whose cell holds comma-separated
     * workgroup names that each grant READ on that row's line item.
     */
    final static String WORKGROUPS = "WORKGROUPS";

    /**
     * Both templates wrap the same data source; accessControlService supplies the visibility
     * clauses, the user's workgroups and the workgroup membership deletes used throughout.
     */
    @Autowired
    public HierarchyService(AtomikosNonXADataSourceBean dataSource, IAccessControlService accessControlService) {
        this.jdbcTemplate = new JdbcTemplate(dataSource);
        this.namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
        this.accessControlService = accessControlService;
    }

    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public List<HierarchyCategory> listHierarchyCategories() {
        // The object_cd filter keeps out category_definition rows of other object types, so only
        // hierarchy categories are listed.
        String sql = "select * from category_definition c where object_cd = ?";
        List<HierarchyCategory> list = jdbcTemplate.query(sql, new HierarchyCategoryMapper(), ObjectType.HierarchyCategory.getCode());
        return list;
    }

    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public HierarchyCategory getHierarchyCategory(int categoryKey) {
        String sql = "select * from category_definition where category_definition_sk=?";
        try {
            // queryForObject throws EmptyResultDataAccessException when no row matches, which is
            // turned into the unrecognized-category message; several matching rows would raise a
            // different exception that is not caught here.
            HierarchyCategory category = jdbcTemplate.queryForObject(sql, new Object[] { categoryKey },
                    new HierarchyCategoryMapper());
            return category;
        } catch (EmptyResultDataAccessException e) {
            throw new StressException("services.hierarchy.unrecognized.hier.category.txt");
        }
    }

    @Override
    @Transactional
    @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
    public HierarchyCategory createHierarchyCategory(HierarchyCategory category) {
        // Categories created here are always CUSTOM, whatever code the caller set;
        // deleteHierarchyCategory later relies on this code to decide whether deletion is allowed.
        category.setCategoryCode(HierarchyCategoryCode.CUSTOM);

        // Only :name is bound from the bean; the category code and object code are concatenated as
        // literals, and the generated category_definition_sk is requested by column name.
        String sql = "INSERT INTO category_definition (category_definition_nm, category_cd, object_cd) VALUES (:name, " +
                category.getCategoryCode().getCode() + ", '" + ObjectType.HierarchyCategory.getCode() + "')";
        SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(category);
        KeyHolder keyHolder = new GeneratedKeyHolder();

        try {
            namedParameterJdbcTemplate.update(sql, fileParameters, keyHolder, new String[] { "category_definition_sk" });
        } catch (DuplicateKeyException e) {
            throw new StressException("rest.category.duplicate.fmt.txt", category.getName());
        }

        // The key holder is read by the same column name requested in the insert; the bean is
        // updated in place and returned to the caller.
        int key = ((Number) keyHolder.getKeys().get("category_definition_sk")).intValue();
        category.setCategoryKey(key);
        return category;
    }

    @Override
    @Transactional
    @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
    public void updateHierarchyCategory(HierarchyCategory category) {
        // A category linked to a package in owner_x_object cannot be renamed; any count above zero
        // stops the update before the name is written.
        int ownedCount = jdbcTemplate.queryForObject(
                "select count(*) from owner_x_object where object_cd = '" + ObjectType.HierarchyCategory.getCode()
                        + "' and object_sk = " + category.getCategoryKey(), Integer.class);
        if (ownedCount > 0) {
            throw new StressException("services.delete.owned.by.package.txt");
        }

        String sql = "UPDATE category_definition set category_definition_nm=:name where category_definition_sk=:categoryKey";
        SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(category);
        try {
            namedParameterJdbcTemplate.update(sql, fileParameters);
        } catch (DuplicateKeyException e) {
            throw new StressException("rest.category.duplicate.fmt.txt", category.getName());
        }
    }

    @Override
    @Transactional
    @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
    public void deleteHierarchyCategory(int categoryKey, boolean cascade) {
        // Ownership is checked before the category code, so a packaged system category reports the
        // package message rather than the system-category one.
        int ownedCount = jdbcTemplate.queryForObject(
                "select count(*) from owner_x_object where object_cd = '" + ObjectType.HierarchyCategory.getCode()
                        + "' and object_sk = " + categoryKey, Integer.class);
        if (ownedCount > 0) {
            throw new StressException("services.delete.owned.by.package.txt");
        }

        // only custom categories can be deleted
        HierarchyCategory hc = getHierarchyCategory(categoryKey);
        if (hc.getCategoryCode() != HierarchyCategoryCode.CUSTOM) {
            throw new StressException("services.hierarchy.delete.system.category.fmt.txt", hc.getName());
        }

        // Workgroup memberships of every line item in every hierarchy of the category are removed
        // before any hierarchy row is deleted, while this subquery can still select those items
        // through hierarchy_line_item and hierarchy_definition. This runs even when cascade is
        // false.
        String workgroupSubQuery = "SELECT hli.hierarchy_line_item_sk" + "  FROM hierarchy_line_item hli" + "  JOIN hierarchy_definition hd"
                + " ON hd.hierarchy_definition_sk = hli.hierarchy_definition_sk" + " WHERE hd.category_definition_sk = " + categoryKey;
        accessControlService.deleteObjectWorkgroups(ObjectType.HierarchyLineItem, workgroupSubQuery);

        // With cascade, every hierarchy in the category goes through deleteHierarchies and so
        // through its lock, package, scenario and model group checks; any failure there throws
        // before the category row is deleted.
        if (cascade) {
            // get list of hierarchies in category
            List<Integer> hierKeys = jdbcTemplate.queryForList(
                    "select hierarchy_definition_sk from hierarchy_definition where category_definition_sk = " + categoryKey, Integer.class);
            if (!hierKeys.isEmpty()) {
                deleteHierarchies(hierKeys);
            }
        }

        String sql = "delete from category_definition where category_definition_sk=?";
        jdbcTemplate.update(sql, categoryKey);
    }

    @Override
    @Transactional
    public int getScenarioHierarchyKey() {
        // Expects exactly one hierarchy in the SCENARIO category; queryForObject throws when there
        // is none or more than one.
        String sql = "select hierarchy_definition_sk from hierarchy_definition hd join category_definition hc on hc.category_definition_sk = hd.category_definition_sk and hc.category_cd = "
                + HierarchyCategoryCode.SCENARIO.getCode();

        return jdbcTemplate.queryForObject(sql, Integer.class);
    }

    @Override
    @Transactional
    public HierarchyCategory getScenarioHierarchyCategory() {
        return getSingleHierarchyCategory(HierarchyCategoryCode.SCENARIO);
    }

    @Override
    @Transactional
    public HierarchyCategory getEntityHierarchyCategory() {
        return getSingleHierarchyCategory(HierarchyCategoryCode.ENTITY);
    }

    @Override
    @Transactional
    public HierarchyCategory getTimeHierarchyCategory() {
        return getSingleHierarchyCategory(HierarchyCategoryCode.TIME);
    }

    /**
     * Shared by the three system category getters; queryForObject requires exactly one category
     * row with the given code and throws otherwise.
     */
    private HierarchyCategory getSingleHierarchyCategory(HierarchyCategoryCode hc) {
        String sql = "select * from category_definition where category_cd=" + hc.getCode() + " and object_cd = '"
                + ObjectType.HierarchyCategory + "'";
        HierarchyCategory category = jdbcTemplate.queryForObject(sql, new HierarchyCategoryMapper());
        return category;
    }

    @Override
    @Transactional
    @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
    public Hierarchy createHierarchy(Hierarchy hierarchy) throws StressException {
        // A null or blank version becomes NO_VERSION before validation, so the duplicate lookup in
        // validateHierarchy searches for the sentinel, which is what an unversioned hierarchy
        // stores.
        if (hierarchy.getVersion() == null || hierarchy.getVersion().trim().isEmpty()) {
            hierarchy.setVersion(NO_VERSION);
        }
        validateHierarchy(hierarchy, false);

        // Creator and updater are both the session user and share one timestamp, so a new row
        // starts with equal created and updated values.
        String user = RiskSessionHolder.getSession().getUser().getName();
        hierarchy.setCreatedByUser(user);
        hierarchy.setUpdatedByUser(user);
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        hierarchy.setCreatedTimestamp(timestamp);
        hierarchy.setUpdatedTimestamp(timestamp);

        String sql = "INSERT INTO hierarchy_definition (hierarchy_nm, hierarchy_version_txt, category_definition_sk, hierarchy_desc, created_user_id, updated_user_id, created_dttm, updated_dttm) VALUES (:name, :version, :categoryKey, :description, :createdByUser, :updatedByUser, :createdTimestamp, :updatedTimestamp)";

        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("name", hierarchy.getName());
        param.addValue("version", hierarchy.getVersion());
        param.addValue("categoryKey", hierarchy.getCategoryKey());
        param.addValue("description", hierarchy.getDescription());
        param.addValue("createdByUser", hierarchy.getCreatedByUser());
        param.addValue("updatedByUser", hierarchy.getUpdatedByUser());
        param.addValue("createdTimestamp", hierarchy.getCreatedTimestamp());
        param.addValue("updatedTimestamp", hierarchy.getUpdatedTimestamp());

        KeyHolder keyHolder = new GeneratedKeyHolder();
        namedParameterJdbcTemplate.update(sql, param, keyHolder, new String[] { "hierarchy_definition_sk" });

        // The generated hierarchy_definition_sk becomes the bean's key; the version is reset to
        // null afterwards if it was the sentinel, so the caller never sees NO_VERSION.
        int hierKey = ((Number) keyHolder.getKeys().get("hierarchy_definition_sk")).intValue();
        hierarchy.setHierarchyKey(hierKey);

        if (hierarchy.getVersion().equals(NO_VERSION))
            hierarchy.setVersion(null);

        // set all versions with the same hierarchy name to the same name string value in db
        jdbcTemplate.update("update hierarchy_definition set hierarchy_nm = ? where upper(hierarchy_nm)=?",
                hierarchy.getName(), hierarchy.getName().toUpperCase());

        return hierarchy;
    }

    @Override
    @Transactional
    @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
    public Hierarchy updateHierarchy(Hierarchy hierarchy) {

        // Can't update owned hierarchy
        int ownedCount = jdbcTemplate.queryForObject("select count(*) from owner_x_object where object_cd = '"
                + ObjectType.Hierarchy.getCode() + "' and  object_sk = " + hierarchy.getId(), Integer.class);
        // Any owner_x_object row linking this hierarchy to a package blocks the update before any
        // validation or write runs.
        if (ownedCount > 0) {
            throw new StressException("services.update.owned.by.package.txt");
        }

        // Same sentinel rule as createHierarchy; it is applied before validateHierarchy and before
        // the UPDATE so the stored version is never null or blank.
        if (hierarchy.getVersion() == null || hierarchy.getVersion().trim().isEmpty()) {
            hierarchy.setVersion(NO_VERSION);
        }

        if (hierarchy.getVersion().isEmpty()) {
            hierarchy.setVersion(NO_VERSION);
        } // set default value to be used in queries
        // The update branch of validateHierarchy compares against the stored row, so it runs
        // before the rename below, whose subquery reads this row's current name: with Loans v1 and
        // v2 stored, renaming v1 to Credit also renames v2.
        validateHierarchy(hierarchy, true);

        // set all versions with the same hierarchy name to the same name string value in db
        jdbcTemplate.update("update hierarchy_definition set hierarchy_nm = ? where upper(hierarchy_nm)=(select upper(hierarchy_nm) "
                + "from hierarchy_definition where hierarchy_definition_sk = "
                + hierarchy.getKey() + ")", hierarchy.getName());

        // Only the updater and update time are refreshed; created user and time keep their stored
        // values because the UPDATE does not name those columns.
        hierarchy.setUpdatedByUser(RiskSessionHolder.getSession().getUser().getName());
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        hierarchy.setUpdatedTimestamp(timestamp);

        String sql = "UPDATE hierarchy_definition set hierarchy_nm=:name, hierarchy_version_txt=:version, category_definition_sk=:categoryKey, hierarchy_desc=:description, updated_user_id=:updatedByUser, updated_dttm=:updatedTimestamp where hierarchy_definition_sk=:hierarchyKey";
        SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(hierarchy);
        // BeanPropertySqlParameterSource binds each :name from the bean property of the same name,
        // so the bean must expose name, version, categoryKey, description, updatedByUser,
        // updatedTimestamp and hierarchyKey.
        namedParameterJdbcTemplate.update(sql, fileParameters);

        if (hierarchy.getVersion().equals(NO_VERSION))
            hierarchy.setVersion(null);

        return hierarchy;
    }

    /**
     * Checks run in a fixed order and the first failure throws: a non-blank name, written back
     * trimmed; an existing hierarchy category; unchanged package ownership; then either the update
     * rules or the create rules. Callers here ignore the returned bean.
     */
    private Hierarchy validateHierarchy(Hierarchy hierarchy, boolean isUpdate) throws StressException {
        String hierarchyName = hierarchy.getName();

        // Hierarchy name is required
        if (hierarchyName == null || hierarchyName.trim().isEmpty()) {
            throw new StressException("services.hierarchy.name.required.txt");
        }
        else {
            hierarchyName = hierarchyName.trim();
            hierarchy.setName(hierarchyName);
        }

        // hierarchy cat id is required and must be valid
        int hierCatCount = jdbcTemplate.queryForObject(
                "select count(*) from category_definition where category_definition_sk = ? and object_cd = ?", Integer.class,
                new Object[] { hierarchy.getCategoryKey(), ObjectType.HierarchyCategory.getCode() });

        // Exactly one hierarchy-category row must match; a key that points at a
        // category_definition row of another object type counts as zero and fails.
        if (hierCatCount != 1) { throw new StressValidationException("services.hierarchy.fail.require.category.txt"); }

        // Names of the packages that own the chosen category, found through owner_x_object rows
        // whose owner is a package.
        List<String> packName = jdbcTemplate.queryForList("select tpd.taxonomy_package_nm"
                + " from owner_x_object oxo"
                + " join taxonomy_package_def tpd"
                + " on tpd.taxonomy_package_def_sk = oxo.owner_sk"
                + " where oxo.owner_cd = ? and oxo.object_cd = ? and oxo.object_sk = ?"
                ,
                String.class,
                ObjectType.Package.getCode(),
                ObjectType.HierarchyCategory.getCode(),
                hierarchy.getCategoryKey());

        // check package ownership unchanged

        if ((packName.size() != hierarchy.getTaxonomyPackageOwners().size())
                || ((packName.size() == 1) && !hierarchy.getTaxonomyPackageOwners().iterator().next().endsWith(" - " + packName.get(0)))) {
            // The bean's package owners, filled by listHierarchies as project - package strings,
            // must match this list in count, and with one package the single owner must end in " -
            // " plus its name. A category owned by P1 passes with owners [Proj - P1] and fails
            // with [] or [Proj - P2].
            throw new StressValidationException("services.hierarchy.fail.no_mod.package.txt");
        }

        if (isUpdate) {
            // cannot move hierarchy to/from system category
            Hierarchy origHierarchy = getHierarchy(hierarchy.getHierarchyKey());
            HierarchyCategory origCategory = getHierarchyCategory(origHierarchy.getCategoryKey());
            HierarchyCategory newCategory = getHierarchyCategory(hierarchy.getCategoryKey());
            hierarchy.setCode(HierarchyService.this.getHierarchyCategory(hierarchy.getCategoryKey()).getCategoryCode());
            // A hierarchy may change category only when both old and new categories are CUSTOM;
            // the stored code is checked first, so moving out of a system category reports the old
            // category's name.
            if (origHierarchy.getCategoryKey() != hierarchy.getCategoryKey()) {
                if (origHierarchy.getCode() != HierarchyCategoryCode.CUSTOM) {
                    throw new StressException("services.hierarchy.move.system.hierarchy.fmt.txt", origCategory.getName());
                }
                if (hierarchy.getCode() != HierarchyCategoryCode.CUSTOM) {
                    throw new StressException("services.hierarchy.move.system.hierarchy.fmt.txt", newCategory.getName());
                }
            }

            // name cannot conflict with existing hierarchy name and version.
            String sql = "select count(*)"
                    + " from hierarchy_definition hd1"
                    + " join hierarchy_definition hd2 on hd2.hierarchy_nm = hd1.hierarchy_nm"
                    + " join hierarchy_definition hd3 on upper(hd3.hierarchy_nm) = ? and hd2.hierarchy_version_txt = hd3.hierarchy_version_txt and hd2.hierarchy_definition_sk <> hd3.hierarchy_definition_sk"
                    + " where hd1.hierarchy_definition_sk = " + hierarchy.getHierarchyKey();
            // hd2 is every row sharing this hierarchy's stored name, and hd3 is any other row with
            // the new name ignoring case and one of those versions. With Loans v1 and v2, renaming
            // to Cards conflicts if Cards v2 exists, while renaming to LOANS matches only Loans'
            // own rows and passes.
            int conflictCount = jdbcTemplate.queryForObject(sql, Integer.class, hierarchy.getName().toUpperCase());
            if (conflictCount > 0) {
                throw new StressException("services.hierarchy.rename.already.exists.txt");
            }
        } else {
            // if we are creating a new hierarchy and it has the same name and version as one that already
            // exists, throw exception

            HierarchyCategory hc = getHierarchyCategory(hierarchy.getCategoryKey());
            // New hierarchies cannot be placed in the SCENARIO category; the check uses the
            // category code, not its name.
            if (hc.getCategoryCode() == HierarchyCategoryCode.SCENARIO) {
                HierarchyCategory hierCategory = getHierarchyCategory(hierarchy.getCategoryKey());

                throw new StressException("services.hierarchy.add.scenario.category.fmt.txt", hierCategory.getName());
            }

            Hierarchy existingHierarchyWithSameName = null;
            // getHierarchyByNameCaseInsensitive throws EmptyResultDataAccessException when no
            // hierarchy has this name and version, which is the passing case; a match throws the
            // already-exists StressException, which this catch does not intercept.
            try {
                existingHierarchyWithSameName = getHierarchyByNameCaseInsensitive(hierarchyName, hierarchy.getVersion());
                throw new StressException("services.hierarchy.already.exists.fmt.txt", existingHierarchyWithSameName.getName(),
                        existingHierarchyWithSameName.getVersion());
            } catch (EmptyResultDataAccessException ex) {
                // do nothing
            }
        }
        return hierarchy;
    }

    @Override
    @Transactional
    @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
    public void deleteHierarchy(int hierarchyKey) {
        // The single-key form goes through deleteHierarchies so both entry points run the same
        // checks and delete order.
        List<Integer> keys = new ArrayList<>();
        keys.add(hierarchyKey);

        deleteHierarchies(keys);
    }

    @Override
    @Transactional
    @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
    public void deleteHierarchies(List<Integer> hierarchyKeys) {
        // Can't delete locked or owned hierarchies
        validateUpdate(hierarchyKeys, "services.hierarchy.not.allow.delete.on.locked.fmt.txt", "services.delete.owned.by.package.txt", false);

        // Can't delete system scenario hierarchies
        assertNotScenario(hierarchyKeys, "services.hierarchy.delete.system.hierarchy.fmt.txt");

        // Checks come first and throw before any row is touched: locks and package ownership, then
        // the scenario category, then model group references. versionUpdatesAllowed is false here,
        // so the version-update setting never blocks a delete.
        assertNotUsedByModelGroup(hierarchyKeys);

        // Sheet templates with an axis on any of these hierarchies are removed first through the
        // config service, using its no-check delete, so no axis row still names a hierarchy
        // deleted below.
        IConfigService configService = (IConfigService) BeanGetter.getBean("configService");

        // Delete sheet templates that have an axis row using this hierarchy
        configService.deleteSheetTemplatesNoCheck(jdbcTemplate.queryForList(
                "select distinct sheet_template_sk from sheet_template_axis where " + Utils.toLists("hierarchy_definition_sk", hierarchyKeys),
                Integer.class));

        // One key-list condition feeds both the workgroup subquery and the final delete; workgroup
        // rows go first, while the line items this subquery selects can still be found.
        String hierarchyKeyInClause = Utils.toLists("hierarchy_definition_sk", hierarchyKeys);

        String workgroupSubQuery = "SELECT hierarchy_line_item_sk" + "  FROM hierarchy_line_item" + " WHERE " + hierarchyKeyInClause;
        accessControlService.deleteObjectWorkgroups(ObjectType.HierarchyLineItem, workgroupSubQuery);

        String sql = "DELETE FROM hierarchy_definition WHERE " + hierarchyKeyInClause;
        jdbcTemplate.update(sql);
    }

    @SuppressWarnings("deprecation")
    private void assertNotUsedByModelGroup(List<Integer> hierarchyKeys) {
        String inlist = Utils.toLists(hierarchyKeys, VM.Parens);
        List<String> mgNames = jdbcTemplate.queryForList(
                "select distinct mg.model_group_nm " +
                        "from model_group_definition mg " +
                        "left outer join model_group_load_class_var  cv " +
                        "on mg.model_group_definition_sk=cv.model_group_definition_sk " +
                        "left outer join model_group_load_output_var ov " +
                        "on mg.model_group_definition_sk=ov.model_group_definition_sk " +
                        "where cv.hierarchy_definition_sk IN " + inlist + " " +
                        "OR ov.hierarchy_definition_sk IN " + inlist,
                String.class);

        if (mgNames.size() > 0) {
            List<String> hierNames = jdbcTemplate.queryForList(
                    "select h.hierarchy_nm as name " +

                            "from model_group_definition mg " +
                            "inner join model_group_load_class_var  cv " +
                            "on mg.model_group_definition_sk=cv.model_group_definition_sk " +
                            "inner join hierarchy_definition h " +
                            "        on cv.hierarchy_definition_sk=h.hierarchy_definition_sk " +
                            "where mg.model_group_nm IN (" + Utils.toLists(mgNames, VM.Quote) + ") " +

                            "UNION " +

                            "select h2.hierarchy_nm as name " +
                            "from model_group_definition mg " +
                            "inner join model_group_load_output_var ov " +
                            "on mg.model_group_definition_sk=ov.model_group_definition_sk " +
                            "inner join hierarchy_definition h2 " +
                            "       on ov.hierarchy_definition_sk=h2.hierarchy_definition_sk " +
                            "where mg.model_group_nm IN (" + Utils.toLists(mgNames, VM.Quote) + ")",
                    String.class);

            if (hierNames.size() == 1) {
                throw new StressException("services.hierarchy.delete.failed.used.by.mg.fmt.txt", hierNames.get(0), mgNames);
            } else {
                throw new StressException("services.hierarchy.multi.delete.failed.used.by.mg.fmt.txt", hierNames.toString(), mgNames);
            }
        }
    }

    private void deleteHierarchyLineItemsByLiKey(final int hierKey, final Set<String> liKeys) {
        // The key set is copied to a list so the batch setter can address keys by index;
        // getBatchSize and setValues both read this copy.
        final List<String> deleteLiKeys = new ArrayList<String>(liKeys);

        // Workgroup memberships are removed first, while the line item rows this subquery selects
        // still exist.
        String subquery = "SELECT hierarchy_line_item_sk" +
                "  FROM hierarchy_line_item" +
                " WHERE " + Utils.toLists("li_key", liKeys, VM.Quote) +
                " AND hierarchy_definition_sk = " + hierKey;
        accessControlService.deleteObjectWorkgroups(ObjectType.HierarchyLineItem, subquery);

        final String sql = "delete from hierarchy_line_item where li_key=? AND hierarchy_definition_sk = " + hierKey;
        int[] counts = jdbcTemplate.batchUpdate(sql, new BatchPreparedStatementSetter() {
            @Override
            public void setValues(PreparedStatement ps, int index) throws SQLException {
                ps.setString(1, deleteLiKeys.get(index));
            }

            @Override
            public int getBatchSize() {
                return deleteLiKeys.size();
            }
        });

        // Summed counts are only logged; a key that matched no row adds zero and raises nothing.
        int deletedCount = 0;
        for (int i : counts) {
            deletedCount += i;
        }

        // Delete invalid rows from sheet_template_axis_member
        jdbcTemplate
                .update("delete from sheet_template_axis_member where "
                        + Utils.toLists("li_key", liKeys, VM.Parens, VM.Quote)
                        + " and sheet_template_axis_sk in (select sheet_template_axis_sk from sheet_template_axis where hierarchy_definition_sk = " + hierKey + ")");

        log.debug("deleteHierarchyLineItemsByLiKey:  deleted rows from hierarchy_line_item: " + deletedCount);
    }

    /**
     * Clears every mapping detail whose mapping targets this hierarchy, whatever the source; the
     * hierarchy_mapping header rows stay.
     */
    private void deleteHierarchyMappingDetailsForToHierarchy(int hierarchyKey) {
        String sql = "delete from hierarchy_mapping_detail where mapspec_sk in (select mapspec_sk from hierarchy_mapping hm where to_hierarchy_definition_sk=?)";
        jdbcTemplate.update(sql, hierarchyKey);
    }

    /**
     * Inserts one detail row per element in list order; each element must carry the key of an
     * existing mapping.
     */
    private void createHierarchyMappingDetails(List<HierarchyItemMapDetail> detailedMappings) {
        final List<HierarchyItemMapDetail> finalList = detailedMappings;
        final String sql = "insert into hierarchy_mapping_detail (mapspec_sk, from_li_key, to_li_key) values (?,?,?)";

        jdbcTemplate.batchUpdate(sql, new BatchPreparedStatementSetter() {

            @Override
            public void setValues(PreparedStatement ps, int index) throws SQLException {
                HierarchyItemMapDetail mappingDetail = finalList.get(index);
                int i = 1;
                ps.setInt(i++, mappingDetail.getHierarchyMapKey());
                ps.setString(i++, mappingDetail.getFromLiKey());
                ps.setString(i++, mappingDetail.getToLiKey());
            }

            @Override
            public int getBatchSize() {
                return finalList.size();
            }
        });
    }

    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public List<Hierarchy> listHierarchies() {
        // Passing null for both clauses lists every hierarchy that passes the visibility test.
        return listHierarchies((String) null, (String) null);
    }

    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public List<Hierarchy> listHierarchies(HierarchyCategory cat) {
        // The category filter is passed as a raw where fragment that uses the h alias of the base
        // query.
        return listHierarchies((String) null, "h.category_definition_sk=" + cat.getCategoryKey());
    }

    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public List<Hierarchy> listHierarchies(Collection<Integer> hierKeys) {
        String whereClause = null;
        if (hierKeys != null && !hierKeys.isEmpty()) {
            // A null or empty key collection leaves the filter off, so the call lists every
            // visible hierarchy rather than none.
            whereClause = Utils.toLists("hierarchy_definition_sk", hierKeys, VM.Parens);
        }
        return listHierarchies((String) null, whereClause);
    }

    @Override
    public List<Integer> listHierarchyKeys(int projectKey) {
        // Keys of hierarchies used on an axis of any sheet template that a sheet of this project
        // uses; no visibility filter applies.
        String sql = "select distinct sta.hierarchy_definition_sk"
                + " from sheet_template_axis sta"
                + " join sheet_definition sd"
                + " on sd.sheet_template_sk = sta.sheet_template_sk and sd.project_definition_sk = " + projectKey;
        List<Integer> projHierKeys = jdbcTemplate.queryForList(sql, Integer.class);
        return projHierKeys;
    }

    /**
     * The base query joins each hierarchy to its category; an optional join fragment is appended
     * verbatim, and the where fragment is ANDed after the visibility EXISTS, so fragments must use
     * the aliases h and hc.
     */
    private List<Hierarchy> listHierarchies(String joinClause, String whereClause) {
        String sql = "select *"
                + "  from hierarchy_definition h "
                + " join category_definition hc on h.category_definition_sk = hc.category_definition_sk";

        if (joinClause != null) {
            sql += joinClause;
        }

        // A hierarchy is kept only when this EXISTS finds a row, built from its line items
        // left-joined to READ workgroup memberships plus the current user's membership clause from
        // accessControlService.
        sql += " WHERE EXISTS ("
                + "                 SELECT 1"
                + "                   FROM hierarchy_definition h2"
                + "        LEFT OUTER JOIN hierarchy_line_item hli ON hli.hierarchy_definition_sk = h2.hierarchy_definition_sk"
                + "        LEFT OUTER JOIN workgroup_membership wrkgrp ON wrkgrp.object_sk = hli.hierarchy_line_item_sk AND wrkgrp.object_type = 'HierarchyLineItem' AND wrkgrp.permission_cd = '"
                + AccessPermission.READ.getCode() + "'"
                + "                  WHERE h2.hierarchy_definition_sk = h.hierarchy_definition_sk"
                + "                    AND " + accessControlService.getUserWorkgroupMembershipSubClause() + "      )";

        if (whereClause != null) {
            sql += " AND " + whereClause;
        }

        List<Hierarchy> hiers = jdbcTemplate.query(sql, new HierarchyMapper());

        // The follow-up queries run only when something was found; they fill owners, level names
        // and versions on the same bean objects.
        if (!hiers.isEmpty()) {
            // Package owners of all found hierarchies are read in one query and recorded as
            // project - package strings, the format validateHierarchy compares against.
            sql = "select h.hierarchy_definition_sk, p.project_nm, tp.taxonomy_package_nm"
                    + " from hierarchy_definition h"
                    + " join owner_x_object oxo"
                    + " on oxo.object_cd = '" + ObjectType.Hierarchy.getCode() + "'"
                    + " and oxo.object_sk = h.hierarchy_definition_sk"
                    + " and oxo.owner_cd = '" + ObjectType.Package.getCode() + "'"
                    + " join taxonomy_package_def tp"
                    + " on tp.taxonomy_package_def_sk = oxo.owner_sk"
                    + " join project_definition p"
                    + " on p.project_definition_sk = tp.project_definition_sk"
                    + " where " + Utils.toLists("h.hierarchy_definition_sk", hiers, "Id");

            // The id index lets each owner row attach to its hierarchy; every returned id belongs
            // to a found hierarchy because the where clause lists only their ids.
            final Map<Integer, Hierarchy> idToHier = new HashMap<>();
            for (Hierarchy hier : hiers) {
                idToHier.put(hier.getId(), hier);
            }

            jdbcTemplate.query(sql, new RowCallbackHandler() {

                @Override
                public void processRow(ResultSet rs) throws SQLException {
                    int id = rs.getInt(1);
                    String projectName = rs.getString(2);
                    String taxPackName = rs.getString(3);
                    idToHier.get(id).addTaxonomyPackageOwner(projectName + " - " + taxPackName);
                }
            });

            // Loads level names for all found hierarchies with a single query.
            getHierarchyLevels(hiers, null);

            // Sentinel versions become null only after every lookup that uses these beans has
            // finished.
            for (Hierarchy hier : hiers)
                if (hier.getVersion().equals(NO_VERSION))
                    hier.setVersion(null);

        }
        return hiers;
    }

    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public List<HierarchyDetail> listHierarchyDetails() {
        // Line items of all listed hierarchies are read in one query and grouped by hierarchy key
        // with level name paths; a hierarchy without visible items gets an empty list.
        List<Hierarchy> hiers = listHierarchies();
        List<HierarchyDetail> infos = new ArrayList<>();

        Map<Integer, List<HierarchyLineItem>> keyToItems = listHierarchyLineItems(
                Utils.toLists("hierarchy_definition_sk", hiers, "HierarchyKey"), true);
        for (Hierarchy hier : hiers) {
            HierarchyDetail info = new HierarchyDetail();
            info.setHierarchy(hier);
            List<HierarchyLineItem> lineItems = keyToItems.get(hier.getHierarchyKey());
            if (lineItems == null) {
                lineItems = new ArrayList<>();
            }
            info.setLineItems(lineItems);
            infos.add(info);
        }
        return infos;
    }

    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public Hierarchy getHierarchy(int hierarchyKey) {
        // Uses the same visibility EXISTS shape as listHierarchies; queryForObject throws
        // EmptyResultDataAccessException when the key is unknown or the hierarchy is not visible.
        // Package owners are not filled on this path.
        String sql = "SELECT *"
                + "  FROM hierarchy_definition h "
                + " JOIN category_definition hc ON h.category_definition_sk = hc.category_definition_sk"
                + " WHERE hierarchy_definition_sk = ?"
                + "   AND EXISTS ("
                + "                 SELECT 1"
                + "                   FROM hierarchy_definition h2"
                + "        LEFT OUTER JOIN hierarchy_line_item hli ON hli.hierarchy_definition_sk = h2.hierarchy_definition_sk"
                + "        LEFT OUTER JOIN workgroup_membership wrkgrp ON wrkgrp.object_sk = hli.hierarchy_line_item_sk AND wrkgrp.object_type = 'HierarchyLineItem' "
                + "                  WHERE h2.hierarchy_definition_sk = h.hierarchy_definition_sk"
                + "                    AND " + accessControlService.getUserWorkgroupMembershipSubClause() + "      )";

        Hierarchy hier = jdbcTemplate.queryForObject(sql, new Object[] { hierarchyKey }, new HierarchyMapper());
        getHierarchyLevels(null, hier);

        if (hier.getVersion().equals(NO_VERSION))
            hier.setVersion(null);

        return hier;
    }

    @Override
    public Hierarchy getEntityHierarchy(int projectKey) {
        // Finds the ENTITY-category hierarchy used on the templates of this project's sheets;
        // distinct collapses repeated axis rows. No match returns null, but two different entity
        // hierarchies make queryForObject throw IncorrectResultSizeDataAccessException, which is
        // not caught. Level names are not loaded here.
        String sql = "select distinct h.*, cd.*"
                + " from hierarchy_definition h"
                + " join sheet_definition sd on sd.project_definition_sk = " + projectKey
                + " join sheet_template_axis sta on sta.sheet_template_sk = sd.sheet_template_sk and h.hierarchy_definition_sk = sta.hierarchy_definition_sk"
                + " join category_definition cd on cd.category_definition_sk = h.category_definition_sk and cd.category_cd="
                + HierarchyCategoryCode.ENTITY.getCode()
                + " and cd.object_cd = '" + ObjectType.HierarchyCategory + "'";
        Hierarchy hier = null;
        try {
            hier = jdbcTemplate.queryForObject(sql, new HierarchyMapper());
        } catch (EmptyResultDataAccessException e) {
            ;
        }

        return hier;
    }

    @Override
    public HierarchyDetail getEntityHierarchyDetail(int projectKey) {
        String sql = "select distinct h.*, cd.*"
                + " from hierarchy_definition h"
                + " join sheet_definition sd on sd.project_definition_sk = " + projectKey
                + " join sheet_template_axis sta on sta.sheet_template_sk = sd.sheet_template_sk and h.hierarchy_definition_sk = sta.hierarchy_definition_sk"
                + " join category_definition cd on cd.category_definition_sk = h.category_definition_sk and cd.category_cd="
                + HierarchyCategoryCode.ENTITY.getCode()
                + " and cd.object_cd = '" + ObjectType.HierarchyCategory + "'";

        Hierarchy hier = null;
        try {
            hier = jdbcTemplate.queryForObject(sql, new HierarchyMapper());
        } catch (EmptyResultDataAccessException e) {
            ;
        }

        HierarchyDetail detail = null;
        // A detail is built only when an entity hierarchy was found, so callers get null
        // otherwise; this path, unlike getEntityHierarchy, loads level names, resets the sentinel
        // version and reads visible line items.
        if (hier != null) {
            detail = new HierarchyDetail();
            getHierarchyLevels(null, hier);

            if (hier.getVersion().equals(NO_VERSION))
                hier.setVersion(null);

            detail.setHierarchyKey(hier.getHierarchyKey());
            detail.setHierarchy(hier);
            detail.setLineItems(listHierarchyLineItems(hier.getHierarchyKey()));
        }
        return detail;
    }

    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public HierarchyDetail getHierarchyDetail(int hierarchyKey) {
        // getHierarchy throws first when the hierarchy is not visible, so no line items are read
        // for it.
        Hierarchy hier = getHierarchy(hierarchyKey);
        HierarchyDetail detail = new HierarchyDetail();
        detail.setHierarchyKey(hierarchyKey);
        detail.setHierarchy(hier);
        detail.setLineItems(listHierarchyLineItems(hierarchyKey));
        return detail;
    }

    /**
     * returns the Hierarchy with the matching name and version
     *
     * @param hierarchyName
     * @param version
     * @return
     * @throws EmptyResultDataAccessException if no matching hierarchy
     */
    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public Hierarchy getHierarchyByNameCaseInsensitive(String hierarchyName, String version) {
        // Name and version both compare ignoring case; an unversioned hierarchy stores NO_VERSION,
        // so callers pass the sentinel to find it. The result keeps the stored version, and no
        // visibility filter applies.
        String sql = "select * from hierarchy_definition h, category_definition hc where h.category_definition_sk = hc.category_definition_sk and upper(hierarchy_nm)=upper(?) and upper(hierarchy_version_txt)=upper(?)";
        Hierarchy hier = jdbcTemplate.queryForObject(sql, new Object[] { hierarchyName, version }, new HierarchyMapper());
        getHierarchyLevels(null, hier);
        return hier;
    }

    /**
     * returns the first Hierarchy with the matching name
     *
     * @param hierarchyName
     * @return Hierarchy or null if doesn't exist
     */
    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public Hierarchy getFirstHierarchy(String hierarchyName) {
        // The name is compared ignoring case and filtered by the same READ visibility EXISTS as
        // listHierarchies; with several versions the first row returned is used, and the query
        // sets no order.
        String sql = "select * "
                + "from hierarchy_definition h, category_definition hc "
                + "where h.category_definition_sk = hc.category_definition_sk "
                + "and upper(h.hierarchy_nm)=upper(?)"
                + "AND EXISTS ("
                + "                 SELECT 1"
                + "                   FROM hierarchy_definition h2"
                + "        LEFT OUTER JOIN hierarchy_line_item hli ON hli.hierarchy_definition_sk = h2.hierarchy_definition_sk"
                + "        LEFT OUTER JOIN workgroup_membership wrkgrp ON wrkgrp.object_sk = hli.hierarchy_line_item_sk AND wrkgrp.object_type = 'HierarchyLineItem' AND wrkgrp.permission_cd = '"
                + AccessPermission.READ.getCode() + "'"
                + "                  WHERE h2.hierarchy_definition_sk = h.hierarchy_definition_sk"
                + "                    AND " + accessControlService.getUserWorkgroupMembershipSubClause() + "      )";

        List<Hierarchy> hiers = jdbcTemplate.query(sql, new Object[] { hierarchyName }, new HierarchyMapper());
        Hierarchy hier = null;
        if (!hiers.isEmpty()) {
            hier = hiers.get(0);
            getHierarchyLevels(null, hier);
        }
        return hier;
    }

    /**
     * returns the key of the Hierarchy with the matching name and version
     *
     * @param hierarchyName
     * @param version
     * @return the key, or 0 if no matching hierarchy
     */
    @Override
    @Transactional(propagation = Propagation.SUPPORTS)
    public int getHierarchyKeyByNameCaseInsensitive(String hierarchyName, String version) {
        // Any DataAccessException, including no match and several matches, yields 0, which callers
        // treat as not found.
        String sql = "select hierarchy_definition_sk from hierarchy_definition where upper(hierarchy_nm)=upper(?) and upper(hierarchy_version_txt)=upper(?)";
        int key;
        try {
            key = jdbcTemplate.queryForObject(sql, new Object[] { hierarchyName, version }, Integer.class);
        } catch (DataAccessException e) {
            key = 0;
        }

        return key;
    }

    /**
     * returns the HierarchyCategory with the matching name
     *
     * @param hierarchyCategoryName
     * @return HierarchyCategory or null if no match
     */
    @Override
    @Transactional(propagation = Propagation.SUPPORTS)
    public HierarchyCategory getHierarchyCategoryByNameCaseInsensitive(String hierarchyCategoryName) {
        HierarchyCategory category;

        // Any DataAccessException maps to null, so both no match and several categories whose
        // names are equal ignoring case return null.
        String sql = "select * from category_definition where object_cd = ? and upper(category_definition_nm)=upper(?)";
        try {
            category = jdbcTemplate.queryForObject(sql, new Object[] { ObjectType.HierarchyCategory.getCode(), hierarchyCategoryName },
                    new HierarchyCategoryMapper());

        } catch (DataAccessException e) {
            category = null;
        }

        return category;
    }

    /**
     * Used for its side effect: each row appends level_nm to the owning hierarchy's level names,
     * and the list query returns is ignored. The constructor clears level names first so a reload
     * does not duplicate them, and rows must arrive ordered by level_no for names to land in level
     * order.
     */
    private static class HierarchyLevelMapper implements RowMapper<String> {
        Map<Integer, com.ralnoro.stress.config.bean.Hierarchy> hierMap = new HashMap<Integer, Hierarchy>();

        HierarchyLevelMapper(List<Hierarchy> hiers, Hierarchy hier) {
            if (hiers != null) {
                for (Hierarchy h : hiers) {
                    h.clearLevelNames();
                    hierMap.put(h.getHierarchyKey(), h);
                }
            } else {
                hier.clearLevelNames();
                hierMap.put(hier.getHierarchyKey(), hier);
            }
        }

        @Override
        public String mapRow(ResultSet rs, int rowNum) throws SQLException {
            int key = rs.getInt("hierarchy_definition_sk");
            String levelName = rs.getString("level_nm");
            Hierarchy hier = hierMap.get(key);
            hier.addLevelName(levelName);
            return levelName;
        }
    }

    /**
     * Takes either a list or one hierarchy; a non-null list wins and hier is then unused. Ordering
     * by hierarchy key and level_no makes each hierarchy's names append in level order.
     */
    private void getHierarchyLevels(List<Hierarchy> hiers, Hierarchy hier) {
        String sql, whereClause;
        if (hiers != null) {
            whereClause = Utils.toLists("hierarchy_definition_sk", hiers, "HierarchyKey", VM.Parens);

        } else {
            whereClause = "hierarchy_definition_sk = " + hier.getHierarchyKey();
        }
        sql = "select hierarchy_definition_sk, level_nm from hierarchy_level where " + whereClause
                + " order by hierarchy_definition_sk, level_no asc";

        jdbcTemplate.query(sql, new HierarchyLevelMapper(hiers, hier));

    }

    /**
     * returns all the hierarchy keys from all levels in the received nodes.
     * 
     * @param shns
     * @return unique set of hierarchy keys
     */
    private Set<Integer> getUniqueHierarchyKeys(List<SheetHeaderNode> shns, Set<Integer> hierarchyKeys) {
        // The set is created on the first call and passed down so the whole recursion fills one
        // set; each node's getChildren() must return a list, since it is iterated without a null
        // check.
        if (hierarchyKeys == null) {
            hierarchyKeys = new HashSet<Integer>();
        }

        for (SheetHeaderNode shn : shns) {
            hierarchyKeys.add(shn.getHierarchyKey());
            getUniqueHierarchyKeys(shn.getChildren(), hierarchyKeys);
        }
        return hierarchyKeys;
    }

    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public List<HierarchyFormula> listHierarchyFormulas(List<SheetHeaderNode> nodes, Map<String, List<SheetHeaderNode>> liKeyMap) {
        // Only hierarchies that appear somewhere in the node tree are queried, and only line items
        // with a stored formula; each formula is then placed once per sheet node that shows its
        // li_key.
        Set<Integer> hierarchyKeys = getUniqueHierarchyKeys(nodes, null);
        log.debug("listHierarchyFormulas for hierarchyKeys=" + hierarchyKeys);

        List<HierarchyFormula> formulas = new ArrayList<HierarchyFormula>();
        if (hierarchyKeys.size() > 0) {
            String sql = " select li_key, hierarchy_definition_sk, formula_cd, hierarchy_formula_txt, updated_dttm, updated_user_id from hierarchy_line_item where "
                    + Utils.toLists("hierarchy_definition_sk", hierarchyKeys, VM.Parens) + " and not hierarchy_formula_txt is null order by li_key";
            for (HierarchyFormula formula : jdbcTemplate.query(sql, new HierarchyFormulaMapper())) {
                // Adjust formula to match sheet headers
                List<SheetHeaderNode> nodesForFormula = liKeyMap.get(formula.getAxisDataKey());
                if (nodesForFormula == null) {
                    log.debug("datakey: " + formula.getAxisDataKey()
                            + " was not found on sheet, treating as formula does not exist: " + formula.getFormula());
                    continue;
                }

                // The first node reuses the queried formula object and each further node gets a
                // clone, so every node has its own axis data key and li_key: a key shown on two
                // nodes yields two formulas. A list in liKeyMap must not be empty, because next()
                // is called before hasNext().
                for (Iterator<SheetHeaderNode> it = nodesForFormula.iterator();;) {
                    SheetHeaderNode node = it.next();
                    formula.setAxisDataKey(node.getAxisDataKey());
                    formula.setLiKey(node.getLiKey());
                    formulas.add(formula);
                    if (it.hasNext()) {
                        formula = formula.clone();
                    } else {
                        break;
                    }
                }
            }
        }
        return formulas;
    }

    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public List<HierarchyFormula> listAggregationFormulas(List<SheetHeaderNode> nodes) {
        // The key set only guards against an empty tree; formulas come from a depth-first walk of
        // each top-level node, each starting with no timestamp cache.
        Set<Integer> hierarchyKeys = getUniqueHierarchyKeys(nodes, null);
        log.debug("listAggregationFormulas for hierarchyKeys=" + hierarchyKeys);
        List<HierarchyFormula> formulas = new ArrayList<HierarchyFormula>();
        if (hierarchyKeys.size() > 0) {
            for (SheetHeaderNode parent: nodes) {
                depthFirstAggregate(formulas, parent, null);
            }
        }
        return formulas;
    }

    /**
     * Collects the nodes whose cells feed one parent's SUM, in walk order; the constructor keeps
     * nothing from the parent, and canUseRangeInSum reads it back from the first collected child.
     */
    private static class ChildrenToAggregate {
        private List<SheetHeaderNode> children = new ArrayList<SheetHeaderNode>();

        public ChildrenToAggregate(SheetHeaderNode parent) {
        }

        public void add(SheetHeaderNode child) {
            children.add(child);
        }

        public List<SheetHeaderNode> getChildren() {
            return children;
        }

        /*
         * The range form of SUM($1:$3) does not handle contra correctly.
         * Range can only be used if none of the children are contra.
         */
        public boolean canUseRangeInSum() {
            boolean rc = true;
            // Needs at least one collected child. A range is allowed only when the collected nodes
            // number the parent's children minus its subtotal child and each is a non-contra
            // direct child that is neither a subtotal nor has a subtotal child. For X, Y, Z plus a
            // subtotal, none contra, this returns true; if Y is contra it returns false.
            SheetHeaderNode parent = children.get(0).getParent(); // they should all have the same parent
            int childCount = parent.getChildren().size();
            if (parent.getSubtotalChild() != null) {
                // the subtotal item shouldn't be included in the count
                --childCount;
            }
            if (childCount == children.size()) {
                for (SheetHeaderNode child : children) {
                    if (child.getContra() != 1 && child.getParent() == parent && !child.isSubtotal()) {
                        if (child.getSubtotalChild() == null) {
                            continue;
                        }
                    }
                    rc = false;
                    break;
                }
            } else {
                rc = false;
            }
            return rc;
        }
    }

    // Collect all the aggregatable children
    private void collectAggregatableChildren(SheetHeaderNode child, ChildrenToAggregate childrenToAggregate) {
        // A non-leaf child without YES_SUBTOTALS has no subtotal row of its own, so its
        // descendants are collected in its place; a leaf or a subtotaled child is collected if
        // aggregatable. A subtotal node is skipped when its subtotal li_key equals the one its
        // parent generates, so it is not counted twice.
        if (!child.isLeaf() && child.getSubtotalCode() != SheetTemplateAxis.AxisSubtotalCode.YES_SUBTOTALS) {
            for (SheetHeaderNode grandChild : child.getChildren()) {
                collectAggregatableChildren(grandChild, childrenToAggregate);
            }
        } else {
            if (child.isAggregatable()) {
                // Do not collect the subtotal child if it is already including in the current subtotal.
                if (!child.isSubtotal() || !child.getSubtotalLiKey().equals(child.getParent().generateSubtotalLiKey())) {
                    childrenToAggregate.add(child);
                }
            }
        }
    }

    /**
     * Post-order walk: every child subtree gets its formulas before the parent's, so formulas are
     * listed from the deepest subtotals upward. Only a parent with children and a subtotal child
     * receives a formula.
     */
    private void depthFirstAggregate(List<HierarchyFormula> formulas, SheetHeaderNode parent,
            Map<Integer, Timestamp> hierTimestampCache) {

        for (SheetHeaderNode row : parent.getChildren()) {
            if (row.getChildren() != null) {
                depthFirstAggregate(formulas, row, hierTimestampCache);
            }
        }
        // now add sum formula to parent

        if (parent != null && !parent.getChildren().isEmpty() && parent.getSubtotalChild() != null) {
            ChildrenToAggregate childrenToAggregate = new ChildrenToAggregate(parent);
            for (SheetHeaderNode child : parent.getChildren()) {
                collectAggregatableChildren(child, childrenToAggregate);
            }
            List<SheetHeaderNode> children = childrenToAggregate.getChildren();

            if (!children.isEmpty()) {

                String autoFormula = null;
                // With one child the formula is =SUM($X), or =SUM(-$X) when that child is contra.
                if (children.size() == 1) {
                    SheetHeaderNode child = children.get(0);
                    if (child.isAggregatable()) {
                        autoFormula = "=SUM(";
                        if (child.getContra() == 1) {
                            autoFormula += "-";
                        }
                        autoFormula += "$" + child.getAxisDataKey() + ")";
                    }
                } else {
                    // A range such as =SUM($X:$Z) spans the first to the last collected child;
                    // otherwise each aggregatable child is listed with a leading minus when
                    // contra, giving for example =SUM($X,-$Y,$Z).
                    if (childrenToAggregate.canUseRangeInSum()) {
                        autoFormula = "=SUM($" + children.get(0).getAxisDataKey() + ":$" + children.get(children.size() - 1).getAxisDataKey()
                                + ")";
                    } else {
                        autoFormula = "";
                        for (SheetHeaderNode child : children) {
                            if (child.isAggregatable()) {
                                if (!autoFormula.isEmpty()) {
                                    autoFormula += ",";
                                }
                                if (child.getContra() == 1) {
                                    autoFormula += "-";
                                }
                                autoFormula += "$" + child.getAxisDataKey();
                            }
                        }

                        // Any listed child adds at least two characters, so a length of one or
                        // less means nothing was aggregatable and no formula is made.
                        autoFormula = autoFormula.length() > 1 ? "=SUM(" + autoFormula + ")" : null;
                    }
                }
                if (autoFormula != null) {
                    HierarchyFormula formula = new HierarchyFormula();

                    // The formula is keyed to the parent's axis data key and hierarchy, carries a
                    // system user label localized for the session, and takes the hierarchy's
                    // updated_dttm as its timestamp.
                    formula.setAxisDataKey(parent.getAxisDataKey());
                    formula.setHierarchyKey(parent.getHierarchyKey());

                    formula.setFormula(autoFormula);

                    // The timestamp map is created lazily in this frame and queried by hierarchy
                    // key; a key it lacks triggers one read of updated_dttm, which is stored for
                    // later lookups.
                    if (hierTimestampCache == null) {
                        hierTimestampCache = new HashMap<Integer, Timestamp>();
                    }
                    Timestamp t = hierTimestampCache.get(parent.getHierarchyKey());
                    if (t == null) {
                        String sql = "select updated_dttm from hierarchy_definition h where hierarchy_definition_sk=?";
                        t = jdbcTemplate.queryForObject(sql, Timestamp.class, parent.getHierarchyKey());
                        hierTimestampCache.put(parent.getHierarchyKey(), t);
                    }
                    formula.setUser(I18NResolver.getText("services.system.user.txt", RiskSessionHolder.getSession().getLocale()));
                    formula.setTimestamp(t);

                    log.debug("Created implicit rollup formula for " + formula.getAxisDataKey() + ": " + formula.getFormula());
                    formulas.add(formula);
                }
            }
        }

    }

    /**
     * All mapping headers whose target is this hierarchy, from any source.
     */
    private List<HierarchyMapping> getHierarchyMappingsForTarget(int targetHierarchyKey) {
        String sql = "select * from hierarchy_mapping where to_hierarchy_definition_sk = ?";
        return jdbcTemplate.query(sql, new Object[] { targetHierarchyKey }, new HierarchyMappingMapper());
    }

    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public HierarchyMapping getHierarchyMapping(int hierarchyMappingKey) {
        String sql = "select * from hierarchy_mapping where mapspec_sk=?";
        // queryForObject throws EmptyResultDataAccessException for an unknown mapping key.
        return jdbcTemplate.queryForObject(sql, new Object[] { hierarchyMappingKey }, new HierarchyMappingMapper());
    }

    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public List<HierarchyMapping> listHierarchyMappings() {
        String sql = "select * from hierarchy_mapping order by mapspec_sk";
        List<HierarchyMapping> mapList = jdbcTemplate.query(sql, new HierarchyMappingMapper());
        return mapList;
    }

    @Override
    @Transactional
    @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
    public HierarchyMapping createHierarchyMapping(HierarchyMapping mapping) throws StressValidationException {
        List<HierarchyMapping> mappings = new ArrayList<>();
        mappings.add(mapping);
        // A single mapping is validated through the list form, so the duplicate, missing-hierarchy
        // and self-mapping checks all apply before the insert; the generated mapspec_sk becomes
        // the bean's id.
        validateHierarchyMapping(mappings);

        String sql = "INSERT INTO hierarchy_mapping (mapspec_nm, from_hierarchy_definition_sk, to_hierarchy_definition_sk) VALUES (:name, :fromHierKey, :toHierKey)";
        SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(mapping);
        KeyHolder keyHolder = new GeneratedKeyHolder();

        namedParameterJdbcTemplate.update(sql, fileParameters, keyHolder, new String[] { "mapspec_sk" });

        int key = ((Number) keyHolder.getKeys().get("mapspec_sk")).intValue();
        mapping.setId(key);
        return mapping;
    }

    @Override
    @Transactional
    @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
    public List<HierarchyMapping> createHierarchyMappings(List<HierarchyMapping> mappings) throws StressValidationException {
        // The whole list is validated against stored mappings first, and each item is validated
        // again as it is inserted; a pair repeated inside the list passes the first check, but its
        // second copy fails once the first copy is stored.
        validateHierarchyMapping(mappings);

        List<HierarchyMapping> newMappings = new ArrayList<>();
        for (HierarchyMapping map : mappings) {
            HierarchyMapping newMapping = createHierarchyMapping(map);
            newMappings.add(newMapping);
        }
        return newMappings;
    }

    @Override
    @Transactional
    @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
    public void deleteHierarchyMapping(int hierarchyMapKey) {
        String sql = "delete from hierarchy_mapping where mapspec_sk=?";
        int count = jdbcTemplate.update(sql, hierarchyMapKey);
        // Exactly one row must be deleted; zero rows, meaning an unknown key, raise the not-exist
        // message.
        if (count != 1) {
            throw new StressException("services.hierarchy.mapping.delete.id.not.exist.fmt.txt", hierarchyMapKey);
        }
    }

    @Override
    @Transactional
    @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
    public void deleteHierarchyMappings(final List<Integer> hierarchyMappingKeys) {
        String deleteSql = "delete from hierarchy_mapping where mapspec_sk = ?";
        // Batch delete by key, one statement per list element in list order.
        int[] counts = jdbcTemplate.batchUpdate(deleteSql, new BatchPreparedStatementSetter() {

            @Override
            public void setValues(PreparedStatement pstmt, int i) throws SQLException {
                pstmt.setInt(1, hierarchyMappingKeys.get(i));
            }

            @Override
            public int getBatchSize() {
                return hierarchyMappingKeys.size();
            }
        });

        int count = 0;
        for (int numUpdated : counts) {
            // Any key that deleted nothing raises the shared not-exist message after the whole
            // batch has run; the total is only logged.
            if (numUpdated == 0) {
                throw new StressException("services.hierarchy.mapping.delete.id.not.exist.multiple.txt");
            } else {
                count = count + numUpdated;
            }
        }
        log.debug("Deleted " + count + " mappings.");

    }

    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public HierarchyItemMap getHierarchyLineItemMappings(int hierarchyMappingKey) {
        // Detail pairs for one mapping, ordered by source then target li_key, wrapped with the
        // mapping key; an unknown key gives an empty pair list rather than an error.
        String sql = "select * from hierarchy_mapping_detail where mapspec_sk=? order by from_li_key, to_li_key";
        List<HierarchyItemMapDetail> mapList = jdbcTemplate.query(sql, new Object[] { hierarchyMappingKey }, new HierarchyItemMapPairMapper());

        HierarchyItemMap itemMap = new HierarchyItemMap();
        itemMap.setHierarchyMapKey(hierarchyMappingKey);
        itemMap.setItemMapPairs(mapList);
        return itemMap;
    }

    public List<Hierarchy> getHierarchiesMappedToTarget(int targetHierKey) {
        // Source hierarchies of every mapping that targets this key, one row per mapping, with no
        // visibility filter.
        String sql = "select h.*, hc.* from hierarchy_definition h, category_definition hc, hierarchy_mapping hm where hm.from_hierarchy_definition_sk = h.hierarchy_definition_sk and h.category_definition_sk = hc.category_definition_sk and hm.to_hierarchy_definition_sk = ?";
        List<Hierarchy> hierList = jdbcTemplate.query(sql, new Object[] { targetHierKey }, new HierarchyMapper());
        return hierList;
    }

    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public HierarchyMaps getHierarchyMaps(int targetHierKey) {
        // Builds parallel lists: mapInfos starts with the target's detail and then gets one per
        // mapping in mapspec_sk order, while itemMaps gets that mapping's pairs. Mapping i in
        // hierarchyMapPairs therefore matches itemMaps[i] and mapInfos[i + 1]. getHierarchy throws
        // if the target or any source is not visible.
        HierarchyMaps maps = new HierarchyMaps();
        List<HierarchyItemMap> itemMaps = new ArrayList<>();
        List<HierarchyDetail> mapInfos = new ArrayList<>();
        HierarchyDetail mapInfo = new HierarchyDetail();
        Hierarchy targetHier = getHierarchy(targetHierKey);
        mapInfo.setHierarchy(targetHier);
        List<HierarchyLineItem> lineItems = listHierarchyLineItems(targetHierKey);
        mapInfo.setLineItems(lineItems);

        mapInfos.add(mapInfo);

        String sql = "select * from hierarchy_mapping where to_hierarchy_definition_sk=? order by mapspec_sk";

        List<HierarchyMapping> mapList = jdbcTemplate.query(sql, new Object[] { targetHierKey }, new HierarchyMappingMapper());
        maps.setHierarchyMapPairs(mapList);
        for (HierarchyMapping mapPair : mapList) {
            mapInfo = new HierarchyDetail();
            int fromHierKey = mapPair.getFromHierKey();
            Hierarchy fromHier = getHierarchy(fromHierKey);
            mapInfo.setHierarchy(fromHier);
            lineItems = listHierarchyLineItems(fromHierKey);
            mapInfo.setLineItems(lineItems);
            mapInfos.add(mapInfo);
            int mapspecKey = mapPair.getId();
            HierarchyItemMap itemMap = getHierarchyLineItemMappings(mapspecKey);
            itemMaps.add(itemMap);
        }
        maps.setHierarchyItemMaps(itemMaps);
        maps.setHierarchyMapInfos(mapInfos);
        return maps;
    }

    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public List<HierarchyLineItem> listHierarchyLineItems(int hierarchyKey) {
        // Delegates to the grouped reader with level name paths built; a hierarchy without visible
        // items yields a fresh empty list, not null.
        Map<Integer, List<HierarchyLineItem>> keyToItems = listHierarchyLineItems(
                "hierarchy_definition_sk=" + hierarchyKey, true);
        List<HierarchyLineItem> items = keyToItems.get(hierarchyKey);
        if (items == null) {
            items = new ArrayList<>();
        }
        return items;
    }

    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public List<HierarchyLineItem> listHierarchyLineItems(int hierarchyKey, String... liKeys) {
        // Limits the read to the given li_keys and skips building level name paths.
        Map<Integer, List<HierarchyLineItem>> keyToItems = listHierarchyLineItems("hierarchy_definition_sk=" + hierarchyKey + " and " + Utils.toLists("li_key", liKeys, VM.Quote), false);
        List<HierarchyLineItem> items = keyToItems.get(hierarchyKey);
        if (items == null) {
            items = new ArrayList<>();
        }
        return items;
    }

    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public HierarchyLineItem getHierarchyLineItemForHierarchy(int hierarchyKey, String liKey) {
        // quotes in the key are doubled so they stay inside the literal
        String whereClause = "hierarchy_definition_sk=" + hierarchyKey + " AND li_key='" + String.valueOf(liKey).replace("'", "''") + "'";
        Map<Integer, List<HierarchyLineItem>> keyToItems = listHierarchyLineItems(whereClause, false);

        List<HierarchyLineItem> items = keyToItems.get(hierarchyKey);
        // An empty result is raised as EmptyResultDataAccessException, the exception
        // queryForObject uses, so callers can treat both kinds of lookup alike.
        if (items == null || items.size() < 1) {
            throw new EmptyResultDataAccessException(1);
        }

        return items.get(0);
    }

    /**
     * The caller's clause is merged with the line item visibility rule by accessControlService;
     * rows are read in li_order_no order and grouped by hierarchy key in that order.
     */
    private Map<Integer, List<HierarchyLineItem>> listHierarchyLineItems(String extraWhereClause, boolean addLevelNames) {
        Map<Integer, List<HierarchyLineItem>> keyToItems = new HashMap<Integer, List<HierarchyLineItem>>();
        String fullWhereClause = accessControlService.getVisibilityWhereClause(extraWhereClause, "hierarchy_line_item_sk",
                ObjectType.HierarchyLineItem);
        String sql = "SELECT *" +
                "     FROM hierarchy_line_item" +
                "    WHERE " + fullWhereClause +
                " ORDER BY li_order_no";

        List<HierarchyLineItem> items = jdbcTemplate.query(sql, new HierarchyLineItemMapper());
        Map<String, HierarchyLineItem> hliMap = new HashMap<>();
        for (HierarchyLineItem hli : items) {

            List<HierarchyLineItem> hierLineItems = keyToItems.get(hli.getHierarchyKey());

            if (hierLineItems == null) {
                hierLineItems = new ArrayList<HierarchyLineItem>();
                keyToItems.put(hli.getHierarchyKey(), hierLineItems);
            }
            hierLineItems.add(hli);

            // Generate the level names for the line item
            hliMap.put(hli.getLiKey(), hli);
            // Level names are built by walking parent_li_key through items already read and
            // prepending each member name, so a parent must precede its children in li_order_no.
            // For C under B under A the list grows [C], then [B, C], then [A, B, C]; a parent not
            // yet read ends the walk early.
            if (addLevelNames) {
                hli.getLevelNames().add(0, hli.getMemberName());
                HierarchyLineItem hliTemp = hli;
                String parentLiKey;
                while ((parentLiKey = hliTemp.getParentLiKey()) != null) {
                    HierarchyLineItem parentHli = hliMap.get(parentLiKey);
                    if (parentHli != null) {
                        hli.getLevelNames().add(0, parentHli.getMemberName());
                        hliTemp = parentHli;
                    } else {
                        // parent not found among the items read so far
                        break;
                    }

                }
            }
        }
        // Workgroup names are filled on every returned item in one call.
        initWorkgroupNames(items);
        return keyToItems;
    }

    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public List<String> listHierarchyLineItemKeys(int hierarchyKey) {
        // Visible li_keys of one hierarchy, in line item order.
        String sql = "select li_key"
                + " from hierarchy_line_item"
                + " where hierarchy_definition_sk = ?"
                + " and " + accessControlService.getVisibilityWhereClause("hierarchy_line_item_sk", ObjectType.HierarchyLineItem)
                + " order by li_order_no";

        List<String> liKeys = jdbcTemplate.queryForList(sql, new Object[] { hierarchyKey }, String.class);
        return liKeys;
    }

    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public List<String> listAllHierarchyLineItemKeys(String hierarchyName) {
        // The hierarchy name is compared in upper case, so keys from every version with that name
        // come back together.
        String sql = "select li_key"
                + " from hierarchy_line_item hli"
                + " join hierarchy_definition hd on hd.hierarchy_definition_sk = hli.hierarchy_definition_sk and upper(hierarchy_nm) = ?"
                + " and " + accessControlService.getVisibilityWhereClause("hierarchy_line_item_sk", ObjectType.HierarchyLineItem)
                + " order by li_order_no";

        List<String> liKeys = jdbcTemplate.queryForList(sql, new Object[] { hierarchyName.toUpperCase() }, String.class);
        return liKeys;
    }

    /**
     * retrieves all visible line item keys from all hierarchies in the database
     * 
     * @return
     */
    private List<String> listHierarchyLineItemKeys() {
        // Distinct keys across all hierarchies, limited to those visible to the user.
        String sql = "select distinct li_key from hierarchy_line_item"
                + " where " + accessControlService.getVisibilityWhereClause("hierarchy_line_item_sk", ObjectType.HierarchyLineItem);

        List<String> liKeys = jdbcTemplate.queryForList(sql, String.class);
        return liKeys;
    }

    /**
     * retrieves a list of line item keys in uppercase skipping the ones from all versions of the
     * hierarchy that has the hierarchyKey passed in.
     * 
     * @param hierarchyKey
     * @return
     */
    private List<String> listHierarchyLineItemKeysUpperNotInHierarchy(int hierarchyKey) {
        // The subquery selects every hierarchy sharing this one's name ignoring case, so keys of
        // all its versions are left out: re-importing Loans v2 may reuse keys of Loans v1 without
        // a duplicate error. No visibility filter applies, so keys hidden from the user still
        // count.
        String sql = "select distinct upper(li_key) from hierarchy_line_item "
                + "where not hierarchy_definition_sk in "
                + "(select h2.hierarchy_definition_sk from hierarchy_definition h1 join hierarchy_definition h2 "
                + "on upper(h2.hierarchy_nm) = upper(h1.hierarchy_nm) "
                + "where h1.hierarchy_definition_sk = ?)";

        List<String> liKeysUpper = jdbcTemplate.queryForList(sql, new Object[] { hierarchyKey }, String.class);
        return liKeysUpper;
    }

    /**
     * retrieves a list of line item keys skipping the ones from all versions of the hierarchy that
     * has the hierarchyKey passed in.
     * 
     * @param hierarchyKey
     * @return
     */
    private List<String> listHierarchyLineItemKeysNotInHierarchy(int hierarchyKey) {
        // Same exclusion as the upper-case form but keeps stored casing; the regular import uses
        // it to find the persisted spelling of keys that formulas reference.
        String sql = "select distinct li_key from hierarchy_line_item "
                + "where not hierarchy_definition_sk in "
                + "(select h2.hierarchy_definition_sk from hierarchy_definition h1 join hierarchy_definition h2 "
                + "on upper(h2.hierarchy_nm) = upper(h1.hierarchy_nm) "
                + "where h1.hierarchy_definition_sk = ?)";

        List<String> liKeys = jdbcTemplate.queryForList(sql, new Object[] { hierarchyKey }, String.class);
        return liKeys;
    }

    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public List<HierarchyLineItem> listLeafHierarchyLineItems(int hierarchyKey) {
        // Only rows with leaf_flg=1, in line item order, with workgroup names filled afterwards.
        String sql = "select * from hierarchy_line_item where hierarchy_definition_sk=? and leaf_flg=1 order by li_order_no";

        List<HierarchyLineItem> items = jdbcTemplate.query(sql, new Object[] { hierarchyKey }, new HierarchyLineItemMapper());
        initWorkgroupNames(items);
        return items;
    }

    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public HierarchyLineItem getHierarchyLineItemForProject(int projectKey, String liKey) {
        // Transactional read-only wrapper around the non-transactional lookup below.
        return getHierarchyLineItemForProjectNonTransactional(projectKey, liKey);
    }

    @Override
    public HierarchyLineItem getHierarchyLineItemForProjectNonTransactional(int projectKey, String liKey) {
        // Finds the line item with this exact li_key among hierarchies on this project's sheet
        // templates, with visibility applied; queryForObject throws when there is none or when two
        // such hierarchies hold the key.
        String sql = "select distinct hli.*"
                + " from hierarchy_line_item hli"
                + " join sheet_definition sd on sd.project_definition_sk = " + projectKey
                + " join sheet_template_axis sta on sta.sheet_template_sk = sd.sheet_template_sk and hli.hierarchy_definition_sk = sta.hierarchy_definition_sk"
                + " where hli.li_key = ?"
                + " and " + accessControlService.getVisibilityWhereClause("hierarchy_line_item_sk", ObjectType.HierarchyLineItem);

        HierarchyLineItem item = jdbcTemplate.queryForObject(sql, new Object[] { liKey }, new HierarchyLineItemMapper());
        initWorkgroupNames(toList(item));
        return item;
    }

    private Map<String, String> getFormulaToLiKey(int hierarchyKey) {
        Map<String, String> result = null;
        String sql = "select li_key, hierarchy_formula_txt from hierarchy_line_item where hierarchy_definition_sk = ?";
        // Maps each li_key of the hierarchy to its stored formula text, null where none,
        // regardless of visibility; used to skip formula writes that change nothing.
        result = jdbcTemplate.query(sql, new Object[] { hierarchyKey }, new ResultSetExtractor<Map<String, String>>() {

            @Override
            public Map<String, String> extractData(ResultSet rs) throws SQLException {
                HashMap<String, String> mapRet = new HashMap<String, String>();
                while (rs.next()) {
                    mapRet.put(rs.getString("li_key"), rs.getString("hierarchy_formula_txt"));
                }
                return mapRet;
            }

        });
        return result;
    }

    @Override
    @Transactional
    @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
    public void createHierarchyLineItems(final int hierKey, final List<HierarchyLineItem> lineItems) {
        // Each row takes its hierarchy key from the item while memberships use hierKey, so both
        // must agree; updated_dttm comes from the database clock and updated_user_id from the
        // session.
        final String user = RiskSessionHolder.getSession().getUser().getName();
        final String sql = "INSERT INTO hierarchy_line_item (li_key,hierarchy_definition_sk,li_order_no,contra_flg,aggregation_cd,format_cd,"
                + "hierarchy_formula_txt,formula_cd,leaf_flg,period_id,updated_user_id,updated_dttm,member_nm,level_no,parent_li_key,lei_txt) values (?,?,?,?,?,?,?,?,?,?,?,CURRENT_TIMESTAMP,?,?,?,?)";

        int[] counts = jdbcTemplate.batchUpdate(sql, new BatchPreparedStatementSetter() {
            @Override
            public void setValues(PreparedStatement ps, int index) throws SQLException {
                HierarchyLineItem item = lineItems.get(index);
                // Parameter order must follow the column list: li_key through period_id, then the
                // user, then member_nm through lei_txt; updated_dttm has no placeholder.
                int i = 1;
                ps.setString(i++, item.getLiKey());
                ps.setInt(i++, item.getHierarchyKey());
                ps.setInt(i++, item.getLiOrder());
                ps.setInt(i++, item.getContra());
                ps.setInt(i++, item.getAggregation());
                ps.setString(i++, item.getFormat());
                ps.setString(i++, item.getFormula());
                ps.setInt(i++, item.getFormulaCode());
                ps.setInt(i++, item.getLeaf());
                ps.setString(i++, item.getTimePeriodId());
                ps.setString(i++, user);
                ps.setString(i++, item.getMemberName());
                ps.setInt(i++, item.getLevelNum());
                ps.setString(i++, item.getParentLiKey());
                ps.setString(i++, item.getLegalEntityIdentifier());
            }

            @Override
            public int getBatchSize() {
                return lineItems.size();
            }
        });
        int insertedCount = 0;
        for (int c : counts) {
            insertedCount += c;
        }
        log.debug("createHierarchyLineItems: inserted rows in hierarchy_line_item: " + insertedCount);

        // Memberships are inserted after the rows because their INSERT ... SELECT looks up
        // hierarchy_line_item_sk by li_key and hierarchy key.
        insertWorkgroupMemberships(hierKey, lineItems);
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
    public List<HierarchyLineItem> handleHierarchyLineItemsAsInputStream(Hierarchy hier, InputStream in)
            throws StressValidationException, IOException {

        // rollbackFor = Exception makes checked exceptions, such as an IOException while reading
        // the stream, roll back too. Lock, package, version-update and scenario checks all run
        // before the file is parsed.
        validateUpdate(toList(hier.getHierarchyKey()), "services.hierarchy.not.allow.updates.on.locked.fmt.txt", "services.update.owned.by.package.txt",
                true);

        assertNotScenario(hier.getHierarchyKey(), "services.hierarchy.update.system.scenario.fmt.txt");

        FileResultSet rs = FileLoader.getResultSet(in);

        // The header row alone picks the import path; CUSTOM here only means not a time file, and
        // the hierarchy's own category is not consulted.
        HierarchyCategoryCode hierCode = inputLooksLikeWhatCategoryCode(rs);
        if (hierCode == HierarchyCategoryCode.TIME) {
            return handleTimeHierLineItems(hier, rs);
        } else {
            return handleRegularHierLineItems(hier, rs);
        }
    }

    // A time hierarchy file has a period_date or period_type column
    private HierarchyCategoryCode inputLooksLikeWhatCategoryCode(FileResultSet rs) {
        for (String colName : rs.getHeaders()) {
            if (colName.equalsIgnoreCase("period_date") || colName.equalsIgnoreCase("period_type")) {
                return HierarchyCategoryCode.TIME;
            }
        }
        return HierarchyCategoryCode.CUSTOM;
    }

    @Override
    public List<HierarchyLineItem> handleRegularHierLineItems(Hierarchy hier, FileResultSet rs) {

        // Brings a hierarchy's line items in line with an uploaded file: validated rows are split
        // by li_key into deletes, inserts and updates, then formula mapping details are rebuilt.
        // Stored {A, B, C} with incoming {B, C, D} deletes A, inserts D and updates B and C. Keys
        // compare with their case, so incoming a replaces stored A by delete and insert.
        int hierarchyId = hier.getHierarchyKey();

        // Runs the lock, package and version-update checks again, so this public method enforces
        // them when called with a parsed file directly.
        validateUpdate(toList(hierarchyId), "services.hierarchy.not.allow.updates.on.locked.fmt.txt", "services.update.owned.by.package.txt", true);

        // Validation also rewrites hierarchy_level and clamps sheet axis levels before any line
        // item changes, and throws if any row has an error.
        List<HierarchyLineItem> incomingItems = validateHierarchyLineItemCreation(hier, rs);
        Map<String, HierarchyLineItem> incomingLiKeyToItem = new HashMap<String, HierarchyLineItem>();
        HashSet<String> incomingLiKeys = new HashSet<String>();
        for (HierarchyLineItem item : incomingItems) {
            incomingLiKeys.add(item.getLiKey());
            incomingLiKeyToItem.put(item.getLiKey(), item);
        }

        // Stored items come through the visibility filter, so only visible stored keys take part
        // in the delete, insert and update split.
        List<HierarchyLineItem> existingItems = listHierarchyLineItems(hierarchyId);
        HashSet<String> existingLiKeys = new HashSet<String>();
        Map<String, HierarchyLineItem> existingLiKeyToItem = new HashMap<String, HierarchyLineItem>();
        for (HierarchyLineItem item : existingItems) {
            existingLiKeys.add(item.getLiKey());
            existingLiKeyToItem.put(item.getLiKey(), item);
        }

        // Calculate line item keys to be deleted
        HashSet<String> liKeysToDelete = new HashSet<String>();
        liKeysToDelete = new HashSet<String>(existingLiKeys);
        liKeysToDelete.removeAll(incomingLiKeys);

        if (liKeysToDelete.size() > 0) {
            // Delete existing line items not part of incoming data
            deleteHierarchyLineItemsByLiKey(hier.getHierarchyKey(), liKeysToDelete);
        }

        // Calculate line items that will be created
        List<HierarchyLineItem> lineItemsToCreate = new ArrayList<HierarchyLineItem>();
        // remove() takes each new item out of the incoming map, leaving only keys that already
        // exist for the update step.
        for (String liKey : incomingLiKeys) {
            if (!existingLiKeys.contains(liKey)) {
                lineItemsToCreate.add(incomingLiKeyToItem.remove(liKey));

            }
        }

        if (lineItemsToCreate.size() > 0) {
            // Insert - incoming data has new line items (li keys)
            createHierarchyLineItems(hierarchyId, lineItemsToCreate);
        }

        if (incomingLiKeyToItem.size() > 0) {
            // Update leftover line items, these are the incoming ones
            // not deleted and not inserted.
            updateHierarchyLineItems(hierarchyId, incomingLiKeyToItem.values());
        }

        // Line item mappings to refresh
        deleteHierarchyMappingDetailsForToHierarchy(hierarchyId);
        // Details for this target are recreated from every incoming formula; the result is then
        // read back through visibility with level name paths.
        createMappingsBasedOnHierarchyFormulas(hierarchyId, incomingItems);

        return listHierarchyLineItems(hierarchyId);
    }

    /**
     * Level names are the file headers outside headersToIgnore, in file order, cut off at
     * maxLevelNum: with Region, Country, City left and maxLevelNum 2, levels become Region and
     * Country. Headers and ignore entries are compared in upper case, so ignore entries match
     * regardless of case.
     */
    private void updateHierarchyLevels(Hierarchy hier, int maxLevelNum, FileResultSet rs, Collection<String> headersToIgnore) {

        // Set the new levels on the Hierarchy object
        hier.clearLevelNames();
        Set<String> ignoreSet = new HashSet<>();
        for (String ignore : headersToIgnore) {
            ignoreSet.add(ignore.toUpperCase());
        }

        int levelNum = 0;
        for (String header : rs.getHeaders()) {
            if (!ignoreSet.contains(header.toUpperCase())) {
                if (++levelNum > maxLevelNum) {
                    break;
                }
                hier.addLevelName(header);
            }
        }

        // Stored level rows are replaced, numbered from 1 in the order of the new names.
        jdbcTemplate.update("delete from hierarchy_level where hierarchy_definition_sk = ?", hier.getHierarchyKey());
        levelNum = 1;
        for (String levelName : hier.getLevelNames()) {
            jdbcTemplate.update("insert into hierarchy_level (hierarchy_definition_sk,level_nm,level_no) values (?,?,?)",
                    hier.getHierarchyKey(),
                    levelName,
                    levelNum++);
        }

        // Update sheet definitions that have a start or end level beyond the new list of levels
        jdbcTemplate
                .update("update sheet_template_axis set start_level_no=? where hierarchy_definition_sk=? and start_level_no > ?", maxLevelNum,
                        hier.getHierarchyKey(), maxLevelNum);

        // Axis start and end levels deeper than the new depth are pulled back to maxLevelNum: an
        // axis ending at level 3 ends at 2 after a two-level import.
        jdbcTemplate.update("update sheet_template_axis set end_level_no=? where hierarchy_definition_sk=? and end_level_no > ?", maxLevelNum,
                hier.getHierarchyKey(), maxLevelNum);
    }

    /**
     * Full replace: after validation every workgroup membership and every line item of the
     * hierarchy is deleted, memberships first while their items can still be selected, and the
     * validated items are inserted fresh. No mapping details are rebuilt on this path.
     */
    private List<HierarchyLineItem> handleTimeHierLineItems(Hierarchy hier, FileResultSet rs) {

        int hierarchyKey = hier.getHierarchyKey();
        List<HierarchyLineItem> incomingItems = validateTimeHierarchyLineItems(hier, rs);
        deleteWorkgroups(hierarchyKey, null);
        String sql = "delete from hierarchy_line_item where hierarchy_definition_sk=?";
        jdbcTemplate.update(sql, hierarchyKey);
        createHierarchyLineItems(hierarchyKey, incomingItems);
        return listHierarchyLineItems(hierarchyKey);
    }

    /**
     * With a null collection the subquery selects every line item of the hierarchy; otherwise it
     * is narrowed to those items' li_keys. The line items must still exist when this runs.
     */
    private void deleteWorkgroups(final int hierarchyKey, Collection<HierarchyLineItem> lineItems) {

        StringBuilder subQuery = new StringBuilder();
        subQuery.append("SELECT hierarchy_line_item_sk");
        subQuery.append("  FROM hierarchy_line_item");
        subQuery.append(" WHERE hierarchy_definition_sk = ").append(hierarchyKey);
        if (lineItems != null) {
            subQuery.append(" AND ").append(Utils.toLists("li_key", lineItems, "LiKey", VM.Quote));
        }

        int rowsDeleted = accessControlService.deleteObjectWorkgroups(ObjectType.HierarchyLineItem, subQuery.toString());

        log.debug("WORKGROUP_MEMBERSHIP: Deleted " + rowsDeleted + " line item workgroup associations");
    }

    /**
     * Headers are compared upper-cased against LI_KEY, PERIOD_DATE, PERIOD_TYPE and, when present,
     * WORKGROUPS; every other header is a level column. Errors from all rows are gathered and
     * thrown together, and only with none are the levels rewritten and the items returned.
     */
    private List<HierarchyLineItem> validateTimeHierarchyLineItems(Hierarchy hier, FileResultSet rs) {
        int hierarchyKey = hier.getHierarchyKey();

        final String LI_KEY = "LI_KEY";
        final String PERIOD_DATE = "PERIOD_DATE";
        final String PERIOD_TYPE = "PERIOD_TYPE";

        final Collection<String> FIXED_HEADERS = Utils.getCollection(LI_KEY, PERIOD_DATE, PERIOD_TYPE);

        final Collection<String> LEVEL_HEADERS = new HashSet<String>();

        final List<String> liKeysInThisHierarchyUpper = new ArrayList<String>();
        // Keys of other hierarchies, apart from versions of this one, may not be reused; keys
        // accepted earlier in the file are added to liKeysInThisHierarchyUpper as rows pass.
        final List<String> liKeysInSystemUpper = listHierarchyLineItemKeysUpperNotInHierarchy(hierarchyKey);
        final Map<String, HierarchyLineItem> liKeyToHLIsInOtherVersions = new HashMap<String, HierarchyLineItem>();

        // Check other versions of a hierarchy to verify time period ids are consistent.
        String visibilityWhereClause = accessControlService.getVisibilityWhereClause("hierarchy_line_item_sk",
                ObjectType.HierarchyLineItem);
        // Line items of every other version of this hierarchy, matched by lower-cased name and
        // filtered by visibility, indexed by li_key; a key shared across versions must keep the
        // same time period id.
        String sql = "select *"
                + "     from hierarchy_line_item"
                + "    where hierarchy_definition_sk in ("
                + " select hierarchy_definition_sk"
                + "                                        from hierarchy_definition"
                + "                                       where not hierarchy_definition_sk = " + hier.getHierarchyKey()
                + "                                         and lower(hierarchy_nm) = ?)"
                + "      and " + visibilityWhereClause;
        for (HierarchyLineItem hli : jdbcTemplate.query(sql, new HierarchyLineItemMapper(), hier.getName().toLowerCase())) {
            liKeyToHLIsInOtherVersions.put(hli.getLiKey(), hli);
        }

        int maxLevelNum = 0;
        Collection<String> userWorkgroups = accessControlService.getUserWorkgroups();

        List<I18NMessage> errors = new MessageLoggingArrayList<>();
        List<HierarchyLineItem> items = new ArrayList<HierarchyLineItem>();

        // An empty file is recorded here and thrown together with any header errors before any row
        // is read.
        if (rs.getNumDataRows() == 0) {
            errors.add(new I18NMessage("services.general.import.validation.no.data.rows.txt"));
        }

        boolean workgroupColumnPresent = false;
        // WORKGROUPS joins the fixed headers when present, so it is not taken as a level column.
        for (String hdr : rs.getHeaders()) {
            if (hdr.equalsIgnoreCase(WORKGROUPS)) {
                FIXED_HEADERS.add(WORKGROUPS);
                workgroupColumnPresent = true;
                break;
            }
        }

        Collection<String> levelHeaderErr = new HashSet<String>();
        // A repeated level header adds one error per name: the first copy enters LEVEL_HEADERS,
        // the second reports it and marks it, and later copies add nothing.
        for (String header : rs.getHeaders()) {
            final String headerKey = header.toUpperCase();
            if (!FIXED_HEADERS.contains(headerKey)) {

                if (LEVEL_HEADERS.contains(headerKey) && !levelHeaderErr.contains(headerKey)) {
                    errors.add(new I18NMessage("services.general.import.validation.header.row.not.unique.fmt.txt", header));
                    levelHeaderErr.add(headerKey);
                } else {
                    LEVEL_HEADERS.add(headerKey);
                }
            }
        }

        // Header errors are thrown before any row is parsed.
        if (!errors.isEmpty()) {
            throw new StressValidationException("services.hierarchy.lineitem.import.validation.generic.failure.txt", errors,
                    "rest.bad.file.post.remediation.txt");
        }

        int lineItemOrder = 1;
        List<String> parentLiKeys = new ArrayList<String>();
        parentLiKeys.add(null);
        int parentLiKeysIdx = 0;
        int lastLevelNum = 1;
        HierarchyLineItem lastLineItem = null;

        while (rs.next()) {

            // Blank rows are skipped without consuming a line item order number.
            if (rs.isEmptyOrNull()) {
                log.debug("Row " + rs.getCurrentLineNumber() + " is completely empty - skipping row");
                continue;
            }

            boolean isLiKeyError = false;
            String liKey = rs.getString(LI_KEY);
            if (liKey == null || liKey.isEmpty()) {
                errors.add(new I18NMessage("services.hierarchy.lineitem.import.validation.missing.li_key.fmt.txt", rs.getCurrentLineNumber()));
                isLiKeyError = true;
            } else {

                if (liKeysInSystemUpper.contains(liKey.toUpperCase()) || liKeysInThisHierarchyUpper.contains(liKey.toUpperCase())) {
                    errors.add(new I18NMessage("services.hierarchy.lineitem.import.validation.duplicate.li_key.fmt.txt", rs.getCurrentLineNumber(),
                            liKey));
                    isLiKeyError = true;
                }

                if (liKey.length() > MAX_LIKEY_LENGTH) {
                    errors.add(new I18NMessage("services.hierarchy.lineitem.import.validation.li_key.too.long.fmt.txt", rs.getCurrentLineNumber(),
                            liKey));
                    isLiKeyError = true;
                }

                Matcher matcher = liKeyNamePattern.matcher(liKey);

                if (!matcher.find()) {
                    errors.add(new I18NMessage("services.hierarchy.lineitem.import.validation.invalid.li_key.fmt.txt", rs.getCurrentLineNumber(),
                            liKey));
                    isLiKeyError = true;
                }
            }
            // A key with any error is not recorded, so a later row reusing it is not also reported
            // as its duplicate.
            if (!isLiKeyError) {
                liKeysInThisHierarchyUpper.add(liKey.toUpperCase());
            }

            // rs.wasError() after getDate marks an unparsable date and is checked before the null
            // case, so a bad date adds only the invalid-date error.
            Date periodDate = rs.getDate(PERIOD_DATE);
            if (rs.wasError()) {
                errors.add(new I18NMessage("services.hierarchy.lineitem.data.import.validation.period_date.invalid.fmt.txt", rs.getCurrentLineNumber()));
            } else if (periodDate == null) {
                errors.add(new I18NMessage("services.hierarchy.lineitem.data.import.validation.period_date.required.fmt.txt",
                        rs.getCurrentLineNumber()));
            }
            String periodType = rs.getString(PERIOD_TYPE);
            if (periodType == null || periodType.isEmpty()) {
                errors.add(new I18NMessage("services.hierarchy.lineitem.data.import.validation.period.required.fmt.txt", rs.getCurrentLineNumber()));
            }
            Collection<String> workgroupNames = getLineItemWorkgroupNames(workgroupColumnPresent, userWorkgroups, rs, errors);

            List<String> levels = new ArrayList<String>(rs.getColumnCount());
            // prevLevel starts non-empty so the first level column may be filled; a value after a
            // blank level column is a skipped level. Columns 2020, blank, M01 give levels [2020,
            // M01] and one skip error.
            String prevLevel = "startingDummyData";
            for (int i = 0; i < rs.getColumnCount(); i++) {
                final String colName = rs.getHeaders()[i];
                if (!FIXED_HEADERS.contains(colName.toUpperCase())) {
                    final String level = readStr(rs, colName);
                    if (level != null && !level.isEmpty()) {
                        levels.add(level);
                        if (prevLevel == null || prevLevel.isEmpty()) {
                            errors.add(new I18NMessage("services.hierarchy.lineitem.import.validation.skip.level.fmt.txt",
                                    rs.getCurrentLineNumber(), level));
                        }
                    }
                    prevLevel = level;
                }
            }

            // Depth is the count of non-blank level values and the member name is the last of
            // them; the deepest row sets maxLevelNum.
            int levelNum = 0;
            String memberName = "";
            if (levels.size() > 0) {
                levelNum = levels.size();
                if (levelNum > maxLevelNum) {
                    maxLevelNum = levelNum;
                }
                memberName = levels.get(levelNum - 1);

                // parentLiKeys holds, per depth, the li_key of the current parent. Rows A(1),
                // B(2), C(3), D(2): A gets parent null; B raises the index to 1, stores A, clears
                // A's leaf flag and gets A; C stores B and gets B; D drops the index to 1 and gets
                // A again.
                if (levelNum < lastLevelNum) {
                    parentLiKeysIdx = levelNum - 1;
                } else if (levelNum > lastLevelNum) {
                    ++parentLiKeysIdx;
                    String parentLiKey = (lastLineItem != null) ? lastLineItem.getLiKey() : null;
                    if (parentLiKeysIdx >= parentLiKeys.size()) {
                        parentLiKeys.add(parentLiKey);
                    } else {
                        parentLiKeys.set(parentLiKeysIdx, parentLiKey);
                    }
                    if (lastLineItem != null) {
                        lastLineItem.setLeaf(0);
                    }
                }
            }

            // The period type and date resolve to a time period whose id is stored on the item and
            // compared with other versions.
            TimePeriodFinder tpFinder = new TimePeriodFinder();
            TimePeriod tp = tpFinder.findTimePeriod(periodType, periodDate);

            HierarchyLineItem existingHli = liKeyToHLIsInOtherVersions.get(liKey);
            if (existingHli != null && !existingHli.getTimePeriodId().equals(tp.getId())) {
                errors.add(new I18NMessage("services.hierarchy.lineitem.import.validation.inconsistent.time.periods.fmt.txt",
                        rs.getCurrentLineNumber(), tp.getId(), existingHli.getTimePeriodId()));
            }

            // Items are built only while no error has been recorded anywhere in the file, so after
            // the first error the rest is only checked; order number, last item and last level
            // advance only with built items.
            if (errors.isEmpty()) {
                HierarchyLineItem lineItem = new HierarchyLineItem(hierarchyKey, liKey, lineItemOrder, 0, 0, null, null, 0, memberName, levelNum,
                        parentLiKeys.get(parentLiKeysIdx));

                lineItem.setTimePeriodId(tp.getId());
                // Every new item starts as a leaf; the parent tracking clears the flag when a
                // deeper row follows it.
                lineItem.setLeaf(1);
                lineItem.setWorkgroupNames(workgroupNames);
                items.add(lineItem);

                ++lineItemOrder;
                lastLineItem = lineItem;
                lastLevelNum = levelNum;
            }
        }

        if (!errors.isEmpty()) {
            throw new StressValidationException("services.hierarchy.lineitem.import.validation.generic.failure.txt", errors,
                    "rest.bad.file.post.remediation.txt");
        }

        // Fixed headers, including WORKGROUPS when present, are skipped when level names are taken
        // from the header row.
        updateHierarchyLevels(hier, maxLevelNum, rs, FIXED_HEADERS);

        return items;
    }

    /**
     * Returns null when the column is absent or blank for this row. Otherwise names are split on
     * commas and trimmed, and each must be one of the user's workgroups ignoring case; the first
     * unknown name adds one error listing the user's workgroups and ends the scan, leaving a
     * partial list.
     */
    private Collection<String> getLineItemWorkgroupNames(boolean workgroupColumnPresent, Collection<String> userWorkgroups, FileResultSet rs,
            List<I18NMessage> errors) {

        Collection<String> workgroupNames = null;
        if (workgroupColumnPresent) {
            String workgroups = rs.getString(WORKGROUPS);
            if (workgroups != null && workgroups.length() > 0) {
                workgroupNames = new ArrayList<String>();
                for (String workgroupName : workgroups.split(",")) {
                    workgroupName = workgroupName.trim();
                    if (!containsIgnoreCase(userWorkgroups, workgroupName)) {
                        String userWorkgroupsAsString = StringUtils.join(userWorkgroups, ',');
                        errors.add(new I18NMessage("services.hierarchy.lineitem.data.import.validation.invalid.workgroup.fmt.txt",
                                rs.getCurrentLineNumber(), userWorkgroupsAsString));
                        break;
                    }
                    workgroupNames.add(workgroupName);
                }
            }
        }
        return workgroupNames;
    }

    /**
     * Trims a column value; null stays null.
     */
    private static String readStr(FileResultSet rs, String colName) {
        String s = rs.getString(colName);
        if (s != null) {
            s = s.trim();
        }
        return s;
    }

    /**
     * For each referenced li_key the owner is the most recently updated hierarchy holding it
     * ignoring case. A source other than the target with no mapping to it gets a System Generated
     * mapping, created once and remembered. A detail pairs the key as written with the formula's
     * item under the first mapping from that source; the target's own keys find no mapping, since
     * self mappings are rejected.
     */
    private void createMappingsBasedOnHierarchyFormulas(int hierarchyId, List<HierarchyLineItem> items) {

        ExpressionCalculator calculator = new ExpressionCalculator();

        List<String> liKeys = new ArrayList<String>();
        List<HierarchyItemMapDetail> detailedMappings = new ArrayList<HierarchyItemMapDetail>();

        for (HierarchyLineItem item : items) {
            liKeys.add(item.getLiKey());
        }

        Hierarchy hierarchy = getHierarchy(hierarchyId);
        List<HierarchyMapping> hierarchyMappings = getHierarchyMappingsForTarget(hierarchyId);
        List<Hierarchy> sourceHierarchies = getHierarchiesMappedToTarget(hierarchyId);
        List<Integer> sourceHierarchyIds = new ArrayList<Integer>();
        for (Hierarchy h : sourceHierarchies) {
            sourceHierarchyIds.add(h.getHierarchyKey());
        }

        for (HierarchyLineItem item : items) {
            String formula = item.getFormula();
            String targetLiKey = item.getLiKey();
            if (formula != null && !formula.trim().isEmpty()) {
                List<String> liKeysInFormula = calculator.extractLiKeysFromDollarWordExpression(formula);
                // References are deduplicated by upper case, keeping the last spelling seen, so $a
                // and $A in one formula yield a single detail.
                Map<String, String> liKeysInFormulaUpperToActual = new HashMap<String, String>();
                for (String likey : liKeysInFormula) {
                    liKeysInFormulaUpperToActual.put(likey.toUpperCase(), likey);
                }

                for (String srcLiKey : liKeysInFormulaUpperToActual.keySet()) {
                    Hierarchy hierarchyWithLiKey = getHierarchyWithUpperLiKey(srcLiKey);
                    int sourceHierarchyKey = -1;
                    if (hierarchyWithLiKey != null) {

                        sourceHierarchyKey = hierarchyWithLiKey.getHierarchyKey();

                        // make a new hierarchyMapping to stash the details in unless one already
                        // exists from the same source hierarchy to the target hierarchy
                        if (sourceHierarchyKey != hierarchyId && !sourceHierarchyIds.contains(hierarchyWithLiKey.getHierarchyKey())) {
                            HierarchyMapping newMapping = new HierarchyMapping(sourceHierarchyKey, hierarchyId,
                                    "System Generated: from " + hierarchyWithLiKey.getName() + " to " + hierarchy.getName() + " from hierarchy formula");

                            HierarchyMapping newHierarchyMapping = createHierarchyMapping(newMapping);
                            hierarchyMappings.add(newHierarchyMapping);
                            sourceHierarchyIds.add(hierarchyWithLiKey.getHierarchyKey());
                        }

                        int mapSpecToUse = -1;
                        for (HierarchyMapping mapping : hierarchyMappings) {
                            if (mapping.getFromHierKey() == sourceHierarchyKey) {
                                mapSpecToUse = mapping.getId();
                                detailedMappings.add(new HierarchyItemMapDetail(mapSpecToUse, liKeysInFormulaUpperToActual.get(srcLiKey),
                                        targetLiKey));
                                break;
                            }
                        }

                    }
                }
            }
        }

        // All details targeting this hierarchy are replaced by the newly computed set, including
        // details of mappings that no formula now uses.
        deleteHierarchyMappingDetailsForToHierarchy(hierarchyId);
        createHierarchyMappingDetails(detailedMappings);

    }

    /**
     * Formula-only edit path: after the lock, package, version-update and scenario checks,
     * formulas are validated and case-normalised, written only where changed, and mapping details
     * for this target are rebuilt from the submitted items alone. Other line item columns are not
     * touched.
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
    public void handleUpdateHierarchyLineItems(int hierarchyKey, List<HierarchyLineItem> items) throws Exception {

        // throw an error if the hierarchy is locked or packaged
        validateUpdate(toList(hierarchyKey), "services.hierarchy.not.allow.updates.on.locked.fmt.txt", "services.update.owned.by.package.txt", true);

        // throw an error if its a system created scenario category hierarchy
        assertNotScenario(hierarchyKey, "services.hierarchy.update.system.scenario.fmt.txt");

        items = validateHierarchyLineItemsForUpdate(hierarchyKey, items);
        updateHierarchyLineItemsFormulaOnly(hierarchyKey, items);
        createMappingsBasedOnHierarchyFormulas(hierarchyKey, items);
    }

    /**
     * When versionUpdatesAllowed is true but the application setting forbids version updates, any
     * stored line item in these hierarchies blocks the change, so only an empty hierarchy can be
     * loaded. Then a locked project whose sheets use these hierarchies, or any package ownership,
     * throws with the caller's message key.
     */
    @SuppressWarnings("deprecation")
    private void validateUpdate(List<Integer> hierarchyKeys, String lockedMsgKey, String packageMsgKey, boolean versionUpdatesAllowed) {

        if (versionUpdatesAllowed && !AppSettings.areVersionUpdatesAllowed()) {
            if (jdbcTemplate.queryForObject("select count(*) from hierarchy_line_item where " +
                    Utils.toLists("hierarchy_definition_sk", hierarchyKeys), Integer.class) > 0) {
                throw new StressException("services.hierarchy.not.allow.version.updates.txt");
            }
        }

        // The config service returns locked project names as one string; an empty string means
        // none.
        IConfigService configService = (IConfigService) BeanGetter.getBean("configService");
        String lockedProjects = configService.getLockedProjects(
                "select project_definition_sk from sheet_definition where sheet_template_sk in (select sheet_template_sk from sheet_template_axis where "
                        + Utils.toLists("hierarchy_definition_sk", hierarchyKeys) + ")");

        if (!lockedProjects.isEmpty()) {
            throw new StressException(lockedMsgKey, lockedProjects);
        }

        int ownedCount = jdbcTemplate.queryForObject(
                "select count(*) from owner_x_object where object_cd = '" + ObjectType.Hierarchy.getCode() + "' and "
                        + Utils.toLists("object_sk", hierarchyKeys),
                Integer.class);
        if (ownedCount > 0) {
            throw new StressException(packageMsgKey);
        }
    }

    /**
     * Every submitted item must already exist and be visible in this hierarchy and carry its key.
     * A non-blank formula gains a leading = if it lacks one, must parse, and may reference only
     * keys visible anywhere; references are then rewritten to their stored case. All errors are
     * thrown together.
     */
    private List<HierarchyLineItem> validateHierarchyLineItemsForUpdate(int hierarchyKey, List<HierarchyLineItem> items)
            throws StressValidationException {
        List<I18NMessage> errors = new MessageLoggingArrayList<>();
        List<HierarchyLineItem> validatedLineItems = new ArrayList<HierarchyLineItem>();
        List<String> existingLineItemKeysInThisHier = listHierarchyLineItemKeys(hierarchyKey);
        List<String> existingLineItemKeysTotal = listHierarchyLineItemKeys();
        HashSet<String> existingLineItemKeysTotalUpper = new HashSet<String>();
        for (String likey : existingLineItemKeysTotal) {
            existingLineItemKeysTotalUpper.add(likey.toUpperCase());
        }

        final ExpressionCalculator calculator = new ExpressionCalculator();

        List<HierarchyLineItem> existingLineItems = listHierarchyLineItems(hierarchyKey);
        Map<String, HierarchyLineItem> lineItemsByLiKey = new HashMap<String, HierarchyLineItem>();
        for (HierarchyLineItem item : existingLineItems) {

            // A stored li_key appearing twice in this hierarchy is reported as an error.
            if (lineItemsByLiKey.keySet().contains(item.getLiKey())) {
                errors.add(new I18NMessage("services.hierarchy.lineitem.update.validation.likey.duplicate.fmt.txt", item.getLiKey()));
            } else {
                lineItemsByLiKey.put(item.getLiKey(), item);
            }
        }

        for (HierarchyLineItem item : items) {

            String liKey = item.getLiKey();
            if (!existingLineItemKeysInThisHier.contains(liKey)) {
                errors.add(new I18NMessage("services.hierarchy.lineitem.update.validation.likey.not.in.hier.fmt.txt", liKey));
            }

            if (hierarchyKey != item.getHierarchyKey()) {
                errors.add(new I18NMessage("services.hierarchy.lineitem.update.validation.wrong.hier.fmt.txt", liKey, item.getHierarchyKey()));
            }

            String formula = item.getFormula();
            // Blank formulas become null and others are prefixed with = when needed, so
            // $LOAN_1+$LOAN_2 becomes =$LOAN_1+$LOAN_2.
            if (formula == null || formula.trim().length() == 0)
                formula = null;
            else {
                if (!formula.startsWith("="))
                    formula = "=" + formula;
            }
            if (formula != null) {
                List<String> liKeysInFormula = calculator.extractLiKeysFromDollarAxisKeyExpression(formula);

                Map<String, String> likeysInFormulaUpperToLiteral = new HashMap<String, String>();
                Map<String, String> liKeysInFormulaLiteralToPersisted = new HashMap<String, String>();
                for (String likeyInFormula : liKeysInFormula) {
                    likeysInFormulaUpperToLiteral.put(likeyInFormula.toUpperCase(), likeyInFormula);
                    String liKeyRightCase = likeyInFormula;
                    // The stored spelling of a reference comes from a case-insensitive scan of all
                    // visible keys; with no match the written spelling is kept.
                    for (String key : existingLineItemKeysTotal) {
                        if (key.toUpperCase().equals(likeyInFormula.toUpperCase())) {
                            liKeyRightCase = key;
                            break;
                        }
                    }
                    if (existingLineItemKeysTotalUpper.contains(liKey.toUpperCase())) {
                        liKeysInFormulaLiteralToPersisted.put(likeyInFormula, liKeyRightCase);
                    }
                }

                try {
                    calculator.validateFormulaSyntax(formula);
                    // Syntax is checked first; a reference unknown in any case adds an error
                    // naming the item and the key as written.
                    for (String key : likeysInFormulaUpperToLiteral.keySet()) {
                        if (!existingLineItemKeysTotalUpper.contains(key)) {
                            errors.add(new I18NMessage("services.hierarchy.lineitem.update.validation.formula.bad.formula.likey.not.exist.fmt.txt", liKey,
                                    likeysInFormulaUpperToLiteral.get(key)));
                        }
                    }
                    formula = calculator.convertLiKeysToProperCase(formula, liKeysInFormulaLiteralToPersisted);
                    item.setFormula(formula);
                } catch (Exception e) {
                    log.debug("formula: " + formula + " for likey: " + liKey + " failed validation.", e);
                    errors.add(new I18NMessage("services.hierarchy.lineitem.update.validation.bad.formula.syntax.fmt.txt", liKey));
                }
            }
            validatedLineItems.add(item);
        }

        if (errors.size() > 0) {
            throw new StressValidationException("services.hierarchy.lineitem.update.validation.generic.failure.txt", errors);
        }
        return validatedLineItems;
    }

    /**
     * An item is written when its li_key has no stored formula or the stored text differs from the
     * submitted one, compared exactly; unchanged formulas keep their update time and user.
     */
    private void updateHierarchyLineItemsFormulaOnly(final int hierarchyId, final Collection<HierarchyLineItem> lineItems) {
        final List<HierarchyLineItem> toUpdateList = new ArrayList<>();
        final String user = RiskSessionHolder.getSession().getUser().getName();

        // only update those line items whose formula has actually changed
        Map<String, String> liKeyToFormula = getFormulaToLiKey(hierarchyId);
        for (HierarchyLineItem li : lineItems) {
            final String existingFormula = liKeyToFormula.get(li.getLiKey());
            if (existingFormula == null || !existingFormula.equals(li.getFormula())) {
                toUpdateList.add(li);
            }
        }

        final String sql = "update hierarchy_line_item set hierarchy_formula_txt=?, updated_dttm=CURRENT_TIMESTAMP, updated_user_id=? where hierarchy_definition_sk=? and li_key=?";
        int[] counts = jdbcTemplate.batchUpdate(sql, new BatchPreparedStatementSetter() {

            @Override
            public void setValues(PreparedStatement ps, int index) throws SQLException {
                HierarchyLineItem item = toUpdateList.get(index);
                int i = 1;

                // Formulas need to begin with an = sign, add one if it's missing
                String formula = item.getFormula();
                // Same normalisation as elsewhere: blank becomes null and a formula without a
                // leading = gets one.
                if (formula == null || formula.trim().length() == 0)
                    formula = null;
                else {
                    if (!formula.startsWith("="))
                        formula = "=" + formula;
                }

                ps.setString(i++, formula);
                ps.setString(i++, user);
                ps.setInt(i++, hierarchyId);
                ps.setString(i++, item.getLiKey());
            }

            @Override
            public int getBatchSize() {
                return toUpdateList.size();
            }
        });

        int count = 0;
        for (int c : counts) {
            count += c;
        }
        log.debug("updateHierarchyLineItemsFormulaOnly updated rows in hierarchy_line_item: " + count);
    }

    /**
     * One parameter set per item and workgroup name, each granting READ; items with null names add
     * none. The INSERT ... SELECT resolves hierarchy_line_item_sk from li_key and hierarchy key,
     * so rows must already exist, and an item without a row inserts nothing. project_definition_sk
     * is always 0.
     */
    private void insertWorkgroupMemberships(final int hierarchyKey, final Collection<HierarchyLineItem> lineItems) {
        String objectTypeCode = ObjectType.HierarchyLineItem.getCode();
        String workgroupSql = "INSERT INTO workgroup_membership"
                + "              ( object_type"
                + "              , object_sk"
                + "              , project_definition_sk"
                + "              , workgroup_nm"
                + "              , permission_cd"
                + "              )"
                + "       SELECT '" + objectTypeCode + "'"
                + "              , hierarchy_line_item_sk"
                + "              , 0"
                + "              , :workgroup"
                + "              , :permission"
                + "         FROM hierarchy_line_item"
                + "        WHERE li_key = :liKey and hierarchy_definition_sk = :hierKey";

        List<SqlParameterSource> paramsList = new ArrayList<>();

        for (HierarchyLineItem li : lineItems) {
            Collection<String> workgroupNames = li.getWorkgroupNames();
            if (workgroupNames != null) {
                for (String workgroupName : workgroupNames) {
                    MapSqlParameterSource params = new MapSqlParameterSource();
                    params.addValue("liKey", li.getLiKey());
                    params.addValue("workgroup", workgroupName);
                    params.addValue("hierKey", hierarchyKey);
                    params.addValue("permission", AccessPermission.READ.getCode());
                    paramsList.add(params);
                }
            }
        }

        int totalRows = 0;
        // The batch runs only when at least one membership is requested.
        if (paramsList.size() > 0) {
            int[] rows = namedParameterJdbcTemplate.batchUpdate(workgroupSql, paramsList.toArray(new SqlParameterSource[0]));
            for (int r : rows) {
                totalRows += r;
            }
        }
        log.debug("WORKGROUP_MEMBERSHIP: Inserted " + totalRows + " rows");
    }

    /**
     * Rewrites every data column of each matching row except li_key, hierarchy key and period_id,
     * stamping database time and the session user, then replaces the items' memberships: delete
     * for these li_keys, then insert from the items. An item with null workgroup names ends with
     * none.
     */
    private void updateHierarchyLineItems(final int hierarchyId, final Collection<HierarchyLineItem> lineItems) {

        final List<HierarchyLineItem> toUpdateList = new ArrayList<HierarchyLineItem>(lineItems);
        final String user = RiskSessionHolder.getSession().getUser().getName();
        String sql = "update hierarchy_line_item set li_order_no=?, contra_flg=?, aggregation_cd=?, "
                + "format_cd=?, hierarchy_formula_txt=?, formula_cd=?, updated_dttm=CURRENT_TIMESTAMP, updated_user_id=?, leaf_flg=?,"
                + "member_nm=?, level_no=?, parent_li_key=?, lei_txt=?";
        sql += " where hierarchy_definition_sk=? and li_key=?";

        int[] counts = jdbcTemplate.batchUpdate(sql, new BatchPreparedStatementSetter() {

            @Override
            public void setValues(PreparedStatement ps, int index) throws SQLException {
                HierarchyLineItem item = toUpdateList.get(index);
                int i = 1;
                ps.setInt(i++, item.getLiOrder());
                ps.setInt(i++, item.getContra());
                ps.setInt(i++, item.getAggregation());
                ps.setString(i++, item.getFormat());

                // Formulas need to begin with an = sign, add one if it's missing
                String formula = item.getFormula();
                // Formula normalised as on import: blank becomes null and a missing leading = is
                // added.
                if (formula == null || formula.trim().length() == 0)
                    formula = null;
                else {
                    if (!formula.startsWith("="))
                        formula = "=" + formula;
                }

                ps.setString(i++, formula);
                ps.setInt(i++, item.getFormulaCode());
                ps.setString(i++, user);
                ps.setInt(i++, item.getLeaf());
                ps.setString(i++, item.getMemberName());
                ps.setInt(i++, item.getLevelNum());
                ps.setString(i++, item.getParentLiKey());
                ps.setString(i++, item.getLegalEntityIdentifier());
                ps.setInt(i++, hierarchyId);
                ps.setString(i++, item.getLiKey());
            }

            @Override
            public int getBatchSize() {
                return toUpdateList.size();
            }
        });

        int count = 0;
        for (int c : counts) {
            count += c;
        }
        log.debug("updateHierarchyLineItems updated rows in hierarchy_line_item: " + count);

        deleteWorkgroups(hierarchyId, lineItems);
        insertWorkgroupMemberships(hierarchyId, lineItems);
    }

    /**
     * Single-key form of the scenario check.
     */
    private void assertNotScenario(int hierarchyKey, String msgKey) {
        List<Integer> keys = new ArrayList<>();
        keys.add(hierarchyKey);
        assertNotScenario(keys, msgKey);
    }

    /**
     * Throws with the first name found when any key belongs to a SCENARIO-category hierarchy; the
     * message names only one hierarchy.
     */
    private void assertNotScenario(List<Integer> hierarchyKeys, String msgKey) {
        // System scenario hierarchies can't be changed
        List<String> hiersWithScenarioCat = jdbcTemplate.queryForList(
                "select hierarchy_nm"
                        + " from hierarchy_definition hd"
                        + " join category_definition hc on hc.category_definition_sk = hd.category_definition_sk and hc.category_cd = "
                        + HierarchyCategoryCode.SCENARIO.getCode()
                        + " where  "
                        + Utils.toLists("hd.hierarchy_definition_sk", hierarchyKeys),
                String.class);

        if (!hiersWithScenarioCat.isEmpty()) {
            throw new StressException(msgKey, hiersWithScenarioCat.get(0));
        }
    }

    /**
     * Each mapping is checked for a stored mapping with the same from and to pair, for both ends
     * existing among all hierarchy keys, and for mapping a hierarchy to itself; errors across the
     * whole list are thrown together.
     */
    private void validateHierarchyMapping(List<HierarchyMapping> mappings) throws StressValidationException {
        List<I18NMessage> errors = new MessageLoggingArrayList<>();

        List<Integer> existingHierarchyKeys = jdbcTemplate.queryForList("select hierarchy_definition_sk from hierarchy_definition", Integer.class);

        List<HierarchyMapping> existingMappings = listHierarchyMappings();

        for (HierarchyMapping hierarchyMapping : mappings) {

            for (HierarchyMapping existingMapping : existingMappings) {
                // Only the first stored duplicate is reported for each mapping.
                if (existingMapping.getFromHierKey() == hierarchyMapping.getFromHierKey() &&
                        existingMapping.getToHierKey() == hierarchyMapping.getToHierKey()) {

                    errors.add(new I18NMessage("services.hierarchy.mapping.already.exists.fmt.txt", hierarchyMapping.getFromHierKey(),
                            hierarchyMapping.getToHierKey()));
                    break;
                }
            }

            if (!existingHierarchyKeys.contains(hierarchyMapping.getFromHierKey())) {
                errors.add(new I18NMessage("services.hierarchy.mapping.from.key.not.exist.fmt.txt", hierarchyMapping.getFromHierKey()));
            }

            if (!existingHierarchyKeys.contains(hierarchyMapping.getToHierKey())) {
                errors.add(new I18NMessage("services.hierarchy.mapping.to.key.not.exist.fmt.txt", hierarchyMapping.getToHierKey()));
            }

            if (hierarchyMapping.getFromHierKey() == hierarchyMapping.getToHierKey()) {
                errors.add(new I18NMessage("services.hierarchy.mapping.self.mapping.fmt.txt", hierarchyMapping.getFromHierKey()));
            }
        }

        if (!errors.isEmpty()) {
            throw new StressValidationException("services.hierarchy.mapping.self.mapping.validation.generic.txt", errors);
        }
    }

    /**
     * Validates a regular import file and builds its line items: header checks, then per-row
     * field, key, level and formula checks, then a deferred check that formula references exist.
     * Errors are thrown together; with none, formulas get stored key case, hierarchy_level is
     * rewritten and the items are returned.
     */
    private List<HierarchyLineItem> validateHierarchyLineItemCreation(Hierarchy hier, FileResultSet rs) throws StressValidationException {
        final String LI_KEY = "li_key";
        final String CONTRA = "contra";
        final String AGGREGATION = "aggregation";
        final String FORMAT = "format";
        final String FORMULA = "formula";
        final String FORMULA_CD = "formula_cd";
        final String LEI_TXT = "lei_txt";

        final Collection<String> FIXED_HEADERS = Utils.getCollection(LI_KEY, CONTRA, AGGREGATION, FORMAT, FORMULA, FORMULA_CD);
        // Six fixed headers plus one level makes seven; WORKGROUPS and lei_txt each raise the
        // minimum by one, so a file with both and one level needs nine columns.
        int MIN_NUM_HEADERS = FIXED_HEADERS.size() + 1; // We need FIXED_HEADERS and at least one level

        int hierarchyId = hier.getHierarchyKey();
        int maxLevelNum = 0;
        List<HierarchyLineItem> items = new ArrayList<HierarchyLineItem>();

        List<I18NMessage> errors = new MessageLoggingArrayList<>();

        // Check for the fixed header columns, plus at least one level

        if (rs.getHeaders().length < MIN_NUM_HEADERS) {
            errors.add(new I18NMessage("services.general.import.validation.header.row.wrong.size.fmt.txt", MIN_NUM_HEADERS));
        }

        // Each fixed header is looked for in the header row with contains; if any is absent, one
        // error lists all of them.
        final Collection<String> HEADERS = Utils.getCollection(rs.getHeaders());
        for (String header : FIXED_HEADERS) {
            if (!HEADERS.contains(header)) {
                errors.add(new I18NMessage("services.general.import.validation.header.row.wrong.fmt.txt", Utils.toLists(FIXED_HEADERS)));
                break;
            }
        }

        boolean workgroupColumnPresent = false;
        if (Utils.containsIgnoreCase(HEADERS, WORKGROUPS)) {
            FIXED_HEADERS.add(WORKGROUPS.toLowerCase());
            ++MIN_NUM_HEADERS;
            workgroupColumnPresent = true;
        }

        // An lei_txt column is accepted only for ENTITY hierarchies; it is added to the fixed
        // headers either way so it never becomes a level column.
        if (Utils.containsIgnoreCase(HEADERS, LEI_TXT)) {
            if (hier.getCode() != HierarchyCategoryCode.ENTITY) {
                errors.add(new I18NMessage("services.hierarchy.lineitem.lei.entity.only.txt"));
            }
            FIXED_HEADERS.add(LEI_TXT.toLowerCase());
            ++MIN_NUM_HEADERS;
        }

        List<String> LEVEL_HEADERS = new ArrayList<String>();
        Collection<String> levelHeaderErr = new HashSet<String>();
        // Level headers keep file order in a list, since LEVEL_HEADERS.get(0) serves as the top
        // level; a repeated name is reported once.
        for (String header : rs.getHeaders()) {
            final String headerKey = header.toLowerCase();
            if (!FIXED_HEADERS.contains(headerKey)) {

                if (LEVEL_HEADERS.contains(headerKey) && !levelHeaderErr.contains(headerKey)) {
                    errors.add(new I18NMessage("services.general.import.validation.header.row.not.unique.fmt.txt", header));
                    levelHeaderErr.add(headerKey);
                } else {
                    LEVEL_HEADERS.add(headerKey);
                }
            }
        }

        List<String> liKeysInThisHierarchy = new ArrayList<String>();
        List<String> liKeysInThisHierarchyUpper = new ArrayList<String>();
        // Keys from other hierarchies, excluding every version of this one, in upper case for
        // duplicate checks and in stored case for formula case fixes.
        List<String> liKeysInSystemUpper = listHierarchyLineItemKeysUpperNotInHierarchy(hierarchyId);
        List<String> liKeysInSystem = listHierarchyLineItemKeysNotInHierarchy(hierarchyId);

        // Put this into a list, then after parsing is done, go back and validate that all the keys referenced
        // by the formula actually exist.
        Map<String, List<String>> formulaToReferencedLiKeys = new LinkedHashMap<String, List<String>>();
        ExpressionCalculator calculator = new ExpressionCalculator();

        // Level paths of rows seen so far, used to reject repeated paths and paths whose parent
        // path has not appeared.
        List<List<String>> existingLevelList = new ArrayList<List<String>>();

        List<String> parentLiKeys = new ArrayList<String>();
        parentLiKeys.add(null);
        int parentLiKeysIdx = 0;

        int lastLevelNum = 1;
        HierarchyLineItem lastLineItem = null;

        Collection<String> userWorkgroups = accessControlService.getUserWorkgroups();

        // A file without data rows throws at once, together with any header errors already
        // collected.
        if (rs.getNumDataRows() == 0) {
            errors.add(new I18NMessage("services.general.import.validation.no.data.rows.txt"));
            throw new StressValidationException("services.hierarchy.lineitem.import.validation.generic.failure.txt", errors,
                    "rest.bad.file.post.remediation.txt");
        }

        int lineItemOrder = 1;
        while (rs.next()) {
            if (rs.isEmptyOrNull()) {
                log.debug("Row " + rs.getCurrentLineNumber() + " is completely empty - skipping row");
                continue;
            }

            // A row with too few or too many columns adds one error and stops row parsing, so
            // later rows are not checked.
            if (rs.getColumnCount() < MIN_NUM_HEADERS) {
                errors.add(new I18NMessage("services.general.import.validation.not.enough.columns.fmt.txt", rs.getCurrentLineNumber()));
                break;
            }

            if (rs.getColumnCount() > rs.getHeaders().length) {
                errors.add(new I18NMessage("services.general.import.validation.too.many.columns.fmt.txt", rs.getCurrentLineNumber()));
                break;
            }

            String level1 = rs.getString(LEVEL_HEADERS.get(0));
            if (level1 == null || level1.trim().equals("")) {
                errors.add(new I18NMessage("services.hierarchy.lineitem.import.validation.need.at.least.one.level.fmt.txt", rs.getCurrentLineNumber()));
            }

            // Check contra
            int contra = rs.getInt(CONTRA);
            // An empty contra field counts as 0; an unreadable value or anything other than 0 or 1
            // is an error.
            if (rs.wasNull()) {
                log.debug("Row " + rs.getCurrentLineNumber() + " has empty field for " + CONTRA + ", assuming value of 0");
                contra = 0;
            } else {
                if (rs.wasError() || (contra != 0 && contra != 1)) {
                    errors.add(new I18NMessage("services.hierarchy.lineitem.import.validation.invalid.contra.value.fmt.txt", rs.getCurrentLineNumber(),
                            contra));
                }
            }

            // Check aggregation
            int aggregation = rs.getInt(AGGREGATION);
            // An empty aggregation field defaults to 1; other values must pass
            // HierarchyLineItem.AggregationType.isValid.
            if (rs.wasNull()) {
                log.debug("Row " + rs.getCurrentLineNumber() + " has empty field for " + AGGREGATION + ", assuming value of 1");
                aggregation = 1;
            } else {
                if (rs.wasError() || !HierarchyLineItem.AggregationType.isValid(aggregation)) {
                    errors.add(new I18NMessage("services.hierarchy.lineitem.import.validation.invalid.aggregation.value.fmt.txt", rs.getCurrentLineNumber(),
                            aggregation));
                }
            }

            boolean isLiKeyError = false;
            String liKey = rs.getString(LI_KEY);
            if (liKey == null || liKey.isEmpty()) {
                errors.add(new I18NMessage("services.hierarchy.lineitem.import.validation.missing.li_key.fmt.txt", rs.getCurrentLineNumber()));
                isLiKeyError = true;
            } else {

                if (liKeysInSystemUpper.contains(liKey.toUpperCase()) || liKeysInThisHierarchyUpper.contains(liKey.toUpperCase())) {
                    errors.add(new I18NMessage("services.hierarchy.lineitem.import.validation.duplicate.li_key.fmt.txt", rs.getCurrentLineNumber(),
                            liKey));
                    isLiKeyError = true;
                }

                if (liKey.length() > MAX_LIKEY_LENGTH) {
                    errors.add(new I18NMessage("services.hierarchy.lineitem.import.validation.li_key.too.long.fmt.txt", rs.getCurrentLineNumber(),
                            liKey));
                    isLiKeyError = true;
                }

                Matcher matcher = liKeyNamePattern.matcher(liKey);

                if (!matcher.find()) {
                    errors.add(new I18NMessage("services.hierarchy.lineitem.import.validation.invalid.li_key.fmt.txt", rs.getCurrentLineNumber(),
                            liKey));

                    isLiKeyError = true;
                }
            }
            if (!isLiKeyError) {
                liKeysInThisHierarchyUpper.add(liKey.toUpperCase());
                liKeysInThisHierarchy.add(liKey);
            }

            // Check format
            String formatVal = rs.getString(FORMAT);
            // A blank format is stored as null. Otherwise a trailing % is dropped and the integer
            // part, divided by 1000 while above 1, must end at exactly 1: 1, 1.5, 1000 and
            // 1000000% pass; 500 gives 0 and 2000 gives 2, both errors; 0.01 has integer part 0
            // and fails; unparsable text fails.
            if (formatVal == null || formatVal.trim().isEmpty()) {
                formatVal = null;
            } else {
                boolean addErr = false;
                String format = formatVal.trim();
                int len = format.length() - 1;
                if (format.charAt(len) == '%') {
                    format = format.substring(0, len);
                }

                double val = 1.f;
                try {
                    val = Double.parseDouble(format);
                } catch (NumberFormatException e) {
                    addErr = true;
                }

                long iPart = (long) val;
                for (; iPart > 1; iPart /= 1000)
                    ;
                if (iPart != 1) {
                    addErr = true;
                }
                if (addErr) {
                    errors.add(new I18NMessage("services.hierarchy.lineitem.import.validation.illegal.format.fmt.txt", rs.getCurrentLineNumber(),
                            formatVal));
                }
            }

            Collection<String> workgroupNames = getLineItemWorkgroupNames(workgroupColumnPresent, userWorkgroups, rs, errors);

            // Verify there are no gaps in levels
            // Get the level number of this line item and its member name,
            // and set the previous level number. This is used next for verifying the level sequence.
            List<String> levels = new ArrayList<String>();
            // Same skip-level rule as the time import: the first level column may be filled, and a
            // value after a blank level column is an error; values longer than
            // MAX_LEVEL_MEMBER_NAME_LENGTH are errors too.
            String prevLevel = "startingDummyData";
            for (String header : LEVEL_HEADERS) {
                String levelStr = rs.getString(header);
                levelStr = (levelStr == null) ? levelStr : levelStr.trim();
                if (levelStr != null && !levelStr.isEmpty()) {

                    if (levelStr.length() > MAX_LEVEL_MEMBER_NAME_LENGTH) {
                        errors.add(new I18NMessage("services.hierarchy.lineitem.import.validation.level.name.too.long.fmt.txt", rs.getCurrentLineNumber(),
                                levelStr));
                    }

                    if (prevLevel == null || prevLevel.isEmpty()) {
                        errors.add(new I18NMessage("services.hierarchy.lineitem.import.validation.skip.level.fmt.txt", rs.getCurrentLineNumber(),
                                levelStr));
                    }

                    levels.add(levelStr);
                }
                prevLevel = levelStr;
            }

            // Check formula
            String formula = rs.getString(FORMULA);
            if (formula == null || formula.trim().length() == 0)
                formula = null;
            else {
                if (!formula.startsWith("="))
                    formula = "=" + formula;
            }
            // References are extracted before the syntax check and stored by formula text, so
            // identical formulas on several rows share one entry; existence is checked after all
            // rows, allowing references to keys defined later in the file.
            if (formula != null) {

                List<String> liKeysInFormula = calculator.extractLiKeysFromDollarAxisKeyExpression(formula);

                try {
                    calculator.validateFormulaSyntax(formula);
                    formulaToReferencedLiKeys.put(formula, liKeysInFormula);
                } catch (Exception e) {
                    log.debug("formula: " + formula + " failed validation.", e);
                    errors.add(new I18NMessage("services.hierarchy.lineitem.import.validation.bad.formula.syntax.fmt.txt", rs.getCurrentLineNumber(),
                            formula));
                }
            }

            // Check formula code
            int formula_cd = rs.getInt(FORMULA_CD);
            // An empty formula_cd defaults to 0; only 0 or 1 are accepted.
            if (rs.wasNull()) {
                log.debug("Row " + rs.getCurrentLineNumber() + " has empty field for " + FORMULA_CD + ", assuming value of 0");
                formula_cd = 0;
            } else {
                if (rs.wasError() || (formula_cd != 0 && formula_cd != 1)) {
                    errors.add(new I18NMessage("services.hierarchy.lineitem.import.validation.invalid.formula_cd.value.fmt.txt", rs.getCurrentLineNumber(),
                            formula_cd));
                }
            }
            // Check LEI
            final String lei = rs.getString(LEI_TXT);
            // A null or blank LEI becomes null; any other value is trimmed.
            final String legalEntityIdentifier = (lei != null && !lei.trim().isEmpty()) ? lei.trim() : null;

            // check unique and no skipped levels
            if (existingLevelList.contains(levels)) {
                errors.add(new I18NMessage("services.hierarchy.lineitem.import.validation.level.not.unqiue.fmt.txt", rs.getCurrentLineNumber()));
            } else {
                existingLevelList.add(levels);
            }
            // Every proper prefix of the path must belong to an earlier row, so parents come
            // first: [EMEA, UK] needs an earlier [EMEA], and a repeated [EMEA, UK] was already
            // reported just above.
            for (int i = 1; i < levels.size(); i++) {
                List<String> subLevel = levels.subList(0, i);
                if (!existingLevelList.contains(subLevel)) {
                    errors.add(
                            new I18NMessage("services.hierarchy.lineitem.import.validation.level.with.no.likey.fmt.txt", rs.getCurrentLineNumber(),
                                    subLevel));
                }
            }

            int levelNum = 0;
            String memberName = "";
            if (levels.size() > 0) {
                levelNum = levels.size();
                if (levelNum > maxLevelNum) {
                    maxLevelNum = levelNum;
                }
                memberName = levels.get(levelNum - 1);

                // Same parent tracking as the time import; a first row at level 2 moves the index
                // to 1 but gets a null parent, since there is no previous item.
                if (levelNum < lastLevelNum) {
                    parentLiKeysIdx = levelNum - 1;
                } else if (levelNum > lastLevelNum) {
                    ++parentLiKeysIdx;
                    String parentLiKey = (lastLineItem != null) ? lastLineItem.getLiKey() : null;
                    if (parentLiKeysIdx >= parentLiKeys.size()) {
                        parentLiKeys.add(parentLiKey);
                    } else {
                        parentLiKeys.set(parentLiKeysIdx, parentLiKey);
                    }
                    if (lastLineItem != null) {
                        lastLineItem.setLeaf(0);
                    }
                }
            }

            if (errors.isEmpty()) {
                HierarchyLineItem lineItem = new HierarchyLineItem(hierarchyId, liKey, lineItemOrder, contra, aggregation, formatVal, formula,
                        formula_cd, memberName, levelNum, parentLiKeys.get(parentLiKeysIdx));

                lineItem.setWorkgroupNames(workgroupNames);
                lineItem.setLegalEntityIdentifier(legalEntityIdentifier);
                lineItem.setLeaf(1);
                items.add(lineItem);

                ++lineItemOrder;
                lastLineItem = lineItem;
                lastLevelNum = levelNum;
            }
        }

        // check if referenced likeys in formula actually exist
        for (Map.Entry<String, List<String>> entry : formulaToReferencedLiKeys.entrySet()) {
            // A reference passes when its upper-case form is among this file's accepted keys or
            // other hierarchies' keys.
            for (String liKey : entry.getValue()) {
                if (!liKeysInSystemUpper.contains(liKey.toUpperCase()) && !liKeysInThisHierarchyUpper.contains(liKey.toUpperCase())) {
                    errors.add(new I18NMessage("services.hierarchy.lineitem.import.validation.formula.bad.formula.likey.not.exist.fmt.txt", entry.getKey(),
                            liKey));
                }
            }
        }
        // Case fixing runs only on an error-free file: each referenced key takes its spelling from
        // this file first, then from other hierarchies, and keeps its written form when neither
        // has it. $loan_1 becomes $LOAN_1 when the file defines LOAN_1.
        if (errors.isEmpty()) {
            for (HierarchyLineItem li : items) {
                String formula = li.getFormula();
                if (formula != null && !formula.isEmpty()) {
                    List<String> liKeysInFormula = calculator.extractLiKeysFromDollarWordExpression(formula);
                    // convert all the li_keys to proper case, and collect an UPPER case list of them
                    List<String> liKeysInFormulaUpper = new ArrayList<String>();
                    Map<String, String> liKeysInFormulaLiteralToPersisted = new HashMap<String, String>();
                    for (String likeyInFormula : liKeysInFormula) {
                        liKeysInFormulaUpper.add(likeyInFormula.toUpperCase());

                        String liKeyRightCase = null; // start with something null
                        // look for an li_key in this hierarchy that matches
                        for (int i = 0; i < liKeysInThisHierarchy.size(); i++) {
                            String key = liKeysInThisHierarchy.get(i);
                            if (key.toUpperCase().equals(likeyInFormula.toUpperCase())) {
                                liKeyRightCase = key;
                                break;
                            }
                        }
                        // if not found in this hier, look in system
                        if (liKeyRightCase == null) {
                            for (int i = 0; i < liKeysInSystem.size(); i++) {
                                String key = liKeysInSystem.get(i);
                                if (key.toUpperCase().equals(likeyInFormula.toUpperCase())) {
                                    liKeyRightCase = key;
                                    break;
                                }
                            }
                        }
                        if (liKeyRightCase == null) {
                            log.debug("Couldn't find the referenced li_key.  Using case as supplied: " + likeyInFormula +
                                    " in formula: " + formula);
                            liKeyRightCase = likeyInFormula;
                        }
                        if (liKeysInSystemUpper.contains(likeyInFormula.toUpperCase()) || // system
                                liKeysInThisHierarchyUpper.contains(likeyInFormula.toUpperCase())) { // this hier

                            liKeysInFormulaLiteralToPersisted.put(likeyInFormula, liKeyRightCase);
                        }
                    }

                    formula = calculator.convertLiKeysToProperCase(formula, liKeysInFormulaLiteralToPersisted);
                    li.setFormula(formula);
                }
            }
            // Levels are rewritten only after every check has passed, just before returning.
            updateHierarchyLevels(hier, maxLevelNum, rs, FIXED_HEADERS);
            return items;
        } else {
            throw new StressValidationException("services.hierarchy.lineitem.import.validation.generic.failure.txt", errors,
                    "rest.bad.file.post.remediation.txt");
        }
    }

    /**
     * Among hierarchies holding the key ignoring case, the most recently updated is returned, or
     * null when none; no visibility filter applies.
     */
    private Hierarchy getHierarchyWithUpperLiKey(String liKey) {
        String sql = "select h.*,hc.* "
                + "from hierarchy_definition h, category_definition hc, hierarchy_line_item hli "
                + "where h.hierarchy_definition_sk = hli.hierarchy_definition_sk "
                + "and h.category_definition_sk = hc.category_definition_sk "
                + "and upper(li_key) = ? "
                + "order by h.updated_dttm desc";
        List<Hierarchy> hiers = jdbcTemplate.query(sql, new Object[] { liKey.toUpperCase() },
                new HierarchyMapper());
        return !hiers.isEmpty() ? hiers.get(0) : null;
    }

    /**
     * Matches the li_key case sensitively.
     * 
     * @return null or a Hierarchy that has the li_key and is part of the project's sheet
     */
    @Override
    public Hierarchy getHierarchyWithLiKey(int projectKey, String liKey) {
        String liKeyWhere = "li_key = ?";
        return getHierarchyWithLiKey(projectKey, liKey, liKeyWhere);
    }

    /**
     * returns the hierachy or null that is part of the project's sheet and has one or more li_key
     * values that match in a case insensitive way the sent liKey. The caller is responsible for
     * dealing appropriately with the casing since the returned hierarchy could be of any casing.
     * 
     * @return null or a Hierarchy that has the li_key and is part of the project's sheet
     */
    @Override
    public Hierarchy getHierarchyWithLiKeyCaseInsensitive(int projectKey, String liKey) {
        String liKeyWhere = "lower(li_key) = lower(?)";
        return getHierarchyWithLiKey(projectKey, liKey, liKeyWhere);
    }

    /**
     * Both public variants share this query: hierarchies used on this project's sheet templates
     * that hold a matching li_key. None gives null; two or more distinct hierarchies make
     * queryForObject throw IncorrectResultSizeDataAccessException, which is not caught.
     */
    private Hierarchy getHierarchyWithLiKey(int projectKey, String liKey, String liKeyWhere) {
        String sql = "select distinct h.*,hc.* "
                + "from hierarchy_definition h, "
                + "category_definition hc, hierarchy_line_item hli, sheet_definition sd, sheet_template_axis sta "
                + "where h.hierarchy_definition_sk = hli.hierarchy_definition_sk "
                + "and h.category_definition_sk = hc.category_definition_sk "
                + "and sta.hierarchy_definition_sk = h.hierarchy_definition_sk "
                + "and sta.sheet_template_sk = sd.sheet_template_sk "
                + "and sd.project_definition_sk = " +
                projectKey + " "
                + "and " + liKeyWhere;

        Hierarchy hier = null;
        try {
            hier = jdbcTemplate.queryForObject(sql, new Object[] { liKey }, new HierarchyMapper());
        } catch (EmptyResultDataAccessException e) {
            hier = null;
        }
        return hier;
    }

    @Override
    public List<String> getTimePeriodTypes(int hierarchyKey) {
        // Distinct period types of the time periods referenced by this hierarchy's line items;
        // items without a period_id do not join.
        String sql = "select distinct tp.period_type_cd"
                + " from time_period tp"
                + " join hierarchy_line_item hli"
                + " on hli.hierarchy_definition_sk = " + hierarchyKey
                + " and hli.period_id = tp.period_id";

        List<String> periods = jdbcTemplate.queryForList(sql, String.class);
        return periods;
    }

    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public String getTimePeriodId(int projectKey, String liKey) {
        String result = null;
        // Period id of the li_key among hierarchies on the project's sheets; queryForObject throws
        // when none is found or when more than one distinct period id matches.
        String sql = "select distinct period_id " +
                "from hierarchy_line_item hli, sheet_template_axis sta, sheet_definition sd where li_key = ? " +
                "and sta.hierarchy_definition_sk = hli.hierarchy_definition_sk " +
                "and sta.sheet_template_sk = sd.sheet_template_sk " +
                "and sd.project_definition_sk = " + projectKey;
        result = jdbcTemplate.queryForObject(sql, new Object[] { liKey }, String.class);
        return result;
    }

    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public List<String> listPeriodIds() {
        // Distinct non-null period ids across all hierarchies, with no visibility filter.
        String sql = "SELECT distinct period_id from hierarchy_line_item where period_id is not null";
        return jdbcTemplate.queryForList(sql, String.class);
    }

    /**
     * Reads workgroup names for all items in one call keyed by line item key; items without any
     * get a new empty list rather than null.
     */
    private void initWorkgroupNames(List<HierarchyLineItem> lineItems) {
        if (lineItems == null || lineItems.size() == 0) {
            log.debug("Nothing to initialize: lineItems = " + lineItems);
            return;
        }

        Set<Integer> keys = new HashSet<Integer>();
        for (HierarchyLineItem li : lineItems) {
            keys.add(li.getKey());
        }

        Map<Integer, Collection<String>> workgroupMap = accessControlService.getWorkgroupNames(ObjectType.HierarchyLineItem, keys);
        for (HierarchyLineItem li : lineItems) {
            Collection<String> liWorkgroups = workgroupMap.get(li.getKey());
            li.setWorkgroupNames(liWorkgroups == null ? new ArrayList<String>() : liWorkgroups);
        }
    }
}
