/*
 * Creates, updates, lists, fetches and deletes model group definitions. Each definition is one
 * header row plus four child tables: ordered model keys, default business assumptions,
 * classification variables and output variable mappings, the last two grouped per hierarchy.
 * Create and update run commonCreateUpdateValidation first, because it trims the name and stamps
 * the updating user and time. They then write the header and call writeSubtables, and update first
 * deletes the existing child rows. Reads map the header with ModelGroupBasicsMapper, fill the
 * children through addSubtableParts and createOutVars, and then calcInheritedWorkGroups decides
 * visibility. Visibility depends on the workgroups of the referenced models and of the mapped
 * hierarchy line items.
 */
package com.ralnoro.stress.rest.services;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.ralnoro.risk.common.util.SasUtils;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.stress.config.bean.Hierarchy;
import com.ralnoro.stress.config.bean.HierarchyCategory;
import com.ralnoro.stress.config.bean.HierarchyLineItem;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.exception.StressObjectNotFoundException;
import com.ralnoro.stress.process.bean.AccessPermission;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.ModelDefinition;
import com.ralnoro.stress.rest.reps.ModelGroup;
import com.ralnoro.stress.rest.reps.ModelGroup.BusinessAssumption;
import com.ralnoro.stress.rest.reps.ModelGroup.HierOutVars;
import com.ralnoro.stress.rest.reps.ModelGroup.OutputVarMapping;
import com.ralnoro.stress.rest.services.event.EventCode;
import com.ralnoro.stress.util.AppSettings;
import com.ralnoro.stress.util.CaseInsensitiveSet;
import com.ralnoro.stress.util.Utils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * This class provides basic management of model group definitions.
 * 
 * This is the top level of the complicated model tree.
 * 
 * Many database tables are involved.  The health of a model group definition depends on
 * things that are modify-able outside this class so be careful with citations to things that can get deleted otherwise.
 * 
 * For example, the calling rest services has to worry about keeping the health of hierarchy line items.
 * 
 */
@SuppressWarnings("boxing") 
public class ModelGroupMgmtService extends BaseService implements IModelGroupMgmtService {
    private static final Log log = LogFactory.getLog(ModelGroupMgmtService.class);

    /**
     * Both templates wrap the one data source given to the constructor. The named-parameter
     * template is used only by createModelGroup, to bind bean properties by name; every other
     * statement goes through the positional template.
     */
    private JdbcTemplate                      jdbcTemplate;
    private NamedParameterJdbcTemplate        namedParameterJdbcTemplate;
    private IModelMgmtService                 modelMgmtService;
    private IEventService                     eventService;
    private IHierarchyService                 hierarchyService;
    /**
     * Supplies the current user's workgroups, the workgroup names attached to objects, and the SQL
     * visibility clauses used when listing, fetching and validating.
     */
    IAccessControlService                     accessControlService;

    @Autowired
    public ModelGroupMgmtService(final AtomikosNonXADataSourceBean dataSource, final IModelMgmtService modelMgmtService, final IEventService eventService, final IHierarchyService hierarchyService, final IAccessControlService accessControlService) {
        this.jdbcTemplate = new JdbcTemplate(dataSource);
        this.namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
        this.modelMgmtService = modelMgmtService;
        this.eventService = eventService;
        this.hierarchyService = hierarchyService;
        this.accessControlService = accessControlService;
    }

    /**
     * Validation comes first because it trims the name and sets the updated user and time; those
     * are then copied into the created fields and used by the uniqueness check. The generated
     * header key is stored on mg before writeSubtables runs, since every child row carries it.
     * Runs in a REQUIRED transaction, so the header and child inserts join the same transaction.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
    public ModelGroup createModelGroup(final ModelGroup mg) throws Exception {
        commonCreateUpdateValidation(mg);
        
        // The lookup compares name and version case-insensitively, so "Base" and "BASE" with the
        // same version count as a clash.
        if(getModelGroupKey(mg.getName(), mg.getVersion(),mg.getObjectType())!=null){
            throw new StressException("services.modelgroup.name.already.exists.fmt.txt", mg.getName(), mg.getVersion());
        }
        mg.setCreatedByUserId(mg.getUpdatedByUserId());
        mg.setCreated(mg.getUpdated());

        final String sql = "INSERT INTO model_group_definition (model_group_nm, model_group_desc, udl_glue_code_txt, created_dttm, updated_dttm, created_user_id, updated_user_id, period_type_cd, model_group_version_txt, object_type) VALUES (:name, :description, :udlGlueCode, :created, :updated, :createdByUserId, :updatedByUserId, :periodType, :persistedVersion, :objectType)";
        final BeanPropertySqlParameterSource parms = new BeanPropertySqlParameterSource(mg);
        // Binds the objectType property as a VARCHAR, so the enum goes into object_type as a
        // string rather than a type inferred from the property.
        parms.registerSqlType("objectType", Types.VARCHAR);
        final KeyHolder keyHolder = new GeneratedKeyHolder();
        this.namedParameterJdbcTemplate.update(sql, parms, keyHolder, new String[] { "model_group_definition_sk" });
        // Reads back the key that the update above was asked to return for the
        // model_group_definition_sk column.
        final int mgKey = ((Number) keyHolder.getKeys().get("model_group_definition_sk")).intValue();
        mg.setKey(mgKey);

        writeSubtables(mg);
        return mg;
    }

    /**
     * Flush the composite model group definition to the database.
     */
    private void writeSubtables(final ModelGroup mg) {
        //
        // Write model group model
        //
        final int mgKey = mg.getKey();
        // Null or empty model lists write no rows. Each row's order_no is the list index, which
        // addSubtableParts uses to restore the order.
        final List<Integer> modelKeys = mg.getModelKeys();
        if (modelKeys != null && modelKeys.size() > 0) {
            final String sql = "insert into model_group_model (model_group_definition_sk, order_no, model_definition_sk) values (?,?,?)";
            this.jdbcTemplate.batchUpdate(sql, new BatchPreparedStatementSetter() {
                @Override
                public void setValues(final PreparedStatement ps, final int index) throws SQLException {
                    int i = 1;
                    ps.setInt(i++, mgKey);
                    // For example, model keys [12, 7] become rows (mgKey, 0, 12) and (mgKey, 1,
                    // 7).
                    ps.setInt(i++, index);
                    ps.setInt(i++, modelKeys.get(index));
                }
                @Override
                public int getBatchSize() {
                    return modelKeys.size();
                }
            });
        }

        //
        // Write default runtime business assumptions
        //
        final List<BusinessAssumption> keyValues = mg.getDefaultRuntimeBusinessAssumptions();
        // The run key column is not set here. Reads and the delete in updateModelGroup select only
        // rows whose run key is null, so these rows act as the defaults.
        if (keyValues != null && keyValues.size() > 0) {
            final String sql = "insert into model_group_business_assumptn (model_group_definition_sk, order_no, assumption_nm, value_txt, value_desc) values (?,?,?,?,?)";
            this.jdbcTemplate.batchUpdate(sql, new BatchPreparedStatementSetter() {
                @Override
                public void setValues(final PreparedStatement ps, final int index) throws SQLException {
                    final BusinessAssumption keyValue = keyValues.get(index);
                    int i = 1;
                    ps.setInt(i++, mgKey);
                    ps.setInt(i++, index);
                    ps.setString(i++, keyValue.getName());
                    ps.setString(i++, keyValue.getValue());
                    ps.setString(i++, keyValue.getDescription());
                }
                @Override
                public int getBatchSize() {
                    return keyValues.size();
                }
            });
        }

        //
        // Write hierarchy instructions to model group load
        //
        final List<HierOutVars> outVars = mg.getOutputVars();
        // Flattens the per-hierarchy variable sets into two row lists, with order numbers
        // restarting at 0 for each hierarchy. Hierarchy 5 with classification names [A, B] and one
        // mapping m1 to X gives ClassVar(5,0,A), ClassVar(5,1,B) and MeasureVar(5,0,X,m1).
        final List<ClassVar> cvs = new ArrayList<>();
        final List<MeasureVar> mvs = new ArrayList<>();
        if (outVars != null) {
            for (final HierOutVars varSet : outVars) {
                final int hierKey = varSet.getHierarchyId();
                {
                    int classOrderInHier = 0;
                    // Classification names are iterated without a null check, so each var set must
                    // supply a list; the mapping list at 178 may be null.
                    for (final String varName : varSet.getClassificationVarNames()) {
                        cvs.add(new ClassVar(hierKey, classOrderInHier++, varName));
                    }
                }
                {
                    int measureOrderInHier = 0;
                    final List<OutputVarMapping> measureMaps = varSet.getOutputVarMappings();
                    if (measureMaps != null) {
                        for (final OutputVarMapping mm : measureMaps) {
                            // MeasureVar takes the variable name before the member name, the
                            // reverse of the OutputVarMapping constructor used in createOutVars.
                            mvs.add(new MeasureVar(hierKey, measureOrderInHier++, mm.getVarName(), mm.getMemberName()));
                        }
                    }
                }
            }
        }
        // Each batch runs only when it has rows, so a group with no output hierarchies writes
        // nothing to either load table.
        if (cvs.size() > 0) {
            final String sql = "insert into model_group_load_class_var (model_group_definition_sk, hierarchy_definition_sk, order_no, variable_nm) values (?,?,?,?)";
            this.jdbcTemplate.batchUpdate(sql, new BatchPreparedStatementSetter() {
                @Override
                public void setValues(final PreparedStatement ps, final int index) throws SQLException {
                    final ClassVar cv = cvs.get(index);
                    int i = 1;
                    ps.setInt(i++, mgKey);
                    ps.setInt(i++, cv.hierKey);
                    ps.setInt(i++, cv.orderNum);
                    ps.setString(i++, cv.varName);
                }
                @Override
                public int getBatchSize() {
                    return cvs.size();
                }
            });
        }
        if (mvs.size() > 0) {
            final String sql = "insert into model_group_load_output_var (model_group_definition_sk, hierarchy_definition_sk, order_no, member_nm, variable_nm) values (?,?,?,?,?)";
            this.jdbcTemplate.batchUpdate(sql, new BatchPreparedStatementSetter() {
                @Override
                public void setValues(final PreparedStatement ps, final int index) throws SQLException {
                    final MeasureVar mv = mvs.get(index);
                    int i = 1;
                    ps.setInt(i++, mgKey);
                    ps.setInt(i++, mv.hierKey);
                    ps.setInt(i++, mv.orderNum);
                    ps.setString(i++, mv.memberName);
                    ps.setString(i++, mv.outVarName);
                }
                @Override
                public int getBatchSize() {
                    return mvs.size();
                }
            });
        }
    }

    /**
     * One model_group_load_class_var row. The no-argument constructor is used by ClassVarMapper,
     * which sets the fields directly.
     */
    private static class ClassVar {
        private int hierKey;
        private int orderNum;
        private String varName;

        private ClassVar() {
        }

        private ClassVar(final int hierKey, final int orderNum, final String varName) {
            this.hierKey = hierKey;
            this.orderNum = orderNum;
            this.varName = varName;
        }
    }

    /**
     * One model_group_load_output_var row. The names default to empty strings until the
     * four-argument constructor or MeasureVarMapper sets them.
     */
    private static class MeasureVar {
        private int hierKey;
        private int orderNum;
        private String outVarName = "";
        private String memberName = "";

        private MeasureVar() {
        }

        private MeasureVar(final int hierKey, final int orderNum, final String varName, final String memberName) {
            this.hierKey = hierKey;
            this.orderNum = orderNum;
            this.outVarName = varName;
            this.memberName = memberName;
        }
    }
    
    /**
     * Checked against an upper-cased copy of the period type, so "month" passes. The check applies
     * only to ObjectType.ModelGroup.
     */
    private static List<String> VALID_PERIOD_TYPES = Arrays.asList("WEEK","MONTH","QUARTER","YEAR");

    /**
     * Mutates mg: it trims the name, stamps the updating user and time, and checks period type,
     * models, business assumptions, output variables and access. For example, "  Q1 Stress  " is
     * stored as "Q1 Stress". The 256-character limit is measured after trimming.
     */
    private void commonCreateUpdateValidation(final ModelGroup mg) throws Exception {
        final String name = mg.getName().trim();
        if (name.isEmpty()) {
            throw new StressException("services.modelgroup.name.missing.txt");
        }
        else if (name.length() > 256) {
            throw new StressException("services.modelgroup.name.is.too.long.fmt.txt", name);
        }
        
        mg.setName(name);
        
        if(mg.getObjectType()==ObjectType.ModelGroup){
            // The upper-cased value is used only for the check; mg keeps the original case, and
            // that is what gets written.
            final String periodType = mg.getPeriodType().toUpperCase();
            if (!VALID_PERIOD_TYPES.contains(periodType)) {
                throw new StressException("services.modelgroup.invalid.period.type.fmt.txt", periodType);
            }
        }
        // The model key list must be non-null here even though writeSubtables tolerates null. The
        // definitions are fetched once and used for both the period-type check and the
        // one-version-per-model check.
        final List<Integer> modelKeys = mg.getModelKeys();
        if (modelKeys.size() > 0) {
            final List<ModelDefinition> mdefs = this.modelMgmtService.listMdefs(modelKeys);
            ensureConsistentPeriodTypes(mg, mdefs);
            ensureNoMultipleVersionedModels(mdefs);
        }
        // The session user is recorded as the updater; createModelGroup later copies it into the
        // creator fields.
        mg.setUpdatedByUserId(RiskSessionHolder.getSession().getUser().getName());
        mg.setUpdated(new Timestamp(System.currentTimeMillis()));

        final List<ModelGroup.BusinessAssumption> bas = mg.getDefaultRuntimeBusinessAssumptions();
        validate(bas);
        validateOutputVars(mg);
        // Runs after validateOutputVars, so by this point every mapping has been found among the
        // leaves the user can see.
        validateUserHasAccessToInheritedWorkgroups(mg);
    }

    /**
     * Fails when the referenced models carry any workgroup the user lacks, listing those groups in
     * the message, or when any mapped line item is hidden from the user. Both cases throw the
     * not-found exception type.
     */
    private void validateUserHasAccessToInheritedWorkgroups(final ModelGroup mg) {
        final InheritedWorkGroups iwgs = calcInheritedWorkGroups(mg, this.accessControlService.getUserWorkgroups());
        final CaseInsensitiveSet missingMGWGs = iwgs.getModelWorkgroupsUserCannotSee();
        if (!missingMGWGs.isEmpty()) {
            throw new StressObjectNotFoundException("services.modelgroup.save.failed.refs.inaccessible.models.fmt.txt", mg.getName(), mg.getVersion(), getUserName(), removeFirstAndLastChar(missingMGWGs.toString()));
        } else if (!iwgs.canSeeAllMeasureVars()) {
            throw new StressObjectNotFoundException("services.modelgroup.save.failed.outvars.ref.inaccessible.lineitems.fmt.txt", mg.getName(), mg.getVersion(), getUserName());
        }
    }

    /**
     * Holds the user's workgroups, the union of all referenced models' workgroups, and one set per
     * mapped line item. Models and line items follow different rules: every model workgroup must
     * be held by the user, while a line item needs only one shared group, or none at all.
     */
    private static class InheritedWorkGroups {
        private Collection<String> myWgs;
        public CaseInsensitiveSet modelWgs = new CaseInsensitiveSet();
        public List<CaseInsensitiveSet> measureVarWgs = new ArrayList<>();

        public InheritedWorkGroups(final Collection<String> myWgs) {
            this.myWgs = myWgs;
        }

        /**
         * Union of the model workgroups and every line item set. The user's own workgroups take no
         * part in it.
         */
        public CaseInsensitiveSet getAllWgsRefd() {
            final CaseInsensitiveSet out = new CaseInsensitiveSet(this.modelWgs);
            for (final CaseInsensitiveSet wgs : this.measureVarWgs) {
                out.addAll(wgs);
            }
            return out;
        }

        /**
         * The model workgroups left after subtracting the user's; a non-empty result blocks saving
         * and viewing.
         */
        public CaseInsensitiveSet getModelWorkgroupsUserCannotSee() {
            return CaseInsensitiveSet.subtract(this.modelWgs, this.myWgs);
        }

        public boolean canSeeAllMeasureVars() {
            for (final CaseInsensitiveSet wgs : this.measureVarWgs) {
                // Example: a user in {A} sees an item in {A, B} and an item with no groups, but
                // not an item in {B}. A user with no groups sees only items whose set is empty.
                final boolean canSeeMeasureVars = wgs.isEmpty() ? true : !CaseInsensitiveSet.intersect(wgs, this.myWgs).isEmpty();
                if (!canSeeMeasureVars) {
                    return false;
                }
            }
            return true;
        }

        /**
         * The rule listModelGroups uses to filter: no missing model workgroups and every mapped
         * line item visible.
         */
        public boolean canSeeAllParts() {
            return this.getModelWorkgroupsUserCannotSee().isEmpty() && this.canSeeAllMeasureVars();
        }

        @Override
        public String toString() {
            return Utils.toLogString(this);
        }
    }

    // Returns all the workgroups referenced by the model group's models and mapped line items
    @Override
    public CaseInsensitiveSet calcInheritedWorkGroups(final int mgKey, ObjectType objectType) {
        // getRequiredModelGroup already throws if the user cannot see the group or its parts. Only
        // the union of referenced workgroups is returned, so the user's groups passed in do not
        // change the result.
        final ModelGroup mg = getRequiredModelGroup(mgKey,objectType);
        final InheritedWorkGroups iwg = calcInheritedWorkGroups(mg, this.accessControlService.getUserWorkgroups());
        return iwg.getAllWgsRefd();
    }

    private InheritedWorkGroups calcInheritedWorkGroups(final ModelGroup mg, final Collection<String> myWgs) {
        final InheritedWorkGroups out = new InheritedWorkGroups(myWgs);
        // BE CAREFUL MESSING UP THIS LOGIC.  It's trickier than you first might think because the user's list of groups may be empty.
        // TEST SCENARIOS:
        // Any user, most restricted group in MG.
        // User with groups, measure var with none, model with none.  
        // User with one group, measure var with one mgm wg and one line item wg, model one one mgm wg.
        // User with no groups, measure var with groups, model with groups
        
        // Collect all the model workgroup memberships
        final List<Integer> modelKeys = mg.getModelKeys();
        // Workgroups of all models are merged into one set, so the later check is per workgroup
        // rather than per model.
        if (modelKeys.size() > 0) {
            final Map<Integer, Collection<String>> mkeyToWgs = this.accessControlService.getWorkgroupNames(ObjectType.Model, new HashSet<>(modelKeys));
            for (final Collection<String> modelWgs : mkeyToWgs.values()) {
                out.modelWgs.addAll(modelWgs);
            }
        }

        // Collect all the line item workgroup memberships
        for (final HierOutVars hovs : mg.getOutputVars()) {
            final List<OutputVarMapping> outVars = hovs.getOutputVarMappings();
            if (outVars.size() > 0) {
                final List<String> classVars = hovs.getClassificationVarNames();
                // Mapped members sit one level below the classification variables; two
                // classification variables put the member at level 3.
                final int mappingLeafLevel = classVars.size() + 1;
                for (final OutputVarMapping outVar : outVars) {
                    final String upperMemberName = outVar.getMemberName().toUpperCase();
                    // All leaves are used, not just visible ones, so hidden line items still
                    // contribute their workgroups and can make the group invisible.
                    final List<HierarchyLineItem> leaves = getAllLeavesRegardlessOfVisibility(hovs.getHierarchyId());
                    final HierarchyLineItem foundLineItem = findOutVarLineItem(leaves, upperMemberName, mappingLeafLevel);
                    // A mapping with no matching line item adds no set, so it does not block
                    // visibility.
                    if (foundLineItem == null) {// Exceptional case when the hierarchy changed after the model group was saved; only logged.
                        log.warn("The output variable mapping path:" + classVars + " with member named: " + upperMemberName + " is stale.");
                    } else {
                        out.measureVarWgs.add(new CaseInsensitiveSet(foundLineItem.getWorkgroupNames()));
                    }
                }
            }
        }
        return out;
    }

    /**
     * Classification names must be unique across all hierarchies of the group, compared in upper
     * case, because uniqueClassVars is shared by the whole loop. Only CUSTOM-category hierarchies
     * are accepted. Mapped members are searched only among leaves the user can see, so a hidden
     * line item fails as not found.
     */
    private void validateOutputVars(final ModelGroup mg) {
        final Set<String> uniqueClassVars = new HashSet<>();
        final List<HierOutVars> varsets = mg.getOutputVars();
        for (final HierOutVars varset : varsets) {
            final int hierKey = varset.getHierarchyId();
            final Hierarchy hier = getRequiredHierarchy(hierKey);
            if (hier.getCode() != HierarchyCategory.HierarchyCategoryCode.CUSTOM) {
                throw new StressException("services.modelgroup.outvar.hier.must.be.custom.hier.fmt.txt", hier.getName());
            }
            final List<String> classVars = varset.getClassificationVarNames();
            for (final String classVar : classVars) {
                if (!SasUtils.isValidVariableName(classVar)) {
                    throw new StressException("services.modelgroup.bad.class.var.name.fmt.txt", classVar);
                }
                if (!uniqueClassVars.add(classVar.toUpperCase())) {
                    throw new StressException("services.modelgroup.nonunique.classvar.name.fmt.txt", classVar);
                }
            }
            final int mappingLeafLevel = classVars.size() + 1;
            final List<OutputVarMapping> mms = varset.getOutputVarMappings();
            if (mms != null && mms.size() > 0) {
                final List<HierarchyLineItem> leaves = getAccessibleLineItems(hierKey);
                for (final OutputVarMapping mm : mms) {
                    if (!SasUtils.isValidVariableName(mm.getVarName())) {
                        throw new StressException("services.modelgroup.bad.output.var.name.fmt.txt", mm.getVarName());
                    }
                    final String upperMemberName = mm.getMemberName().toUpperCase();
                    final HierarchyLineItem found = findOutVarLineItem(leaves, upperMemberName, mappingLeafLevel);
                    if (found == null) { // The member is missing at the mapped level or is not accessible to the user
                        // Level names are read zero-based, so a member expected at level 3 reports
                        // the name at index 2.
                        throw new StressObjectNotFoundException("services.modelgroup.member.name.not.at.level.fmt.txt", mm.getMemberName(), hier.getLevelNames().get(mappingLeafLevel - 1));
                    }
                }
            }
        }
    }

    /**
     * Same visibility rule as canSeeAllMeasureVars: a leaf is kept when it has no workgroups or
     * shares at least one with the user, compared case-insensitively.
     */
    private List<HierarchyLineItem> getAccessibleLineItems(final int hierKey) {
        final List<HierarchyLineItem> leaves = hierarchyService.listLeafHierarchyLineItems(hierKey);
        final List<HierarchyLineItem> out = new ArrayList<>();
        final CaseInsensitiveSet myWgs = new CaseInsensitiveSet(this.accessControlService.getUserWorkgroups());
        for (final HierarchyLineItem li : leaves) {
            final Collection<String> liwgs = li.getWorkgroupNames();
            if (liwgs.isEmpty() || !CaseInsensitiveSet.intersect(myWgs, liwgs).isEmpty()) {
                out.add(li);
            }
        }
        return out;
    }

    /**
     * Returns the first leaf at exactly levelNum whose member name matches in upper case, or null.
     * Callers pass an already upper-cased name.
     */
    private HierarchyLineItem findOutVarLineItem(final List<HierarchyLineItem> leafs, final String upperMemberName, final int levelNum) {
        HierarchyLineItem found = null;
        for (final HierarchyLineItem li : leafs) {
            if (li.getLevelNum() == levelNum && li.getMemberName().toUpperCase().equals(upperMemberName)) {
                found = li;
                break;
            }
        }
        return found;
    }

    /**
     * Both an empty-result exception from the lookup and a null return end in the same not-found
     * error naming the key and user.
     */
    private Hierarchy getRequiredHierarchy(final int hierKey) {
        Hierarchy hier = null;
        try {
            hier = this.hierarchyService.getHierarchy(hierKey);
        } catch (EmptyResultDataAccessException e) {
        }
        if (hier == null) {
            throw new StressObjectNotFoundException("services.modelgroup.hierarchy.doesnot.exist.fmt.txt", hierKey, getUserName());
        }
        return hier;
    }

    /**
     * Any model name seen twice, ignoring case, is rejected even when the versions match. For
     * example, "Loss" v1 with "LOSS" v2 fails on the second entry.
     */
    private void ensureNoMultipleVersionedModels(final List<ModelDefinition> mdefs) throws StressException {
        final HashMap<String, String> nameToVersion = new HashMap<>();
        for (final ModelDefinition mdef : mdefs) {
            final String prevVer = nameToVersion.put(mdef.getName().toUpperCase(), mdef.getVersion());
            if (prevVer != null) {
                throw new StressException("services.modelgroup.multiple.model.version.not.allowed.fmt.txt", mdef.getName());
            }
        }
    }

    /**
     * Matched in upper case by isMacroReservedKeyword, so lower-case entries are still reserved.
     */
    static Set<String> MACRO_RESERVED_KEYWORDS = new HashSet<>(Arrays.asList("ABEND", "ABORT", "ACT", "ACTIVATE", "BQUOTE", "BY", "CLEAR", "CLOSE", "CMS", "COMANDR", "COPY", "DEACT", "DEL", "DELETE", "DISPLAY", "DMIDSPLY", "DMISPLIT", "DO", "EDIT", "ELSE", "END", "EVAL", "FILE", "GLOBAL", "GO", "GOTO", "IF", "INC", "INCLUDE", "INDEX", "INFILE", "INPUT", "KCMPRES", "KINDEX", "KLEFT", "KLENGTH", "KSCAN", "KSUBSTR", "KTRIM",
            "KUPCASE", "LENGTH", "LET", "LIST", "LISTM", "LOCAL", "MACRO", "MEND", "METASYM", "NRBQUOTE", "NRQUOTE", "NRSTR", "ON", "OPEN", "PAUSE", "PUT", "QKCMPRES", "QKLEFT", "QKSCAN", "QKSUBSTR", "QKTRIM", "QKUPCASE", "QSCAN", "QSUBSTR", "QSYSFUNC", "QUOTE", "QUPCASE", "RESOLVE", "RETURN", "RUN", "SAVE", "SCAN", "STOP",
            "STR", "SUBSTR", "SUPERQ", "SYMDEL", "SYMGLOBL", "SYMLOCAL", "SYMEXIST", "SYSCALL", "SYSEVALF", "SYSEXEC", "SYSFUNC", "SYSGET", "SYSRPUT", "THEN", "TO", "TSO", "UNQUOTE", "UNSTR", "UNTIL", "UPCASE", "WHILE", "WINDOW"));

    public static boolean isMacroReservedKeyword(final String s) {
        if (s == null) {
            return false;
        } else {
            return MACRO_RESERVED_KEYWORDS.contains(s.toUpperCase());
        }
    }

    /**
     * Reserved when the name starts with "sst_" in any case, or is a macro keyword; "SST_rate" and
     * "let" are both reserved.
     */
    static boolean isReservedBusAssumpName(final String name) {
        return name.toLowerCase().startsWith("sst_") || isMacroReservedKeyword(name);
    }

    /**
     * Checks run per assumption in order: valid variable name, not reserved unless internalFlg is
     * set, no case-insensitive duplicate, non-null value. The first failure throws. An empty list
     * passes.
     */
    static void validate(final List<BusinessAssumption> keyValues) throws StressException {
        final Set<String> baNames = new HashSet<>();
        for (final BusinessAssumption ba : keyValues) {
            final String name = ba.getName();
            if (!SasUtils.isValidVariableName(name)) {
                throw new StressException("services.modelgroup.business.assumption.name.invalid.fmt.txt", name);
            }
            if (isReservedBusAssumpName(name) && !ba.internalFlg) {
                throw new StressException("services.modelgroup.reserved.business.assumption.name.txt", name);
            }
            final String upperName = name.toUpperCase();
            if (baNames.contains(upperName)) {
                throw new StressException("services.modelgroup.duplicate_business.assumption.name.fmt.txt", name);
            }
            baNames.add(upperName);
            final String value = ba.getValue();
            if (value == null) {
                throw new StressException("services.modelgroup.business.assumption.value.null.fmt.txt", name);
            }
        }
    }

    /**
     * Every model's date interval must equal the group's period type, ignoring case. This runs for
     * every object type, unlike the VALID_PERIOD_TYPES check.
     */
    public void ensureConsistentPeriodTypes(final ModelGroup mg, final List<ModelDefinition> mdefs) {
        final String periodType = mg.getPeriodType();
        for (final ModelDefinition mdef : mdefs) {
            if (!periodType.equalsIgnoreCase(mdef.getDateInterval())) {
                throw new StressException("services.modelgroup.inconsistent.time.period.types.fmt.txt", mg.getName(), periodType, mdef.getName(), mdef.getDateInterval());
            }
        }
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
    public void updateModelGroup(final ModelGroup inMg, ObjectType objectType) throws Exception {
        // Fetching the existing group first throws if it is missing or not visible to the user.
        // The object type is copied onto inMg before validation, because the validation branches
        // on it.
        final int mgKey = inMg.getKey();
        final ModelGroup existingMg = getRequiredModelGroup(mgKey,objectType);
        inMg.setObjectType(objectType);
        validateModelGroupUpdateForRunsInLockedProjects(existingMg, inMg);
        commonCreateUpdateValidation(inMg);

        final Integer existingKey = getModelGroupKey(inMg.getName(), inMg.getVersion(), objectType);
        // A match on another key means the name and version are taken. A match on this key means
        // the same version is being replaced, which AppSettings may forbid; changing to an unused
        // version is always allowed.
        if (existingKey != null) {
            if (mgKey != existingKey.intValue()) {
                throw new StressException("services.modelgroup.name.already.exists.fmt.txt", inMg.getName(), inMg.getVersion());
            }
            if (!AppSettings.areVersionUpdatesAllowed()) {
                throw new StressException("services.modelgroup.cannot.replace.same.versioned.modelgroup.fmt.txt", inMg.getName(), inMg.getVersion());
            }
        }

        // Created fields and object_type are left as stored; only the editable header columns and
        // the new update stamp are written.
        String sql = "UPDATE model_group_definition " + "SET model_group_nm=?, model_group_desc=?, udl_glue_code_txt=?, updated_dttm=?, updated_user_id=?, period_type_cd=?, model_group_version_txt=?" + "where model_group_definition_sk=?";
        this.jdbcTemplate.update(sql, new Object[] { inMg.getName(), inMg.getDescription(), inMg.getUdlGlueCode(), inMg.getUpdated(), inMg.getUpdatedByUserId(), inMg.getPeriodType(), inMg.getPersistedVersion(), mgKey });

        // Replace the parts by deleting them all and writing them again.

        this.jdbcTemplate.update("delete from model_group_model             where model_group_definition_sk=?", new Object[] { mgKey });
        // Only default assumptions, those with a null run key, are removed; rows tied to runs
        // stay.
        this.jdbcTemplate.update("delete from model_group_business_assumptn where model_group_definition_sk=? and model_group_run_sk is null", new Object[] { mgKey });
        this.jdbcTemplate.update("delete from model_group_load_class_var    where model_group_definition_sk=?", new Object[] { mgKey });
        this.jdbcTemplate.update("delete from model_group_load_output_var   where model_group_definition_sk=?", new Object[] { mgKey });

        // Child rows are rewritten from inMg with fresh order numbers starting at 0.
        writeSubtables(inMg);
    }

    /**
     * Filtering happens in two stages. SQL keeps groups of the requested type that the visibility
     * clause allows, oldest update first, and each group's children are loaded. Groups are then
     * dropped in memory when a referenced model or mapped line item is hidden from the user.
     */
    @Override
    @Transactional(propagation = Propagation.SUPPORTS)
    public List<ModelGroup> listModelGroups(ObjectType objectType) throws Exception {
        final String whereClause =  "object_type='"+objectType.getCode()+"'"
                                    + " AND "
                                    + accessControlService.getVisibilityWhereClause("model_group_definition_sk", ObjectType.ModelGroup);
        final String sql = "SELECT *      FROM model_group_definition" + "    WHERE " + whereClause + " ORDER BY updated_dttm";
        List<ModelGroup> mgs = this.jdbcTemplate.query(sql, new ModelGroupBasicsMapper());
        addSubtableParts(mgs);

        // Now only pass the mgs the callee is allowed to see given the model workgroups and hierarchy
        // line item workgroups.
        final Collection<String> myWgs = this.accessControlService.getUserWorkgroups();
        final List<ModelGroup> out = new ArrayList<>();
        for (final ModelGroup mg : mgs) {
            final InheritedWorkGroups iwgs = calcInheritedWorkGroups(mg, myWgs);
            if (iwgs.canSeeAllParts()) {
                out.add(mg);
            } else {
                log.debug(getUserName() + " has no access to work groups " + iwgs.toString() + " so cannot see model group " + mg.getName());
            }
        }
        return out;
    }

    @Override
    // Lists the model groups and marks as executable those whose output hierarchies
    // all belong to the project
    @Transactional(propagation = Propagation.SUPPORTS)
    public List<ModelGroup> listModelGroups(int projectKey, ObjectType objectType) throws Exception {
        // A group is executable only when every output hierarchy it maps belongs to the project. A
        // group with no output hierarchies stays executable.
        List<ModelGroup> mgs = listModelGroups(objectType);
        List<Integer> projHierKeys = hierarchyService.listHierarchyKeys(projectKey);
        for (ModelGroup mg : mgs) {
            boolean executable = true;
            for (HierOutVars hovs : mg.getOutputVars()) {
                if (!projHierKeys.contains(hovs.getHierarchyId())) {
                    executable = false;
                    break;
                }
            }
            mg.setExecutable(executable);
        }
        return mgs;
    }

    /**
     * Issues four queries per group. Class and measure rows are ordered by hierarchy and order_no,
     * so createOutVars appends names in their stored order.
     */
    private void addSubtableParts(final List<ModelGroup> mgs) {
        for (final ModelGroup mg : mgs) {
            mg.setDefaultRuntimeBusinessAssumptions(this.jdbcTemplate.query(//
                "select assumption_nm, value_txt, value_desc " + " from model_group_business_assumptn where model_group_definition_sk=? and model_group_run_sk is null " + " order by order_no", new BusAssumpsMapper(), mg.getKey()));

            mg.setModelKeys(this.jdbcTemplate.queryForList("select model_definition_sk " + " from model_group_model where model_group_definition_sk=? order by order_no", Integer.class, mg.getKey()));

            final List<ClassVar> cvs = this.jdbcTemplate.query("select * from model_group_load_class_var " + " where model_group_definition_sk=? order by hierarchy_definition_sk, order_no", new ClassVarMapper(), mg.getKey());

            final List<MeasureVar> mvs = this.jdbcTemplate.query("select * from model_group_load_output_var where model_group_definition_sk=? order by hierarchy_definition_sk, order_no", new MeasureVarMapper(), mg.getKey());

            mg.setOutputVars(createOutVars(cvs, mvs));
        }
    }

    public ModelGroup getOptionalModelGroup(final int mgKey, ObjectType objectType) {
        // Matches the key only when the user's workgroup subclause allows it, joined against READ
        // memberships of the group. The IN subquery returns the key at most once, so the list has
        // zero or one entry.
        final List<ModelGroup> mgs = this.jdbcTemplate.query("" + "select * from model_group_definition where model_group_definition_sk IN \n" + " (select distinct mg.model_group_definition_sk \n" + " from model_group_definition mg \n" + " left join workgroup_membership wrkgrp on mg.model_group_definition_sk=wrkgrp.object_sk AND wrkgrp.object_type='"+ObjectType.ModelGroup.getCode()+ "' AND wrkgrp.permission_cd = '" + AccessPermission.READ.getCode() + "'\n" + " where model_group_definition_sk=? AND \n" + " " + //
                this.accessControlService.getUserWorkgroupMembershipSubClause() + ")", new ModelGroupBasicsMapper(), mgKey);
        ModelGroup mg = null;
        // No row yields null. A visible group whose models or mapped line items are hidden throws
        // instead, so callers can tell the two cases apart.
        if (mgs.size() == 1) {
            addSubtableParts(mgs);
            mg = mgs.get(0);
            final InheritedWorkGroups iwgs = calcInheritedWorkGroups(mg, this.accessControlService.getUserWorkgroups());
            // Items must be sent to the client only if the user has the same groups as the mdefs in it have (or those groups can be seen through the mdef, too)
            final CaseInsensitiveSet missingMGWGs = iwgs.getModelWorkgroupsUserCannotSee();
            if (!missingMGWGs.isEmpty()) {
                throw new StressObjectNotFoundException("services.modelgroup.not.usable.refs.inaccessible.models.fmt.txt", mgKey, getUserName(), removeFirstAndLastChar(missingMGWGs.toString()));
            } else if (!iwgs.canSeeAllMeasureVars()) {
                throw new StressObjectNotFoundException("services.modelgroup.not.usable.outvars.mapped.to.inaccessible.line.items.fmt.txt", mgKey, getUserName());
            }
        }
        return mg;
    }

    private static String removeFirstAndLastChar(final String s) {
        // Drops the first and last character, for example "[x]" becomes "x". s must have at least
        // two characters, which callers ensure by calling it only for non-empty sets.
        return s.substring(1, s.length() - 1);
    }

    @Override
    public ModelGroup getRequiredModelGroup(final int mgKey, ObjectType objectType) {
        // Turns the null from getOptionalModelGroup into a not-found error; access failures
        // propagate from that call unchanged.
        final ModelGroup mg = getOptionalModelGroup(mgKey, objectType);
        if (mg == null) {
            throw new StressObjectNotFoundException("services.modelgroup.not.found.fmt.txt", mgKey, getUserName());
        }
        return mg;
    }

    /**
     * The LinkedHashMap keeps hierarchies in first-seen order, with classification rows read
     * first. For example, class rows (5,A), (5,B), (9,C) and a measure row (5,X) give [5: A, B
     * with X; 9: C]. A hierarchy with only measure rows still gets an entry.
     */
    private List<HierOutVars> createOutVars(final List<ClassVar> cvs, final List<MeasureVar> mvs) {
        final Map<Integer, HierOutVars> hierKeyToOutVarSet = new LinkedHashMap<>();
        for (final ClassVar cv : cvs) {
            final HierOutVars vars = getOutVars(hierKeyToOutVarSet, cv.hierKey);
            vars.getClassificationVarNames().add(cv.varName);
        }
        for (final MeasureVar mv : mvs) {
            final HierOutVars vars = getOutVars(hierKeyToOutVarSet, mv.hierKey);
            // OutputVarMapping takes the member name first, the reverse of the MeasureVar
            // constructor.
            vars.getOutputVarMappings().add(new OutputVarMapping(mv.memberName, mv.outVarName));
        }
        return new ArrayList<>(hierKeyToOutVarSet.values());
    }

    private HierOutVars getOutVars(final Map<Integer, HierOutVars> map, final int hierKey) {
        HierOutVars vars = map.get(hierKey);
        if (vars == null) {
            vars = new HierOutVars();
            map.put(hierKey, vars);
            vars.setHierarchyId(hierKey);
        }
        return vars;
    }

    /**
     * Value and description pass through Utils.nonNullTrim, while the name is read as stored. Only
     * default-assumption rows are queried with this mapper here.
     */
    public static class BusAssumpsMapper implements RowMapper<BusinessAssumption> {
        @Override
        public BusinessAssumption mapRow(final ResultSet rs, final int rowNum) throws SQLException {
            final BusinessAssumption bai = new BusinessAssumption();
            bai.setName(rs.getString("assumption_nm"));
            bai.setValue(Utils.nonNullTrim(rs.getString("value_txt")));
            bai.setDescription(Utils.nonNullTrim(rs.getString("value_desc")));
            return bai;
        }
    }

    private static class ClassVarMapper implements RowMapper<ClassVar> {
        @Override
        public ClassVar mapRow(final ResultSet rs, final int rowNum) throws SQLException {
            final ClassVar out = new ClassVar();
            out.hierKey = rs.getInt("hierarchy_definition_sk");
            out.orderNum = rs.getInt("order_no");
            out.varName = rs.getString("variable_nm");
            return out;
        }
    }

    private static class MeasureVarMapper implements RowMapper<MeasureVar> {
        @Override
        public MeasureVar mapRow(final ResultSet rs, final int rowNum) throws SQLException {
            final MeasureVar out = new MeasureVar();
            out.hierKey = rs.getInt("hierarchy_definition_sk");
            out.orderNum = rs.getInt("order_no");
            out.outVarName = rs.getString("variable_nm");
            out.memberName = rs.getString("member_nm");
            return out;
        }
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
    public void deleteModelGroups(final List<Integer> mgKeys, ObjectType objectType) throws Exception {
        // Collect up front the records that can be deleted
        List<ModelGroup> mgsToDelete = new ArrayList<>();
        // Groups are collected before anything is deleted. Keys that return null, or that throw
        // not found, are skipped, so missing or hidden groups are ignored rather than failing the
        // batch.
        for (final int mgKey : mgKeys) {
            try {
                ModelGroup mg = getOptionalModelGroup(mgKey, objectType);
                if (mg != null) {
                    mgsToDelete.add(mg);
                }
            } catch (StressObjectNotFoundException e) {
                // there is race condition that any of the model group key in list get deleted by another user
                // in call to ModelGroupService.deleteModelGroups
                // eat the exception and continue to delete
            }
        }
        final List<Integer> keys = new ArrayList<>();
        for (final ModelGroup mg : mgsToDelete) {
            keys.add(mg.getKey());
        }
        for (final ModelGroup mg : mgsToDelete) {
            // Each header is deleted with its own statement and event. Workgroup links for all
            // deleted keys are then removed in one call at 726.
            this.jdbcTemplate.update("delete from model_group_definition where model_group_definition_sk = ?", new Object[] { mg.getKey() });
            this.eventService.addEvent(EventCode.DeleteModelGroup, "Deleted model group with name='" + mg.getName());
        }
        this.accessControlService.deleteObjectWorkgroups(ObjectType.ModelGroup, keys);
    }

    // Get the key of a model group by name, version and object type
    @Override
    public Integer getModelGroupKey(final String name, String version, ObjectType objectType) {
        // The version is converted to its persisted form before comparing, and both name and
        // version are compared in upper case. If several rows match, the first key is returned.
        version = Utils.toPersistedVersion(version);
        final List<Integer> mgs = this.jdbcTemplate.queryForList("select model_group_definition_sk from model_group_definition where upper(model_group_nm)=upper(?) AND upper(model_group_version_txt)=upper(?) AND object_type=?", Integer.class, new Object[] { name, version, objectType.getCode() });
        if (mgs.size() == 0) {
            return null;
        }
        return mgs.get(0);
    }

    /**
     * Maps only header columns; object_type is not read, and the children are filled later by
     * addSubtableParts. The stored version is converted back with fromPersistedVersion, mirroring
     * toPersistedVersion in getModelGroupKey.
     */
    private static class ModelGroupBasicsMapper implements RowMapper<ModelGroup> {
        @Override
        public ModelGroup mapRow(final ResultSet rs, final int rowNum) throws SQLException {
            final ModelGroup mg = new ModelGroup();
            mg.setCreated(rs.getTimestamp("created_dttm"));
            mg.setCreatedByUserId(rs.getString("created_user_id"));
            mg.setDescription(rs.getString("model_group_desc"));
            mg.setKey(rs.getInt("model_group_definition_sk"));
            mg.setName(rs.getString("model_group_nm"));
            mg.setPeriodType(rs.getString("period_type_cd"));
            mg.setUdlGlueCode(rs.getString("udl_glue_code_txt"));
            mg.setUpdated(rs.getTimestamp("updated_dttm"));
            mg.setUpdatedByUserId(rs.getString("updated_user_id"));
            mg.setVersion(Utils.fromPersistedVersion(rs.getString("model_group_version_txt")));
            return mg;
        }
    }

    private void validateModelGroupUpdateForRunsInLockedProjects(final ModelGroup existingMg, final ModelGroup updatedMg) {
        // Collects the projects of every run of the existing group. The update is refused only
        // when some of those projects are locked and the new definition is substantially
        // different.
        final String sql = "select project_definition_sk from model_group_run where model_group_run_sk in (select model_group_run_sk from model_group_run where model_group_definition_sk = " + existingMg.getId() + ")";
        final String lockedProjects = ((IConfigService) getBean("configService")).getLockedProjects(sql);
        if (!lockedProjects.isEmpty() && existingMg.isSubstantiallyDifferent(updatedMg)) {
            throw new StressException("services.modelgroup.cannot.modify.on.locked.project.fmt.txt", lockedProjects);
        }
    }

    /**
     * Unlike getAccessibleLineItems, applies no workgroup filter. calcInheritedWorkGroups uses it
     * so hidden line items still count.
     */
    private List<HierarchyLineItem> getAllLeavesRegardlessOfVisibility(final int hierKey) {
        return hierarchyService.listLeafHierarchyLineItems(hierKey);
    }
}
