/*
 * Stores and validates data load maps, each a named list of variables that ties source file
 * columns to dimensions, hierarchies, levels or measure members. Reads go through
 * DataLoadMapMapper for the map rows and then addVariables. Its VariableMapper attaches each
 * variable row to its parent map and resolves measure mappings to line item keys. Create and
 * update require the Admin capability and compare map names without regard to case. They also run
 * an uploaded variable file through readAndValidateVariables, which gathers every problem and
 * throws them together before writeVariableTable inserts anything. Dimension and hierarchy lookups
 * go through HierarchyService and are cached for one query or one upload.
 */
package com.ralnoro.stress.rest.services;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.ralnoro.risk.common.util.SasUtils;
import com.ralnoro.stress.config.bean.Dimension;
import com.ralnoro.stress.config.bean.Dimension.DimensionType;
import com.ralnoro.stress.config.bean.DimensionLevel;
import com.ralnoro.stress.config.bean.DimensionMember;
import com.ralnoro.stress.config.bean.Hierarchy;
import com.ralnoro.stress.config.bean.HierarchyDetail;
import com.ralnoro.stress.config.bean.HierarchyLineItem;
import com.ralnoro.stress.config.bean.TimePeriod;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.exception.StressValidationException;
import com.ralnoro.stress.jdbc.FileLoader;
import com.ralnoro.stress.jdbc.FileLoader.FileResultSet;
import com.ralnoro.stress.nls.I18NMessage;
import com.ralnoro.stress.process.bean.AccessCapability;
import com.ralnoro.stress.rest.reps.DataLoadMap;
import com.ralnoro.stress.rest.reps.DataLoadMapVariable;
import com.ralnoro.stress.rest.reps.DataLoadMapVariable.DataType;
import com.ralnoro.stress.rest.services.DataLoadService.DataLoadColumn;
import com.ralnoro.stress.util.CaseInsensitiveSet;
import com.ralnoro.stress.util.MessageLoggingArrayList;
import com.ralnoro.stress.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring-wired service whose two JDBC templates are built on one data source. The static field
 * lets callers without injection reach an instance.
 */
public class DataLoadMapService extends BaseService implements IDataLoadMapService {

    private static final Log logger = LogFactory.getLog(DataLoadMapService.class);

    private JdbcTemplate jdbcTemplate;
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;
    /**
     * Every constructor call overwrites this, so with more than one instance it points at the last
     * one built.
     */
    public static DataLoadMapService dataLoadMapService; // Static pointer back to ourself for tiny convenience.

    /**
     * Header names expected in an uploaded variable file. The first four are always required. The
     * three hierarchy columns come as a group. The separator column is allowed only together with
     * them.
     */
    private static final String COLUMN_SOURCE_VAR_NAME = "source_var_nm";
    private static final String COLUMN_DATA_TYPE = "data_type";
    private static final String COLUMN_TARGET_DIMENSION_NAME = "target_dimension_nm";
    private static final String COLUMN_MAPPING = "mapping";
    public static final String COLUMN_TARGET_HIER_NAME = "target_hier_nm";
    private static final String COLUMN_TARGET_HIER_VERSION = "target_hier_version";
    private static final String COLUMN_TARGET_HIER_LEVEL_NAME = "level_nm";
    private static final String COLUMN_SEPARATOR_CHARACTER = "separator_character";

    /**
     * Both templates wrap the same data source: the plain one for positional parameters and the
     * named one for bean-driven inserts with generated keys.
     */
    @Autowired
    public DataLoadMapService(AtomikosNonXADataSourceBean dataSource) {
        this.jdbcTemplate = new JdbcTemplate(dataSource);
        this.namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);

        dataLoadMapService = this; // Set static instance.
    }

    @Override
    @Transactional(propagation = Propagation.SUPPORTS)
    public DataLoadMap getDataLoadMapByName(String name) {
        // Matches the name without regard to case. Returns null both when no map matches and when
        // more than one does, so callers cannot tell those cases apart. Variables are attached
        // before the size check.
        String sql = "select * from data_load_map where lower(map_nm) = lower(?)";
        List<DataLoadMap> maps = jdbcTemplate.query(sql, new DataLoadMapMapper(), name);
        addVariables(maps);
        if (maps.size() == 1) {
            return maps.get(0);
        }
        return null;
    }

    @Override
    @Transactional(propagation = Propagation.SUPPORTS)
    public List<DataLoadMap> listDataLoadMaps() {
        // Reads every map row, then loads the variables of all maps in one further query rather
        // than one query per map.
        String sql = "select * from data_load_map";
        List<DataLoadMap> maps = jdbcTemplate.query(sql, new DataLoadMapMapper());
        addVariables(maps);
        return maps;
    }

    /**
     * Fills each map's variable list in place. A null or empty input returns before any SQL is
     * issued.
     */
    private void addVariables(List<DataLoadMap> maps) {
        if (maps == null || maps.size() == 0) {
            return;
        }
        // Maps are indexed by id so VariableMapper can hand each variable row to its owner. Rows
        // are sorted by map and order_no, so each list ends up in stored order. The query's
        // returned list is discarded because the mapper works by side effect.
        Map<Integer, DataLoadMap> idToMap = new HashMap<Integer, DataLoadMap>();

        for (DataLoadMap map : maps) {
            idToMap.put(map.getId(), map);
        }
        // @formatter:off
        String sql = "select var.*, hier.hierarchy_nm, hier.hierarchy_version_txt "
                + " from data_load_map_variable var "
                + " left join hierarchy_definition hier on var.hierarchy_definition_sk=hier.hierarchy_definition_sk "
                + " where " + Utils.toLists("var.data_load_map_sk", idToMap.keySet())
                + " order by var.data_load_map_sk, var.order_no";
        // @formatter:on

        jdbcTemplate.query(sql, new VariableMapper(idToMap));
    }

    /**
     * Row mapper used for its side effects: each row becomes a variable that is added to its
     * parent map, and mapRow itself returns null. Dimension and hierarchy detail lookups are
     * cached in the two maps for the life of one query. Many variables on the same dimension
     * therefore cost one service call.
     */
    private class VariableMapper implements org.springframework.jdbc.core.RowMapper<DataLoadMapVariable> {

        private Map<Integer, DataLoadMap> idToMap;
        private Map<Integer, Dimension> dimIdToDim = new HashMap<Integer, Dimension>();
        private Map<Integer, HierarchyDetail> hierIdToHierDetail = new HashMap<Integer, HierarchyDetail>();

        public VariableMapper(Map<Integer, DataLoadMap> idToMap) {
            this.idToMap = idToMap;
        }

        @Override
        public DataLoadMapVariable mapRow(ResultSet rs, int rowNum) throws SQLException {
            DataLoadMapVariable var = new DataLoadMapVariable();

            // Add the variable to the map we belong to.
            int id = rs.getInt("data_load_map_sk");
            // A row whose map id is not in the index is still built but attached to no map.
            DataLoadMap map = idToMap.get(id);
            if (map != null) {
                map.getVariables().add(var);
            }

            var.setDataLoadMapId(id);
            var.setOrderNum(rs.getInt("order_no"));
            var.setSourceVariableName(rs.getString("variable_nm"));

            // Enum valueOf is case-sensitive and throws when the stored text is not an exact
            // constant name.
            DataType dataType = DataType.valueOf(rs.getString("data_type_val"));
            var.setDataType(dataType); // Set first to handle measure hierarchy path check on mapping below.

            var.setMemberSeparatorChar(rs.getString("member_separator_char_val"));

            // getInt returns 0 for SQL NULL, so wasNull is checked right after it to turn the key
            // back into null. The hierarchy key below is handled the same way.
            Integer dimId = rs.getInt("dimension_definition_sk");
            Dimension dim = null;
            String dimName = null;

            if (rs.wasNull()) {
                dimId = null;
            } else {
                dim = dimIdToDim.get(dimId);
                if (dim == null) {
                    dim = HierarchyService.hierarchyService.getDimension(dimId);
                    dimIdToDim.put(dimId, dim);
                }
                var.dim = dim; // Set the backward reference used later in this query loop.

                dimName = dim.getName();
            }
            var.setDimId(dimId);
            var.setDimName(dimName);

            var.setMapping(rs.getString("mapping_val"));

            Integer hierId = rs.getInt("hierarchy_definition_sk");
            if (rs.wasNull()) {
                hierId = null;
            }
            // Hierarchy name and version come from the left join, so they are null when the
            // variable has no hierarchy key.
            var.setHierId(hierId);
            var.setHierarchyName(rs.getString("hierarchy_nm"));
            var.setHierarchyVersion(rs.getString("hierarchy_version_txt"));

            var.setLevelName(rs.getString("level_nm"));

            // With the DB populated, we need to sanitize the Measure member, convert when necessary into an LIKEY value.
            if (dataType == DataType.Measure) {
                // Without a hierarchy the mapping is a plain member name, searched over every
                // level of the dimension. With one, it is a separator-delimited path walked from
                // the root. Passing null for errors means a bad stored path only leaves the
                // measure key unset instead of failing the read.
                if (hierId == null) {
                    DimensionMember foundMember = findMemberByName(dim, var.getMapping());
                    if (foundMember != null) {
                        var.setVisibleMappedMeasureLiKey(foundMember.getLiKey());
                    }
                } else {
                    // Navigate via hierarchy path.
                    HierarchyDetail hdet = hierIdToHierDetail.get(hierId);
                    if (hdet == null) {
                        hdet = HierarchyService.hierarchyService.getHierarchyDetail(hierId);
                        hierIdToHierDetail.put(hierId, hdet);
                    }
                    DimensionMember foundMember = findMemberByPath(
                            hdet, var.getMapping(), var.getMemberSeparatorChar(), null);
                    if (foundMember != null) {
                        var.setVisibleMappedMeasureLiKey(foundMember.getLiKey());
                    }
                }
            }
            // The query's own result list is not used, because the variable has already been added
            // to its map.
            return null;
        }
    }

    /**
     * Returns null without loading variables when no row has this key. Otherwise the single map
     * comes back with its variables attached.
     */
    private DataLoadMap getDataLoadMap(int id) {
        String sql = "select * from data_load_map where data_load_map_sk=?";
        List<DataLoadMap> maps = jdbcTemplate.query(sql, new DataLoadMapMapper(), id);
        if (maps.size() == 0) {
            return null;
        }
        addVariables(maps);
        return maps.get(0);
    }

    /**
     * Admin only. The name must be unused in any letter case, e.g. 'Sales' is rejected when
     * 'SALES' exists. The variable file is fully validated before anything is written. Under the
     * REQUIRED transaction, an unchecked failure in the insert steps also rolls back the map row.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public DataLoadMap createDataLoadMap(String name, String description, InputStream varStream) {

        // Requires Admin permission.
        AccessControlService.accessControlService.assertCapability(AccessCapability.Admin);

        String sql = "select count(*) from data_load_map where lower(map_nm) = lower(?)";
        int count = jdbcTemplate.queryForObject(sql, Integer.class, name);
        if (count != 0) {
            throw new StressException("services.dataloadmap.name.already.exists.fmt.txt", name);
        }

        List<DataLoadMapVariable> vars = readAndValidateVariables(varStream);

        DataLoadMap map = new DataLoadMap(name, description, vars);

        return createDataLoadMap(map);
    }

    /**
     * Stamps creator and updater with the same user and instant, then inserts the map row and
     * reads back its generated key. It writes the variables under that key and re-reads the map.
     * The returned object therefore reflects what was stored, including the dimension names and
     * measure keys that VariableMapper resolves.
     */
    private DataLoadMap createDataLoadMap(DataLoadMap map) {

        // Create the DataLoad with user and datetimes
        String user = this.getUserName();
        map.setCreatedByUser(user);
        map.setUpdatedByUser(user);
        Timestamp now = new Timestamp(System.currentTimeMillis());
        map.setCreatedTimestamp(now);
        map.setUpdatedTimestamp(now);

        String sql = "INSERT INTO data_load_map " +
                "(map_nm, map_desc, created_user_id, created_dttm, updated_user_id, updated_dttm) "
                + "VALUES (:name, :description, :createdByUser, :createdTimestamp, " +
                ":updatedByUser, :updatedTimestamp)";

        // Named parameters are filled from the map's bean getters, so every placeholder name must
        // match a property of DataLoadMap.
        SqlParameterSource parms = new BeanPropertySqlParameterSource(map);
        KeyHolder keyHolder = new GeneratedKeyHolder();
        namedParameterJdbcTemplate.update(sql, parms, keyHolder, new String[] { "data_load_map_sk" });

        // The key column is named explicitly and read from the key map by that name. Casting
        // through Number accepts whatever numeric type the driver returns.
        int id = ((Number) keyHolder.getKeys().get("data_load_map_sk")).intValue();
        map.setId(id);

        // Write the vars.
        final List<DataLoadMapVariable> vars = map.getVariables();
        writeVariableTable(vars, id);

        return getDataLoadMap(id);
    }

    /**
     * Looks up the dimension by name without regard to case and caches it under the upper-cased
     * name for the rest of the upload. A missing dimension adds an error and returns null. A
     * dimension of a disallowed type adds one error and is still returned, so the caller keeps
     * validating against it. Example: a Measure variable naming a SCENARIO dimension gets one type
     * error, yet its dimension id is still set.
     */
    private Dimension validateDimensionUseForVariable(String varName, DataType dataType,
            String dimName, Map<String, Dimension> dimNameToDim, List<I18NMessage> errors,
            DimensionType... disallowedDimTypes) {

        String upperDimName = dimName.toUpperCase();
        Dimension dim = dimNameToDim.get(upperDimName);
        if (dim == null) {
            dim = HierarchyService.hierarchyService.getDimensionByNameCaseInsensitive(dimName, true);
            if (dim == null) {
                errors.add(new I18NMessage("services.dataloadmap.dimension.does.not.exist.fmt.txt",
                        new Object[] { varName, dimName }));
            } else {
                dimNameToDim.put(upperDimName, dim);
            }
        }
        if (dim != null) {
            if (disallowedDimTypes != null && disallowedDimTypes.length > 0) {
                for (DimensionType disallowedType : disallowedDimTypes) {
                    if (disallowedType == dim.getType()) {
                        // @formatter:off
                            errors.add(new I18NMessage(
                                    "services.dataloadmap.var.cannot.be.from.dim.types.fmt.txt",
                                    new Object[] {
                                        varName, dataType, dimName, dim.getType().name(),
                                        Utils.toLists(Arrays.asList(disallowedDimTypes))
                                        }));
                            // @formatter:on
                        break;
                    }
                }
            }
        }
        return dim;

    }

    /**
     * Admin only. The name check excludes this map's own row, so keeping the current name passes.
     * A null stream leaves the stored variables untouched. Otherwise the new file is validated
     * first, and only then are the old variables deleted and the new ones inserted, so a rejected
     * file changes nothing. A null name or description keeps the stored value.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public DataLoadMap updateDataLoadMap(int id, String name, String description,
            InputStream varStream) {

        // Requires Admin permission.
        AccessControlService.accessControlService.assertCapability(AccessCapability.Admin);

        String sql = "select count(*) from data_load_map where lower(map_nm) = lower(?) and data_load_map_sk<>?";
        int count = jdbcTemplate.queryForObject(sql, Integer.class, name, id);
        if (count != 0) {
            throw new StressException("services.dataloadmap.cannot.rename.map.with.name.already.exists.fmt.txt",
                    name);
        }

        if (varStream != null) {
            List<DataLoadMapVariable> vars = readAndValidateVariables(varStream);

            // Delete all related vars
            jdbcTemplate.update("delete from data_load_map_variable where data_load_map_sk=?", id);

            // Insert them.
            writeVariableTable(vars, id);
        }

        // Read after the variable rewrite so the null fallbacks below use the stored name and
        // description.
        DataLoadMap existing = getDataLoadMap(id);
        if (name == null) {
            name = existing.getName();
        }
        if (description == null) {
            description = existing.getDescription();
        }

        Timestamp now = new Timestamp(System.currentTimeMillis());
        // Updater and timestamp change on every call, even when only the variables were replaced.
        jdbcTemplate
                .update(
                        "update data_load_map set map_nm=?, map_desc=?, updated_user_id=?, updated_dttm=? where data_load_map_sk=?",
                        name, description, getUserName(), now, id);

        return getDataLoadMap(id);
    }

    /**
     * Lets the data type text in a file match a constant in any case, e.g. 'measure' and 'MEASURE'
     * both give Measure. Unknown text maps to null.
     */
    private static Map<String, DataType> upperTypeNameToType = new HashMap<String, DataType>();
    static {
        for (DataType dt : DataType.values()) {
            upperTypeNameToType.put(dt.name().toUpperCase(), dt);
        }
    }
    /**
     * The codes of every DataLoadService column are reserved, so no source variable may use one of
     * them as its name.
     */
    private static final CaseInsensitiveSet restrictedVarNames = new CaseInsensitiveSet();
    static {
        for (DataLoadColumn col : DataLoadService.DataLoadColumn.values()) {
            restrictedVarNames.add(col.getCode());
        }
    }

    /**
     * Dimension types a variable may not target. Classification variables exclude TIME, and
     * measure variables exclude TIME and SCENARIO. Date variables skip the dimension check
     * altogether.
     */
    private static final DimensionType[] INVALID_DIM_TYPES_FOR_CLASSIFICATION_VARS = new DimensionType[] { DimensionType.TIME };
    private static final DimensionType[] INVALID_DIM_TYPES_FOR_MEASURE_VARS = new DimensionType[] {
            DimensionType.TIME, DimensionType.SCENARIO
    };

    /**
     * Parses an uploaded variable file in two phases. First, header problems are collected and
     * thrown together before any row is read. Then every row is checked and errors from all rows
     * are accumulated. A single validation exception carrying all of them is thrown at the end, so
     * the whole list appears in one pass.
     */
    private List<DataLoadMapVariable> readAndValidateVariables(InputStream varStream) {
        List<I18NMessage> errors = new MessageLoggingArrayList<I18NMessage>();
        CaseInsensitiveSet uniqueVarNames = new CaseInsensitiveSet();
        // Note: using a case-insensitive map here might help us find dims by known name, but the map won't have actual names.
        Map<String, Dimension> dimNameToDim = new HashMap<String, Dimension>();

        try {
            List<DataLoadMapVariable> vars = new ArrayList<DataLoadMapVariable>();

            FileResultSet rs = FileLoader.getResultSet(varStream);

            // Validate the columns present.
            String[] headers = rs.getHeaders();
            // Each recognized header is removed from this set as it is checked, so whatever is
            // left afterwards is unrecognized.
            CaseInsensitiveSet cols = new CaseInsensitiveSet(Arrays.asList(headers));

            if (!cols.remove(COLUMN_SOURCE_VAR_NAME)) {
                errors.add(new I18NMessage("services.dataloadmap.missing.required.input.column.fmt.txt",
                        new Object[] { COLUMN_SOURCE_VAR_NAME }));
            }
            if (!cols.remove(COLUMN_DATA_TYPE)) {
                errors.add(new I18NMessage("services.dataloadmap.missing.required.input.column.fmt.txt",
                        new Object[] { COLUMN_DATA_TYPE }));
            }

            if (!cols.remove(COLUMN_TARGET_DIMENSION_NAME)) {
                errors.add(new I18NMessage("services.dataloadmap.missing.required.input.column.fmt.txt",
                        new Object[] { COLUMN_TARGET_DIMENSION_NAME }));
            }

            if (!cols.remove(COLUMN_MAPPING)) {
                errors.add(new I18NMessage("services.dataloadmap.missing.required.input.column.fmt.txt",
                        new Object[] { COLUMN_MAPPING }));
            }

            boolean hierPathBased = false;
            // A target hierarchy name column switches the file into path-based mode, which then
            // also requires the version and level columns.
            if (cols.remove(COLUMN_TARGET_HIER_NAME)) {
                hierPathBased = true;

                if (!cols.remove(COLUMN_TARGET_HIER_VERSION)) {
                    errors.add(new I18NMessage("services.dataloadmap.missing.required.input.column.fmt.txt",
                            new Object[] { COLUMN_TARGET_HIER_VERSION }));
                }
                if (!cols.remove(COLUMN_TARGET_HIER_LEVEL_NAME)) {
                    errors.add(new I18NMessage("services.dataloadmap.missing.required.input.column.fmt.txt",
                            new Object[] { COLUMN_TARGET_HIER_LEVEL_NAME }));
                }
            }

            boolean separatorColExists = cols.remove(COLUMN_SEPARATOR_CHARACTER);

            // The separator column applies only to hierarchy paths, so it is an error when it
            // appears without them.
            if (separatorColExists && !hierPathBased) {
                // @formatter:off
                errors.add(new I18NMessage("services.dataload.seperator.column.only.if.hier.path.based.fmt.txt",
                        new Object[] { COLUMN_SEPARATOR_CHARACTER, COLUMN_TARGET_HIER_NAME}));
                // @formatter:on
            }

            // Unknown columns are reported only when nothing else is wrong with the headers. As a
            // result, a misspelled required column shows up only as missing, not also as
            // unrecognized.
            if (errors.size() == 0 && cols.size() > 0) {
                errors.add(new I18NMessage("services.dataloadmap.unrecognized.input.columns.fmt.txt",
                        new Object[] { cols.toString() }));
            }

            if (errors.size() > 0) {
                throw new StressValidationException("services.dataloadmap.validation.errors.exist.fmt.txt", errors);
            }

            // Read in all the lines.
            Map<Integer, Hierarchy> hierIdToHier = new HashMap<Integer, Hierarchy>();
            while (rs.next()) {
                // Errors below this count belong to earlier rows, so comparing against it later
                // tells whether this row has failed yet.
                int errorCountStart = errors.size();
                DataLoadMapVariable var = new DataLoadMapVariable();
                // The variable is added before validation, but the list is only returned when no
                // row produced any error.
                vars.add(var);

                var.setSourceVariableName(rs.getString(COLUMN_SOURCE_VAR_NAME));
                String varName = var.getSourceVariableName();

                if (!SasUtils.isValidVariableName(varName)) {
                    errors.add(new I18NMessage("services.dataloadmap.bad.variable.name.fmt.txt",
                            new Object[] { varName }));
                }
                // The set remembers every earlier row's name, so a repeat is reported on its
                // second and any later occurrence.
                if (!uniqueVarNames.add(varName)) {
                    errors.add(new I18NMessage("services.dataloadmap.duplicate.variable.name.fmt.txt",
                            new Object[] { varName }));
                }
                // Names that start with an underscore are reserved too, in addition to the load
                // column codes.
                if (restrictedVarNames.contains(varName) || varName.startsWith("_")) {
                    // @formatter:off
                    errors.add(new I18NMessage(
                            "services.dataload.restricted.varname.used.fmt.txt",
                            new Object[] { varName, Utils.toLists(restrictedVarNames) }));
                    // @formatter:on
                }

                String dimName = rs.getString(COLUMN_TARGET_DIMENSION_NAME);
                var.setDimName(dimName);

                String mapping = rs.getString(COLUMN_MAPPING);
                var.setMapping(mapping);

                String dt = rs.getString(COLUMN_DATA_TYPE);
                // A missing or blank type is reported once here. The lookup below then yields
                // null, and the row is skipped without a second, invalid-type error.
                if (dt == null) {
                    dt = "";
                }
                dt = dt.trim();
                if (dt.length() == 0) {
                    errors.add(new I18NMessage(
                            "services.dataloadmap.missing.datatype.for.variable.fmt.txt",
                            new Object[] { var.getSourceVariableName() }));
                }

                // With no usable type, none of the later checks can run, so the row stops here.
                DataType dataType = upperTypeNameToType.get(dt.toUpperCase());
                if (dataType == null) {
                    if (dt.length() > 0) {
                        errors.add(new I18NMessage("services.dataloadmap.invalid.datatype.for.variable.fmt.txt",
                                new Object[] { dt, var.getSourceVariableName() }));
                    }
                    continue;
                } else {
                    var.setDataType(dataType);
                }

                // If the data type is a measure, default the separator char to @ if needed.
                if (dataType == DataType.Measure && hierPathBased) {
                    var.setMemberSeparatorChar("@");
                }

                // We might be able to get the user-specified separator.
                if (separatorColExists) {
                    String s = rs.getString(COLUMN_SEPARATOR_CHARACTER);
                    if (s != null) {
                        s = s.trim();
                    } else {
                        s = "";
                    }
                    // A blank cell keeps the current separator, and more than one character is an
                    // error. A single character is accepted only for Measure rows, e.g. '/' on a
                    // Measure row replaces '@', while '/' on a Classification row is an error.
                    if (s.length() > 1) {
                        errors.add(new I18NMessage(
                                "services.dataload.map.invalid.member.name.separator.character.fmt.txt",
                                new Object[] {
                                        rs.getCurrentLineNumber(), s }));
                    } else if (s.length() == 1) {
                        if (dataType != DataType.Measure) {
                            errors.add(new I18NMessage(
                                    "services.dataload.map.member.name.separator.character.only.for.measures.fmt.txt",
                                    new Object[] {
                                            rs.getCurrentLineNumber(), s }));
                        } else {
                            var.setMemberSeparatorChar(s);
                        }
                    }
                }

                // Based on the data type we can do some common validation and destructuring of the mapping vars.
                Dimension dim = null;
                Hierarchy hier = null;
                if (dataType != DataType.Date) {
                    // Date vars ignore the dim name.
                    dim = validateDimensionUseForVariable(varName, dataType, var.getDimName(), dimNameToDim,
                            errors,
                            dataType == DataType.Classification ? INVALID_DIM_TYPES_FOR_CLASSIFICATION_VARS : INVALID_DIM_TYPES_FOR_MEASURE_VARS);
                    // Only a found dimension gets its id stored and its hierarchy checked. A
                    // missing one already has an error recorded.
                    if (dim != null) {
                        var.setDimId(dim.getId());

                        // Validate hierarchy if user used the path-based version of the mapping input file.
                        if (hierPathBased) {
                            // SCENARIO dimensions use the service's scenario hierarchy, so the
                            // row's hierarchy, version and level cells must all be blank. The key
                            // is set even when they are not, and the recorded error alone rejects
                            // the file.
                            if (dim.getType() == DimensionType.SCENARIO) {
                                // Verify that all hier and level names are empty.  Then set the scenario hier in there.
                                if (readNonNullTrimmedStr(COLUMN_TARGET_HIER_NAME, rs).length() > 0
                                        || readNonNullTrimmedStr(COLUMN_TARGET_HIER_VERSION, rs).length() > 0
                                        || readNonNullTrimmedStr(COLUMN_TARGET_HIER_LEVEL_NAME, rs).length() > 0) {
                                    // @formatter:off
                                        errors.add(new I18NMessage(
                                                "services.dataload.map.scenario.classification.var.must.have.empty.values.in.cols.fmt.txt",
                                                new Object[] {
                                                    COLUMN_TARGET_HIER_NAME,
                                                    COLUMN_TARGET_HIER_VERSION,
                                                    COLUMN_TARGET_HIER_LEVEL_NAME
                                                    }));
                                        // @formatter:on
                                }
                                var.setHierId(HierarchyService.hierarchyService.getScenarioHierarchyKey());

                            } else {
                                // Read in the hier name and verify it.
                                String hierName = readRequiredStr(COLUMN_TARGET_HIER_NAME, rs, errors);
                                // This skips the rest of the row when any error has been added for
                                // it so far, not only a missing hierarchy name. For example, a row
                                // with a bad variable name also stops here.
                                if (errors.size() != errorCountStart) {
                                    continue; // If we got an error move on.
                                }
                                String hierVer = readTrimmedStr(COLUMN_TARGET_HIER_VERSION, rs);
                                // An empty version counts as no version, so it matches a hierarchy
                                // whose version is null.
                                if (hierVer != null && hierVer.length() == 0) {
                                    hierVer = null;
                                }

                                // Hierarchies found earlier in this upload are reused from
                                // hierIdToHier before HierarchyService is asked.
                                hier = getHier(var.getDimName(), hierName, hierVer, hierIdToHier);
                                if (hier == null) {
                                    errors.add(new I18NMessage("services.dataloadmap.hierarchy.not.found.fmt.txt",
                                            new Object[] { hierName, hierVer, var.getDimName() }));
                                } else {
                                    var.setHierId(hier.getId());
                                }
                                // Only classification variables map to a level. Measure variables
                                // carry a member path in the mapping column instead, which is
                                // checked further down.
                                if (hier != null && dataType == DataType.Classification) {
                                    String levelName = readRequiredStr(COLUMN_TARGET_HIER_LEVEL_NAME, rs, errors);
                                    if (!hier.getLevelNames().contains(levelName)) {
                                        // @formatter:off
                                        errors.add(new I18NMessage(
                                                "services.dataloadmap.hierarchy.does.not.have.level.fmt.txt",
                                                new Object[] {
                                                    hier.getName(), hier.getVersion(), var.getDimName(), levelName }));
                                        // @formatter:on
                                    } else {
                                        var.setLevelName(levelName);
                                    }
                                }
                            }
                        }
                    }
                }

                // Type-specific checks on the mapping column: classification must leave it empty,
                // date must name a supported period type and give no dimension, and measure must
                // resolve to an existing member.
                switch (dataType) {
                    case Classification:
                        if (var.getMapping().length() > 0) {
                            // @formatter:off
                            errors.add(new I18NMessage(
                                    "services.dataloadmap.classification.vars.must.have.no.mapping.given.fmt.txt",
                                    new Object[] { var.getSourceVariableName(), COLUMN_MAPPING }));
                            // @formatter:on
                        }
                        break;

                    case Date:
                        String periodType = var.getMapping();
                        if (!TimePeriod.isSupportedPeriodType(periodType)) {
                            // @formatter:off
                            errors.add(new I18NMessage(
                                    "services.dataloadmap.unsupported.period.type.fmt.txt",
                                    new Object[] { varName, periodType }));
                            // @formatter:on
                        }
                        // Date variables skipped the dimension lookup above, so a non-empty
                        // dimension cell is caught here instead.
                        if (var.getDimName().length() > 0) {
                            // @formatter:off
                            errors.add(new I18NMessage(
                                    "services.dataloadmap.date.vars.must.have.no.dimension.given.fmt.txt",
                                    new Object[] { var.getSourceVariableName(), COLUMN_TARGET_DIMENSION_NAME }));
                            // @formatter:on
                        }
                        break;

                    case Measure:
                        // A null dimension already has an error recorded, so there is nothing to
                        // search.
                        if (dim != null) {
                            DimensionMember foundMember = null;

                            // If the hierarchy path-based version of the input file is being used,
                            // we need to validate the path mapping...otherwise it is just
                            // a member name which can be used for speed.
                            if (hierPathBased) {
                                // A null hierarchy here means the hierarchy lookup failed and was
                                // reported, or the dimension is SCENARIO, where only the key was
                                // set. In both cases no path check is made.
                                if (hier != null) {
                                    var.setHierId(hier.getId());
                                    String measureMemberPath = var.getMapping();

                                    // The detail is fetched again for every measure row; unlike
                                    // VariableMapper, this method keeps no cache of it.
                                    HierarchyDetail hdet = HierarchyService.hierarchyService
                                            .getHierarchyDetail(hier.getId());
                                    // Passing the error list lets empty path segments be reported
                                    // in addition to the not-found message below.
                                    foundMember = findMemberByPath(hdet, measureMemberPath,
                                            var.getMemberSeparatorChar(), errors);
                                    if (foundMember == null) {
                                        // @formatter:off
                                        errors.add(new I18NMessage(
                                                "services.dataloadmap.member.path.not.found.in.hierarchy.fmt.txt",
                                                new Object[] {
                                                    varName,
                                                    measureMemberPath,
                                                    hier.getName(),
                                                    hier.getVersion() == null ? "" : hier.getVersion()
                                                    }));
                                        // @formatter:on
                                    }
                                }
                            } else {
                                String measureMemberName = var.getMapping();
                                // Searches the member name across all levels of the dimension, and
                                // the first exact match wins.
                                foundMember = findMemberByName(dim, measureMemberName);

                                if (foundMember == null) {
                                    errors.add(new I18NMessage(
                                            "services.dataloadmap.member.not.found.in.dimension.fmt.txt",
                                            new Object[] { varName, measureMemberName, var.getDimName() }));
                                }
                            }
                        }
                }
            }

            if (hierPathBased) {
                validateLevelUsage(vars, hierIdToHier);
            }
            // Row errors from every line are thrown together here, so only a file with no errors
            // at all reaches the return.
            if (errors.size() > 0) {
                throw new StressValidationException("services.dataloadmap.validation.errors.exist.fmt.txt", errors);
            }

            return vars;
        } catch (IOException e) {
            throw new StressException(e);
        } catch (SQLException e) {
            throw new StressException(e);
        }
    }

    private DimensionMember findMemberByPath(HierarchyDetail hdet, String measureMemberPath,
            String separator, List<I18NMessage> errors) {

        String literalSeparator = Pattern.quote(separator);
        String[] splits = measureMemberPath.split(literalSeparator);

        // This check is bombproofing on the splits...the caller should have caught this already.
        for (String s : splits) {
            if (s.length() == 0 && errors != null) {
                errors.add(new I18NMessage("services.dataloadmap.member.path.invalid.fmt.txt",
                        new Object[] { measureMemberPath, separator }));
            }
        }
        return findMemberByPath(hdet, splits, separator);

    }

    /**
     * Walks down the hierarchy one segment per level, starting at level 1 with a null parent key.
     * Each segment must match a line item at the current level whose parent key is the previous
     * match's key. Example: ['Assets','Cash'] first finds a level-1 item named Assets with no
     * parent, then a level-2 item named Cash under Assets's key, and returns Cash. Name matching
     * is case-sensitive, and each segment scans the full line item list.
     */
    private DimensionMember findMemberByPath(HierarchyDetail hdet, String[] splitMemberNames, String separator) {
        List<HierarchyLineItem> lis = hdet.getLineItems();

        DimensionMember out = null;
        int currLevelNum = 1;
        String parentLiKey = null;
        StringBuilder foundPath = new StringBuilder(); // Use for log messages if we don't find...
        for (String memberName : splitMemberNames) {

            // Find a member by name under this parent (the root is just a null parent).
            boolean memberFound = false;
            for (HierarchyLineItem li : lis) {
                if (li.getLevelNum() == currLevelNum &&

                        StringUtils.equals(parentLiKey, li.getParentLiKey()) &&
                        StringUtils.equals(memberName, li.getName())) {
                    memberFound = true;
                    foundPath.append(memberName).append(separator);
                    parentLiKey = li.getLiKey();
                    currLevelNum++;
                    out = li;
                    break;
                }
            }
            // The first segment with no match ends the walk. The log message shows the prefix
            // matched so far, each part followed by the separator.
            if (!memberFound) {
                logger.warn("Dimension member named '" + memberName + "' not found under member path: '" + foundPath +
                        "' in hierarchy " + hdet.getHierarchy().getName() + "/" + hdet.getHierarchy().getVersion() +
                        "(id=" + hdet.getHierarchyKey()
                        + ")");
                return null;
            }
        }
        // Holds the deepest matched item; an empty segment array leaves it null.
        return out;
    }

    /**
     * Searches each level's members in level order and returns the first exact, case-sensitive
     * name match, or null. A name present on two levels resolves to the earlier level.
     */
    private DimensionMember findMemberByName(Dimension dim, String measureMemberName) {
        DimensionMember foundMember = null;
        for (DimensionLevel level : dim.getLevels()) {
            for (DimensionMember member : level.getMembers()) {
                if (measureMemberName.equals(member.getName())) {
                    foundMember = member;
                    break;
                }
            }
            if (foundMember != null) {
                break;
            }
        }
        return foundMember;
    }

    /**
     * Checks the hierarchies already loaded in this upload by dimension, name and version. The
     * comparison ignores case and treats two nulls as equal. Only when none matches is
     * HierarchyService asked, and a found hierarchy is cached by id for later rows.
     */
    private Hierarchy getHier(String dimName, String hierName, String hierVer,
            Map<Integer, Hierarchy> hierIdToHier) {

        for (Hierarchy h : hierIdToHier.values()) {
            if (StringUtils.equalsIgnoreCase(dimName, h.getDimensionName()) &&
                    StringUtils.equalsIgnoreCase(hierName, h.getName()) &&
                    StringUtils.equalsIgnoreCase(hierVer, h.getVersion())) {
                return h;
            }
        }

        Hierarchy hier = HierarchyService.hierarchyService.getHierarchy(dimName, hierName, hierVer);
        if (hier != null) {
            hierIdToHier.put(hier.getId(), hier);
        }
        return hier;
    }

    private void validateLevelUsage(List<DataLoadMapVariable> vars, Map<Integer, Hierarchy> hierIdToHier) {
        // TODO Check that no level names we chose are ones whose ancestors or descendants have also been chosen.
    }

    /**
     * Records a missing-value error naming the column and current line when the trimmed cell is
     * null or blank. It still returns that value, so callers must check the error count rather
     * than the result.
     */
    private String readRequiredStr(String col, FileResultSet rs, List<I18NMessage> errors)
            throws SQLException {
        String s = readTrimmedStr(col, rs);
        if (s == null || s.length() == 0) {
            errors.add(new I18NMessage("services.dataloadmap.missing.value.in.column.fmt.txt",
                    new Object[] { col, rs.getCurrentLineNumber() }));
        }
        return s;
    }

    /**
     * Trims but keeps null, unlike readNonNullTrimmedStr, which turns null into an empty string.
     */
    private String readTrimmedStr(String col, FileResultSet rs) {
        String s = rs.getString(col);
        if (s != null) {
            s = s.trim();
        }
        return s;
    }

    private String readNonNullTrimmedStr(String col, FileResultSet rs) {
        String s = rs.getString(col);
        if (s != null) {
            s = s.trim();
        } else {
            s = "";
        }
        return s;
    }

    /**
     * Inserts all variables in one JDBC batch. order_no is the list index starting at 0, which
     * keeps the file's row order when addVariables reads rows back sorted by it. An empty list
     * issues no statement.
     */
    private void writeVariableTable(final List<DataLoadMapVariable> vars, final int id) {
        if (vars.size() > 0) {
            // @formatter:off
            String sql = ""
                    + "insert into data_load_map_variable " +
                    "          (data_load_map_sk, order_no, variable_nm, data_type_val, dimension_definition_sk, "
                    + "mapping_val, hierarchy_definition_sk, level_nm, member_separator_char_val)" +
                    "          values (?,?,?,?,?,?,?,?,?)";
            // @formatter:on
            jdbcTemplate.batchUpdate(sql, new BatchPreparedStatementSetter() {
                @Override
                public void setValues(PreparedStatement ps, int index) throws SQLException {
                    // The index runs from 0 to getBatchSize()-1, matching list positions. i walks
                    // the nine placeholders in column order, so these calls must stay in the same
                    // order as the insert's column list.
                    DataLoadMapVariable var = vars.get(index);
                    int i = 1;
                    ps.setInt(i++, id);
                    ps.setInt(i++, index);
                    ps.setString(i++, var.getSourceVariableName());
                    ps.setString(i++, var.getDataType().name());
                    // A null key is bound as an explicit SQL NULL because setInt takes a primitive
                    // int. The hierarchy key below is handled the same way.
                    if (var.getDimId() == null) {
                        ps.setNull(i++, java.sql.Types.INTEGER);
                    } else {
                        ps.setInt(i++, var.getDimId());
                    }
                    ps.setString(i++, var.getMapping());
                    if (var.getHierId() == null) {
                        ps.setNull(i++, java.sql.Types.INTEGER);
                    } else {
                        ps.setInt(i++, var.getHierId());
                    }
                    ps.setString(i++, var.getLevelName());
                    ps.setString(i++, var.getMemberSeparatorChar());
                }

                @Override
                public int getBatchSize() {
                    return vars.size();
                }
            });
        }
    }

    /**
     * Admin only. Deletes the listed maps in one statement whose where clause is generated for
     * ids.size() placeholders, with the ids bound as its parameters in list order.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public void deleteDataLoadMaps(List<Integer> ids) {

        // Requires Admin permission.
        AccessControlService.accessControlService.assertCapability(AccessCapability.Admin);

        jdbcTemplate.update("delete from data_load_map where "
                + Utils.toParameterizedList("data_load_map_sk", ids.size()),
                ids.toArray());
    }

    /**
     * Maps one data_load_map row to a DataLoadMap without variables; callers attach them
     * afterwards through addVariables.
     */
    private static class DataLoadMapMapper implements org.springframework.jdbc.core.RowMapper<DataLoadMap> {

        @Override
        public DataLoadMap mapRow(ResultSet rs, int rowNum) throws SQLException {

            DataLoadMap out = new DataLoadMap();
            out.setKey(rs.getInt("data_load_map_sk"));
            out.setName(rs.getString("map_nm"));
            out.setDescription(rs.getString("map_desc"));
            out.setCreatedTimestamp(rs.getTimestamp("created_dttm"));
            out.setCreatedByUser(rs.getString("created_user_id"));
            out.setUpdatedTimestamp(rs.getTimestamp("updated_dttm"));
            out.setUpdatedByUser(rs.getString("updated_user_id"));

            return out;
        }
    }
}
