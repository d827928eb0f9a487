package com.ralnoro.stress.rest.services;

import static com.ralnoro.stress.util.Utils.VM.Parens;
import static com.ralnoro.stress.util.Utils.VM.Quote;

import au.com.bytecode.opencsv.CSVWriter;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.stress.config.bean.Dimension;
import com.ralnoro.stress.config.bean.Dimension.DimensionType;
import com.ralnoro.stress.config.bean.DimensionCategory;
import com.ralnoro.stress.config.bean.DimensionLevel;
import com.ralnoro.stress.config.bean.DimensionMember;
import com.ralnoro.stress.config.bean.Hierarchy;
import com.ralnoro.stress.config.bean.HierarchyCategory;
import com.ralnoro.stress.config.bean.HierarchyDetail;
import com.ralnoro.stress.config.bean.HierarchyFormula;
import com.ralnoro.stress.config.bean.HierarchyItemMap;
import com.ralnoro.stress.config.bean.HierarchyItemMapDetail;
import com.ralnoro.stress.config.bean.HierarchyLineItem;
import com.ralnoro.stress.config.bean.HierarchyMapping;
import com.ralnoro.stress.config.bean.HierarchyMaps;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.config.bean.SheetTemplateAxis;
import com.ralnoro.stress.config.bean.TimePeriod;
import com.ralnoro.stress.engine.ExpressionCalculator;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.exception.StressValidationException;
import com.ralnoro.stress.jdbc.FileLoader;
import com.ralnoro.stress.jdbc.FileLoader.FileResultSet;
import com.ralnoro.stress.jdbc.JdbcUtil;
import com.ralnoro.stress.jdbc.mapper.DimensionCategoryMapper;
import com.ralnoro.stress.jdbc.mapper.DimensionMapper;
import com.ralnoro.stress.jdbc.mapper.DimensionMemberMapper;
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
import com.ralnoro.stress.rest.services.dimension.DimensionMemberValidator;
import com.ralnoro.stress.rest.services.dimension.HierarchyLineItemValidator;
import com.ralnoro.stress.util.AppSettings;
import com.ralnoro.stress.util.DateHelper;
import com.ralnoro.stress.util.MessageLoggingArrayList;
import com.ralnoro.stress.util.TimePeriodFinder;
import com.ralnoro.stress.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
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

/**
 * Single implementation behind IHierarchyService; the constructor publishes the instance through
 * the static hierarchyService field, the same way this class itself reaches
 * ConfigService.configService and AccessControlService.accessControlService.
 */
public class HierarchyService extends BaseService implements IHierarchyService
{
    /**
     * Holds the most recently constructed instance and stays null until the constructor has run.
     */
    public static IHierarchyService hierarchyService;

    private final static Log log = LogFactory.getLog(HierarchyService.class);

    /**
     * Used for positional ? statements, row callbacks and batch updates.
     */
    private JdbcTemplate jdbcTemplate;
    /**
     * Used where parameters are named, chiefly inserts and updates fed from a bean or a map, and
     * wherever a generated key is read back.
     */
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;


    /**
     * Both templates wrap the same Atomikos non-XA data source, and the static field is only set
     * once both exist.
     */
    @Autowired
    public HierarchyService(AtomikosNonXADataSourceBean dataSource)
    {
        this.jdbcTemplate = new JdbcTemplate(dataSource);

        this.namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);

        hierarchyService = this;
    }


    //////////////////////////////////////////////////////////////////////////
    // Hierarchy Category
    //////////////////////////////////////////////////////////////////////////

    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public List<HierarchyCategory> listHierarchyCategories()
    {
        // category_definition also holds dimension categories; filtering on the HierarchyCategory
        // type code keeps those out, and no matching rows give an empty list rather than an error.
        String sql = "select * from category_definition c where object_type_cd = ?";
        List<HierarchyCategory> list = jdbcTemplate.query(sql, new HierarchyCategoryMapper(), ObjectType.HierarchyCategory.getCode());
        return list;
    }

    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public HierarchyCategory getHierarchyCategory(int categoryKey)
    {
        String sql = "select * from category_definition where category_definition_sk=?";
        try {
            // queryForObject throws EmptyResultDataAccessException when no row has this key; that
            // is turned into a localized StressException, so ensureValidDimension and the create
            // and update methods surface an unknown-category message.
            HierarchyCategory category = jdbcTemplate.queryForObject(sql, new Object[] { categoryKey }, new HierarchyCategoryMapper());
            return category;
        }
        catch (EmptyResultDataAccessException e) {
            throw new StressException("services.hierarchy.unrecognized.hier.category.txt");
        }
    }

    @Override
    @Transactional
    @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
    public HierarchyCategory createHierarchyCategory(HierarchyCategory category)
    {
        // The object type code is put into the SQL text as a literal; the name and the category code are bound.
        // A unique constraint on the name shows up as DuplicateKeyException.
        String sql = "INSERT INTO category_definition (category_definition_nm, category_cd, object_type_cd) VALUES (:name, :code, '" + ObjectType.HierarchyCategory.getCode() + "')";
        // A category without a category code binds SQL NULL; Types.INTEGER tells the driver the
        // column type, which a null value alone cannot convey.
        SqlParameterSource fileParameters = new MapSqlParameterSource("name", category.getName())
            .addValue("code", category.getCategoryCode() == null ? null : category.getCategoryCode().getCode(), Types.INTEGER);
        KeyHolder keyHolder = new GeneratedKeyHolder();
        try {
            // Naming category_definition_sk asks the driver to return that generated column, so
            // keyHolder.getKeys() below holds it under that name.
            namedParameterJdbcTemplate.update(sql, fileParameters, keyHolder, new String[]{"category_definition_sk"});
        }
        catch (DuplicateKeyException e) {
            throw new StressException("rest.category.duplicate.fmt.txt", category.getName());
        }
        // The generated value is read through Number because drivers report keys as Integer, Long
        // or BigDecimal depending on the database.
        int key = ((Number) keyHolder.getKeys().get("category_definition_sk")).intValue();
        category.setCategoryKey(key);
        // Returns a fresh read of the stored row rather than the argument object.
        return getHierarchyCategory(category.getId());
    }

    @Override
    @Transactional
    @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
    public HierarchyCategory updateHierarchyCategory(HierarchyCategory category)
    {
        // Any owner_x_object row for this category under the HierarchyCategory type makes it
        // package-owned and read-only here.
        int ownedCount = jdbcTemplate.queryForObject("select count(*) from owner_x_object where object_type_cd = '" + ObjectType.HierarchyCategory.getCode() + "' and object_sk = " + category.getCategoryKey(), Integer.class);
        if (ownedCount > 0) {
            throw new StressException("services.update.owned.by.package.txt");
        }

        // Only the name changes; BeanPropertySqlParameterSource reads :name and :categoryKey from
        // the bean's getName() and getCategoryKey() getters.
        String sql = "UPDATE category_definition set category_definition_nm=:name where category_definition_sk=:categoryKey";
        SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(category);
        try {
            namedParameterJdbcTemplate.update(sql, fileParameters);
        }
        catch (DuplicateKeyException e) {
            // A unique constraint hit on the new name is reported with the same duplicate message
            // as on create.
            throw new StressException("rest.category.duplicate.fmt.txt", category.getName());
        }
        return getHierarchyCategory(category.getId());
    }

    @Override
    @Transactional
    @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
    public void deleteHierarchyCategory(int categoryKey, boolean cascade)
    {
        // Same ownership rule as updateHierarchyCategory, checked before anything is removed.
        int ownedCount = jdbcTemplate.queryForObject("select count(*) from owner_x_object where object_type_cd = '" + ObjectType.HierarchyCategory.getCode() + "' and object_sk = " + categoryKey, Integer.class);
        if (ownedCount > 0) {
            throw new StressException("services.delete.owned.by.package.txt");
        }

        if (cascade) {
            // With cascade every hierarchy in the category goes through deleteHierarchies, so its
            // lock, ownership, system-type and model-group checks can abort the whole category
            // delete.
            List<Integer> hierKeys = jdbcTemplate.queryForList("select hierarchy_definition_sk from hierarchy_definition where category_definition_sk = " + categoryKey, Integer.class);

            if (!hierKeys.isEmpty()) {
                deleteHierarchies(hierKeys);
            }
        }

        // The category row goes after its hierarchies. Without cascade, hierarchies that still
        // point at it make the delete fail.
        String sql = "delete from category_definition where category_definition_sk=?";
        jdbcTemplate.update(sql, new Object[] { categoryKey });
    }


    //////////////////////////////////////////////////////////////////////////
    // Hierarchy
    //////////////////////////////////////////////////////////////////////////

    @Override
    @Transactional(readOnly = true)
    public int getMeasureHierarchyKey()
    {
        // queryForObject needs exactly one hierarchy on a MEASURE dimension; none or several make
        // Spring throw a DataAccessException instead of returning a key.
        String sql = "select hd.hierarchy_definition_sk" +
                     " from hierarchy_definition hd join dimension_definition dd on dd.dimension_definition_sk = hd.dimension_definition_sk" +
                     " and dd.dimension_cd = " + DimensionType.MEASURE.getCode();

        int key = jdbcTemplate.queryForObject(sql, Integer.class);

        return key;
    }

    @Override
    @Transactional(readOnly = true)
    public int getScenarioHierarchyKey()
    {
        // Scenario and shock hierarchies share the SCENARIO dimension and are told apart by depth:
        // the one whose highest object_level level_no is 1 is the scenario hierarchy. A hierarchy
        // with no level rows gets a null max and matches neither.
        String sql = "select hd.hierarchy_definition_sk" +
                     " from hierarchy_definition hd join dimension_definition dd on dd.dimension_definition_sk = hd.dimension_definition_sk" +
                     " and dd.dimension_cd = " + DimensionType.SCENARIO.getCode() +
                     " left join object_level ol on ol.object_sk = hd.hierarchy_definition_sk and ol.object_type_cd='Hierarchy'" +
                     " group by hd.hierarchy_definition_sk" +
                     " having max(ol.level_no) = 1";

        int key = jdbcTemplate.queryForObject(sql, Integer.class);

        return key;
    }

    @Override
    @Transactional(readOnly = true)
    public int getShockHierarchyKey()
    {
        // Same query as getScenarioHierarchyKey except that the deepest level must be 2.
        String sql = "select hd.hierarchy_definition_sk" +
                     " from hierarchy_definition hd join dimension_definition dd on dd.dimension_definition_sk = hd.dimension_definition_sk" +
                     " and dd.dimension_cd = " + DimensionType.SCENARIO.getCode() +
                     " left join object_level ol on ol.object_sk = hd.hierarchy_definition_sk and ol.object_type_cd='Hierarchy'" +
                     " group by hd.hierarchy_definition_sk" +
                     " having max(ol.level_no) = 2";

        int key = jdbcTemplate.queryForObject(sql, Integer.class);

        return key;
    }

    @Override
    @Transactional
    @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
    public Hierarchy createHierarchy(Hierarchy hierarchy) throws StressException
    {
        // Runs first because validateHierarchy needs the dimension key for the name and version
        // uniqueness check and the dimension type to reject scenario and measure hierarchies; a
        // zero dimension key is resolved or created here.
        ensureValidDimension(hierarchy);

        validateHierarchy(hierarchy, false);

        // Runs after validation so other hierarchies' default flags are only cleared for a
        // hierarchy that passed; it may also force this one to be the default.
        syncDefaultHierarchy(hierarchy);

        // Creator and updater are both the session user, and both timestamps share one value, so a
        // new row shows created equal to updated.
        String user = RiskSessionHolder.getSession().getUser().getName();
        hierarchy.setCreatedByUser(user);
        hierarchy.setUpdatedByUser(user);
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        hierarchy.setCreatedTimestamp(timestamp);
        hierarchy.setUpdatedTimestamp(timestamp);

        String sql = "INSERT INTO hierarchy_definition (hierarchy_nm, hierarchy_version_txt, dimension_definition_sk, category_definition_sk, hierarchy_desc, created_user_id, updated_user_id, created_dttm, updated_dttm, cps_hierarchy_cd, cps_hierarchy_id, default_hierarchy_flg) " +
                                      "VALUES (:name, :version, :dimensionKey, :categoryKey, :description, :createdByUser, :updatedByUser, :createdTimestamp, :updatedTimestamp, :cpsHierarchyCd, :cpsHierarchyId, :defaultHierarchyFlag)";
        // Parameters are filled from getters one by one; each name in the VALUES list needs a
        // matching addValue or the update fails on an unbound parameter.
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("name", hierarchy.getHierarchyName());
        param.addValue("version", hierarchy.getVersion());
        param.addValue("dimensionKey", hierarchy.getDimensionKey());
        param.addValue("categoryKey", hierarchy.getCategoryKey());
        param.addValue("description", hierarchy.getDescription());
        param.addValue("createdByUser", hierarchy.getCreatedByUser());
        param.addValue("updatedByUser", hierarchy.getUpdatedByUser());
        param.addValue("createdTimestamp", hierarchy.getCreatedTimestamp());
        param.addValue("updatedTimestamp", hierarchy.getUpdatedTimestamp());
        param.addValue("cpsHierarchyCd", hierarchy.getCPSHierarchyCode());
        param.addValue("cpsHierarchyId", hierarchy.getCPSHierarchyId());
        param.addValue("defaultHierarchyFlag", hierarchy.getDefaultHierarchyFlag());

        KeyHolder keyHolder = new GeneratedKeyHolder();
        namedParameterJdbcTemplate.update(sql, param, keyHolder, new String[]{"hierarchy_definition_sk"});
        // The generated hierarchy_definition_sk becomes the object's key, which getHierarchy then
        // uses to reload the row with its category, dimension and level names.
        int hierKey = ((Number) keyHolder.getKeys().get("hierarchy_definition_sk")).intValue();
        hierarchy.setHierarchyKey(hierKey);
        return getHierarchy(hierarchy.getId());
    }

    @Override
    @Transactional
    @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
    public Hierarchy updateHierarchy(Hierarchy hierarchy)
    {
        // A hierarchy owned by a package cannot be changed here; this check runs before any
        // validation or default-flag change.
        int ownedCount = jdbcTemplate.queryForObject("select count(*) from owner_x_object where object_type_cd = '" + ObjectType.Hierarchy.getCode() + "' and  object_sk = " + hierarchy.getId(), Integer.class);
        if (ownedCount > 0) {
            throw new StressException("services.update.owned.by.package.txt");
        }

        ensureValidDimension(hierarchy);

        validateHierarchy(hierarchy, true); // name, uniqueness, etc.

        // As on create, this may clear the default flag on the dimension's other hierarchies or
        // set it on this one.
        syncDefaultHierarchy(hierarchy);

        hierarchy.setUpdatedByUser(RiskSessionHolder.getSession().getUser().getName());
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        hierarchy.setUpdatedTimestamp(timestamp);

        // Named parameters follow bean property names. Java bean introspection keeps a property
        // name unchanged when its first two letters are capitals, so getCPSHierarchyCode() is
        // exposed as CPSHierarchyCode rather than cpsHierarchyCode.
        String sql = "UPDATE hierarchy_definition set hierarchy_nm=:hierarchyName, hierarchy_version_txt=:version, dimension_definition_sk=:dimensionKey, category_definition_sk=:categoryKey, hierarchy_desc=:description, updated_user_id=:updatedByUser, updated_dttm=:updatedTimestamp, cps_hierarchy_cd=:CPSHierarchyCode, cps_hierarchy_id=:CPSHierarchyId, default_hierarchy_flg=:defaultHierarchyFlag where hierarchy_definition_sk=:hierarchyKey";
        SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(hierarchy);
        namedParameterJdbcTemplate.update(sql, fileParameters);
        return getHierarchy(hierarchy.getId());
    }

    /**
     * Maintains the default hierarchy of a dimension. Setting the flag clears it on every
     * hierarchy of the dimension, this row included, before the caller's insert or update writes
     * this hierarchy's flag back; with the flag off, the flag is forced on when the dimension has
     * no default or this hierarchy is the stored default.
     */
    private void syncDefaultHierarchy(Hierarchy hierarchy)
    {
        if (hierarchy.isDefaultHierarchy()) {
            // Example: dimension 3 has default hierarchy 10; saving hierarchy 12 as default sets
            // the flag to '0' on 10 and 12 here, and the caller's statement then writes '1' for
            // 12.
            jdbcTemplate.update("update hierarchy_definition set default_hierarchy_flg = '0' where dimension_definition_sk = ?", new Object[] { hierarchy.getDimensionKey() });
        }
        else { // not the default hierarchy --- ensure a default hierarchy exists
            int defaultHierId = 0;
            try {
                // Zero rows leave defaultHierId at 0 through the empty catch, so 0 serves as the
                // "no default" value.
                defaultHierId = jdbcTemplate.queryForObject("select hierarchy_definition_sk from hierarchy_definition where default_hierarchy_flg = '1' and dimension_definition_sk = ?", Integer.class, new Object[] { hierarchy.getDimensionKey() });
            }
            catch (EmptyResultDataAccessException e1) {}
            
            // Example: hierarchy 10 is the stored default and is saved with the flag off; the
            // query returns 10, which equals its id, so the flag is set again and the dimension
            // keeps a default.
            if (defaultHierId == 0 || defaultHierId == hierarchy.getId()) {
                // no default hierarchy exists for this dimension, or this hierarchy is the default hierarchy
                hierarchy.setDefaultHierarchy(true);
            }
        }
    }

    /**
     * A zero dimension key means the caller chose none: a dimension is looked up or created from
     * the hierarchy name and the category's dimension type, and its key, type and name are copied
     * onto the hierarchy. An unknown category key throws from getHierarchyCategory.
     */
    private void ensureValidDimension(Hierarchy hierarchy)
    {
        if (hierarchy.getDimensionKey() == 0) {
            HierarchyCategory hierCat = getHierarchyCategory(hierarchy.getCategoryKey());
            Dimension dim = getOrCreateDimension(hierarchy.getHierarchyName(), hierCat.getCategoryCode());
            hierarchy.setDimensionKey(dim.getKey());
            hierarchy.setCode(dim.getType());
            hierarchy.setDimensionName(dim.getName());
        }
        else if (hierarchy.getCode() == null) {
            // Update case
            hierarchy.setCode(Dimension.DimensionType.valueOfCode(jdbcTemplate.queryForObject("select dimension_cd from dimension_definition where dimension_definition_sk = ?", Integer.class, hierarchy.getDimensionKey())));
        }
    }

    /**
     * Normalizes and checks the hierarchy, throwing on the first failed rule; the trimmed name and
     * cleaned version are written back to the object, so the caller's SQL uses them.
     */
    private Hierarchy validateHierarchy(Hierarchy hierarchy, boolean isUpdate) throws StressException
    {
        String hierarchyName = hierarchy.getHierarchyName();
        if (hierarchyName == null || hierarchyName.trim().isEmpty()) {
            throw new StressException("services.hierarchy.name.required.txt");
        }

        hierarchyName = hierarchyName.trim();
        hierarchy.setHierarchyName(hierarchyName);

        if (hierarchy.getVersion() != null) {
            String version = hierarchy.getVersion().trim();
            // A version of only spaces becomes null, so it is stored and compared as "no version"
            // instead of as an empty string.
            hierarchy.setVersion(version.isEmpty() ? null : version);
        }

        // Check that category exists
        int hierCatCount = jdbcTemplate.queryForObject("select count(*) from category_definition where category_definition_sk = ? and object_type_cd = ?", Integer.class, hierarchy.getCategoryKey(), ObjectType.HierarchyCategory.getCode());
        // Anything other than exactly one row means the key is unknown or belongs to a category of
        // another object type.
        if (hierCatCount != 1) {
            throw new StressValidationException("services.hierarchy.fail.require.category.txt");
        }

        // Check all hier package modifications
        List<String> packName = jdbcTemplate.queryForList("select tpd.taxonomy_package_nm from owner_x_object oxo join taxonomy_package_def tpd on tpd.taxonomy_package_def_sk = oxo.owner_sk where oxo.owner_type_cd = ? and oxo.object_type_cd = ? and oxo.object_sk = ?",
                                                          String.class,
                                                          ObjectType.Package.getCode(),
                                                          ObjectType.HierarchyCategory.getCode(),
                                                          hierarchy.getCategoryKey());
        // The owners listed on the incoming hierarchy must match the packages that own its
        // category: first by count, then, for a single owner, by its label ending in " - " plus
        // the package name, the "project - package" form built by listHierarchies. Example:
        // category owned by package P1; owners {"Proj - P1"} pass, owners {} fail.
        if (packName.size() != hierarchy.getTaxonomyPackageOwners().size()) {
            throw new StressValidationException("services.hierarchy.fail.no_mod.package.txt");
        }
        if (packName.size() == 1) {
            String name = hierarchy.getTaxonomyPackageOwners().iterator().next();
            if (!name.endsWith(" - " + packName.get(0))) {
                throw new StressValidationException("services.hierarchy.fail.no_mod.package.txt");
            }
        }

        // Check for unique Name / Version
        String sql = "select count(*) from hierarchy_definition h where not h.hierarchy_definition_sk = ? and h.dimension_definition_sk = ? and upper(hierarchy_nm)=upper(?) and " + (hierarchy.getVersion() != null ? "upper(hierarchy_version_txt)=upper(?)" : "hierarchy_version_txt is null" );
        // The own row is excluded by id, names compare ignoring case within the dimension, and a
        // null version only conflicts with another null version. Example: "Region"/"v1" conflicts
        // with a stored "REGION"/"V1" but not with a "Region" that has no version. The statement
        // carries the version placeholder only when a version exists, so the argument count
        // differs.
        int count = (hierarchy.getVersion() != null ? jdbcTemplate.queryForObject(sql, Integer.class, hierarchy.getId(), hierarchy.getDimensionKey(), hierarchy.getName(), hierarchy.getVersion()) :
                                                      jdbcTemplate.queryForObject(sql, Integer.class, hierarchy.getId(), hierarchy.getDimensionKey(), hierarchy.getName()));

        if (count != 0) {
            // The dimension name is only fetched to fill the error message.
            String dimName = jdbcTemplate.queryForObject("select dimension_nm from dimension_definition where dimension_definition_sk = ?", String.class, hierarchy.getDimensionKey());
            if (hierarchy.getVersion() != null) {
                throw new StressValidationException("services.hierarchy.version.already.exists.fmt.txt", hierarchy.getHierarchyName(), hierarchy.getVersion(), dimName);                
            }
            throw new StressValidationException("services.hierarchy.already.exists.fmt.txt", hierarchy.getHierarchyName(), dimName);
        }

        if (isUpdate) {
            // Compared against the stored row, which getHierarchy reads with the user's visibility
            // rules; a stored row the user cannot see makes it throw.
            Hierarchy origHierarchy = getHierarchy(hierarchy.getHierarchyKey());
            if (origHierarchy.getDimensionKey() != hierarchy.getDimensionKey()) {
                throw new StressException("services.hierarchy.no.change.dimension.fmt.txt");
            }

            // Lists sheet templates that already carry this hierarchy on one axis and, on another
            // axis, a different hierarchy of the same dimension whose name equals the new name
            // ignoring case; the rename would give such a template two axes with the same
            // hierarchy name.
            sql = "select st.sheet_template_nm" +
                               " from sheet_template_axis sta join hierarchy_definition hd on hd.hierarchy_definition_sk = sta.hierarchy_definition_sk" +
                               "    and UPPER(hd.hierarchy_nm) = UPPER(?) and not sta.hierarchy_definition_sk = " + hierarchy.getKey() + "" +
                               "   and hd.dimension_definition_sk = " + hierarchy.getDimensionKey() +
                               " join sheet_template st on sta.sheet_template_sk = st.sheet_template_sk" +
                               " where sta.sheet_template_sk in (select distinct sheet_template_sk" +
                               " from sheet_template_axis" +
                               " where hierarchy_definition_sk = " + hierarchy.getKey() + ")" +
                               " group by st.sheet_template_nm" +
                               " having count(*) > 0";
            List<String> sheetConflicts = jdbcTemplate.queryForList(sql, String.class, hierarchy.getHierarchyName());
            if (!sheetConflicts.isEmpty()) {
                throw new StressException("services.hierarchy.rename.sheet.conflict.fmt.txt", Utils.toLists(sheetConflicts));
            }
        }
        else { // create case
            // Scenario hierarchies cannot be added
            if (hierarchy.getCode() == DimensionType.SCENARIO) {
                throw new StressException("services.hierarchy.no.add.scenario.hierarchy.txt");
            }

            // Measure hierarchies cannot be added
            if (hierarchy.getCode() == DimensionType.MEASURE) {
                throw new StressException("services.hierarchy.no.add.measure.hierarchy.txt");
            }
        }

        return hierarchy;
    }

    @Override
    @Transactional
    @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
    public void deleteHierarchy(int hierarchyKey)
    {
        // Wraps one key in a list so a single delete takes exactly the path and checks of a bulk
        // delete.
        List<Integer> keys = new ArrayList<Integer>();
        keys.add(hierarchyKey);
        deleteHierarchies(keys);
    }

    @Override
    @Transactional
    @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
    public void deleteHierarchies(List<Integer> hierarchyKeys)
    {
        // Passing false skips the version-update rule, so a hierarchy that already holds line
        // items can still be deleted.
        validateHierarchyUpdate(hierarchyKeys, "services.hierarchy.not.allow.delete.on.locked.fmt.txt", "services.delete.owned.by.package.txt", false);

        // Scenario and measure hierarchies are system objects; the first one found among the keys
        // names the error.
        assertNotDimensionType(hierarchyKeys, "services.hierarchy.delete.system.hierarchy.fmt.txt", DimensionType.SCENARIO, DimensionType.MEASURE);

        assertHierarchyNotUsedByModelGroup(hierarchyKeys);

        // Collected before any delete: the dimensions whose default hierarchy is in this batch, so
        // a new default can be chosen once those rows are gone.
        List<Integer> dimKeys = jdbcTemplate.queryForList("select dimension_definition_sk from hierarchy_definition where default_hierarchy_flg = '1' and " +
	                                                      Utils.toLists("hierarchy_definition_sk", hierarchyKeys), Integer.class);

        String keysStr = Utils.toLists("hierarchy_definition_sk", hierarchyKeys);

        // Every sheet template with an axis on any of these hierarchies is removed as a whole,
        // through the unchecked delete, before the hierarchies themselves.
        List<Integer> affectedSheetTemplates = jdbcTemplate.queryForList("select distinct sheet_template_sk from sheet_template_axis where " + keysStr, Integer.class);
        ConfigService.configService.deleteSheetTemplatesNoCheck(affectedSheetTemplates);

        String hierarchyKeyInClause = Utils.toLists("hierarchy_definition_sk", hierarchyKeys);

        // Delete workgroup assignments on dimension members in these hierarchies
        String workgroupSubQuery = "SELECT dimension_member_sk" +
                " FROM hierarchy_line_item" +
                " WHERE " + hierarchyKeyInClause;
        AccessControlService.accessControlService.deleteObjectWorkgroups(ObjectType.DimensionMember, workgroupSubQuery);

        String sql = "DELETE FROM hierarchy_definition WHERE " + hierarchyKeyInClause;
        jdbcTemplate.update(sql);

        keysStr = Utils.toLists("object_sk", hierarchyKeys);

        // Level names live in object_level keyed by object type and key, so they are removed
        // separately from hierarchy_definition.
        jdbcTemplate.update("delete from object_level where object_type_cd = '" + ObjectType.Hierarchy.getCode() + "' and " + keysStr);

        if (!dimKeys.isEmpty()) {
            // For each affected dimension, the remaining hierarchy with the lowest key becomes the
            // default. Example: dimension 3 had 10 (default), 12 and 15; deleting 10 flags 12. If
            // the batch removed all of a dimension's hierarchies, the subquery finds none and
            // nothing changes.
            sql = "update hierarchy_definition set default_hierarchy_flg = '1' where hierarchy_definition_sk in " +
                  "( select min(hierarchy_definition_sk) as hierarchy_definition_sk from hierarchy_definition where " + Utils.toLists("dimension_definition_sk", dimKeys) + " group by dimension_definition_sk )";
            jdbcTemplate.update(sql);
        }
    }

    /**
     * Throws when any model group's load class variables or load output variables reference one of
     * the keys.
     */
    private void assertHierarchyNotUsedByModelGroup(List<Integer> hierarchyKeys)
    {
        // The two left outer joins let a model group match through either variable table; distinct
        // keeps each model group name once.
        List<String> mgNames = jdbcTemplate.queryForList("select distinct mg.model_group_nm" +
                                                  " from model_group_definition mg" +
                                                  " left outer join model_group_load_class_var  cv on mg.model_group_definition_sk=cv.model_group_definition_sk" +
                                                  " left outer join model_group_load_output_var ov on mg.model_group_definition_sk=ov.model_group_definition_sk" +
                                                  " where " + Utils.toLists("cv.hierarchy_definition_sk", hierarchyKeys, Parens) + "OR " + Utils.toLists("ov.hierarchy_definition_sk", hierarchyKeys, Parens),
                                                  String.class);

        if (mgNames.size() > 0) {
            // The names are quoted into a condition on mg.model_group_nm, so the second query
            // selects by model group name rather than by key.
            String mgNamesList = Utils.toLists("mg.model_group_nm", mgNames, Quote);

            // Lists the names of every hierarchy referenced by those model groups through either
            // variable table; UNION drops repeated names.
            List<String> hierNames = jdbcTemplate.queryForList("select h.hierarchy_nm as name" +
                                                      " from model_group_definition mg" +
                                                      " inner join model_group_load_class_var  cv on mg.model_group_definition_sk=cv.model_group_definition_sk" +
                                                      " inner join hierarchy_definition h        on cv.hierarchy_definition_sk=h.hierarchy_definition_sk" +
                                                      " where " + mgNamesList +
                                                      "UNION " +
                                                      "select h2.hierarchy_nm as name " +
                                                      "from model_group_definition mg " +
                                                      "inner join model_group_load_output_var ov on mg.model_group_definition_sk=ov.model_group_definition_sk " +
                                                      "inner join hierarchy_definition h2        on ov.hierarchy_definition_sk=h2.hierarchy_definition_sk " +
                                                      "where " + mgNamesList,
                                                      String.class);

            // One name selects the singular message; several names, or none, use the plural one
            // with the list's toString form, such as "[Region, Product]".
            if (hierNames.size() == 1) {
                throw new StressException("services.hierarchy.delete.failed.used.by.mg.fmt.txt",
                                          hierNames.get(0),
                                          mgNames);
            }
            else {
                throw new StressException("services.hierarchy.multi.delete.failed.used.by.mg.fmt.txt",
                                          hierNames.toString(),
                                          mgNames);
            }
        }
    }

    /**
     * Removes line items by li key, in one hierarchy or, with hierKey 0, in all hierarchies, and
     * then the matching sheet template axis members. It declares no transaction of its own.
     */
    @Override
    public void deleteHierarchyLineItemsByLiKey(final int hierKey, Set<String> liKeys)
    {
        // Copied into a list so the batch setter can address keys by index.
        final List<String> deleteLiKeys = new ArrayList<String>(liKeys);
        String sql = "delete from hierarchy_line_item where li_key=?";

        // Zero is the all-hierarchies value used by deleteDimensionMembersByLiKey.
        if (hierKey != 0) {
            sql += " AND hierarchy_definition_sk = " + hierKey;
        }

        int[] counts = jdbcTemplate.batchUpdate(sql, new BatchPreparedStatementSetter() {
            public void setValues(PreparedStatement ps, int index) throws SQLException
            {
                ps.setString(1, deleteLiKeys.get(index));
            }

            public int getBatchSize()
            {
                return deleteLiKeys.size();
            }
        });

        // Counts are summed only for the debug log; JDBC lets a driver report
        // Statement.SUCCESS_NO_INFO (-2) in place of a row count.
        int deletedCount = 0;
        for (int i : counts) {
            deletedCount += i;
        }

        // Axis members are matched by li key; with a nonzero hierKey only axes built on that
        // hierarchy are touched.
        sql = "delete from sheet_template_axis_member where " + Utils.toLists("li_key", liKeys, Parens, Quote);

        if (hierKey != 0) {
            sql += " and sheet_template_axis_sk in (select sheet_template_axis_sk from sheet_template_axis where hierarchy_definition_sk = " + hierKey + ")";
        }
        jdbcTemplate.update(sql);
        log.debug("deleteHierarchyLineItemsByLiKey:  deleted rows from hierarchy_line_item: "+deletedCount);
    }

    private void deleteHierarchyMappingDetailsForToHierarchy(int hierarchyKey)
    {
        // Clears the item-level details of every mapping whose target is this hierarchy; the
        // mapping rows themselves stay.
        String sql = "delete from hierarchy_mapping_detail where mapspec_sk in (select mapspec_sk from hierarchy_mapping hm where to_hierarchy_definition_sk=?)";
        jdbcTemplate.update(sql, new Object[] { hierarchyKey });
    }

    /**
     * One insert per detail in a single batch, binding the mapping key and the source and target
     * li keys in list order.
     */
    private void createHierarchyMappingDetails(final List<HierarchyItemMapDetail> detailedMappings)
    {
        String sql = "insert into hierarchy_mapping_detail (mapspec_sk, from_li_key, to_li_key)" +
                     " values (?,?,?)";

        jdbcTemplate.batchUpdate(sql, new BatchPreparedStatementSetter() {
            @Override
            public void setValues(PreparedStatement ps, int index) throws SQLException
            {
                HierarchyItemMapDetail mappingDetail = detailedMappings.get(index);

                int i = 1;

                ps.setInt(i++, mappingDetail.getHierarchyMapKey());
                ps.setString(i++, mappingDetail.getFromLiKey());
                ps.setString(i++, mappingDetail.getToLiKey());
            }

            @Override
            public int getBatchSize()
            {
                return detailedMappings.size();
            }
        });
    }

    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public List<Hierarchy> listHierarchies()
    {
          // Delegates with no extra join and no filter, so the result is every hierarchy the user
          // may see.
          return listHierarchies((String) null, (String) null);
    }

    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public List<Hierarchy> listHierarchies(DimensionType type)
    {
          // The type's numeric code is appended as a filter on the joined dimension_definition
          // alias dd.
          return listHierarchies((String) null, "dd.dimension_cd=" + type.getCode());
    }

    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public List<Hierarchy> listHierarchies(Collection<Integer> hierKeys)
    {
        // A null or empty key collection means no filter at all, so every visible hierarchy is
        // returned rather than none.
        String whereClause = null;

        if (hierKeys != null && !hierKeys.isEmpty()) {
            whereClause = Utils.toLists("hierarchy_definition_sk", hierKeys, Parens);
        }
        return listHierarchies(null, whereClause);
    }

    @Override
    public List<Integer> listHierarchyKeys(int projectKey)
    {
        // Keys of hierarchies placed on any axis of a sheet template used by a sheet of this
        // project; distinct removes repeats across axes and sheets, and no visibility filter
        // applies.
        String sql = "select distinct sta.hierarchy_definition_sk" +
                     " from sheet_template_axis sta join sheet_definition sd on sd.sheet_template_sk = sta.sheet_template_sk" +
                     " and sd.project_definition_sk = " + projectKey;
        List<Integer> projHierKeys = jdbcTemplate.queryForList(sql, Integer.class);

        return projHierKeys;
    }

    /**
     * Core hierarchy listing. joinClause is appended verbatim after the base joins and so must
     * begin with a space; whereClause is ANDed after the visibility test.
     */
    private List<Hierarchy> listHierarchies(String joinClause, String whereClause)
    {
        String sql = "select h.*, cd.*, dd.dimension_nm, dd.dimension_cd, dd.cps_dimension_id, dd.cps_dimension_cd " +
                     " from hierarchy_definition h " +
                     " join category_definition cd on h.category_definition_sk = cd.category_definition_sk " +
                     " join dimension_definition dd on dd.dimension_definition_sk = h.dimension_definition_sk";

        if (joinClause != null) {
            sql += joinClause;
        }

        // Visibility: a hierarchy is kept when at least one of its rows, left-joined to its line
        // items and their READ workgroup memberships, passes the user's membership subclause. A
        // hierarchy with no line items still yields one row of nulls, so whether it shows depends
        // on how that subclause treats nulls.
        sql += " WHERE EXISTS (" +
               "                 SELECT 1" +
               "                   FROM hierarchy_definition h2" +
               "        LEFT OUTER JOIN hierarchy_line_item hli ON hli.hierarchy_definition_sk = h2.hierarchy_definition_sk" +
               "        LEFT OUTER JOIN workgroup_membership wrkgrp ON wrkgrp.object_sk = hli.dimension_member_sk AND wrkgrp.object_type_cd = '" + ObjectType.DimensionMember.getCode() + "'" +
               " AND wrkgrp.permission_cd = '" + AccessPermission.READ.getCode() + "'" +
               "                  WHERE h2.hierarchy_definition_sk = h.hierarchy_definition_sk" +
               "                    AND " + AccessControlService.accessControlService.getUserWorkgroupMembershipSubClause() +
               ")";

        if (whereClause != null) {
            sql += " AND " + whereClause;
        }

        List<Hierarchy> hiers = jdbcTemplate.query(sql, new HierarchyMapper());

        if (!hiers.isEmpty()) {
            // A second query fetches package owners as "project - package" labels for just the
            // returned hierarchies, the label form validateHierarchy compares against.
            sql = "select h.hierarchy_definition_sk, p.project_nm, tp.taxonomy_package_nm from hierarchy_definition h" +
                  " join owner_x_object oxo on oxo.object_type_cd = '" + ObjectType.Hierarchy.getCode() + "'" +
                  " and oxo.object_sk = h.hierarchy_definition_sk" +
                  " and oxo.owner_type_cd = '" + ObjectType.Package.getCode() + "'" +
                  " join taxonomy_package_def tp on tp.taxonomy_package_def_sk = oxo.owner_sk" +
                  " join project_definition p on p.project_definition_sk = tp.project_definition_sk" +
                  " where " + Utils.toLists("h.hierarchy_definition_sk", hiers, "Id");

            // Lets each owner row find its hierarchy by key; the owner query is limited to these
            // ids, so every lookup finds an entry.
            final Map<Integer, Hierarchy> idToHier = new HashMap<Integer, Hierarchy>();
            for (Hierarchy hier : hiers) {
                idToHier.put(hier.getId(), hier);
            }

                jdbcTemplate.query(sql, new RowCallbackHandler() {
                @Override
                public void processRow(ResultSet rs) throws SQLException
                {
                    int id = rs.getInt(1);
                    String projectName = rs.getString(2);
                    String taxPackName = rs.getString(3);
                    idToHier.get(id).addTaxonomyPackageOwner(projectName + " - " + taxPackName);
                }
            });

            // Level names for all returned hierarchies are loaded in one query.
            getLevels(hiers, null, ObjectType.Hierarchy);
        }

        return hiers;
    }

    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public List<HierarchyDetail> listHierarchyDetails()
    {
        // Visibility comes from listHierarchies; the line items of all those hierarchies then load
        // in one query with level names built.
        List<Hierarchy> hiers = listHierarchies();
        List<HierarchyDetail> infos = new ArrayList<HierarchyDetail>();
        if (hiers.isEmpty()) {
            return infos;
        }

        Map<Integer, List<HierarchyLineItem>> keyToItems = listHierarchyLineItems(Utils.toLists("hierarchy_definition_sk", hiers, "HierarchyKey"), true);

        for (Hierarchy hier : hiers) {
            HierarchyDetail info = new HierarchyDetail();
            info.setHierarchy(hier);

            // A hierarchy with no visible line items gets an empty list, never null.
            List<HierarchyLineItem> lineItems = keyToItems.get(hier.getHierarchyKey());
            if (lineItems == null) {
                lineItems = new ArrayList<HierarchyLineItem>();
            }

            info.setLineItems(lineItems);
            infos.add(info);
        }
        return infos;
    }

    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public Hierarchy getHierarchy(int hierarchyKey)
    {
        // Unlike listHierarchies, the workgroup join here has no permission_cd condition, so a
        // membership of any permission counts toward visibility.
        String sql = "SELECT h.*, cd.*, dd.dimension_nm, dd.dimension_cd, dd.cps_dimension_id, dd.cps_dimension_cd " +
                     " FROM hierarchy_definition h " +
                     " JOIN dimension_definition dd on dd.dimension_definition_sk = h.dimension_definition_sk " +
                     " JOIN category_definition cd ON h.category_definition_sk = cd.category_definition_sk" +
                     " WHERE hierarchy_definition_sk = ? " +
                     "  AND EXISTS (" +
                     "                 SELECT 1" +
                     "                   FROM hierarchy_definition h2" +
                     "        LEFT OUTER JOIN hierarchy_line_item hli ON hli.hierarchy_definition_sk = h2.hierarchy_definition_sk" +
                     "        LEFT OUTER JOIN workgroup_membership wrkgrp ON wrkgrp.object_sk = hli.dimension_member_sk AND wrkgrp.object_type_cd = '" + ObjectType.DimensionMember.getCode() + "'" +
                     "                  WHERE h2.hierarchy_definition_sk = h.hierarchy_definition_sk" +
                     "                    AND " + AccessControlService.accessControlService.getUserWorkgroupMembershipSubClause() +
                     ")";

        // Throws EmptyResultDataAccessException when the key is unknown or the hierarchy fails the
        // visibility test.
        Hierarchy hier = jdbcTemplate.queryForObject(sql, new Object[] { hierarchyKey }, new HierarchyMapper());
        getLevels(null, hier, ObjectType.Hierarchy);

        return hier;
    }

    @Override
    public Hierarchy getEntityHierarchy(int projectKey)
    {
        // The entity-dimension hierarchy placed on an axis of a template used by any of the
        // project's sheets; no visibility filter applies.
        String sql = "select distinct h.*, cd.*, dd.dimension_nm, dd.dimension_cd, dd.cps_dimension_id, dd.cps_dimension_cd " +
                     " from hierarchy_definition h" +
                     " join dimension_definition dd on dd.dimension_definition_sk = h.dimension_definition_sk" +
                     " and dd.dimension_cd=" + DimensionType.ENTITY.getCode() +
                     " join sheet_definition sd on sd.project_definition_sk = " + projectKey +
                     " join sheet_template_axis sta on sta.sheet_template_sk = sd.sheet_template_sk" +
                     " and h.hierarchy_definition_sk = sta.hierarchy_definition_sk" +
                     " join category_definition cd on cd.category_definition_sk = h.category_definition_sk";

        Hierarchy hier = null;
        try {
            // More than one distinct entity hierarchy on the project's sheets makes queryForObject
            // throw rather than pick one.
            hier = jdbcTemplate.queryForObject(sql, new HierarchyMapper());
        }
        catch (EmptyResultDataAccessException e) {
            // Legitimate case for no Entity dimension
        }

        return hier;
    }

    @Override
    public List<HierarchyDetail> getEntityHierarchyDetail(int projectKey)
    {
        String sql = "select distinct h.*, cd.*, dd.dimension_nm, dd.dimension_cd, dd.cps_dimension_id, dd.cps_dimension_cd " +
                     " from hierarchy_definition h" +
                     " join dimension_definition dd on dd.dimension_definition_sk = h.dimension_definition_sk" +
                     " and dd.dimension_cd=" + DimensionType.ENTITY.getCode() +
                     " join sheet_definition sd on sd.project_definition_sk = " + projectKey +
                     " join sheet_template_axis sta on sta.sheet_template_sk = sd.sheet_template_sk" +
                     " and h.hierarchy_definition_sk = sta.hierarchy_definition_sk" +
                     " join category_definition cd on cd.category_definition_sk = h.category_definition_sk";
        // Same query as getEntityHierarchy but keeps every match; each hierarchy then costs one
        // level query and one line item query.
        List<Hierarchy> hiers = jdbcTemplate.query(sql, new HierarchyMapper());
        List<HierarchyDetail> details = new ArrayList<HierarchyDetail>();
        if (!hiers.isEmpty()) {
            for (Hierarchy hier : hiers) {
                HierarchyDetail detail = new HierarchyDetail();
                getLevels(null, hier, ObjectType.Hierarchy);
                detail.setHierarchyKey(hier.getHierarchyKey());
                detail.setHierarchy(hier);
                detail.setLineItems(listHierarchyLineItems(hier.getHierarchyKey()));
                details.add(detail);
            }
        }
        return details;
    }

    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public HierarchyDetail getHierarchyDetail(int hierarchyKey)
    {
        // getHierarchy throws for an unknown or invisible hierarchy before any line items are
        // read.
        Hierarchy hier = getHierarchy(hierarchyKey);
        HierarchyDetail detail = new HierarchyDetail();
        detail.setHierarchyKey(hierarchyKey);
        detail.setHierarchy(hier);
        detail.setLineItems(listHierarchyLineItems(hierarchyKey));
        return detail;
    }

    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public Hierarchy getHierarchy(String dimensionName, String hierarchyName, String version)
    {
        // Matches hierarchy and dimension names ignoring case; a null version matches only
        // hierarchies stored without one, never any version.
        String sql = "select h.*, cd.*, dd.dimension_nm, dd.dimension_cd, dd.cps_dimension_id, dd.cps_dimension_cd " +
                     " from hierarchy_definition h, category_definition cd, dimension_definition dd " +
                     " where h.category_definition_sk = cd.category_definition_sk and h.dimension_definition_sk = dd.dimension_definition_sk and upper(hierarchy_nm)=upper(?) and upper(dimension_nm)=upper(?) and " + (version != null ? "upper(hierarchy_version_txt)=upper(?)" : "hierarchy_version_txt is null" );

        List<Hierarchy> hiers = version != null ? jdbcTemplate.query(sql, new HierarchyMapper(), hierarchyName, dimensionName, version) :
                                                  jdbcTemplate.query(sql, new HierarchyMapper(), hierarchyName, dimensionName);
        // Zero matches return null; more than one raises a fixed, non-localized message.
        if (hiers.size() == 0) {
            return null;
        }
        if (hiers.size() > 1) {
            throw new StressException("More than one hierarchy has the same name and version.  Contact Technical Support.");
        }
        getLevels(null, hiers.get(0), ObjectType.Hierarchy);

        return hiers.get(0);
    }

    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public Hierarchy getFirstHierarchy(String hierarchyName)
    {
        // The name alone may match hierarchies in several dimensions; with no ORDER BY, which one
        // comes first is up to the database.
        String sql = "select h.*, cd.*, dd.dimension_nm, dd.dimension_cd, dd.cps_dimension_id, dd.cps_dimension_cd " +
                     "    from hierarchy_definition h, category_definition cd, dimension_definition dd " +
                     " where h.category_definition_sk = cd.category_definition_sk and upper(h.hierarchy_nm)=upper(?) and h.dimension_definition_sk = dd.dimension_definition_sk" +
                     " AND EXISTS (" +
                     "                 SELECT 1" +
                     "                   FROM hierarchy_definition h2" +
                     "        LEFT OUTER JOIN hierarchy_line_item hli ON hli.hierarchy_definition_sk = h2.hierarchy_definition_sk" +
                     "        LEFT OUTER JOIN workgroup_membership wrkgrp ON wrkgrp.object_sk = hli.dimension_member_sk AND wrkgrp.object_type_cd = '" + ObjectType.DimensionMember.getCode() + "'" +
                     " AND wrkgrp.permission_cd = '" + AccessPermission.READ.getCode() + "'" +
                     "                  WHERE h2.hierarchy_definition_sk = h.hierarchy_definition_sk" +
                     "                    AND " + AccessControlService.accessControlService.getUserWorkgroupMembershipSubClause() +
                     ")";
        List<Hierarchy> hiers = jdbcTemplate.query(sql, new Object[] { hierarchyName }, new HierarchyMapper());
        Hierarchy hier = null;

        if (!hiers.isEmpty()) {
            hier = hiers.get(0);
            getLevels(null, hier, ObjectType.Hierarchy);
        }

        return hier;
    }

    @Override
    @Transactional(propagation = Propagation.SUPPORTS)
    public int getHierarchyKey(String hierarchyName, String dimensionName)
    {
        String sql = "select hierarchy_definition_sk from hierarchy_definition hd, dimension_definition dd where hd.dimension_definition_sk = dd.dimension_definition_sk and upper(hd.hierarchy_nm)=upper(?) and upper(dd.dimension_nm) = upper(?)";
        int key;
        try {
            // Any DataAccessException, including no match or several matches, becomes 0, so
            // callers treat 0 as "not found".
            key = jdbcTemplate.queryForObject(sql, new Object[] { hierarchyName, dimensionName }, Integer.class);
        }
        catch (DataAccessException e) {
            key = 0;
        }
        return key;
    }

    @Override
    @Transactional(propagation = Propagation.SUPPORTS)
    public HierarchyCategory getHierarchyCategoryByNameCaseInsensitive(String hierarchyCategoryName)
    {
        String sql = "select * from category_definition where object_type_cd = ? and upper(category_definition_nm)=upper(?)";
        HierarchyCategory category;
        try {
            // Returns null on no match, on several matches and on any other data access failure
            // alike.
            category = jdbcTemplate.queryForObject(sql, new Object[] { ObjectType.HierarchyCategory.getCode(), hierarchyCategoryName }, new HierarchyCategoryMapper());
        }
        catch (DataAccessException e) {
            category = null;
        }
        return category;
    }

    @Override
    @Transactional(propagation = Propagation.SUPPORTS)
    public HierarchyCategory getHierarchyCategoryByNameLikeCaseInsensitive(String hierarchyCategoryName)
    {
        String sql = "select * from category_definition where object_type_cd = ? and upper(category_definition_nm) like upper(?)";
        HierarchyCategory category;
        try {
            // The argument is used as a LIKE pattern, so % and _ in it act as wildcards; a pattern
            // matching two categories gives null.
            category = jdbcTemplate.queryForObject(sql, new Object[] { ObjectType.HierarchyCategory.getCode(), hierarchyCategoryName }, new HierarchyCategoryMapper());
        }
        catch (DataAccessException e) {
            category = null;
        }
        return category;
    }

    /**
     * Row mapper that appends each object_level row's name to the ILevel object with the same key;
     * the constructor clears existing names first so a reload does not double them.
     */
    private static class LevelMapper implements RowMapper<String>
    {
        Map<Integer, ILevel> objMap = new HashMap<Integer, ILevel>();

        /**
         * Either the list or the single object is used; the list wins when both are given, and the
         * single object must be non-null when the list is null.
         */
        LevelMapper(List<?> objs, ILevel obj)
        {
            if (objs != null) {
                for (Object o : objs) {
                    ILevel levelObj = (ILevel) o;
                    levelObj.clearLevelNames();
                    objMap.put(levelObj.getId(), levelObj);
                }
            }
            else {
                obj.clearLevelNames();
                objMap.put(obj.getId(), obj);
            }
        }

        @Override
        public String mapRow(ResultSet rs, int rowNum) throws SQLException
        {
            // Every key in the result comes from the objects passed in, because getLevels builds
            // its where clause from the same objects, so the lookup finds an entry.
            int key = rs.getInt("object_sk");
            String levelName = rs.getString("level_nm");
            ILevel obj = objMap.get(key);
            // Names are appended in row order, which getLevels sorts by object_sk and level_no, so
            // each object's list ends up ordered by level.
            obj.addLevelName(levelName);
            return levelName;
        }
    }

    private void getLevels(List<?> levelObjs, ILevel levelObj, ObjectType type)
    {
        // For a list the condition covers each object's Id; for one object it is a plain equality
        // on its id.
        String whereClause = (levelObjs != null) ? Utils.toLists("object_sk", levelObjs, "Id", Parens) : "object_sk = " + levelObj.getId();
        String sql = "select object_sk, level_nm from object_level where object_type_cd = '" + type.getCode() + "' and " + whereClause + " order by object_sk, level_no asc";
        jdbcTemplate.query(sql, new LevelMapper(levelObjs, levelObj));
    }

    /**
     * Walks the sheet header tree depth first, adding every node's hierarchy key to one shared set
     * so repeats collapse; the set is created on the first call and passed down the recursion.
     */
    private Set<Integer> getUniqueHierarchyKeys(List<SheetHeaderNode> shns, Set<Integer> hierarchyKeys)
    {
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
    public List<HierarchyFormula> listHierarchyFormulas(List<SheetHeaderNode> nodes, Map<String, List<SheetHeaderNode>> liKeyMap, Project project)
    {
        // Only hierarchies appearing somewhere in the node tree are queried.
        Set<Integer> hierarchyKeys = getUniqueHierarchyKeys(nodes, null);

        log.debug("listHierarchyFormulas for hierarchyKeys=" + hierarchyKeys);

        List<HierarchyFormula> formulas = new ArrayList<HierarchyFormula>();
        if (hierarchyKeys.size() > 0) {
            // Members are resolved by the CTE from DimensionMemberMapper for these hierarchies and
            // bound to the project's last lock date; only line items with formula text come back.
            String sql = DimensionMemberMapper.withDimensionMemberResolvedHK(hierarchyKeys) + " select hli.li_key, hli.hierarchy_definition_sk, dm.formula_cd, dm.formula_txt, dm.created_dttm, dm.created_user_id" +
                             " from hierarchy_line_item hli" +
                             " join dimension_member_resolved dm on hli.dimension_member_sk = dm.dimension_member_sk and not dm.formula_txt is null" +
                             " where " + Utils.toLists("hli.hierarchy_definition_sk", hierarchyKeys, Parens) +
                             " order by li_key";
            List<HierarchyFormula> loadedFormulas = jdbcTemplate.query(sql, new HierarchyFormulaMapper(), project.getResolvedLastLockDate());

            for (HierarchyFormula formula : loadedFormulas) {
                // liKeyMap maps a data key to all sheet nodes that carry it; a key absent from the
                // sheet means the formula is dropped.
                List<SheetHeaderNode> nodesForFormula = liKeyMap.get(formula.getAxisDataKey());

                if (nodesForFormula == null) {
                    log.debug("datakey: " + formula.getAxisDataKey() + " was not found on sheet, treating as formula does not exist: " + formula.getFormula());
                    continue;
                }

                // one formula per sheet node carrying this line item
                Iterator<SheetHeaderNode> it = nodesForFormula.iterator();
                // The do-while takes at least one node, so every list stored in liKeyMap must be
                // non-empty. The loaded object serves the first node and each further node gets a
                // clone. Example: a line item on three nodes yields the original plus two clones,
                // three entries, each with its own node's data key and li key.
                boolean loop = false;

                do {
                    SheetHeaderNode node = it.next();
                    formula.setAxisDataKey(node.getAxisDataKey());
                    formula.setLiKey(node.getLiKey());
                    formulas.add(formula);
                    loop = it.hasNext();

                    if (loop) {
                        formula = formula.clone();
                    }
                }
                while (loop);
            }
        }
        return formulas;
    }

    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public List<HierarchyFormula> listAggregationFormulas(List<SheetHeaderNode> nodes)
    {
        // The key set only decides whether any work happens; the node tree itself drives the
        // formulas.
        Set<Integer> hierarchyKeys = getUniqueHierarchyKeys(nodes, null);

        log.debug("listAggregationFormulas for hierarchyKeys=" + hierarchyKeys);

        List<HierarchyFormula> formulas = new ArrayList<HierarchyFormula>();
        if (hierarchyKeys.size() > 0) {
            for (SheetHeaderNode parent : nodes) {
                // Each top-level node starts its own walk, and depthFirstAggregate creates the
                // timestamp cache it needs.
                depthFirstAggregate(formulas, parent, null);
            }
        }
        return formulas;
    }
    /**
     * Holds the nodes chosen to be summed into one parent's subtotal and decides whether a range
     * may replace the explicit list.
     */
    private static class ChildrenToAggregate
    {
         private List<SheetHeaderNode> children = new ArrayList<SheetHeaderNode>();

         public ChildrenToAggregate(SheetHeaderNode parent) {}

         public void add(SheetHeaderNode child)
         {
             children.add(child);
         }
         public List<SheetHeaderNode> getChildren()
         {
             return children;
         }
         /**
          * A range "$first:$last" is only allowed when the collected nodes are exactly the
          * parent's direct children other than its subtotal child, none is contra, none is a
          * subtotal and none has its own subtotal; at least one node must be collected. Example: a
          * parent with four children, one of them the subtotal, and three plain non-contra leaves
          * collected gives childCount 3 == 3, so the range is used.
          */
         public boolean canUseRangeInSum()
         {
             boolean rc = true;

             SheetHeaderNode parent = children.get(0).getParent();

             int childCount = parent.getChildren().size();

             if (parent.getSubtotalChild() != null) {
                 childCount--;
             }

             if (childCount == children.size()) {
                 for (SheetHeaderNode child : children) {
                     // Must not have a contra, and the parent must be the same, and not be a subtotal, and not have a subtotal of its own
                     if (child.getContra() == 1 || child.getParent() != parent || child.isSubtotal() || child.getSubtotalChild() != null) {
                         rc = false;
                         break;
                     }
                 }
             }
             else {
                 rc = false;
             }

             return rc;
         }
    }

    /**
     * Leaves and nodes that show their own subtotals end the descent and become candidates; other
     * parents are flattened into their descendants so their leaves are summed directly.
     */
    private void collectAggregatableChildren(SheetHeaderNode child, ChildrenToAggregate childrenToAggregate)
    {
        if (!child.isLeaf() && (child.getSubtotalCode() != SheetTemplateAxis.AxisSubtotalCode.YES_SUBTOTALS)) {
            for (SheetHeaderNode grandChild : child.getChildren()) {
                collectAggregatableChildren(grandChild, childrenToAggregate);
            }
        }
        else {
            // A candidate must be aggregatable and must not be the subtotal row generated for its
            // own parent, whose value would otherwise count twice. Example: a subtotal node whose
            // subtotal li key equals its parent's generated key is skipped; any other subtotal
            // node is summed like a leaf.
            if (child.isAggregatable() && (!child.isSubtotal() || !child.getSubtotalLiKey().equals(child.getParent().generateSubtotalLiKey()))) {
                childrenToAggregate.add(child);
            }
        }
    }

    /**
     * Adds one implicit SUM formula for each node in the subtree that has children and a subtotal
     * child, writing the formula onto that node's own data key.
     */
    private void depthFirstAggregate(List<HierarchyFormula> formulas, SheetHeaderNode parent, Map<Integer,Timestamp> hierTimestampCache)
    {
        // Children are processed first, so every descendant's formula is added before its
        // ancestor's.
        for (SheetHeaderNode row : parent.getChildren()) {
            if (row.getChildren() != null) {
                depthFirstAggregate(formulas, row, hierTimestampCache);
            }
        }

        if (parent != null && !parent.getChildren().isEmpty() && parent.getSubtotalChild() != null) {  // Only do work if parent node has children and a subtotal child
            // collect the aggregatable children and sum their axis keys

            ChildrenToAggregate childrenToAggregate = new ChildrenToAggregate(parent);

            for (SheetHeaderNode child : parent.getChildren()) {
                collectAggregatableChildren(child, childrenToAggregate);
            }

            List<SheetHeaderNode> children = childrenToAggregate.getChildren();

            if (!children.isEmpty()) {
                String autoFormula = null;

                // A single child gives "=SUM($k)", or "=SUM(-$k)" when it is contra.
                if (children.size() == 1) {
                    SheetHeaderNode child = children.get(0);
                    if (child.isAggregatable()) {
                        autoFormula = "=SUM(";
                        if (child.getContra() == 1) {
                            autoFormula += "-";
                        }
                        autoFormula += "$" + child.getAxisDataKey() + ")";
                    }
                }
                else if (childrenToAggregate.canUseRangeInSum()) {
                    // The range uses the first and last collected children in collection order,
                    // e.g. children a, b, c give "=SUM($a:$c)".
                    autoFormula = "=SUM($" + children.get(0).getAxisDataKey() + ":$" + children.get(children.size()-1).getAxisDataKey() + ")";
                }
                else {
                    // List form: children a, b (contra) and c give "=SUM($a,-$b,$c)". If nothing
                    // was appended the text stays empty and no formula is made.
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
                    autoFormula = (autoFormula.length() > 1) ? "=SUM(" + autoFormula + ")" : null;
                }

                if (autoFormula != null) {
                    HierarchyFormula formula = new HierarchyFormula();
                    // The formula lands on the parent's data key, so the parent row shows the sum
                    // of the chosen children.
                    formula.setAxisDataKey(parent.getAxisDataKey());
                    formula.setHierarchyKey(parent.getHierarchyKey());
                    formula.setFormula(autoFormula);

                    // The map is created on first need inside this call and saves repeated reads
                    // of the same hierarchy's updated_dttm within it.
                    if (hierTimestampCache == null) {
                        hierTimestampCache = new HashMap<Integer,Timestamp>();
                    }
                    Timestamp t = hierTimestampCache.get(parent.getHierarchyKey());
                    if (t == null) {
                        String sql = "select updated_dttm from hierarchy_definition h where hierarchy_definition_sk=?";
                        // Each implicit formula carries the time its hierarchy was last updated,
                        // not the current time.
                        t = jdbcTemplate.queryForObject(sql, Timestamp.class, parent.getHierarchyKey());
                        hierTimestampCache.put(parent.getHierarchyKey(), t);
                    }

                    // The user shown for generated formulas is the localized system user text in
                    // the session's locale.
                    formula.setUser(I18NResolver.getText("services.system.user.txt", RiskSessionHolder.getSession().getLocale()));

                    formula.setTimestamp(t);
                    log.debug("Created implicit rollup formula for " + formula.getAxisDataKey() + ": " + formula.getFormula());
                    formulas.add(formula);
                }
            }
        }
    }



    //////////////////////////////////////////////////////////////////////////
    // Hierarchy Mapping
    //////////////////////////////////////////////////////////////////////////

    private List<HierarchyMapping> getHierarchyMappingsForTarget(int targetHierarchyKey)
    {
        // Mappings whose target is this hierarchy, unordered;
        // createMappingsBasedOnHierarchyFormulas adds to the returned list as it creates new ones.
        String sql = "select * from hierarchy_mapping where to_hierarchy_definition_sk = ?";
        return (jdbcTemplate.query(sql, new Object[] { targetHierarchyKey }, new HierarchyMappingMapper()));
    }

    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public HierarchyMapping getHierarchyMapping(int hierarchyMappingKey)
    {
        String sql = "select * from hierarchy_mapping where mapspec_sk=?";
        // Throws EmptyResultDataAccessException when no mapping has this key.
        return (jdbcTemplate.queryForObject(sql, new Object[] { hierarchyMappingKey }, new HierarchyMappingMapper()));
    }

    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public List<HierarchyMapping> listHierarchyMappings()
    {
        // Ordered by key so the list is stable between calls.
        String sql = "select * from hierarchy_mapping order by mapspec_sk";
        List<HierarchyMapping> mapList = jdbcTemplate.query(sql, new HierarchyMappingMapper());
        return mapList;
    }

    @Override
    @Transactional
    @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
    public HierarchyMapping createHierarchyMapping(HierarchyMapping mapping) throws StressValidationException
    {
        // this allows us to reuse bulk validation logic on the single create case
        List<HierarchyMapping> mappings = new ArrayList<HierarchyMapping>();
        // Wrapped in a one-element list so the bulk validation rules also cover a single create.
        mappings.add(mapping);

        validateHierarchyMapping(mappings);

        String sql = "INSERT INTO hierarchy_mapping (mapspec_nm, from_hierarchy_definition_sk, to_hierarchy_definition_sk) VALUES (:name, :fromHierKey, :toHierKey)";
        // :name, :fromHierKey and :toHierKey come from the mapping's getters.
        SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(mapping);
        KeyHolder keyHolder = new GeneratedKeyHolder();
        namedParameterJdbcTemplate.update(sql, fileParameters, keyHolder, new String[]{"mapspec_sk"});
        // The argument itself, now carrying its new key, is returned; the row is not read back.
        mapping.setId(((Number) keyHolder.getKeys().get("mapspec_sk")).intValue());
        return mapping;
    }

    @Override
    @Transactional
    @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
    public List<HierarchyMapping> createHierarchyMappings(List<HierarchyMapping> mappings) throws StressValidationException
    {
        // The whole list is checked against stored mappings before the first insert. Each
        // createHierarchyMapping call then validates again against rows inserted so far, so two
        // identical pairs in one list pass here and the second fails there.
        validateHierarchyMapping(mappings);

        List<HierarchyMapping> newMappings = new ArrayList<HierarchyMapping>();
        for (HierarchyMapping map : mappings) {
            HierarchyMapping newMapping = createHierarchyMapping(map);
            newMappings.add(newMapping);
        }
        return newMappings;
    }

    @Override
    @Transactional
    @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
    public void deleteHierarchyMapping(int hierarchyMapKey)
    {
        String sql = "delete from hierarchy_mapping where mapspec_sk=?";
        // Any count other than 1, such as 0 for an unknown key, throws.
        int count = jdbcTemplate.update(sql, new Object[] { hierarchyMapKey });

        if (count != 1) {
            throw new StressException("services.hierarchy.mapping.delete.id.not.exist.fmt.txt", hierarchyMapKey);
        }
    }

    @Override
    @Transactional
    @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
    public void deleteHierarchyMappings(final List<Integer> hierarchyMappingKeys)
    {
        String deleteSql = "delete from hierarchy_mapping where mapspec_sk = ?";

        // One delete per key in list order; the setter reads the key at the batch index.
        int[] counts = jdbcTemplate.batchUpdate(deleteSql, new BatchPreparedStatementSetter() {
            public void setValues(PreparedStatement pstmt, int i) throws SQLException
            {
                pstmt.setInt(1, hierarchyMappingKeys.get(i));
            }

            public int getBatchSize()
            {
                return hierarchyMappingKeys.size();
            }
        });

        int count = 0;
        for (int numUpdated : counts) {
            // A key that deleted nothing throws after the whole batch has run.
            if (numUpdated == 0) {
                throw new StressException("services.hierarchy.mapping.delete.id.not.exist.multiple.txt");
            }
            count += numUpdated;
        }
        log.debug("Deleted " + count + " mappings.");
    }

    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public HierarchyItemMap getHierarchyLineItemMappings(int hierarchyMappingKey)
    {
        // Ordered by source then target li key; a mapping with no detail rows gives an empty pair
        // list.
        String sql = "select * from hierarchy_mapping_detail where mapspec_sk=? order by from_li_key, to_li_key";

        List<HierarchyItemMapDetail> mapList = jdbcTemplate.query(sql, new Object[] { hierarchyMappingKey }, new HierarchyItemMapPairMapper());

        HierarchyItemMap itemMap = new HierarchyItemMap();
        itemMap.setHierarchyMapKey(hierarchyMappingKey);
        itemMap.setItemMapPairs(mapList);
        return itemMap;
    }

    public List<Hierarchy> getHierarchiesMappedToTarget(int targetHierKey)
    {
        // Source hierarchies of all mappings into the target, one row per mapping, with no
        // visibility filter.
        String sql = "select h.*, cd.*, dd.dimension_nm, dd.dimension_cd, dd.cps_dimension_id, dd.cps_dimension_cd from hierarchy_definition h, category_definition cd, hierarchy_mapping hm, dimension_definition dd where hm.from_hierarchy_definition_sk = h.hierarchy_definition_sk and h.category_definition_sk = cd.category_definition_sk and hm.to_hierarchy_definition_sk = ? and h.dimension_definition_sk = dd.dimension_definition_sk";
        List<Hierarchy> hierList = jdbcTemplate.query(sql, new Object[] { targetHierKey }, new HierarchyMapper());
        return hierList;
    }

    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public HierarchyMaps getHierarchyMaps(int targetHierKey)
    {
        // Builds a view of everything feeding the target: mapInfos starts with the target's detail
        // and then one entry per mapping, while itemMaps holds one entry per mapping, so
        // itemMaps[i] belongs to mapInfos[i + 1]. Example: two mappings give three details and two
        // item maps.
        HierarchyMaps maps = new HierarchyMaps();
        List<HierarchyItemMap> itemMaps = new ArrayList<HierarchyItemMap>();
        List<HierarchyDetail> mapInfos = new ArrayList<HierarchyDetail>();
        HierarchyDetail mapInfo = new HierarchyDetail();

        // Target Hierarchy Detail
        Hierarchy targetHier = getHierarchy(targetHierKey);
        mapInfo.setHierarchy(targetHier);

        List<HierarchyLineItem> lineItems = listHierarchyLineItems(targetHierKey);
        mapInfo.setLineItems(lineItems);
        mapInfos.add(mapInfo);

        // All HierarchyMapPair information
        String sql = "select * from hierarchy_mapping where to_hierarchy_definition_sk=? order by mapspec_sk";
        List<HierarchyMapping> mapList = jdbcTemplate.query(sql, new Object[] { targetHierKey }, new HierarchyMappingMapper());
        maps.setHierarchyMapPairs(mapList);

        // Each Map Pair's From Hierarchy Info
        // Each Map Pair's Items Mapping Info
        for (HierarchyMapping mapPair : mapList) {

            mapInfo = new HierarchyDetail();
            int fromHierKey = mapPair.getFromHierKey();
            // getHierarchy throws for a source the user cannot see, failing the whole call.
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

    //////////////////////////////////////////////////////////////////////////
    // HierarchyLineItem
    //////////////////////////////////////////////////////////////////////////

    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public List<HierarchyLineItem> listHierarchyLineItems(int hierarchyKey)
    {
        // The condition is a plain key equality, and level names are built for each item.
        Map<Integer, List<HierarchyLineItem>> keyToItems = listHierarchyLineItems("hierarchy_definition_sk=" + hierarchyKey, true);

        List<HierarchyLineItem> items = keyToItems.get(hierarchyKey);
        if (items == null) {
            items = new ArrayList<HierarchyLineItem>();
        }

        return items;
    }

    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public List<HierarchyLineItem> listHierarchyLineItems(int hierarchyKey, String... liKeys)
    {
        // Only the listed li keys, quoted into the condition; level names are not built.
        Map<Integer, List<HierarchyLineItem>> keyToItems = listHierarchyLineItems("hierarchy_definition_sk=" + hierarchyKey + " and " + Utils.toLists("hli.li_key", liKeys, Quote), false);

        List<HierarchyLineItem> items = keyToItems.get(hierarchyKey);
        if (items == null) {
            items = new ArrayList<HierarchyLineItem>();
        }

        return items;
    }

    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public HierarchyLineItem getHierarchyLineItemForHierarchy(int hierarchyKey, String liKey)
    {
        // Single quotes are doubled so the key can sit inside a string literal, e.g. O'Brien
        // becomes 'O''Brien'; String.valueOf turns a null key into the text "null".
        String whereClause = "hierarchy_definition_sk=" + hierarchyKey + " AND hli.li_key='" + String.valueOf(liKey).replace("'", "''") + "'";
        Map<Integer, List<HierarchyLineItem>> keyToItems = listHierarchyLineItems(whereClause, false);

        List<HierarchyLineItem> items = keyToItems.get(hierarchyKey);

        if (items == null || items.size() < 1) {
            // Mirrors queryForObject: a missing or invisible item throws
            // EmptyResultDataAccessException with an expected size of 1.
            throw new EmptyResultDataAccessException(1);
        }

        return items.get(0);
    }

    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public int getHierarchyLineItemCountUnsecured(int hierarchyKey)
    {
        // Counts all line items of the hierarchy without applying workgroup visibility
        String sql = "SELECT count(*)" +
                     "     FROM hierarchy_line_item hli" +
                     "    WHERE hierarchy_definition_sk=" + hierarchyKey;

        int count = jdbcTemplate.queryForObject(sql, Integer.class);

        return count;
    }

    /**
     * Core line item loader. The caller's condition is wrapped with the visibility clause, members
     * are resolved by the CTE, and rows come back in li_order_no order; the result groups items by
     * hierarchy key.
     */
    private Map<Integer, List<HierarchyLineItem>> listHierarchyLineItems(String extraWhereClause, boolean addLevelNames)
    {
        Map<Integer, List<HierarchyLineItem>> keyToItems = new HashMap<Integer, List<HierarchyLineItem>>();

        String fullWhereClause = AccessControlService.accessControlService.getVisibilityWhereClause(extraWhereClause, "hli.dimension_member_sk", ObjectType.DimensionMember);

        String sql = DimensionMemberMapper.withDimensionMemberResolved() + " SELECT * " +
                     "     FROM hierarchy_line_item hli" +
                     " JOIN dimension_member_resolved dm on dm.dimension_member_sk = hli.dimension_member_sk" +
                     "    WHERE " + fullWhereClause +
                     " ORDER BY li_order_no";

        // The current Date is bound to the CTE's placeholder, so member details resolve as of now.
        List<HierarchyLineItem> items = jdbcTemplate.query(sql, new HierarchyLineItemMapper(), new Date());
        // Per hierarchy, li key to item, filled as rows arrive; it holds only items already read,
        // which the ancestor walk below depends on.
        Map<Integer, Map<String, HierarchyLineItem>> keyToHliMap = new HashMap<Integer, Map<String, HierarchyLineItem>>();

        for (HierarchyLineItem hli : items) {
            /////////////////////////////////////////////////////////////////////////////////////////////
            // Build up keyToItems: map hierarchy keys to HierarchyLineItem lists
            List<HierarchyLineItem> hierLineItems = keyToItems.get(hli.getHierarchyKey());
            if (hierLineItems == null) {
                hierLineItems = new ArrayList<HierarchyLineItem>();
                keyToItems.put(hli.getHierarchyKey(), hierLineItems);
            }
            hierLineItems.add(hli);

            /////////////////////////////////////////////////////////////////////////////////////////////
            // Build up keyToHliMap: Map hierarchy keys to a map of li keys to HierarchyLineItems
            // seen so far within that hierarchy
            Map<String, HierarchyLineItem> hliMap;
            if ((hliMap = keyToHliMap.get(hli.getHierarchyKey())) == null) {
                keyToHliMap.put(hli.getHierarchyKey(), hliMap = new HashMap<String, HierarchyLineItem>());
            }
            hliMap.put(hli.getLiKey(), hli);

            /////////////////////////////////////////////////////////////////////////////////////////////
            // Populate the hli's levelNames data if needed
            if (addLevelNames) {
                /////////////////////////////////////////////////////////////////////////////////////////////
                // Obtain fully qualified display names for this line item by retrieving the line item's
                // ancestors
                hli.getLevelNames().add(0, hli.getName());

                // Walks parent li keys upward, inserting each ancestor's name at the front. Only
                // ancestors already read in li_order_no order are found, and the first missing one
                // ends the walk. Example: A (order 1) over B (2) over C (3) gives C the names [A,
                // B, C].
                HierarchyLineItem parentHli, hliTemp = hli;
                String parentLiKey;
                while ((parentLiKey = hliTemp.getParentLiKey()) != null) {
                    if ((parentHli = hliMap.get(parentLiKey)) == null) {
                        break;
                    }
                    hli.getLevelNames().add(0, parentHli.getName());
                    hliTemp = parentHli;
                }
            }
        }

        // Workgroup names are loaded with a subquery on the same condition, so every returned
        // member can be matched.
        initWorkgroupNames(items, "select hli.dimension_member_sk from hierarchy_line_item hli where " + fullWhereClause);

        return keyToItems;
    }

    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public List<String> listHierarchyLineItemKeys(int hierarchyKey)
    {
        // Visible li keys of one hierarchy in display order.
        String sql = "select li_key from hierarchy_line_item where hierarchy_definition_sk = ? and " +
                      AccessControlService.accessControlService.getVisibilityWhereClause("dimension_member_sk", ObjectType.DimensionMember) +
                     " order by li_order_no";

        List<String> liKeys = jdbcTemplate.queryForList(sql, new Object[] { hierarchyKey }, String.class);

        return liKeys;
    }

    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public List<String> listAllHierarchyLineItemKeys(String hierarchyName)
    {
        // The argument is upper-cased in Java and compared with the upper-cased column, so names
        // match ignoring case; a null name throws NullPointerException before any query.
        String sql = "select li_key from hierarchy_line_item hli join hierarchy_definition hd on hd.hierarchy_definition_sk = hli.hierarchy_definition_sk and upper(hierarchy_nm) = ? and " +
                      AccessControlService.accessControlService.getVisibilityWhereClause("dimension_member_sk", ObjectType.DimensionMember) +
                     " order by li_order_no";

        List<String> liKeys = jdbcTemplate.queryForList(sql, new Object[] { hierarchyName.toUpperCase() }, String.class);

        return liKeys;
    }

    private List<String> listHierarchyLineItemKeys()
    {
        // Distinct visible li keys across every hierarchy; validateHierarchyLineItemsForUpdate
        // uses them to check formula references.
        String sql = "select distinct li_key from hierarchy_line_item where " + AccessControlService.accessControlService.getVisibilityWhereClause("dimension_member_sk", ObjectType.DimensionMember);
        List<String> liKeys = jdbcTemplate.queryForList(sql, String.class);

        return liKeys;
    }

    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public List<HierarchyLineItem> listLeafHierarchyLineItems(int hierarchyKey)
    {
        // Positional parameters follow their order in the text: the CTE prefix comes first, so the
        // Date is bound before the hierarchy key.
        String sql = DimensionMemberMapper.withDimensionMemberResolved(hierarchyKey) + " select * from hierarchy_line_item hli join dimension_member_resolved dm on dm.dimension_member_sk = hli.dimension_member_sk" +
                     "  where hierarchy_definition_sk=? and leaf_flg=1 order by li_order_no";
        List<HierarchyLineItem> items = jdbcTemplate.query(sql, new Object[] { new Date(), hierarchyKey }, new HierarchyLineItemMapper());
        initWorkgroupNames(items, "select dimension_member_sk from hierarchy_line_item where hierarchy_definition_sk=" + hierarchyKey + " and leaf_flg=1");
        return items;
    }

    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public HierarchyLineItem getHierarchyLineItemForProject(Project project, String liKey)
    {
        // Transactional read-only wrapper; the work is done by the non-transactional variant.
        return getHierarchyLineItemForProjectNonTransactional(project, liKey);
    }

    @Override
    public HierarchyLineItem getHierarchyLineItemForProjectNonTransactional(Project project, String liKey)
    {
        // The li key must belong to a hierarchy placed on a sheet template used by the project,
        // and members resolve at the project's last lock date. If distinct rows for the key
        // remain, for instance from two hierarchies, queryForObject throws.
        String sql = DimensionMemberMapper.withDimensionMemberResolved(liKey) + " select distinct hli.*, dm.* from hierarchy_line_item hli" +
                     " join dimension_member_resolved dm on dm.dimension_member_sk = hli.dimension_member_sk" +
                     " join sheet_definition sd on sd.project_definition_sk = " + project.getId() +
                     " join sheet_template_axis sta on sta.sheet_template_sk = sd.sheet_template_sk" +
                     " and hli.hierarchy_definition_sk = sta.hierarchy_definition_sk" +
                     " where hli.li_key = ? and " +
                     AccessControlService.accessControlService.getVisibilityWhereClause("dm.dimension_member_sk", ObjectType.DimensionMember);
        HierarchyLineItem item = jdbcTemplate.queryForObject(sql, new HierarchyLineItemMapper(), project.getResolvedLastLockDate(), liKey);

        // Only init workgroup names for the same item we obtained above
        initWorkgroupNames(Utils.toList(item), Integer.toString(item.getKey()));
        return item;
    }

    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public List<DimensionMember> listDimensionMembersByLikeys(String... liKeys)
    {
        // No extra condition is given, so only the visibility clause filters; the CTE built from
        // the li keys decides which members are included.
        String fullWhereClause = AccessControlService.accessControlService.getVisibilityWhereClause(null, "dm.dimension_member_sk", ObjectType.DimensionMember);

        String sql = DimensionMemberMapper.withDimensionMemberResolved(liKeys) + " SELECT * " +
                     " FROM dimension_member_resolved dm" +
                     "    WHERE " + fullWhereClause;

        List<DimensionMember> items = jdbcTemplate.query(sql, new DimensionMemberMapper(), new Date());

        return items;
    }

    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public List<DimensionMember> listDimensionMembersByPeriodIds(String... periodIds)
    {
        // Same as listDimensionMembersByLikeys, with the CTE built from period ids.
        String fullWhereClause = AccessControlService.accessControlService.getVisibilityWhereClause(null, "dm.dimension_member_sk", ObjectType.DimensionMember);

        String sql = DimensionMemberMapper.withDimensionMemberResolvedP(periodIds) + " SELECT * " +
                     " FROM dimension_member_resolved dm" +
                     "    WHERE " + fullWhereClause;

        List<DimensionMember> items = jdbcTemplate.query(sql, new DimensionMemberMapper(), new Date());

        return items;
    }

    @Override
    @Transactional
    @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
    public void createHierarchyLineItems(Hierarchy hier, final List<HierarchyLineItem> lineItems)
    {
        // Values are bound in the listed column order; dimension_member_sk comes from each item's
        // getKey(), so keys must already be set, as importDimensionMembers with reload false does
        // for uploaded items.
        String sql = "INSERT INTO hierarchy_line_item (dimension_member_sk, li_key, hierarchy_definition_sk, li_order_no, leaf_flg, level_no, parent_li_key, cps_member_cd, cps_member_id) values (?,?,?,?,?,?,?,?,?)";

        int[] counts = jdbcTemplate.batchUpdate(sql, new BatchPreparedStatementSetter() {
            public void setValues(PreparedStatement ps, int index) throws SQLException
            {
                HierarchyLineItem item = lineItems.get(index);

                int i = 1;
                ps.setInt(i++, item.getKey());
                ps.setString(i++, item.getLiKey());
                ps.setInt(i++, item.getHierarchyKey());
                ps.setInt(i++, item.getLiOrder());
                ps.setInt(i++, item.getLeaf());
                ps.setInt(i++, item.getLevelNum());
                ps.setString(i++, item.getParentLiKey());
                ps.setString(i++, item.getCPSMemberCode());
                ps.setString(i++, item.getCPSMemberId());
            }

            public int getBatchSize()
            {
                return lineItems.size();
            }
        });

        // Counts are summed only for the debug log.
        int insertedCount = 0;
        for (int c : counts) {
            insertedCount += c;
        }
        log.debug("createHierarchyLineItems: inserted rows in hierarchy_line_item: " + insertedCount);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
    public List<HierarchyLineItem> handleHierarchyLineItemsAsInputStream(Hierarchy hier, InputStream in) throws StressValidationException, IOException
    {
        // These checks run again in handleRegularHierLineItems; doing them here rejects a locked,
        // owned or scenario hierarchy before the stream is parsed. Measure hierarchies are not
        // rejected, and rollbackFor = Exception.class makes checked exceptions such as IOException
        // roll back too.
        validateHierarchyUpdate(Utils.toList(hier.getHierarchyKey()), "services.hierarchy.not.allow.updates.on.locked.fmt.txt", "services.update.owned.by.package.txt", true);
        assertNotDimensionType(Utils.toList(hier.getHierarchyKey()), "services.hierarchy.update.system.scenario.fmt.txt", DimensionType.SCENARIO);

        // The stream is read into a FileResultSet that the validator then walks.
        FileResultSet rs = FileLoader.getResultSet(in);

        // regular case
        return handleRegularHierLineItems(hier, rs);
    }

    @Override
    public List<HierarchyLineItem> handleRegularHierLineItems(Hierarchy hier, FileLoader.FileResultSet rs)
    {
        ensureValidDimension(hier); // ensures the dimension exists and the hierarchy code is set

        int hierarchyId = hier.getHierarchyKey();

        validateHierarchyUpdate(Utils.toList(hierarchyId), "services.hierarchy.not.allow.updates.on.locked.fmt.txt", "services.update.owned.by.package.txt", true);

        // The validator returns the parsed items or throws; nothing has been written before this
        // point.
        List<HierarchyLineItem> incomingItems = readAndValidateLineItems(hier, rs);

        // Loaded with singleLevel false so getLevels holds the dimension's real levels from
        // object_level, which the loop below aligns with the hierarchy's level names.
        Dimension dim = getDimension(hier.getDimensionKey(), false);

        // Level i of the hierarchy becomes object_level row i+1 of the dimension: a changed name
        // is updated, a missing level inserted. Example: dimension levels ["Region"] and hierarchy
        // levels ["Region", "Country"] insert level 2 "Country".
        for (int i = 0; i < hier.getLevelNames().size(); i++) {
            String newName = hier.getLevelNames().get(i).trim();
            if (i < dim.getLevels().size()) {
                String curName = dim.getLevels().get(i).getName();
                if (!(newName.equals(curName))) {
                    dim.getLevels().get(i).setName(newName);

                    jdbcTemplate.update("update object_level set level_nm = ? where object_sk = ? and object_type_cd = ? and level_no = ?", new Object[] { newName, dim.getId(), ObjectType.Dimension.getCode(), i+1 });
                }
            } else {
                dim.getLevels().add(new DimensionLevel(hier.getLevelNames().get(i)));
                jdbcTemplate.update("insert into object_level (object_sk, object_type_cd, level_no, level_nm) values (?,?,?,?)", new Object[] { dim.getId(), ObjectType.Dimension.getCode(), i+1, newName });
            }
        }

        // deleteMissing false keeps dimension members absent from the file; reload false makes
        // importDimensionMembers set each incoming item's dimension_member key, which
        // createHierarchyLineItems binds.
        importDimensionMembers(dim, incomingItems, false, false);

        Map<String, HierarchyLineItem> incomingLiKeyToItem = new HashMap<String, HierarchyLineItem>();
        HashSet<String> incomingLiKeys = new HashSet<String>();

        for (HierarchyLineItem item : incomingItems) {
            incomingLiKeys.add(item.getLiKey());
            incomingLiKeyToItem.put(item.getLiKey(), item);
        }

        List<HierarchyLineItem> existingItems = listHierarchyLineItems(hierarchyId);
        HashSet<String> existingLiKeys = new HashSet<String>();

        for (HierarchyLineItem item : existingItems) {
            existingLiKeys.add(item.getLiKey());
        }

        HashSet<String> liKeysToDelete = new HashSet<String>();

        liKeysToDelete = new HashSet<String>(existingLiKeys);

        // Keys stored in the hierarchy but absent from the file are deleted, together with their
        // sheet template axis members.
        liKeysToDelete.removeAll(incomingLiKeys); // li keys no longer present in the incoming items

        if (liKeysToDelete.size() > 0) {
            deleteHierarchyLineItemsByLiKey(hier.getHierarchyKey(), liKeysToDelete);
        }

        List<HierarchyLineItem> lineItemsToCreate = new ArrayList<HierarchyLineItem>();

        for (String liKey: incomingLiKeys) {
            if (!existingLiKeys.contains(liKey)) {
                // Removing new items from the map leaves it holding only items that already
                // existed, which are updated below.
                lineItemsToCreate.add(incomingLiKeyToItem.remove(liKey));
            }
        }

        if (lineItemsToCreate.size() > 0) {
            createHierarchyLineItems(hier, lineItemsToCreate);
        }

        if (incomingLiKeyToItem.size() > 0) {
            // update
            addDimensionMemberDetails(dim, incomingLiKeyToItem.values());
            // Existing items get new member detail rows, then their order, leaf flag, level and
            // parent rewritten.
            updateHierarchyLineItems(hierarchyId, incomingLiKeyToItem.values());
        }

        // Mapping details for this target are cleared before being rebuilt from the uploaded
        // formulas.
        deleteHierarchyMappingDetailsForToHierarchy(hierarchyId);
        createMappingsBasedOnHierarchyFormulas(hierarchyId, incomingItems);

        // Returns a fresh read with visibility applied and level names built.
        return listHierarchyLineItems(hierarchyId);
    }

    @Override
    public List<HierarchyLineItem> readAndValidateLineItems(Hierarchy hier, FileResultSet rs)
    {
        // The validator reads lookups through jdbcTemplate and checks rows against the hierarchy's
        // dimension key and type.
        HierarchyLineItemValidator validator = new HierarchyLineItemValidator(jdbcTemplate, hier);
        List<HierarchyLineItem> incomingItems = validator.validate(hier.getDimensionKey(), hier.getCode(), false, rs);
        return incomingItems;
    }

    private void deleteWorkgroups(Collection<? extends DimensionMember> lineItems)
    {
        // The subquery selects dimension members by li key in any dimension, so every member
        // sharing one of these keys loses its workgroup rows.
        StringBuilder subQuery = new StringBuilder();

        subQuery.append("SELECT dimension_member_sk");
        subQuery.append("  FROM dimension_member");
        subQuery.append(" WHERE ").append(Utils.toLists("li_key", lineItems, "LiKey", Quote));
        int rowsDeleted = AccessControlService.accessControlService.deleteObjectWorkgroups(ObjectType.DimensionMember, subQuery.toString());
        
        log.debug("WORKGROUP_MEMBERSHIP: Deleted " + rowsDeleted + " line item workgroup associations");
    }

    /**
     * Rebuilds item-level mapping details for a target hierarchy from formulas that reference li
     * keys held by other hierarchies, creating a system-generated mapping when none yet links such
     * a source hierarchy to the target.
     */
    private void createMappingsBasedOnHierarchyFormulas(int hierarchyId, List<HierarchyLineItem> items)
    {
        ExpressionCalculator calculator = new ExpressionCalculator();
        List<String> liKeys = new ArrayList<String>();

        List<HierarchyItemMapDetail> detailedMappings = new ArrayList<HierarchyItemMapDetail>();

        for (HierarchyLineItem item : items) {
            liKeys.add(item.getLiKey());
        }

        // The target is read for its name, which labels generated mappings.
        Hierarchy hierarchy = getHierarchy(hierarchyId);

        List<HierarchyMapping> hierarchyMappings = getHierarchyMappingsForTarget(hierarchyId);

        List<Hierarchy> sourceHierarchies = getHierarchiesMappedToTarget(hierarchyId);

        // Keys of hierarchies already mapped into the target; a generated mapping adds its source
        // here so later references reuse it.
        List<Integer> sourceHierarchyIds = new ArrayList<Integer>();
        for (Hierarchy h : sourceHierarchies) {
            sourceHierarchyIds.add(h.getHierarchyKey());
        }

        for (HierarchyLineItem item : items) {
            String formula = item.getFormula();
            String targetLiKey = item.getLiKey();

            if (formula == null || formula.trim().isEmpty()) {
                continue;
            }

            // Each referenced key is stored under its upper case, so spellings differing only in
            // case are handled once, keeping the spelling seen last.
            List<String> liKeysInFormula = calculator.extractLiKeysFromDollarOrAtWordExpression(formula);

            Map<String,String> liKeysInFormulaUpperToActual = new HashMap<String,String>();
            for (String likey : liKeysInFormula) {
                liKeysInFormulaUpperToActual.put(likey.toUpperCase(), likey);
            }

            for (String srcLiKey : liKeysInFormulaUpperToActual.keySet()) {
                // Hierarchies holding the key in any case; an unknown key gives an empty map and
                // no detail.
                Map<Integer, Hierarchy> hierarchiesWithLiKey = getHierarchyWithUpperLiKey(srcLiKey);

                int sourceHierarchyKey = -1;

                if (!hierarchiesWithLiKey.isEmpty()) {

                    // When the target itself holds the key, sourceHierarchyKey stays -1, no
                    // mapping has that source, and no detail is recorded.
                    if (!hierarchiesWithLiKey.keySet().contains(hierarchyId)) {
                        // this back reference is not a self reference

                        // come up with source hierarchy ID

                        for (Hierarchy h : hierarchiesWithLiKey.values()) {
                            // An existing mapping from a hierarchy holding the key is preferred
                            // over creating a new one.
                            if (sourceHierarchyIds.contains(h.getHierarchyKey())) {
                                sourceHierarchyKey = h.getHierarchyKey();
                                break;
                            }
                        }

                        if (sourceHierarchyKey == -1) {
                            // no mapping exists yet, create it from any hierarchy containing the li key
                            Hierarchy hierarchyWithLiKey = hierarchiesWithLiKey.values().iterator().next();
                            // The candidate is whichever entry the HashMap iterator yields first,
                            // so the query's updated_dttm order does not carry over.
                            sourceHierarchyKey = hierarchyWithLiKey.getHierarchyKey();
                            HierarchyMapping newMapping = new HierarchyMapping(sourceHierarchyKey, hierarchyId, "System Generated: from " + hierarchyWithLiKey.getHierarchyName() + " to " + hierarchy.getHierarchyName() + " from hierarchy formula");

                            // Goes through the same validation as a user-created mapping; the new
                            // mapping is added to hierarchyMappings so the search below finds it.
                            HierarchyMapping newHierarchyMapping = createHierarchyMapping(newMapping);
                            hierarchyMappings.add(newHierarchyMapping); // update the list referenced above
                            sourceHierarchyIds.add(hierarchyWithLiKey.getHierarchyKey());
                        }
                    }

                    // find the mapping for the source hierarchy (possibly created above)
                    int mapSpecToUse = -1;

                    // Example: target T's item X has "=$A+$B"; A lives only in S1, already mapped
                    // into T, giving detail (S1→T, A, X); B lives only in S2, so mapping S2→T is
                    // created and detail (S2→T, B, X) follows. The detail keeps the formula's
                    // spelling of the source key.
                    for (HierarchyMapping mapping : hierarchyMappings) {
                        if (mapping.getFromHierKey() == sourceHierarchyKey) {
                            mapSpecToUse = mapping.getId();
                            detailedMappings.add(new HierarchyItemMapDetail(mapSpecToUse, liKeysInFormulaUpperToActual.get(srcLiKey), targetLiKey));
                            break;
                        }
                    }
                }
            }
        }

        // Details for the target are replaced as a whole, so references dropped from formulas lose
        // their details.
        deleteHierarchyMappingDetailsForToHierarchy(hierarchyId);
        createHierarchyMappingDetails(detailedMappings);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
    public void handleUpdateHierarchyLineItems(int hierarchyKey, List<HierarchyLineItem> items) throws Exception
    {
        // Same checks as an upload: version rule, locked projects, package ownership and no
        // scenario hierarchies.
        validateHierarchyUpdate(Utils.toList(hierarchyKey), "services.hierarchy.not.allow.updates.on.locked.fmt.txt", "services.update.owned.by.package.txt", true);
        assertNotDimensionType(Utils.toList(hierarchyKey), "services.hierarchy.update.system.scenario.fmt.txt", DimensionType.SCENARIO);
        // Replaces the list with the validated one, whose formulas are normalized and re-cased;
        // any error throws before anything is written.
        items = validateHierarchyLineItemsForUpdate(hierarchyKey, items);
        updateHierarchyLineItemsFormulaOnly(hierarchyKey, items);
        createMappingsBasedOnHierarchyFormulas(hierarchyKey, items);
    }

    /**
     * Shared write guard for hierarchies. With versionUpdatesAllowed true and the application
     * setting off, any existing line item in these hierarchies blocks the change, so only an empty
     * hierarchy can be loaded. Example: setting off and a hierarchy with 40 items throws; with 0
     * items it passes.
     */
    private void validateHierarchyUpdate(List<Integer> hierarchyKeys, String lockedMsgKey, String packageMsgKey, boolean versionUpdatesAllowed)
    {
        if (versionUpdatesAllowed && !AppSettings.areVersionUpdatesAllowed()) {
            if (jdbcTemplate.queryForObject("select count(*) from hierarchy_line_item where " + Utils.toLists("hierarchy_definition_sk", hierarchyKeys), Integer.class) > 0) {
                throw new StressException("services.hierarchy.not.allow.version.updates.txt");
            }
        }

        // Locked projects are those whose sheets use a template with an axis on any of these
        // hierarchies; a non-empty text names them in the error.
        String lockedProjects = ConfigService.configService.getLockedProjects("select project_definition_sk from sheet_definition where sheet_template_sk in (select sheet_template_sk from sheet_template_axis where " + Utils.toLists("hierarchy_definition_sk", hierarchyKeys) + ")");

        if (!lockedProjects.isEmpty()) {
            throw new StressException(lockedMsgKey, lockedProjects);
        }

        // Package-owned hierarchies are read-only; the caller chooses which message key applies.
        int ownedCount = jdbcTemplate.queryForObject("select count(*) from owner_x_object where object_type_cd = '" + ObjectType.Hierarchy.getCode() + "' and " + Utils.toLists("object_sk", hierarchyKeys), Integer.class);
        if (ownedCount > 0) {
            throw new StressException(packageMsgKey);
        }
    }

    /**
     * Checks edited line items and normalizes their formulas, gathering every problem before
     * throwing one StressValidationException that lists them.
     */
    private List<HierarchyLineItem> validateHierarchyLineItemsForUpdate(int hierarchyKey, List<HierarchyLineItem> items) throws StressValidationException
    {
        // MessageLoggingArrayList collects the messages in the order found.
        List<I18NMessage> errors = new MessageLoggingArrayList<I18NMessage>();
        List<HierarchyLineItem> validatedLineItems = new ArrayList<HierarchyLineItem>();

        // Visible keys in this hierarchy decide membership; visible keys across all hierarchies
        // decide whether a formula reference exists.
        List<String> existingLineItemKeysInThisHier = listHierarchyLineItemKeys(hierarchyKey);
        List<String> existingLineItemKeysTotal = listHierarchyLineItemKeys();
        HashSet<String> existingLineItemKeysTotalUpper = new HashSet<String>();
        for (String likey : existingLineItemKeysTotal) {
            existingLineItemKeysTotalUpper.add(likey.toUpperCase());
        }

        ExpressionCalculator calculator = new ExpressionCalculator();

        List<HierarchyLineItem> existingLineItems = listHierarchyLineItems(hierarchyKey);
        Map<String, HierarchyLineItem> lineItemsByLiKey = new HashMap<String, HierarchyLineItem>();
        for (HierarchyLineItem item : existingLineItems) {
            // Two stored items with the same li key in this hierarchy are reported as an error.
            if (lineItemsByLiKey.keySet().contains(item.getLiKey())) {
                errors.add(new I18NMessage("services.hierarchy.lineitem.update.validation.likey.duplicate.fmt.txt", item.getLiKey()));
            }
            else {
                lineItemsByLiKey.put(item.getLiKey(), item);
            }
        }

        for (HierarchyLineItem item : items) {
            String liKey = item.getLiKey();
            // The comparison is exact, so a key differing only in case counts as not in the
            // hierarchy.
            if (!existingLineItemKeysInThisHier.contains(liKey)) {
                errors.add(new I18NMessage("services.hierarchy.lineitem.update.validation.likey.not.in.hier.fmt.txt", liKey));
            }

            if (hierarchyKey != item.getHierarchyKey()) {
                errors.add(new I18NMessage("services.hierarchy.lineitem.update.validation.wrong.hier.fmt.txt", liKey, item.getHierarchyKey()));
            }

            // =======================================
            // pre-scrubbing of formula
            // =======================================
            String formula = item.getFormula();
            // Blank formulas clear the formula; others gain a leading "=" when missing. Example:
            // "$A+$B" becomes "=$A+$B".
            if (formula == null || formula.trim().length() == 0) {
                formula = null;
            }
            else if (!formula.startsWith("=")) {
                formula = "=" + formula;
            }

            if (formula != null) {
                List<String> liKeysInFormula = calculator.extractLiKeysFromDollarAxisKeyExpression(formula);

                // =======================================
                // match each likey in the formula to the real one in a case insensitive manner
                // =======================================
                Map<String,String> likeysInFormulaUpperToLiteral = new HashMap<String,String>();
                Map<String,String> liKeysInFormulaLiteralToPersisted = new HashMap<String,String>();
                for (String likeyInFormula : liKeysInFormula) {
                    likeysInFormulaUpperToLiteral.put(likeyInFormula.toUpperCase(), likeyInFormula);

                    // Example: the formula says $revenue and a stored key is REVENUE, so REVENUE
                    // is the spelling used.
                    String liKeyRightCase = likeyInFormula;  // default to just using case provided, only sub in existing if there is a case insensitive match
                    for (String key : existingLineItemKeysTotal) {
                        // key is the real likey, likeyInFormula is exactly what the user wrote and could be case incorrect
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
                    // Any exception from syntax checking or re-casing marks this item's formula as
                    // bad syntax; unknown-key errors added before that point are kept.
                    calculator.validateFormulaSyntax(formula);

                    // ensure all li keys in formula exist
                    for (String key : likeysInFormulaUpperToLiteral.keySet()) {
                        // Keys are compared in upper case, so $revenue matches a stored REVENUE.
                        if (!existingLineItemKeysTotalUpper.contains(key)) {
                            errors.add(new I18NMessage("services.hierarchy.lineitem.update.validation.formula.bad.formula.likey.not.exist.fmt.txt", liKey, likeysInFormulaUpperToLiteral.get(key)));
                        }
                    }

                    formula = calculator.convertLiKeysToProperCase(formula, liKeysInFormulaLiteralToPersisted);

                    item.setFormula(formula);

                }
                catch (Exception e) {
                    log.debug("formula: " + formula + " for likey: " + liKey + " failed validation.", e);
                    errors.add(new I18NMessage("services.hierarchy.lineitem.update.validation.bad.formula.syntax.fmt.txt", liKey));
                }
            }

            // Items are collected even when errors exist, but the list is then never returned
            // because the method throws.
            validatedLineItems.add(item);
        }

        // One exception carries every message, so all failures are reported at once.
        if (errors.size() > 0) {
            throw new StressValidationException("services.hierarchy.lineitem.update.validation.generic.failure.txt", errors);
        }

        return validatedLineItems;
    }

    private void updateHierarchyLineItemsFormulaOnly(int hierarchyId, Collection<HierarchyLineItem> lineItems)
    {
        // Loads the stored items with these li keys from every visible hierarchy, then keeps only
        // this hierarchy's.
        String whereClause = Utils.toLists("hli.li_key", lineItems, "LiKey", Quote);
        Map<Integer, List<HierarchyLineItem>> keyToItems = listHierarchyLineItems(whereClause, false);
        
        List<HierarchyLineItem> items = keyToItems.get(hierarchyId);
        Map<String, HierarchyLineItem> liKeyToItem = new HashMap<String, HierarchyLineItem>();

        for (HierarchyLineItem hli : items) {
            liKeyToItem.put(hli.getLiKey(), hli);
        }

        List<HierarchyLineItem> toUpdateList = new ArrayList<HierarchyLineItem>();

        String user = RiskSessionHolder.getSession().getUser().getName();
        Timestamp currentTimestamp = new Timestamp(System.currentTimeMillis());

        // Incoming items with no stored counterpart are skipped without error.
        for (HierarchyLineItem li : lineItems) {
            HierarchyLineItem eli = liKeyToItem.get(li.getLiKey());
            if (eli != null) {
                // =======================================
                // pre-scrubbing of formula
                // =======================================
                String formula = li.getFormula();
                // Same normalization as in validation, so an already normalized formula is
                // unchanged.
                if (formula == null || formula.trim().length() == 0) {
                    formula = null;
                }
                else if (!formula.startsWith("=")) {
                    formula = "=" + formula;
                }

                li.setFormula(formula);

                // only items whose formula changed are updated
                if ((li.getFormula() == null && eli.getFormula() != null) || (li.getFormula() != null && eli.getFormula() == null) ||
                     (li.getFormula() != null && eli.getFormula() != null && !li.getFormula().equals(eli.getFormula()))) {
                    // Example: stored "=$A" and incoming "$A" normalize to the same text, so
                    // nothing is written; stored "=$A" and a blank incoming formula differ and
                    // clear it.
                    toUpdateList.add(li);
                    li.setUpdatedByUser(user);
                    li.setUpdatedTime(currentTimestamp);
                }
            }
        }
        // Only changed items are passed on; as existing dimension members they get their stored
        // ids and a new detail row holding the new formula, user and time.
        importDimensionMembers(getDimension(getHierarchy(hierarchyId).getDimensionKey()), toUpdateList, false, false);
    }

    /**
     * Replaces the workgroup memberships of these members: the old rows go first, then one READ
     * row per member and workgroup name, with project 0.
     */
    private void insertWorkgroupMemberships(Collection<? extends DimensionMember> lineItems)
    {
        // Remove existing workgroup memberships before inserting the current ones
        deleteWorkgroups(lineItems);

        String objectTypeCode = ObjectType.DimensionMember.getCode();
        // INSERT ... SELECT picks every dimension_member row with the li key, so a key present in
        // several dimensions gets a row for each.
        String workgroupSql = "INSERT INTO workgroup_membership " +
                                  "( object_type_cd"          +
                                  ", object_sk"              +
                                  ", project_definition_sk"  +
                                  ", workgroup_nm"           +
                                  ", permission_cd"          +
                                  " ) " +
                                  " SELECT '" + objectTypeCode + "'" +
                                  ", dimension_member_sk" +
                                  ", 0" +
                                  ", :workgroup" +
                                  ", :permission" +
                                  " FROM dimension_member" +
                                  " WHERE li_key = :liKey";

        List<SqlParameterSource> paramsList = new ArrayList<SqlParameterSource>();
        // One parameter set per member and workgroup. Example: two members with three and zero
        // workgroups give three sets; a null collection is skipped.
        for (DimensionMember li : lineItems) {
            Collection<String> workgroupNames = li.getWorkgroupNames();
            if (workgroupNames != null) {
                for (String workgroupName : workgroupNames) {
                    MapSqlParameterSource params = new MapSqlParameterSource();
                    params.addValue("workgroup", workgroupName);
                    params.addValue("permission", AccessPermission.READ.getCode());
                    params.addValue("liKey", li.getLiKey());

                    paramsList.add(params);
                }
            }
        }

        int totalRows = 0;
        // With no sets nothing is inserted, but the delete above has already run, so members
        // without workgroups end with none.
        if (paramsList.size() > 0) {
            totalRows = JdbcUtil.jdbcUtil.executeBatchUpdate(namedParameterJdbcTemplate, "WORKGROUP_MEMBERSHIP", workgroupSql, paramsList);
        }

        log.debug("WORKGROUP_MEMBERSHIP: Inserted " + totalRows + " rows");
    }

    private void updateHierarchyLineItems(int hierarchyId, Collection<HierarchyLineItem> lineItems)
    {
        // The setter pulls items from this iterator, so it relies on setValues being called once
        // per index in ascending order, as JdbcTemplate's batch loop does.
        final Iterator<HierarchyLineItem> it = lineItems.iterator();

        // Only structural columns change; formulas and names live in dimension_member_detail and
        // are written elsewhere.
        String sql = "update hierarchy_line_item set li_order_no=?, leaf_flg=?, level_no=?, parent_li_key=? where hierarchy_definition_sk=? and li_key=?";
        jdbcTemplate.batchUpdate(sql, new BatchPreparedStatementSetter(){
            public void setValues(PreparedStatement ps, int index) throws SQLException
            {
                HierarchyLineItem item = it.next();

                int i = 1;
                ps.setInt(i++, item.getLiOrder());
                ps.setInt(i++, item.getLeaf());
                ps.setInt(i++, item.getLevelNum());
                ps.setString(i++, item.getParentLiKey());
                ps.setInt(i++, hierarchyId);
                ps.setString(i++, item.getLiKey());
            }
            public int getBatchSize()
            {
                return lineItems.size();
            }
        });
    }

    private void assertNotDimensionType(List<Integer> hierarchyKeys, String msgKey, DimensionType... dimTypes)
    {
        // The dimension type condition sits in the join; any hierarchy among the keys whose
        // dimension has one of the listed types is returned.
        List<String> hiersWithDimType = jdbcTemplate.queryForList("select hierarchy_nm from hierarchy_definition hd join dimension_definition dd on dd.dimension_definition_sk = hd.dimension_definition_sk and " +
                                                                  Utils.toLists("dd.dimension_cd", dimTypes, "Code") +
                                                                  " where  " + Utils.toLists("hd.hierarchy_definition_sk", hierarchyKeys), String.class);
        if (!hiersWithDimType.isEmpty()) {
            // Only the first offending name appears in the message.
            throw new StressException(msgKey, hiersWithDimType.get(0));
        }
    }

    /**
     * Checks each proposed mapping for a duplicate of a stored pair, unknown source or target
     * keys, and self-mapping, then throws once with every message.
     */
    private void validateHierarchyMapping(List<HierarchyMapping> mappings) throws StressValidationException
    {
        List<I18NMessage> errors = new MessageLoggingArrayList<I18NMessage>();
        // All hierarchy keys and stored mappings are loaded once and reused for each proposed
        // mapping.
        List<Integer> existingHierarchyKeys = jdbcTemplate.queryForList("select hierarchy_definition_sk from hierarchy_definition", Integer.class);

        // Load the existing mappings once for all incoming mappings
        List<HierarchyMapping> existingMappings = listHierarchyMappings(); 

        for (HierarchyMapping hierarchyMapping : mappings) {
            // Check whether hierarchy mapping already exists between 'from' and 'to' hierarchy keys
            for (HierarchyMapping existingMapping : existingMappings) {
                // Direction matters: a stored 4→7 blocks another 4→7 but not 7→4, and the break
                // gives at most one duplicate message per mapping.
                if (existingMapping.getFromHierKey() == hierarchyMapping.getFromHierKey() && existingMapping.getToHierKey() == hierarchyMapping.getToHierKey()) {
                    errors.add(new I18NMessage("services.hierarchy.mapping.already.exists.fmt.txt", hierarchyMapping.getFromHierKey(), hierarchyMapping.getToHierKey()));
                    break;
                }
            }

            if (!existingHierarchyKeys.contains(hierarchyMapping.getFromHierKey())) {
                errors.add(new I18NMessage("services.hierarchy.mapping.from.key.not.exist.fmt.txt", hierarchyMapping.getFromHierKey()));                
            }

            if (!existingHierarchyKeys.contains(hierarchyMapping.getToHierKey())) {
                errors.add(new I18NMessage("services.hierarchy.mapping.to.key.not.exist.fmt.txt", hierarchyMapping.getToHierKey()));
            }

            // Example: 4→4 with hierarchy 4 existing and no stored 4→4 gives only the self-mapping
            // message.
            if (hierarchyMapping.getFromHierKey() == hierarchyMapping.getToHierKey()) {
                errors.add(new I18NMessage("services.hierarchy.mapping.self.mapping.fmt.txt", hierarchyMapping.getFromHierKey()));
            }
        }

        if (!errors.isEmpty()) {
            throw new StressValidationException("services.hierarchy.mapping.self.mapping.validation.generic.txt", errors);
        }
    }


    private Map<Integer, Hierarchy> getHierarchyWithUpperLiKey(String liKey)
    {
        // Finds every hierarchy containing the li key ignoring case, with no visibility filter;
        // the ORDER BY does not survive the HashMap.
        String sql = "select h.*,hc.*, dd.dimension_nm, dd.dimension_cd, dd.cps_dimension_id, dd.cps_dimension_cd from hierarchy_definition h, category_definition hc, hierarchy_line_item hli, dimension_definition dd where h.hierarchy_definition_sk = hli.hierarchy_definition_sk and dd.dimension_definition_sk = h.dimension_definition_sk and h.category_definition_sk = hc.category_definition_sk and upper(hli.li_key) = ? order by h.updated_dttm desc";

        Map<Integer, Hierarchy> hierarchiesWithLiKeys = new HashMap<Integer, Hierarchy>();

        for(Hierarchy hier : jdbcTemplate.query(sql, new Object[] { liKey.toUpperCase() }, new HierarchyMapper())) {
            // Several line item rows of one hierarchy collapse into one entry by key.
            hierarchiesWithLiKeys.put(hier.getHierarchyKey(), hier);
        }

        return hierarchiesWithLiKeys;
    }

    @Override
    public Hierarchy getHierarchyWithLiKey(int projectKey, String liKey)
    {
        // Exact-case match of the li key.
        return getHierarchyWithLiKey(projectKey, liKey, "li_key = ?");
    }

    @Override
    public Hierarchy getHierarchyWithLiKeyCaseInsensitive(int projectKey, String liKey)
    {
        // lower() on both sides makes the match case-insensitive.
        return getHierarchyWithLiKey(projectKey, liKey, "lower(li_key) = lower(?)");
    }

    private Hierarchy getHierarchyWithLiKey(int projectKey, String liKey, String liKeyWhere)
    {
        List<Hierarchy> hiers = getHierarchiesWithLiKey(projectKey, liKey, liKeyWhere);

        // Zero or several matching hierarchies both give null.
        if (hiers.size() != 1) {
            return null;
        }
        return hiers.get(0);
    }

    @Override
    public List<Hierarchy> getHierarchiesWithLiKeyCaseInsensitive(int projectKey, String liKey)
    {
        return getHierarchiesWithLiKey(projectKey, liKey, "lower(li_key) = lower(?)");
    }

    private List<Hierarchy> getHierarchiesWithLiKey(int projectKey, String liKey, String liKeyWhere)
    {
        String sql;
        // A positive projectKey limits the search to hierarchies placed on the project's sheet
        // templates; zero or negative searches all hierarchies.
        if (projectKey > 0) {
            sql = "select distinct h.*,cd.*, dd.dimension_nm, dd.dimension_cd, dd.cps_dimension_id, dd.cps_dimension_cd from hierarchy_definition h, category_definition cd, hierarchy_line_item hli, sheet_definition sd, sheet_template_axis sta, dimension_definition dd where h.hierarchy_definition_sk = hli.hierarchy_definition_sk and h.category_definition_sk = cd.category_definition_sk and h.dimension_definition_sk = dd.dimension_definition_sk and sta.hierarchy_definition_sk = h.hierarchy_definition_sk and sta.sheet_template_sk = sd.sheet_template_sk and sd.project_definition_sk = " + projectKey + " and " + liKeyWhere;
        }
        else {
            sql = "select distinct h.*,cd.*, dd.dimension_nm, dd.dimension_cd, dd.cps_dimension_id, dd.cps_dimension_cd from hierarchy_definition h, category_definition cd, hierarchy_line_item hli, dimension_definition dd where h.hierarchy_definition_sk = hli.hierarchy_definition_sk and h.category_definition_sk = cd.category_definition_sk and h.dimension_definition_sk = dd.dimension_definition_sk and " + liKeyWhere;
        }
        // liKeyWhere must hold exactly one ? placeholder, bound to liKey.
        List<Hierarchy> hiers = jdbcTemplate.query(sql, new Object[] { liKey }, new HierarchyMapper());
        return hiers;
    }


    //////////////////////////////////////////////////////////////////////////
    // Time
    //////////////////////////////////////////////////////////////////////////

    @Override
    public List<String> getTimePeriodTypes(int hierarchyKey) {
        // Distinct period type codes of the time periods this hierarchy's line items resolve to,
        // matched through li key and period id.
        String sql = DimensionMemberMapper.withDimensionMemberResolved(hierarchyKey) + " select distinct tp.period_type_cd" +
                     " from time_period tp" +
                     " join hierarchy_line_item hli on hli.hierarchy_definition_sk = " + hierarchyKey +
                     " join dimension_member_resolved dm on dm.li_key = hli.li_key and dm.period_id = tp.period_id";
        // The Date fills the CTE's placeholder, so members resolve as of now.
        List<String> periods = jdbcTemplate.queryForList(sql, String.class, new Date());
        return periods;
    }
    
    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public String getTimePeriodId(String liKey)
    {
        String result = null;
        
        String sql = DimensionMemberMapper.withDimensionMemberResolved(liKey) + " select period_id from dimension_member_resolved dm where li_key = ?";
        // queryForObject throws when the key has no resolved member or several; the Date precedes
        // liKey because the CTE text comes first.
        result = jdbcTemplate.queryForObject(sql, new Object[] { new Date(), liKey }, String.class);
        
        return result;
    }

    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public List<String> listPeriodIds()
    {
        // Distinct ids from time_period, in no stated order.
        final String sql = "SELECT distinct period_id from time_period";
        return jdbcTemplate.queryForList(sql, String.class);
    }

    private void initWorkgroupNames(List<? extends DimensionMember> lineItems, String sqlWhere)
    {
        // Names come keyed by member key; members with no entry get an empty list, so
        // workgroupNames is never null after this.
        Map<Integer, Collection<String>> workgroupMap = AccessControlService.accessControlService.getWorkgroupNames(ObjectType.DimensionMember, sqlWhere);

        for (DimensionMember li : lineItems) {
            Collection<String> liWorkgroups = workgroupMap.get(li.getKey());
            li.setWorkgroupNames(liWorkgroups == null ? new ArrayList<String>() : liWorkgroups);
        }
    }

    //////////////////////////////////////////////////////////////////////////
    // Import/Export
    //////////////////////////////////////////////////////////////////////////

    @Override
    public byte[] exportLineItemsAsCsvBytes(HierarchyDetail hdet) throws IOException
    {
        List<HierarchyLineItem> lis = hdet.getLineItems();

        // An empty or missing item list gives null rather than a header-only file.
        if (lis == null || lis.size() == 0) {
            return null;
        }

        Hierarchy hier = hdet.getHierarchy();

        // Columns and level headers follow the hierarchy's dimension type and level names.
        byte[] bytes = writeLineItemsAsCsvBytes(lis, hier.getName(), hier.getCode(), hier.getLevelNames());
        return bytes;
    }

    @Override
    public byte[] exportDimensionMembersAsCsvBytes(Dimension dim) throws IOException
    {
        List<DimensionMember> dms = new ArrayList<DimensionMember>();
        List<String> levelNames = new ArrayList<String>();

        // Members of every level are flattened in level order.
        for (DimensionLevel dimLev : dim.getLevels()) {
            for (DimensionMember dm : dimLev.getMembers()) {
                dms.add(dm);
            }
        }

        if (dms.isEmpty()) {
            return null;
        }

        // Only the first level's name heads a level column; each member then contributes its own
        // level names.
        levelNames.add(dim.getLevels().get(0).getName());

        byte[] bytes = writeLineItemsAsCsvBytes(dms, dim.getName(), dim.getType(), levelNames);
        return bytes;
    }

    /**
     * Writes a header row and one row per member as UTF-8 CSV with comma separators and
     * double-quote quoting. ENTITY adds lei_txt and country_cd, TIME adds period_date and
     * period_type, and one column per level name closes the row.
     */
    private byte[] writeLineItemsAsCsvBytes(List<? extends DimensionMember> dms, String name, DimensionType dimType, List<String> levelNames) throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        CSVWriter writer = new CSVWriter(new PrintWriter(new OutputStreamWriter(baos, "utf-8")), ',', '"');

        List<String> row = new ArrayList<String>();
        row.add("li_key");
        row.add("contra");
        row.add("aggregation");
        row.add("format");
        row.add("formula");
        row.add("formula_cd");
        row.add("level_num");
        // Example: a TIME dimension with level "Months" is headed li_key, contra, aggregation,
        // format, formula, formula_cd, level_num, period_date, period_type, workgroups, Months.
        if (dimType == DimensionType.ENTITY) {
            row.add("lei_txt");
            row.add("country_cd");
        }
        if (dimType == DimensionType.TIME) {
            row.add("period_date");
            row.add("period_type");
        }
        row.add("workgroups");
        for (String levelName : levelNames) {
            row.add(levelName);
        }
        writer.writeNext(row.toArray(new String[row.size()]));

        // Looks up each member's period by id to write its end date and type.
        TimePeriodFinder tpFinder = new TimePeriodFinder();
        for (DimensionMember dm : dms) {
            row.clear();
            addStr(row, dm.getLiKey());
            addInt(row, dm.getContra());
            addInt(row, dm.getAggregationType().getCode());
            addStr(row, dm.getFormat());
            addStr(row, dm.getFormula());
            addInt(row, dm.getFormulaCode());
            addInt(row, dm.getLevelNum());
            if (dimType == DimensionType.ENTITY) {
                addStr(row, dm.getLegalEntityIdentifier());
                addStr(row, dm.getCountryCode());
            }
            if (dimType == DimensionType.TIME) {
                String tpid = dm.getTimePeriodId();
                TimePeriod tp = tpFinder.getTimePeriodById(tpid);
                addDate(row, tp.getEndDate());
                addStr(row, tp.getType());
            }
            // Workgroup names are joined into one cell; a null collection writes an empty cell.
            addStr(row, (dm.getWorkgroupNames() == null ? "" : Utils.toLists(dm.getWorkgroupNames())));
            for (String member : dm.getLevelNames()) {
                addStr(row, member);
            }
            writer.writeNext(row.toArray(new String[row.size()]));
        }

        // Closing flushes the writer chain into the byte buffer; reading the buffer before that
        // could miss buffered text.
        writer.close();
        return baos.toByteArray();
    }

    /**
     * Nulls become empty cells so every row keeps the header's column count.
     */
    private static void addStr(List<String> row, String s)
    {
        if (s == null) {
            s = "";
        }
        row.add(s);
    }

    private void addInt(List<String> row, int value)
    {
        row.add(Integer.toString(value));
    }

    private void addDate(List<String> row, Date endDate)
    {
        // DateHelper formats the date, and its text passes through addStr so a null becomes an
        // empty cell.
        String s = DateHelper.dateToString(endDate);
        addStr(row, s);
    }

    //////////////////////////////////////////////////////////////////////////
    // Dimension Category
    //////////////////////////////////////////////////////////////////////////

    @Override
    public List<DimensionCategory> listDimensionCategories()
    {
        // Same table as hierarchy categories, filtered on the DimensionCategory type code.
        String sql = "select * from category_definition c where object_type_cd = ?";
        List<DimensionCategory> list = jdbcTemplate.query(sql, new DimensionCategoryMapper(), ObjectType.DimensionCategory.getCode());
        return list;
    }

    @Override
    public DimensionCategory createDimensionCategory(DimensionCategory dimCat)
    {
        // A blank name is rejected before any stamping or insert.
        validate(dimCat);
        String user = RiskSessionHolder.getSession().getUser().getName();
        dimCat.setCreatedByUser(user);
        dimCat.setUpdatedByUser(user);
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        dimCat.setCreatedTimestamp(timestamp);
        dimCat.setUpdatedTimestamp(timestamp);

        // The object type code is a literal in the SQL; the other values come from the bean's
        // getters.
        String sql = "INSERT INTO category_definition (category_definition_nm, object_type_cd, created_user_id, created_dttm, updated_user_id, updated_dttm) VALUES (:name, '" + ObjectType.DimensionCategory.getCode() + "', :createdByUser, :createdTimestamp, :updatedByUser, :updatedTimestamp)";
        SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(dimCat);
        KeyHolder keyHolder = new GeneratedKeyHolder();
        try {
            namedParameterJdbcTemplate.update(sql, fileParameters, keyHolder, new String[] { "category_definition_sk" });
        }
        catch (DuplicateKeyException e) {
            throw new StressException("rest.category.duplicate.fmt.txt", dimCat.getName());
        }
        int key = ((Number) keyHolder.getKeys().get("category_definition_sk")).intValue();
        dimCat.setKey(key);
        // Returns a fresh read; getDimensionCategory throws if the row cannot be found.
        return getDimensionCategory(dimCat.getId());
    }

    @Override
    public DimensionCategory getDimensionCategory(int dimCatKey)
    {
        // DimensionCategoryMapper.getSql builds the select around the given condition;
        // queryForObject throws when no row matches.
        DimensionCategory category = jdbcTemplate.queryForObject(DimensionCategoryMapper.getSql("category_definition_sk = ?"), new Object[] { dimCatKey }, new DimensionCategoryMapper());
        return category;
    }

    @Override
    @Transactional(propagation = Propagation.SUPPORTS)
    public DimensionCategory getDimensionCategoryByNameCaseInsensitive(String catName)
    {
        DimensionCategory category = null;
        try {
            // Null on no match, several matches or any data access failure.
            category = jdbcTemplate.queryForObject(DimensionCategoryMapper.getSql("upper(category_definition_nm) = upper(?)"), new Object[] { catName }, new DimensionCategoryMapper());
        }
        catch (DataAccessException e) {}

        return category;
    }

    @Override
    @Transactional
    @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
    public DimensionCategory updateDimensionCategory(DimensionCategory dimCat)
    {
        validate(dimCat);
        String user = RiskSessionHolder.getSession().getUser().getName();
        dimCat.setUpdatedByUser(user);
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        dimCat.setUpdatedTimestamp(timestamp);

        // Ownership is checked after validation and stamping; a package-owned category throws
        // before the update runs.
        int ownedCount = jdbcTemplate.queryForObject("select count(*) from owner_x_object where object_type_cd = '" + ObjectType.DimensionCategory.getCode() + "' and object_sk = " + dimCat.getKey(), Integer.class);
        if (ownedCount > 0) {
            throw new StressException("services.update.owned.by.package.txt");
        }

        // A duplicate name hits the unique constraint and is reported as on create.
        String sql = "UPDATE category_definition set category_definition_nm=:name, updated_user_id=:updatedByUser, updated_dttm=:updatedTimestamp where category_definition_sk=:Key";
        SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(dimCat);
        try {
            namedParameterJdbcTemplate.update(sql, fileParameters);
        }
        catch (DuplicateKeyException e) {
            throw new StressException("rest.category.duplicate.fmt.txt", dimCat.getName());
        }
        return getDimensionCategory(dimCat.getId());
    }

    private void validate(DimensionCategory dimCat)
    {
        // Names of only spaces count as missing; the name itself is not trimmed here.
        if (dimCat.getName() == null || dimCat.getName().trim().isEmpty()) {
            throw new StressValidationException("services.dimension.category.name.required.txt");
        }
    }

    @Override
    @Transactional
    @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
    public void deleteDimensionCategory(int dimCatKey, boolean cascade)
    {
        // A package-owned dimension category cannot be deleted, even with cascade.
        int ownedCount = jdbcTemplate.queryForObject("select count(*) from owner_x_object where object_type_cd = '" + ObjectType.DimensionCategory.getCode() + "' and object_sk = " + dimCatKey, Integer.class);
        if (ownedCount > 0) {
            throw new StressException("services.delete.owned.by.package.txt");
        }

        if (cascade) {
            // delete all dimensions for the category
            List<Integer> dimKeys = jdbcTemplate.queryForList("select dimension_definition_sk from dimension_definition where category_definition_sk = " + dimCatKey, Integer.class);

            if (!dimKeys.isEmpty()) {
                // deleteDimensions in turn deletes each dimension's hierarchies, so their checks
                // can abort the category delete.
                deleteDimensions(dimKeys);
            }
        }

        String sql = "delete from category_definition where category_definition_sk=?";
        jdbcTemplate.update(sql, new Object[] { dimCatKey });
    }


    //////////////////////////////////////////////////////////////////////////
    // Dimension
    //////////////////////////////////////////////////////////////////////////

    private Dimension getOrCreateDimension(String dimensionName, DimensionType code)
    {
        // Resolves a dimension for a new hierarchy: first one of the same type whose name matches
        // ignoring case; for any non-custom type, the lowest-key dimension of that type, so such
        // types share one dimension; otherwise a new dimension. Example: name "Regions" with
        // CUSTOM and no dimension of that name creates a custom dimension "Regions".
        DimensionMapper mapper = new DimensionMapper();
        List<Dimension> dims = jdbcTemplate.query(DimensionMapper.getSql("upper(dimension_nm) = upper(?) and dimension_cd = ?"), mapper, dimensionName, code.getCode());
        Dimension dim = (dims.size() > 0) ? dims.get(0) : null;

        if (dim == null && code != DimensionType.CUSTOM) {
            // min() returns one row holding NULL when no dimension has the type, hence the Integer
            // and the null check.
            Integer dimKey = jdbcTemplate.queryForObject("select min(dimension_definition_sk) from dimension_definition where dimension_cd = ?", Integer.class, code.getCode());
            if (dimKey != null) {
                dim = getDimension(dimKey);
            }
        }

        if (dim == null) {
            // The category is named after the type's toString and created if absent.
            String dimCatName = code.toString();
            List<DimensionCategory> dimCats = jdbcTemplate.query(DimensionCategoryMapper.getSql("upper(category_definition_nm) = upper(?)"), new DimensionCategoryMapper(), dimCatName);
            DimensionCategory dimCat = (dimCats.isEmpty()) ? createDimensionCategory(new DimensionCategory(dimCatName)) : dimCats.get(0);

            dim = new Dimension();
            // New ENTITY and TIME dimensions take a localized standard name instead of the
            // hierarchy name.
            if (code == DimensionType.ENTITY) {
                dimensionName = I18NResolver.getText("services.dimension.entity.txt");
            }
            else if (code == DimensionType.TIME) {
                dimensionName = I18NResolver.getText("services.dimension.time.txt");
            }
            dim.setName(dimensionName);
            dim.setType(code);
            dim.setCategoryKey(dimCat.getKey());
            dim = createDimension(dim);
        }

        return dim;
    }

    @Override
    @Transactional
    @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
    public Dimension createDimension(Dimension dim)
    {
        // Validation trims the name and checks the category, uniqueness and type rules before the
        // audit fields are set.
        validateDimension(dim, false);
        String user = RiskSessionHolder.getSession().getUser().getName();
        dim.setCreatedByUser(user);
        dim.setUpdatedByUser(user);
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        dim.setCreatedTimestamp(timestamp);
        dim.setUpdatedTimestamp(timestamp);

        String sql = "INSERT INTO dimension_definition             (dimension_nm, dimension_desc, dimension_cd, category_definition_sk, created_user_id, updated_user_id, created_dttm, " +
                                                                 "     updated_dttm,        cps_dimension_cd,    cps_dimension_id, cps_dimension_type_id) " +
                     "VALUES (:name,        :description,   :typeCode,    :categoryKey,           :createdByUser,  :updatedByUser,  :createdTimestamp, " +
                                                                 ":updatedTimestamp, :CPSDimensionCode,   :CPSDimensionId,  :CPSDimensionTypeId)";

        // Parameter names follow bean properties; the CPS ones keep their capitals because bean
        // introspection leaves names starting with two capitals unchanged.
        SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(dim);

        KeyHolder keyHolder = new GeneratedKeyHolder();
        namedParameterJdbcTemplate.update(sql, fileParameters, keyHolder, new String[] { "dimension_definition_sk" });
        int key = ((Number) keyHolder.getKeys().get("dimension_definition_sk")).intValue();
        // The returned dimension is reread with its members in one level.
        dim = getDimension(key);
        return dim;
    }

    private void validateDimension(Dimension dim, boolean isUpdate) throws StressException
    {
        // Get dimension name
        String dimName = dim.getName();
        // Blank names are rejected; the trimmed name is written back to the object.
        if (dimName == null || dimName.trim().isEmpty()) {
            throw new StressException("services.dimension.name.required.txt");
        }

        dimName = dimName.trim();
        dim.setName(dimName);

        // Check that category exists
        int catCount = jdbcTemplate.queryForObject("select count(*) from category_definition where category_definition_sk = ? and object_type_cd = ?", Integer.class, dim.getCategoryKey(), ObjectType.DimensionCategory.getCode());
        // The category must exist with the DimensionCategory type.
        if (catCount != 1) {
            throw new StressValidationException("services.dimension.fail.require.category.txt");
        }

        // Check all dimension package modifications
        if (isUpdate) {
            // Ownership is looked up with the dimension key as object_sk, under the Dimension
            // object type.
            List<String> packName = jdbcTemplate.queryForList("select tpd.taxonomy_package_nm from owner_x_object oxo join taxonomy_package_def tpd on tpd.taxonomy_package_def_sk = oxo.owner_sk where oxo.owner_type_cd = ? and oxo.object_type_cd = ? and oxo.object_sk = ?",
                                                              String.class,
                                                              ObjectType.Package.getCode(),
                                                              ObjectType.Dimension.getCode(),
                                                              dim.getKey());
            // Same owner rule as for hierarchies: the counts must match, and a single owner label
            // must end with " - " plus the package name.
            if (packName.size() != dim.getTaxonomyPackageOwners().size() || (packName.size() == 1 && !dim.getTaxonomyPackageOwners().iterator().next().endsWith(" - " + packName.get(0)))) {
                throw new StressValidationException("services.dimension.fail.no_mod.package.txt");
            }
        }

        // Check that dimension name is unique
        String sql = DimensionMapper.getSql("dimension_nm = ? and not dimension_definition_sk = ?");
        // The comparison is exact-case, unlike the case-insensitive name checks for hierarchies;
        // the own key is excluded so an update does not conflict with itself.
        DimensionMapper mapper = new DimensionMapper();
        List<Dimension> dimConflicts = jdbcTemplate.query(sql, mapper, dimName, dim.getKey());
        if (!dimConflicts.isEmpty()) {
            throw new StressException("services.dimension.already.exists.fmt.txt", dim.getName());
        }

        // Check the dimension type and its restrictions for scenario and measure dimensions
        if (dim.getType() == null) {
            throw new StressException("services.dimension.type.required.txt");
        }

        // An id of 0 is treated as a create.
        if (dim.getId() == 0) {
            if (dim.getType() == DimensionType.SCENARIO) {
                throw new StressException("services.dimension.fail.scenario.create.txt");
            }
            if (dim.getType() == DimensionType.MEASURE) {
                throw new StressException("services.dimension.fail.measure.create.txt");
            }
        }
        else {
            // On update the stored type is compared: moving a dimension to or from SCENARIO or
            // MEASURE is refused, other type changes pass. Example: CUSTOM to ENTITY passes;
            // MEASURE to CUSTOM throws.
            DimensionType origType = DimensionType.valueOfCode(jdbcTemplate.queryForObject("select dimension_cd from dimension_definition where dimension_definition_sk = ?", Integer.class, dim.getId()));
            if (dim.getType() != origType) {
                if (dim.getType() == DimensionType.SCENARIO) {
                    throw new StressException("services.dimension.fail.scenario.update.to.txt");
                }

                if (origType == DimensionType.SCENARIO) {
                    throw new StressException("services.dimension.fail.scenario.update.from.txt");
                }

                if (dim.getType() == DimensionType.MEASURE) {
                    throw new StressException("services.dimension.fail.measure.update.to.txt");
                }

                if (origType == DimensionType.MEASURE) {
                    throw new StressException("services.dimension.fail.measure.update.from.txt");
                }
            }
        }
    }

    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public List<Dimension> listDimensionsWithDetails()
    {
        DimensionMapper mapper = new DimensionMapper();
        // Every dimension with all its members in one level each.
        List<Dimension> dims = jdbcTemplate.query(DimensionMapper.getSql(), mapper);
        loadDimensionMembers(dims, true);
        return dims;
    }

    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public List<Dimension> listDimensions()
    {
        DimensionMapper mapper = new DimensionMapper();
        // Rows only; levels and members are not loaded.
        List<Dimension> dims = jdbcTemplate.query(DimensionMapper.getSql(), mapper);
        return dims;
    }

    @Override
    public Dimension getDimension(int dimKey)
    {
        // Single-level view: all members under one localized level.
        return getDimension(dimKey, true);
    }

    @Override
    public Dimension getDimension(int dimKey, boolean singleLevel)
    {
        // Throws when the key is unknown, then loads members in one level or in real levels.
        Dimension dim = jdbcTemplate.queryForObject(DimensionMapper.getSql(dimKey), new DimensionMapper());
        loadDimensionMembers(Utils.toList(dim), singleLevel);
        return dim;
    }

    @Override
    @Transactional(propagation = Propagation.SUPPORTS, readOnly = true)
    public List<Dimension> listDimensions(Collection<Integer> dimKeys)
    {
        // Members of all dimensions load in one query, one level per dimension.
        List<Dimension> dims = jdbcTemplate.query(DimensionMapper.getSql(dimKeys), new DimensionMapper());
        loadDimensionMembers(dims, true);
        return dims;
    }

    @Override
    @Transactional(propagation = Propagation.SUPPORTS)
    public Dimension getDimensionByNameCaseInsensitive(String name, boolean singleLevel)
    {
        Dimension dim = null;
        try {
            // Any data access failure, including no match, several matches and errors while
            // loading members, yields null.
            dim = jdbcTemplate.queryForObject(DimensionMapper.getSql("upper(dimension_nm) = upper(?)"), new Object[] { name }, new DimensionMapper());
            loadDimensionMembers(Utils.toList(dim), singleLevel);
        }
        catch (DataAccessException e) {}

        return dim;
    }

    @Override
    @Transactional(propagation = Propagation.SUPPORTS)
    public List<Dimension> listDimensionsByCategory(int dimensionCategoryId)
    {
        // Rows only, without members.
        return jdbcTemplate.query(DimensionMapper.getSqlByCategoryId(dimensionCategoryId), new DimensionMapper());
    }

    @Override
    public Dimension getDimensionWithLiKey(String liKey)
    {
        // Matches the member li key ignoring case; a key found twice, in one dimension or two,
        // gives null.
        List<Integer> dimKeys = jdbcTemplate.queryForList("select dimension_definition_sk from dimension_member where upper(li_key)=upper(?)", Integer.class, liKey);
        if (dimKeys.size() == 1) {
            return getDimension(dimKeys.get(0));
        }
        return null;
    }

    @Override
    @Transactional
    @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
    public Dimension updateDimension(Dimension dim)
    {
        // Ownership is checked before validation, so a package-owned dimension throws at once.
        int ownedCount = jdbcTemplate.queryForObject("select count(*) from owner_x_object where object_type_cd = '" + ObjectType.Dimension.getCode() + "' and  object_sk = " + dim.getId(), Integer.class);
        if (ownedCount > 0) {
            throw new StressException("services.update.owned.by.package.txt");
        }

        validateDimension(dim, true); // name, uniqueness and other validations

        dim.setUpdatedByUser(RiskSessionHolder.getSession().getUser().getName());
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        dim.setUpdatedTimestamp(timestamp);

        // :key and the capitalized CPS names are read through bean properties.
        String sql = "UPDATE dimension_definition set dimension_nm=:name, category_definition_sk=:categoryKey, dimension_desc=:description, dimension_cd=:typeCode, updated_user_id=:updatedByUser, updated_dttm=:updatedTimestamp, cps_dimension_cd=:CPSDimensionCode, cps_dimension_id=:CPSDimensionId, cps_dimension_type_id=:CPSDimensionTypeId where dimension_definition_sk=:key";
        SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(dim);
        namedParameterJdbcTemplate.update(sql, fileParameters);
        return getDimension(dim.getId());
    }

    @Override
    @Transactional
    @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
    public void deleteDimension(int dimKey)
    {
        // A single key goes through the bulk path.
        deleteDimensions(Utils.toList(dimKey));
    }

    @Override
    @Transactional
    @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
    public void deleteDimensions(List<Integer> dimKeys)
    {
        // Locked projects and package ownership are checked before anything is removed.
        validateDimensionUpdate(dimKeys, "services.dimension.not.allow.delete.on.locked.fmt.txt", "services.delete.owned.by.package.txt");

        // Scenario and measure dimensions are system objects; any of them among the keys aborts
        // the batch.
        int count = jdbcTemplate.queryForObject("select count(*) from dimension_definition where " + Utils.toLists("dimension_definition_sk", dimKeys) + " and dimension_cd IN " + Utils.toLists(Arrays.asList(DimensionType.SCENARIO.getCode(), DimensionType.MEASURE.getCode()), Parens), Integer.class);
        if (count > 0) {
            throw new StressException("services.dimension.fail.scenario.or.measure.delete.txt");
        }

        List<Integer> hierKeys = jdbcTemplate.queryForList("select hierarchy_definition_sk from hierarchy_definition where " + Utils.toLists("dimension_definition_sk", dimKeys), Integer.class);
        if (!hierKeys.isEmpty()) {
            // Hierarchies are deleted through deleteHierarchies, whose checks may still abort the
            // whole delete.
            deleteHierarchies(hierKeys);
        }

        String keysStr = Utils.toLists("dimension_definition_sk", dimKeys);

        String sql = "DELETE FROM dimension_definition WHERE " + keysStr;
        jdbcTemplate.update(sql);

        keysStr = Utils.toLists("object_sk", dimKeys);

        // The dimension's level names in object_level go with it.
        jdbcTemplate.update("delete from object_level where object_type_cd = '" + ObjectType.Dimension.getCode() + "' and " + keysStr);
    }

    private void validateDimensionUpdate(List<Integer> dimKeys, String lockedMsgKey, String packageMsgKey)
    {
        // A dimension counts as in a locked project when any of its hierarchies sits on an axis of
        // a template used by that project's sheets.
        String lockedProjects = ConfigService.configService.getLockedProjects("select project_definition_sk from sheet_definition where sheet_template_sk in (select sta.sheet_template_sk from sheet_template_axis sta join hierarchy_definition hd on sta.hierarchy_definition_sk = hd.hierarchy_definition_sk and " + Utils.toLists("dimension_definition_sk", dimKeys) + ")");

        if (!lockedProjects.isEmpty()) {
            throw new StressException(lockedMsgKey, lockedProjects);
        }

        int ownedCount = jdbcTemplate.queryForObject("select count(*) from owner_x_object where object_type_cd = '" + ObjectType.Dimension .getCode() + "' and " + Utils.toLists("object_sk", dimKeys), Integer.class);

        if (ownedCount > 0) {
            throw new StressException(packageMsgKey);
        }
    }

    //////////////////////////////////////////////////////////////////////////
    // Dimension Member
    //////////////////////////////////////////////////////////////////////////

    @Override
    @Transactional(rollbackFor = Exception.class)
    @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
    public Dimension importDimensionMembers(Dimension dim, InputStream in) throws StressValidationException, IOException
    {
        // The whole dimension is replaced from the file: members missing from it are deleted, and
        // the dimension is reloaded before it is returned.
        List<DimensionMember> incomingItems = importDimensionMembersIntoMemory(dim, in);
        return importDimensionMembers(dim, incomingItems, true, true);
    }
    
    @Override
    public List<DimensionMember> importDimensionMembersIntoMemory(Dimension dim, InputStream in) throws IOException
    {
        // Parses the stream, then the validator checks rows against the dimension's key and type;
        // nothing is written.
        FileResultSet rs = FileLoader.getResultSet(in);

        DimensionMemberValidator validator = new DimensionMemberValidator(jdbcTemplate, dim);
        List<DimensionMember> incomingItems = validator.validate(dim.getKey(), dim.getType(), true, rs);
        return incomingItems;
    }

    /**
     * Diffs incoming members against the members already loaded on dim by li key, so dim's levels
     * must hold its current members. Example: existing {A, B}, incoming {B, C}, deleteMissing
     * true: A is deleted, C created, and B gets its stored id and a new detail row.
     */
    @Override
    public Dimension importDimensionMembers(Dimension dim, List<? extends DimensionMember> incomingItems, boolean deleteMissing, boolean reload)
    {
        Map<String, DimensionMember> incomingLiKeyToItem = new HashMap<String, DimensionMember>();

        for (DimensionMember item : incomingItems) {
            incomingLiKeyToItem.put(item.getLiKey(), item);
        }

        Map<String, DimensionMember> existingLiKeysToItem = new HashMap<String, DimensionMember>();
        if (dim.getLevels() != null) {
            for (DimensionLevel level : dim.getLevels()) {
                for (DimensionMember item : level.getMembers()) {
                    existingLiKeysToItem.put(item.getLiKey(), item);
                }
            }
        }

        HashSet<String> liKeysToDelete = new HashSet<String>();
        // Stored keys missing from the incoming list; they are only removed when deleteMissing is
        // true.
        liKeysToDelete = new HashSet<String>(existingLiKeysToItem.keySet());
        liKeysToDelete.removeAll(incomingLiKeyToItem.keySet());

        if (deleteMissing && liKeysToDelete.size() > 0) {
            deleteDimensionMembersByLiKey(dim.getKey(), liKeysToDelete);
        }

        List<DimensionMember> lineItemsToCreate = new ArrayList<DimensionMember>();
        for (String liKey: incomingLiKeyToItem.keySet()) {
            if (!existingLiKeysToItem.keySet().contains(liKey)) {
                lineItemsToCreate.add(incomingLiKeyToItem.get(liKey));
            }
            else {
                // The stored id lets the detail row written later refer to the existing member.
                incomingLiKeyToItem.get(liKey).setId(existingLiKeysToItem.get(liKey).getId()); // set ID for formula updates if applicable
            }
        }

        if (lineItemsToCreate.size() > 0) {
            // createDimensionMembers also writes their detail rows, so they leave the map to avoid
            // a second detail insert below.
            createDimensionMembers(dim, lineItemsToCreate);
            for (DimensionMember dm : lineItemsToCreate) {
                incomingLiKeyToItem.remove(dm.getLiKey());
            }
        }

        if (!reload) {
            // Without a reload the caller keeps using the incoming objects, so each gets its
            // dimension_member key from the table by li key; the lookup is not limited to this
            // dimension, and for a key found more than once the last row wins.
            Map<String, DimensionMember> likeyToHLI = new HashMap<String, DimensionMember>();
            for (DimensionMember dm : lineItemsToCreate) {
                likeyToHLI.put(dm.getLiKey(), dm);
            }
            for (DimensionMember dm : incomingLiKeyToItem.values()) {
                likeyToHLI.put(dm.getLiKey(), dm);
            }
            if (!likeyToHLI.isEmpty()) {
                String sql = "select li_key, dimension_member_sk from dimension_member where " + Utils.toLists("li_key", likeyToHLI.keySet(), Quote);
                jdbcTemplate.query(sql, new RowCallbackHandler() {
                    @Override
                    public void processRow(ResultSet rs) throws SQLException
                    {
                        String liKey = rs.getString(1);
                        int dimMemberKey = rs.getInt(2);
                        likeyToHLI.get(liKey).setKey(dimMemberKey);
                    }
                });
            }
        }

        if (incomingLiKeyToItem.size() > 0) {
            // update
            addDimensionMemberDetails(dim, incomingLiKeyToItem.values());
        }
        // Reload rebuilds the levels from the database in single-level form, replacing the
        // in-memory view.
        if (reload) {
            dim.getLevelNames().clear();
            dim.getLevels().clear();
            loadDimensionMembers(Utils.toList(dim), true);
        }

        return dim;
    }

    /**
     * Fills dims with their members. With singleLevel every member goes in one level labelled with
     * a localized text and gets its own name as level name; otherwise levels come from
     * object_level and members are placed by level number.
     */
    private void loadDimensionMembers(List<Dimension> dims, boolean singleLevel)
    {
        if (dims == null || dims.isEmpty()) {
            return;
        }

        if (!singleLevel) {
            getLevels(dims, null, ObjectType.Dimension);
        }

        String levelNameLabel = I18NResolver.getText("services.dimension.members.txt");

        Map<Integer, Dimension> dimMap = new HashMap<Integer, Dimension>();
        for (Dimension dim : dims) {
            dimMap.put(dim.getKey(), dim);

            if (!singleLevel) {
                List<DimensionLevel> levels = dim.getLevels();

                for (String levelName : dim.getLevelNames()) {
                    levels.add(new DimensionLevel(levelName));
                }
            }
        }

        String fullWhereClause = AccessControlService.accessControlService.getVisibilityWhereClause(null, "dm.dimension_member_sk", ObjectType.DimensionMember);

        // The CTE chooses members of these dimensions; visibility applies, and ordering by level,
        // name and key keeps each level's members sorted.
        String sql = DimensionMemberMapper.withDimensionMemberResolved(dims) + " SELECT * " +
                     " FROM dimension_member_resolved dm" +
                     " WHERE " + fullWhereClause +
                     " ORDER BY level_no, member_nm, dimension_member_sk";
        List<DimensionMember> dms = jdbcTemplate.query(sql, new DimensionMemberMapper(), new Date());

        for (DimensionMember dm : dms) {
            Dimension dim = dimMap.get(dm.getDimensionKey());
            List<DimensionLevel> levels = dim.getLevels();

            if (!singleLevel) {
                // Adds placeholder levels until the member's level exists; each placeholder is
                // named "Level " followed by the member's level number.
                while ((dm.getLevelNum() - 1) >= levels.size()) {
                    levels.add(new DimensionLevel("Level " + dm.getLevelNum()));
                }

                // Level 1, and 0 or less, map to index 0; level n otherwise maps to n - 1.
                int levelToGet = dm.getLevelNum() > 1 ? (dm.getLevelNum() - 1) : 0; // 1-based level number to list index
                levels.get(levelToGet).getMembers().add(dm);
            }
            else {
                // The single labelled level is created on the first member, so a dimension with no
                // members gets no level.
                if (levels.isEmpty()) {
                    dim.addLevelName(levelNameLabel);
                    levels.add(new DimensionLevel(levelNameLabel));
                }
                dim.getLevels().get(0).getMembers().add(dm);
                dm.getLevelNames().add(dm.getName());
            }
        }

        if (!dms.isEmpty()) {
            // Workgroup names load by li key for all members at once.
            initWorkgroupNames(dms, "select dimension_member_sk from dimension_member where " + Utils.toLists("li_key", dms, "LiKey", Quote));
        }
    }

    /**
     * Inserts bare member rows, reads back their generated keys by li key, then writes detail rows
     * and workgroup memberships.
     */
    private void createDimensionMembers(final Dimension dim, final List<DimensionMember> dms)
    {
        String sql = "INSERT INTO dimension_member (dimension_definition_sk,li_key) VALUES (?,?)";
        final Map<String, DimensionMember> dmsMap = new HashMap<String,DimensionMember>();

        jdbcTemplate.batchUpdate(sql,
                                 new BatchPreparedStatementSetter() {
                                     public void setValues(PreparedStatement ps, int index) throws SQLException
                                     {
                                         DimensionMember item = dms.get(index);

                                         int i = 1;
                                         ps.setInt(i++, dim.getKey());
                                         ps.setString(i++, item.getLiKey());

                                         // The map is filled while the batch binds values, so it
                                         // is complete before the key lookup below uses it.
                                         dmsMap.put(item.getLiKey(), item);
                                     }

                                     public int getBatchSize()
                                     {
                                         return dms.size();
                                     }
                                 });

        // Rows are matched back to the inserted members by li key.
        sql = "SELECT li_key, dimension_member_sk FROM dimension_member dm WHERE " +  Utils.toLists("li_key", dms, "LiKey", Quote) +  " ORDER BY li_key";
        jdbcTemplate.query(sql, new RowCallbackHandler() { public void processRow(ResultSet rs) throws SQLException  {
            String liKey = rs.getString(1);
            int dimMemberKey = rs.getInt(2);

            dmsMap.get(liKey).setKey(dimMemberKey);
        }});

        // Detail rows follow, now that members carry their keys.
        addDimensionMemberDetails(dim, dms);
    }

    @Override
    public void updateDimensionMembersCPS(Dimension dm, Collection<DimensionMember> dms)
    {
        // A new detail row for each member comes first; the CPS columns are then overwritten on
        // every detail row with that li key, and afterwards on line items.
        addDimensionMemberDetails(dm, dms);

        String hliSql = "UPDATE dimension_member_detail set cps_member_id = ?, cps_member_cd = ? where li_key = ?";

        // The iterator is consumed one item per setValues call, in index order.
        final Iterator<DimensionMember> it2 = dms.iterator();

        jdbcTemplate.batchUpdate(hliSql, new BatchPreparedStatementSetter() {
        public void setValues(PreparedStatement ps, int index) throws SQLException
        {
        DimensionMember item = it2.next();

        int i = 1;
        ps.setString(i++, item.getCPSMemberId());
        ps.setString(i++, item.getCPSMemberCode());
        ps.setString(i++, item.getLiKey());
        }

        public int getBatchSize()
        {
        return dms.size();
        }
        });
        updateHierarchyLineItemsCPS(dm, dms);
    }

    public void updateHierarchyLineItemsCPS(Dimension dm, Collection<DimensionMember> dms)
    {
        // Updates every line item with the li key in any hierarchy.
        String hliSql = "UPDATE hierarchy_line_item set cps_member_id = ?, cps_member_cd = ? where li_key = ?";
        final Iterator<DimensionMember> it2 = dms.iterator();
        jdbcTemplate.batchUpdate(hliSql, new BatchPreparedStatementSetter() {
        public void setValues(PreparedStatement ps, int index) throws SQLException
        {
        DimensionMember item = it2.next();

        int i = 1;
        ps.setString(i++, item.getCPSMemberId());
        ps.setString(i++, item.getCPSMemberCode());
        ps.setString(i++, item.getLiKey());
        }

        public int getBatchSize()
        {
        return dms.size();
        }
        });
    }

    /**
     * Inserts a new detail row for each member rather than updating one, all stamped with the
     * session user and one timestamp; workgroup memberships are then replaced.
     */
    private void addDimensionMemberDetails(final Dimension dim, final Collection<? extends DimensionMember> dms)
    {
        // Add the member definition
        String user = RiskSessionHolder.getSession().getUser().getName();
        Timestamp currentTimestamp = new Timestamp(System.currentTimeMillis());
        final Iterator<? extends DimensionMember> it = dms.iterator();
        
        String sql = "INSERT INTO dimension_member_detail (dimension_member_sk,li_key,member_nm,contra_flg,aggregation_cd,format_cd,formula_txt,formula_cd,period_id,lei_txt,country_cd,created_user_id,created_dttm,cps_member_cd,cps_member_id,level_no) " +
                     "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        jdbcTemplate.batchUpdate(sql, new BatchPreparedStatementSetter() {
            public void setValues(PreparedStatement ps, int index) throws SQLException
            {
                DimensionMember item = it.next();
                int i = 1;

                // dimension_member_sk is bound from getId(); importDimensionMembers copies stored
                // ids onto existing members for this.
                ps.setInt(i++, item.getId());
                ps.setString(i++, item.getLiKey());
                ps.setString(i++, item.getName());
                ps.setInt(i++, item.getContra());
                ps.setInt(i++, item.getAggregationType().getCode());
                ps.setString(i++, item.getFormat());
                ps.setString(i++, item.getFormula());
                ps.setInt(i++, item.getFormulaCode());
                ps.setString(i++, item.getTimePeriodId());
                ps.setString(i++, item.getLegalEntityIdentifier());
                ps.setString(i++, item.getCountryCode());
                ps.setString(i++, user);
                ps.setTimestamp(i++, currentTimestamp);
                ps.setString(i++, item.getCPSMemberCode());
                ps.setString(i++, item.getCPSMemberId());
                ps.setInt(i++, item.getLevelNum());
            }
            public int getBatchSize()
            {
                return dms.size();
            }
        });
        // Replaces memberships for the same members.
        insertWorkgroupMemberships(dms);
    }

    /**
     * Removes dimension members of one dimension by li key, together with their line items in
     * every hierarchy and the sheet axis members using them.
     */
    private void deleteDimensionMembersByLiKey(int dimKey, Set<String> liKeys)
    {
        // hierKey 0 removes the line items from all hierarchies.
        deleteHierarchyLineItemsByLiKey(0, liKeys);

        final List<String> deleteLiKeys = new ArrayList<String>(liKeys);

        String subquery = "SELECT dimension_member_sk" +
                " FROM dimension_member" +
                " WHERE " + Utils.toLists("li_key", liKeys, Quote) +
                " AND dimension_definition_sk = " + dimKey;
        // Must come before the member delete: the subquery reads dimension_member, which would no
        // longer hold the rows afterwards.
        AccessControlService.accessControlService.deleteObjectWorkgroups(ObjectType.DimensionMember, subquery);

        // The dimension key is concatenated and the li key bound per batch entry.
        String sql = "delete from dimension_member where li_key=? AND dimension_definition_sk = " + dimKey;

        jdbcTemplate.batchUpdate(sql, new BatchPreparedStatementSetter() {
            public void setValues(PreparedStatement ps, int index) throws SQLException
            {
                ps.setString(1, deleteLiKeys.get(index));
            }

            public int getBatchSize()
            {
                return deleteLiKeys.size();
            }
        });
    }
}
