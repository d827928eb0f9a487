/*
 * Stores and serves model group definitions, kept as one row in model_group_definition plus child
 * rows for member models, business assumptions, parameter sets, classification variables and
 * output variable mappings. Create and update both run commonCreateUpdateValidation first, which
 * trims the name, stamps the updating user and time and checks period types, model versions,
 * assumptions, output mappings and the caller's workgroup access; writeSubtables then inserts the
 * child rows under the group's key. Reads map the parent row with ModelGroupBasicsMapper, attach
 * children through addSubtableParts, and use calcInheritedWorkGroups to hide or reject groups
 * whose referenced models or mapped line items the caller cannot see. Update deletes the child
 * rows and writes them again rather than changing them in place.
 */
package com.ralnoro.stress.rest.services;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.ralnoro.risk.common.util.SasUtils;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.stress.config.bean.Dimension.DimensionType;
import com.ralnoro.stress.config.bean.Hierarchy;
import com.ralnoro.stress.config.bean.HierarchyLineItem;
import com.ralnoro.stress.config.bean.TimePeriod;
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
import com.ralnoro.stress.util.ParameterSetDefinition.ParameterSetType;
import com.ralnoro.stress.util.Utils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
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
 * Implementation of all Model Group functionality.
 *
 */
public class ModelGroupMgmtService extends BaseService implements IModelGroupMgmtService {

	/**
	 * Logger for the warning about stale output mappings and the debug message when a group is
	 * filtered out of a listing.
	 */
	private static final Log log = LogFactory.getLog(ModelGroupMgmtService.class);

  // ----- FIELDS -----

  private JdbcTemplate jdbcTemplate;
  /**
   * Used only by createModelGroup, where placeholders are bound from bean properties and the
   * generated key is returned; both templates wrap the same injected data source.
   */
  private NamedParameterJdbcTemplate namedParameterJdbcTemplate;
  //static handle to the Spring-managed instance
  public static IModelGroupMgmtService modelGroupMgmtService;




  // ----- PUBLIC SERVICE METHODS -----

  @Autowired
  public ModelGroupMgmtService(AtomikosNonXADataSourceBean dataSource) {
    // Both templates are built on the single injected data source, so every statement in this
    // class goes through that one pool.
    this.jdbcTemplate = new JdbcTemplate(dataSource);
    this.namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
    // The static handle is filled only when Spring runs this constructor; code reading it before
    // then sees null.
    modelGroupMgmtService = this;
  }



  /**
   * Validation runs before the duplicate check because it trims the name, so the lookup uses the
   * trimmed value. The insert takes its created values from the updated values set during
   * validation, the generated key is stored on mg, and only then are the child tables written,
   * since every child row carries that key.
   */
  @Override
  @Transactional(propagation = Propagation.REQUIRED)
  @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
  public ModelGroup createModelGroup(ModelGroup mg) {
    // Besides throwing on bad input, this sets the name, updatedByUserId and updated that the
    // lines below copy and insert.
    commonCreateUpdateValidation(mg);
    // Matches name and version ignoring case within one object type, so "Base" version "1.0"
    // clashes with an existing "BASE" version "1.0".
    if (getModelGroupKey(mg.getName(), mg.getVersion(), mg.getObjectType()) != null) {
      throw new StressException("services.modelgroup.name.already.exists.fmt.txt", new Object[] {mg.getName(), mg.getVersion()});
    }

    // A new group gets identical created and updated values, both filled in by the validation
    // step.
    mg.setCreatedByUserId(mg.getUpdatedByUserId());
    mg.setCreated(mg.getUpdated());

    String sql = "INSERT INTO model_group_definition " +
        "(model_group_nm, model_group_desc, udl_glue_code_txt, created_dttm, updated_dttm, created_user_id, updated_user_id, period_type_cd, model_group_version_txt, developer_nm, object_type_cd)" +
        " VALUES (:name, :description, :udlGlueCode, :created, :updated, :createdByUserId, :updatedByUserId, :periodType, :persistedVersion, :developerName, :objectType)";

    // Each :placeholder is resolved through the matching getter on mg, for example
    // :persistedVersion reads getPersistedVersion().
    BeanPropertySqlParameterSource parms = new BeanPropertySqlParameterSource(mg);

    // objectType holds an enum; registering VARCHAR makes Spring bind it as a string type instead
    // of leaving the type to be inferred.
    parms.registerSqlType("objectType", java.sql.Types.VARCHAR);

    KeyHolder keyHolder = new GeneratedKeyHolder();
    // The column-name array asks the driver to return only model_group_definition_sk, which the
    // next line reads by that name.
    namedParameterJdbcTemplate.update(sql, parms, keyHolder, new String[] { "model_group_definition_sk"});
    // Read through Number because drivers may hand back the generated key as Integer, Long or
    // BigDecimal.
    int mgKey = ((Number) keyHolder.getKeys().get("model_group_definition_sk")).intValue();
    mg.setKey(mgKey);
    writeSubtables(mg);

    return mg;
  }



  /**
   * Inserts every child row of mg under mg.getKey(): member models, business assumptions with
   * their parameter set definitions, classification variables and output mappings. List positions
   * become order_no, so the ordered reads in addSubtableParts rebuild the same order. A null or
   * empty list skips its inserts. On update the caller must delete the old child rows first, or
   * rows would be written twice.
   */
  private void writeSubtables(final ModelGroup mg) {
    // Captured as a final local so the anonymous batch setters below can read it.
    final int mgKey = mg.getKey();

    //write model keys
    final List<Integer> modelKeys = mg.getModelKeys();
    // The guard avoids calling batchUpdate with a batch size of zero.
    if (modelKeys != null && modelKeys.size() > 0) {
      String sql = "insert into model_group_model (model_group_definition_sk, order_no, model_definition_sk) values (?,?,?)";
      jdbcTemplate.batchUpdate(sql, new BatchPreparedStatementSetter() {
        @Override
        public void setValues(PreparedStatement ps, int index) throws SQLException {
          int i=1;
          ps.setInt(i++, mgKey);
          // The zero-based list index is the order number; model keys [7, 3] become rows (mgKey,
          // 0, 7) and (mgKey, 1, 3).
          ps.setInt(i++, index);
          ps.setInt(i++, modelKeys.get(index));
        }

        @Override
        public int getBatchSize() {
          return modelKeys.size();
        }
      });
    }

    //write key values
    final List<BusinessAssumption> keyValues = mg.getDefaultRuntimeBusinessAssumptions();
    // When there are no assumptions, neither assumption rows nor parameter set rows are written.
    if (keyValues != null && keyValues.size() > 0) {
      String sql = "insert into model_group_business_assumptn (model_group_definition_sk, order_no, assumption_nm, value_txt, value_desc) values (?,?,?,?,?)";
      jdbcTemplate.batchUpdate(sql, new BatchPreparedStatementSetter() {
        @Override
        public void setValues(PreparedStatement ps, int index) throws SQLException {
          BusinessAssumption keyValue = keyValues.get(index);
          int i=1;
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

      //parameter set definitions are written one row at a time
      sql = "insert into parameter_set_definition (model_group_definition_sk, parameter_nm, type_cd, content_txt) values (?,?,?,?)";
      // One parameter_set_definition row per assumption, keyed by name rather than position. The
      // asserts run only with assertions enabled; without them a null type code fails at name()
      // inside the update call.
      for(BusinessAssumption keyValue : keyValues) {
        assert keyValue.getTypeCd() != null;
        assert keyValue.getTypeCd().name() != null;
        assert keyValue.getTypeCd().name() != "";
        jdbcTemplate.update(sql, new Object[] { mgKey, keyValue.getName(), keyValue.getTypeCd().name(), keyValue.getDefinition() });
      }
    }

    //write out variables
    final List<HierOutVars> outVars = mg.getOutputVars();
    // Mappings are flattened into these lists first so each batch setter can address a row by its
    // index.
    final List<ClassVar> cvs = new ArrayList<ClassVar>();
    final List<MeasureVar> mvs = new ArrayList<MeasureVar>();

    if (outVars != null) {
      for(HierOutVars varSet : outVars){
        int hierKey = varSet.getHierarchyId();
        // Order numbers restart at 0 for every hierarchy, so order_no is unique only within one
        // group and hierarchy; readers sort by hierarchy_definition_sk and then order_no.
        int classOrderInHier = 0;
        for(String varName : varSet.getClassificationVarNames()) {
          cvs.add(new ClassVar(hierKey, classOrderInHier++, varName));
        }
        int measureOrderInHier=0;
        List<OutputVarMapping> measureMaps = varSet.getOutputVarMappings();
        // A hierarchy entry may carry classification names with a null mapping list, in which case
        // only class-variable rows are written for it.
        if (measureMaps != null) {
          for(OutputVarMapping mm : measureMaps) {
            // For hierarchy 12 with mappings A to "Loss" and B to "Gain" this yields
            // MeasureVar(12, 0, "A", "Loss") and MeasureVar(12, 1, "B", "Gain").
            mvs.add(new MeasureVar(hierKey, measureOrderInHier++, mm.getVarName(), mm.getMemberName()));
          }
        }
      }
    }

    //write classification vars
    if (cvs.size() > 0) {
      String sql = "insert into model_group_load_class_var (model_group_definition_sk, hierarchy_definition_sk, order_no, variable_nm) values (?,?,?,?)";
      jdbcTemplate.batchUpdate(sql, new BatchPreparedStatementSetter() {
        @Override
        public void setValues(PreparedStatement ps, int index) throws SQLException {
          ClassVar cv = cvs.get(index);
          int i=1;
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

    //write output vars
    if (mvs.size() > 0) {
      String sql = "insert into model_group_load_output_var (model_group_definition_sk, hierarchy_definition_sk, order_no, member_nm, variable_nm) values (?,?,?,?,?)";
      jdbcTemplate.batchUpdate(sql, new BatchPreparedStatementSetter() {
        @Override
        public void setValues(PreparedStatement ps, int index) throws SQLException {
          MeasureVar mv = mvs.get(index);
          int i=1;
          ps.setInt(i++, mgKey);
          ps.setInt(i++, mv.hierKey);
          ps.setInt(i++, mv.orderNum);
          // Member name is bound before variable name to follow the column list, while the
          // MeasureVar constructor takes the variable name first.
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
   * Row holder for model_group_load_class_var, filled by the constructor when writing and field by
   * field by ClassVarMapper when reading.
   */
  private static class ClassVar {
    private int hierKey;
    private int orderNum;
    private String varName;

    /**
     * Used by ClassVarMapper, which then sets each field directly.
     */
    private ClassVar() {
    }

    private ClassVar(int hierKey, int orderNum, String varName) {
      this.hierKey = hierKey;
      this.orderNum = orderNum;
      this.varName = varName;
    }
  }

  /**
   * Row holder for model_group_load_output_var; both names start as empty strings until the
   * constructor or MeasureVarMapper sets them.
   */
  private static class MeasureVar {
    private int hierKey;
    private int orderNum;
    private String outVarName = "";
    private String memberName = "";

    private MeasureVar() {
    }

    private MeasureVar(int hierKey, int orderNum, String varName, String memberName) {
      this.hierKey = hierKey;
      this.orderNum = orderNum;
      this.outVarName = varName;
      this.memberName = memberName;
    }
  }


  /**
   * Runs the shared checks in order and throws StressException or StressObjectNotFoundException at
   * the first failure. It also changes mg: the name is trimmed and the updater and update time are
   * set, and create and update depend on those values afterwards. A null name fails at trim() with
   * a NullPointerException.
   */
  private void commonCreateUpdateValidation(ModelGroup mg) {
    String name = mg.getName().trim();
    if (name.isEmpty()) {
      throw new StressException("services.modelgroup.name.missing.txt");
    }
    // The limit applies after trimming, so a name of 257 characters is rejected and 256 is
    // accepted.
    if (name.length() > 256) {
      throw new StressException("services.modelgroup.name.is.too.long.fmt.txt", new Object[] {name});
    }
    mg.setName(name);
    
    // Only groups of ObjectType.ModelGroup must carry a supported period type; the model
    // comparison below still uses whatever period type is set.
    if (mg.getObjectType() == ObjectType.ModelGroup) {
      String periodType=mg.getPeriodType();
      if (!TimePeriod.isSupportedPeriodType(periodType)) {
        throw new StressException("services.modelgroup.invalid.period.type.fmt.txt", new Object[] {periodType});
      }
    }

    List<Integer> modelKeys = mg.getModelKeys();
    // The model key list must be non-null; an empty list skips both model checks.
    if (modelKeys.size() > 0) {
      // Model definitions are fetched once and shared by both checks that follow.
      List<ModelDefinition> mdefs = ModelMgmtService.modelMgmtService.listMdefs(modelKeys);
      ensureConsistentPeriodTypes(mg, mdefs);
      ensureNoMultipleVersionedModels(mdefs);
    }



    mg.setUpdatedByUserId(RiskSessionHolder.getSession().getUser().getName());
    mg.setUpdated(new Timestamp(System.currentTimeMillis()));
    
    List<BusinessAssumption> bas = mg.getDefaultRuntimeBusinessAssumptions();
    // The assumption list must be non-null because validate iterates it directly.
    validate(bas);

    validateOutputVars(mg);

    // Runs last so that the model keys and output mappings it walks have already passed the checks
    // above.
    validateUserHasAccessToInheritedWorkgroups(mg);

  }



  /**
   * Rejects the save when any workgroup of a referenced model is outside the caller's workgroups,
   * naming the missing ones, or when a mapped line item is restricted to workgroups the caller
   * does not share.
   */
  private void validateUserHasAccessToInheritedWorkgroups(ModelGroup mg) {
    InheritedWorkGroups iwgs = calcInheritedWorkGroups(mg, AccessControlService.accessControlService.getUserWorkgroups());
    CaseInsensitiveSet missingMGWGs = iwgs.getModelWorkgroupsUserCannotSee();
    if (!missingMGWGs.isEmpty()) {
      // The first and last characters of the set's string form are stripped, so a form like
      // "[Risk, Ops]" appears in the message as "Risk, Ops".
      throw new StressObjectNotFoundException("services.modelgroup.save.failed.refs.inaccessible.models.fmt.txt",
          new Object[]{mg.getName(), mg.getVersion(), getUserName(), removeFirstAndLastChar(missingMGWGs.toString())});
    }
    if (!iwgs.canSeeAllMeasureVars()) {
      throw new StressObjectNotFoundException(
          "services.modelgroup.save.failed.outvars.ref.inaccessible.lineitems.fmt.txt",
          new Object[]{mg.getName(), mg.getVersion(), getUserName()});
    }
  }


  /**
   * Gathers the workgroups a group inherits: the merged workgroups of its models and one set per
   * resolved output mapping, checked against the caller's workgroups held in myWgs. The caller
   * needs every model workgroup, but for each line item sharing just one workgroup is enough, and
   * an empty set means the item is unrestricted.
   */
  private static class InheritedWorkGroups {
    private Collection<String> myWgs;

    public InheritedWorkGroups(Collection<String> myWgs) {
      this.myWgs = myWgs;
    }

    /**
     * Union across all referenced models, so which model carried which workgroup is not kept.
     */
    public CaseInsensitiveSet modelWgs = new CaseInsensitiveSet();
    /**
     * One entry per output mapping that resolved to a line item; stale mappings add nothing.
     */
    public List<CaseInsensitiveSet> measureVarWgs = new ArrayList<CaseInsensitiveSet>();

    /**
     * Union of model and line-item workgroups, built into a new set so the fields stay unchanged.
     */
    public CaseInsensitiveSet getAllWgsRefd() {
      CaseInsensitiveSet out = new CaseInsensitiveSet(modelWgs);
      for (CaseInsensitiveSet wgs : measureVarWgs) {
        out.addAll(wgs);
      }
      return out;
    }

    /**
     * The model workgroups left after removing the caller's; model workgroups {A, B} with a caller
     * in {A} give a result like {B}.
     */
    public CaseInsensitiveSet getModelWorkgroupsUserCannotSee() {
        return CaseInsensitiveSet.subtract(modelWgs, myWgs);
    }

    public boolean canSeeAllMeasureVars() {
      for (CaseInsensitiveSet wgs : measureVarWgs) {
        // An item restricted to {X, Y} passes for a caller in {Y}; one restricted to {X} fails and
        // ends the check at once.
        boolean canSeeMeasureVars = wgs.isEmpty() || !CaseInsensitiveSet.intersect(wgs, myWgs).isEmpty();
        if (!canSeeMeasureVars) return false;
      }
      return true;
    }

    /**
     * The filter used by listModelGroups: every model workgroup held and every mapped line item
     * visible.
     */
    public boolean canSeeAllParts() {
      return getModelWorkgroupsUserCannotSee().isEmpty() &&
        canSeeAllMeasureVars();
    }

    @Override
    public String toString() {
      return Utils.toLogString(this);
    }
  }

  /**
   * Loads the group through getRequiredModelGroup, so a missing group or one with inaccessible
   * parts throws before anything is returned; otherwise returns the union of every workgroup the
   * group references, which does not depend on the caller's own workgroups.
   */
  @Override
  public CaseInsensitiveSet calcInheritedWorkGroups(int mgKey, ObjectType objectType){
    ModelGroup mg = getRequiredModelGroup(mgKey, objectType);
    InheritedWorkGroups iwg = calcInheritedWorkGroups(mg, AccessControlService.accessControlService.getUserWorkgroups());
    return iwg.getAllWgsRefd();
  }


  /**
   * <p>Returns the set of work groups from models in this model group and all workgroups from variables mapped herein.</p>
   *
   * <p>Does not check if the user has access to the model group.</p>
   */
  private InheritedWorkGroups calcInheritedWorkGroups(ModelGroup mg, Collection<String> myWgs) {
    // The collection passed in is used only by the visibility checks, not by the collection step
    // here.
    InheritedWorkGroups out = new InheritedWorkGroups(myWgs);
    List<Integer> modelKeys = mg.getModelKeys();
    if (modelKeys.size() > 0) {
      // The keys go into a HashSet so a model listed twice is looked up once.
      Map<Integer, Collection<String>> mkeyToWgs = AccessControlService.accessControlService.getWorkgroupNames(ObjectType.Model, new HashSet<Integer>(modelKeys));
      for (Collection<String> modelWgs : mkeyToWgs.values()) {
        out.modelWgs.addAll(modelWgs);
      }
    }

    // The output variable list must be non-null here.
    for(HierOutVars hovs : mg.getOutputVars()) {
      List<OutputVarMapping> outVars = hovs.getOutputVarMappings();
      if (outVars.size() > 0) {
        List<String> classVars = hovs.getClassificationVarNames();
        // Mappings target leaves at the level equal to the classification variable count; two
        // classification variables mean level 2.
        int mappingLeafLevel =  classVars.size();
        for(OutputVarMapping outVar : outVars) {
          String upperMemberName = outVar.getMemberName().toUpperCase();
          //have to use raw leafs and do our own visibility because we need all of the leafs prior to doing this
          List<HierarchyLineItem> leaves = getAllLeavesRegardlessOfVisibility(hovs.getHierarchyId());
          // All leaves are used regardless of visibility so items the caller cannot see still
          // contribute their workgroups. An unmatched mapping is logged and skipped, adding no
          // restriction.
          HierarchyLineItem foundLineItem = findOutVarLineItem(leaves, upperMemberName, mappingLeafLevel);
          if (foundLineItem == null) {
            log.warn("The output variable mapping path:" + classVars +
                " with member named: " + upperMemberName +
                " is stale.  It no longer matches the line items in hierarchy with ID " + hovs.getHierarchyId());
            continue;
          }
          // A new set is built from the line item's workgroup names so later unions do not alter
          // the item.
          out.measureVarWgs.add(new CaseInsensitiveSet(foundLineItem.getWorkgroupNames()));

        }
      }
    }
    return out;
  }



  /**
   * For every hierarchy in the output variables: it must exist and be a CUSTOM hierarchy;
   * classification names must be valid and unique across the whole group ignoring case; mappings
   * need at least one classification variable; only one hierarchy per group may carry mappings;
   * and each mapped member must be a leaf visible to the caller at the level given by the
   * classification count.
   */
  private void validateOutputVars(final ModelGroup mg) throws StressException {
    // validate the hierarchy mapping

    Set<String> uniqueClassVars = new HashSet<String>();

    // Set by the first hierarchy that has mappings, so a second one with mappings is rejected.
    boolean oneOutputVarHier = false;
    for (HierOutVars varset : mg.getOutputVars()) {
      int hierKey = varset.getHierarchyId();

      Hierarchy hier = getRequiredHierarchy(hierKey);
      if (hier.getCode() != DimensionType.CUSTOM) {
        throw new StressException("services.modelgroup.outvar.hier.must.be.custom.hier.fmt.txt", new Object[] {hier.getName()});
      }

      List<String> classVars = varset.getClassificationVarNames();
      // Loaded at most once per hierarchy, and only when that hierarchy has mappings to resolve.
      List<HierarchyLineItem> leaves = null;
      //validate classification columns
      for(String classVar : classVars) {
        if (!SasUtils.isValidVariableName(classVar)) {
          throw new StressException("services.modelgroup.bad.class.var.name.fmt.txt", new Object[] {classVar});
        }
        // Set.add returns false on a repeat, so "Region" in one hierarchy and "REGION" in another
        // are rejected together.
        if (!uniqueClassVars.add(classVar.toUpperCase())) {
          throw new StressException("services.modelgroup.nonunique.classvar.name.fmt.txt", new Object[] {classVar});
        }
      }

      //validate output variable mappings
      int mappingLeafLevel =  classVars.size();
      List<OutputVarMapping> mms = varset.getOutputVarMappings();
      if (mms != null && mms.size() > 0) {
        // With no classification variables there is no leaf level to map members onto.
        if (mappingLeafLevel == 0) {
          throw new StressException("services.modelgroup.output.vars.with.no.class.var.columns.fmt.txt",
              new Object[] {hier.getHierarchyName(), mg.getName()});
        }
        if (oneOutputVarHier) {
          throw new StressException("services.modelgroup.output.vars.from.multiple.hiers.fmt.txt", new Object[] {mg.getName()});
        }
        oneOutputVarHier = true;
        if (leaves == null) {
          leaves = getAccessibleLineItems(hierKey);
        }
        for(OutputVarMapping mm : mms) {
          if (!SasUtils.isValidVariableName(mm.getVarName())) {
            throw new StressException("services.modelgroup.bad.output.var.name.fmt.txt", new Object[] {mm.getVarName()});
          }
          String upperMemberName = mm.getMemberName().toUpperCase();
          HierarchyLineItem found = findOutVarLineItem(leaves, upperMemberName, mappingLeafLevel);
          if (found == null) {
            // The search used level number mappingLeafLevel while the message reads
            // getLevelNames() at index mappingLeafLevel-1, so two classification variables search
            // level 2 and report the name at index 1.
            throw new StressObjectNotFoundException("services.modelgroup.member.name.not.at.level.fmt.txt",
                new Object[] {mm.getMemberName(), hier.getLevelNames().get(mappingLeafLevel-1)});
          }
        }
      }
    }
  }

  /**
   * Keeps the leaves the caller may see: those with no workgroups or sharing at least one with the
   * caller.
   */
  private List<HierarchyLineItem> getAccessibleLineItems(int hierKey) {
    List<HierarchyLineItem> leaves = HierarchyService.hierarchyService.listLeafHierarchyLineItems(hierKey);
    List<HierarchyLineItem> out = new ArrayList<HierarchyLineItem>();
    // The caller's workgroups are wrapped once, outside the loop.
    CaseInsensitiveSet myWgs = new CaseInsensitiveSet(AccessControlService.accessControlService.getUserWorkgroups());
    for(HierarchyLineItem li : leaves) {
      Collection<String> liwgs = li.getWorkgroupNames();
      boolean isVisible = liwgs.isEmpty() || !CaseInsensitiveSet.intersect(myWgs, liwgs).isEmpty();
      if (!isVisible) {
        continue;
      }
      out.add(li);
    }
    return out;
  }

  /**
   * Finds the LineItem mapped by this output variable, or null if no leaf at the given level has that name.
   * @param leafs
   * @param upperMemberName
   * @param levelNum
   */
  private HierarchyLineItem findOutVarLineItem(List<HierarchyLineItem> leafs,
      String upperMemberName, int levelNum) {
    // Linear scan in list order; the first leaf with the right level and a name that upper-cases
    // to upperMemberName wins, and the caller must pass the member name already upper-cased.
    HierarchyLineItem found = null;
    for (HierarchyLineItem li: leafs) {
      if (li.getLevelNum() == levelNum && li.getName().toUpperCase().equals(upperMemberName)){
        found = li;
        break;
      }
    }
    return found;
  }

  /**
   * Both an EmptyResultDataAccessException from the lookup and a null result end in
   * StressObjectNotFoundException carrying the key and user name.
   */
  private Hierarchy getRequiredHierarchy(int hierKey) {
    Hierarchy hier=null;
    try {
      hier = HierarchyService.hierarchyService.getHierarchy(hierKey);
    } catch (EmptyResultDataAccessException ignore) { }
    if (hier == null) {
      throw new StressObjectNotFoundException("services.modelgroup.hierarchy.doesnot.exist.fmt.txt", new Object[] {hierKey, getUserName()});
    }
    return hier;
  }

  /**
   * Enforces one version per model name ignoring case: put returns the version stored earlier for
   * the same upper-cased name, so models "Credit" and "CREDIT" are rejected together whenever the
   * earlier one has a non-null version.
   */
  private void ensureNoMultipleVersionedModels(List<ModelDefinition> mdefs) throws StressException {
    HashMap<String, String> nameToVersion = new HashMap<String, String>();
    for (ModelDefinition mdef : mdefs) {
      String prevVer = nameToVersion.put(mdef.getName().toUpperCase(), mdef.getVersion());
      if (prevVer != null) {
        throw new StressException("services.modelgroup.multiple.model.version.not.allowed.fmt.txt", new Object[] {mdef.getName()});
      }
    }
  }

  /**
   * All entries are upper case, which is what isMacroReservedKeyword compares against.
   */
  static Set<String> MACRO_RESERVED_KEYWORDS = new HashSet<String>(Arrays.asList(
      "ABEND", "ABORT", "ACT", "ACTIVATE", "BQUOTE", "BY", "CLEAR",
      "CLOSE", "CMS", "COMANDR", "COPY", "DEACT", "DEL", "DELETE",
      "DISPLAY", "DMIDSPLY", "DMISPLIT", "DO", "EDIT", "ELSE", "END",
      "EVAL", "FILE", "GLOBAL", "GO", "GOTO", "IF", "INC", "INCLUDE",
      "INDEX", "INFILE", "INPUT", "KCMPRES", "KINDEX", "KLEFT",
      "KLENGTH", "KSCAN", "KSUBSTR", "KTRIM", "KUPCASE", "LENGTH",
      "LET", "LIST", "LISTM", "LOCAL", "MACRO", "MEND", "METASYM",
      "NRBQUOTE", "NRQUOTE", "NRSTR", "ON", "OPEN", "PAUSE", "PUT",
      "QKCMPRES", "QKLEFT", "QKSCAN", "QKSUBSTR", "QKTRIM",
      "QKUPCASE", "QSCAN", "QSUBSTR", "QSYSFUNC", "QUOTE", "QUPCASE",
      "RESOLVE", "RETURN", "RUN", "SAVE", "SCAN", "STOP", "STR",
      "SUBSTR", "SUPERQ", "SYMDEL", "SYMGLOBL", "SYMLOCAL", "SYMEXIST",
      "SYSCALL", "SYSEVALF", "SYSEXEC", "SYSFUNC", "SYSGET", "SYSRPUT",
      "THEN", "TO", "TSO", "UNQUOTE", "UNSTR", "UNTIL", "UPCASE",
      "WHILE", "WINDOW"
  ));

  /**
   * Null is never reserved; other input is upper-cased first, so "let" matches "LET".
   */
  public static boolean isMacroReservedKeyword(String s) {
    if (s == null) return false;
    return MACRO_RESERVED_KEYWORDS.contains(s.toUpperCase());
  }

  /**
   * Names starting with "sst_" in any case, or equal to an entry of MACRO_RESERVED_KEYWORDS, are
   * reserved; "SST_rate" and "Let" both count.
   */
  static boolean isReservedBusAssumpName(String name) {
    return name.toLowerCase().startsWith("sst_") || isMacroReservedKeyword(name);
  }

  /** Throws an exception if the business assumption fails validation */
  static void validate(List<BusinessAssumption> keyValues) throws StressException {
    // Holds upper-cased names so that "Rate" and "RATE" are caught as duplicates.
    Set<String> baNames = new HashSet<String>();
    for(BusinessAssumption ba : keyValues) {
      String name = ba.getName();
      if (!SasUtils.isValidVariableName(name)) {
        throw new StressException("services.modelgroup.business.assumption.name.invalid.fmt.txt", new Object[] {name});
      }
      // Assumptions with internalFlg set may use reserved names; all others are rejected.
      if (isReservedBusAssumpName(name) && !ba.internalFlg) {
        throw new StressException("services.modelgroup.reserved.business.assumption.name.txt", new Object[] {name});
      }
      String upperName = name.toUpperCase();
      if (baNames.contains(upperName)) {
        throw new StressException("services.modelgroup.duplicate_business.assumption.name.fmt.txt", new Object[] {name});
      }
      baNames.add(upperName);

      String value = ba.getValue();
      // Only a null value is rejected; an empty string passes.
      if (value == null) {
        throw new StressException("services.modelgroup.business.assumption.value.null.fmt.txt", new Object[] {name});
      }
    }
  }

  /**
   * Every model's date interval must equal the group's period type ignoring case, so a group of
   * "Month" accepts a model with "MONTH" and rejects one with "Quarter".
   */
  public void ensureConsistentPeriodTypes(ModelGroup mg, List<ModelDefinition> mdefs) {
    String periodType = mg.getPeriodType();
    for (ModelDefinition mdef : mdefs) {
      if (! periodType.equalsIgnoreCase(mdef.getDateInterval()))
          throw new StressException("services.modelgroup.inconsistent.time.period.types.fmt.txt", new Object[] {mg.getName(), periodType, mdef.getName(), mdef.getDateInterval()});
    }
  }



  /**
   * Steps run in this order: load the stored group, which applies the access checks; refuse if
   * version updates are off; fix the object type; check locked projects; run the shared
   * validation; refuse a name clash with another group; rewrite the parent row; delete the child
   * rows; write them again from inMg.
   */
  @Override
  @Transactional(propagation = Propagation.REQUIRED)
  @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
  public void updateModelGroup(ModelGroup inMg, ObjectType objectType) {
    int mgKey = inMg.getKey();
    ModelGroup existingMg = getRequiredModelGroup(mgKey, objectType);

    // When the setting disallows version updates, every update is refused, whatever changed.
    if (!AppSettings.areVersionUpdatesAllowed()) {
      throw new StressException("services.modelgroup.cannot.replace.same.versioned.modelgroup.fmt.txt",
          new Object[] {existingMg.getName(), existingMg.getVersion()});
    }

    // The object type comes from the argument and must be set before validation, because the
    // period type check depends on it.
    inMg.setObjectType(objectType);
    // Compares the stored group with the incoming one before validation trims the name or stamps
    // the update fields.
    validateModelGroupUpdateForRunsInLockedProjects(existingMg, inMg);

    commonCreateUpdateValidation(inMg);
    Integer existingKey = getModelGroupKey(inMg.getName(), inMg.getVersion(), objectType);
    // Only a different group holding the name and version is a clash; group 5 keeping its own name
    // passes, while renaming it to a name held by group 9 fails.
    if (existingKey != null && mgKey != existingKey) {
      throw new StressException("services.modelgroup.name.already.exists.fmt.txt", new Object[] {inMg.getName(), inMg.getVersion()});
    }

    // Created values and object_type_cd are left out of the SET list, so they keep their stored
    // values.
    String sql = "UPDATE model_group_definition SET model_group_nm=?, model_group_desc=?, udl_glue_code_txt=?, updated_dttm=?, updated_user_id=?, period_type_cd=?, model_group_version_txt=?, developer_nm=?" +
    		" where model_group_definition_sk=?";
    jdbcTemplate.update(sql, inMg.getName(), inMg.getDescription(), inMg.getUdlGlueCode(), inMg.getUpdated(), inMg.getUpdatedByUserId(), inMg.getPeriodType(), inMg.getPersistedVersion(), inMg.getDeveloperName(), mgKey);

    //children are deleted and rewritten rather than updated in place
    jdbcTemplate.update("delete from model_group_model             where model_group_definition_sk=?", mgKey);
    jdbcTemplate.update("delete from parameter_set_definition      where model_group_definition_sk=?", mgKey);
    // Only assumptions with no run key are removed; rows tied to a model group run stay in place.
    jdbcTemplate.update("delete from model_group_business_assumptn where model_group_definition_sk=? and model_group_run_sk is null", mgKey);
    jdbcTemplate.update("delete from model_group_load_class_var    where model_group_definition_sk=?", mgKey);
    jdbcTemplate.update("delete from model_group_load_output_var   where model_group_definition_sk=?", mgKey);

    // The group's key is read from inMg, so the rewritten rows land under the same key whose rows
    // were just deleted.
    writeSubtables(inMg);
  }



  /**
   * Selects groups of the given object type that pass the visibility clause from
   * AccessControlService, oldest update first, loads their child rows, then drops any group whose
   * referenced models or mapped line items the caller cannot fully see.
   */
  @Override
  @Transactional(propagation = Propagation.SUPPORTS)
  public List<ModelGroup> listModelGroups(ObjectType objectType) {
    String whereClause = "object_type_cd='" + objectType.getCode() + "'" + " AND " +
        AccessControlService.accessControlService.getVisibilityWhereClause("model_group_definition_sk", ObjectType.ModelGroup);
    String sql = "SELECT *      FROM model_group_definition    WHERE " +
        whereClause +
        " ORDER BY updated_dttm";
    List<ModelGroup> mgs = jdbcTemplate.query(sql, new ModelGroupBasicsMapper());

    addSubtableParts(mgs);

    // Fetched once and reused for every group in the loop.
    Collection<String> myWgs = AccessControlService.accessControlService.getUserWorkgroups();
    List<ModelGroup> out = new ArrayList<ModelGroup>();
    for(ModelGroup mg : mgs){
      InheritedWorkGroups iwgs = calcInheritedWorkGroups(mg, myWgs);
      if (iwgs.canSeeAllParts()) {
        out.add(mg);
      } else {
        log.debug(getUserName() + " has no access to work groups " + iwgs.toString() + " so cannot see model group " + mg.getName());
      }
    }
    return out;
  }



  /**
   * Adds the executable flag: true only when every hierarchy used by the group's output variables
   * is among the project's hierarchy keys, so a group without output variables is always
   * executable.
   */
  @Override
  @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
  public List<ModelGroup> listModelGroups(int projectKey, ObjectType objectType) {

    List<ModelGroup> mgs = listModelGroups(objectType);
    // For every model group, set the executable flag to indicate whether the model group can be run in the project
    List<Integer> projHierKeys = HierarchyService.hierarchyService.listHierarchyKeys(projectKey);
    for (ModelGroup mg : mgs) {
      boolean executable = true;
      for (HierOutVars hovs: mg.getOutputVars()) {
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
   * Runs four queries per group and replaces its assumptions, model keys and output variables with
   * the stored rows.
   */
  private void addSubtableParts(List<ModelGroup> mgs) {
    for(ModelGroup mg : mgs){
      // BusAssumpsMapper reads content_txt and type_cd as well, so the BUS_ASSUMP_NO_RUN query
      // must return them; the group key is its one parameter.
      mg.setDefaultRuntimeBusinessAssumptions(jdbcTemplate.query(BusinessAssumption.BUS_ASSUMP_NO_RUN, new BusAssumpsMapper(), mg.getKey()));
      mg.setModelKeys(jdbcTemplate.queryForList("select model_definition_sk  from model_group_model where model_group_definition_sk=? order by order_no", Integer.class, mg.getKey()));
      // Sorting by hierarchy and then order_no restores the per-hierarchy order written by
      // writeSubtables.
      List<ClassVar> cvs = jdbcTemplate.query("select * from model_group_load_class_var  where model_group_definition_sk=? order by hierarchy_definition_sk, order_no", new ClassVarMapper(), mg.getKey());
      List<MeasureVar> mvs = jdbcTemplate.query("select * from model_group_load_output_var where model_group_definition_sk=? order by hierarchy_definition_sk, order_no", new MeasureVarMapper(), mg.getKey());

      mg.setOutputVars(createOutVars(cvs, mvs));
    }

  }

  /**
   * Returns a model group or null if one does not exist or if the user does not have access.
   * @param mgKey
   * @return
   */
  public ModelGroup getOptionalModelGroup(int mgKey, ObjectType objectType) {
    // The subquery keeps the group only when the workgroup membership clause lets the caller read
    // it. A missing or hidden group gives null; a visible group that references inaccessible
    // models or line items throws StressObjectNotFoundException instead.
    List<ModelGroup> mgs = jdbcTemplate.query("select * from model_group_definition where object_type_cd=? AND model_group_definition_sk IN \n" +
        " (select distinct mg.model_group_definition_sk \n" +
        " from model_group_definition mg \n" +
        " left join workgroup_membership wrkgrp on mg.model_group_definition_sk=wrkgrp.object_sk AND wrkgrp.object_type_cd='" + ObjectType.ModelGroup.getCode() + "' AND wrkgrp.permission_cd = '" + AccessPermission.READ.getCode() + "'\n" +
        " where model_group_definition_sk=? AND \n" +
        " " +
        AccessControlService.accessControlService.getUserWorkgroupMembershipSubClause() + ")",
        new ModelGroupBasicsMapper(), objectType.getCode(), mgKey);
    ModelGroup mg=null;

    // Anything other than exactly one row yields null.
    if (mgs.size() == 1) {
      addSubtableParts(mgs);
      mg=mgs.get(0);
      InheritedWorkGroups iwgs = calcInheritedWorkGroups(mg, AccessControlService.accessControlService.getUserWorkgroups());
      CaseInsensitiveSet missingMGWGs = iwgs.getModelWorkgroupsUserCannotSee();
      if (!missingMGWGs.isEmpty()) {
        throw new StressObjectNotFoundException("services.modelgroup.not.usable.refs.inaccessible.models.fmt.txt",
            new Object[]{mgKey, getUserName(), removeFirstAndLastChar(missingMGWGs.toString())});
      }
      if (!iwgs.canSeeAllMeasureVars()) {
        throw new StressObjectNotFoundException(
            "services.modelgroup.not.usable.outvars.mapped.to.inaccessible.line.items.fmt.txt",
            new Object[]{mgKey, getUserName()});
      }
    }
    return mg;
  }

  /**
   * Drops the first and last characters; the input needs at least two characters.
   */
  private static String removeFirstAndLastChar(String s) {
    return s.substring(1, s.length() - 1);
  }

  /**
   * Returns a model group or throws exception if one does not exist or if the user does not have access.
   * @param mgKey
   * @return
   * @throws StressObjectNotFoundException
   */
  @Override
  public ModelGroup getRequiredModelGroup(int mgKey, ObjectType objectType) {
    // Inherits getOptionalModelGroup's rules, so a group with inaccessible parts throws from there
    // before this null check.
    ModelGroup mg = getOptionalModelGroup(mgKey, objectType);
    if (mg==null) {
      throw new StressObjectNotFoundException(
          "services.modelgroup.not.found.fmt.txt", new Object[] {mgKey, getUserName()});
    }
    return mg;
  }

  /**
   * Rebuilds the per-hierarchy output variables. The LinkedHashMap keeps hierarchies in first-seen
   * order, and since class variables are added first, a hierarchy with only mappings comes after
   * those with class variables.
   */
  private List<HierOutVars> createOutVars(List<ClassVar> cvs, List<MeasureVar> mvs) {
    Map<Integer, HierOutVars> hierKeyToOutVarSet = new LinkedHashMap<Integer, HierOutVars>();

    for(ClassVar cv : cvs) {
      HierOutVars vars = getOutVars(hierKeyToOutVarSet, cv.hierKey);
      vars.getClassificationVarNames().add(cv.varName);
    }

    for(MeasureVar mv : mvs) {
      HierOutVars vars = getOutVars(hierKeyToOutVarSet, mv.hierKey);
      // The OutputVarMapping constructor takes member name first and variable name second.
      vars.getOutputVarMappings().add(new OutputVarMapping(mv.memberName, mv.outVarName));
    }

    return new ArrayList<ModelGroup.HierOutVars>(hierKeyToOutVarSet.values());
  }

  /**
   * Returns the entry for hierKey, creating and registering one with that hierarchy id when it is
   * absent.
   */
  private HierOutVars getOutVars(Map<Integer, HierOutVars> map, int hierKey) {
    HierOutVars vars = map.get(hierKey);
    if (vars == null) {
      vars = new HierOutVars();
      map.put(hierKey, vars);
      vars.setHierarchyId(hierKey);
    }
    return vars;
  }

  /**
   * Maps one assumption row: value and description go through Utils.nonNullTrim, while type_cd
   * goes to ParameterSetType.valueOf, which throws for a code that is no enum constant name or is
   * null.
   */
  public static class BusAssumpsMapper implements RowMapper<BusinessAssumption> {
    @Override
    public BusinessAssumption mapRow(ResultSet rs, int rowNum) throws SQLException {
      BusinessAssumption bai = new BusinessAssumption();
      bai.setName(rs.getString("assumption_nm"));
      bai.setValue(Utils.nonNullTrim(rs.getString("value_txt")));
      bai.setDescription(Utils.nonNullTrim(rs.getString("value_desc")));
      bai.setDefinition(rs.getString("content_txt"));
      bai.setTypeCd(ParameterSetType.valueOf(rs.getString("type_cd")));
      return bai;
    }
  }

  /**
   * Uses the no-argument ClassVar constructor and sets the fields directly, which the private
   * nested class allows.
   */
  private static class ClassVarMapper implements RowMapper<ClassVar> {
    @Override
    public ClassVar mapRow(ResultSet rs, int rowNum) throws SQLException {
      ClassVar out = new ClassVar();
      out.hierKey = rs.getInt("hierarchy_definition_sk");
      out.orderNum = rs.getInt("order_no");
      out.varName = rs.getString("variable_nm");
      return out;
    }
  }

  /**
   * variable_nm becomes outVarName and member_nm becomes memberName, the reverse of the insert's
   * column order.
   */
  private static class MeasureVarMapper implements RowMapper<MeasureVar> {
    @Override
    public MeasureVar mapRow(ResultSet rs, int rowNum) throws SQLException {
      MeasureVar out = new MeasureVar();
      out.hierKey = rs.getInt("hierarchy_definition_sk");
      out.orderNum = rs.getInt("order_no");
      out.outVarName = rs.getString("variable_nm");
      out.memberName = rs.getString("member_nm");
      return out;
    }
  }

  /**
   * Gathers the groups first, silently skipping keys that are missing or that throw for
   * inaccessible parts, then deletes each gathered parent row with an event, and finally removes
   * workgroup assignments for exactly those keys.
   */
  @Override
  @Transactional(propagation = Propagation.REQUIRED)
  @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
  public void deleteModelGroups(List<Integer> mgKeys, ObjectType objectType) throws Exception {

    //check that user can see all of them before it tries deleting any of them

    List<ModelGroup> mgsToDelete = new ArrayList<ModelGroup>();

    for (int mgKey : mgKeys){
      try {
        ModelGroup mg = getOptionalModelGroup(mgKey, objectType);
        if (mg != null) {
          mgsToDelete.add(mg);
        }
      } catch (StressObjectNotFoundException ignore) {
        //skip model groups that are not visible to the user
      }
    }
    // Only gathered keys are passed on, so workgroups of skipped groups are left alone.
    List<Integer> keys = new ArrayList<Integer>();
    for(ModelGroup mg : mgsToDelete) {
      keys.add(mg.getKey());
    }

    //only delete stuff we can see.  Rather than revalidate the security, we use the list from above.
    for(ModelGroup mg : mgsToDelete) {
      jdbcTemplate.update("delete from model_group_definition where model_group_definition_sk = ?", mg.getKey());
      EventService.eventService.addEvent(EventCode.DeleteModelGroup, "Deleted model group with name='" + mg.getName());
    }
    AccessControlService.accessControlService.deleteObjectWorkgroups(ObjectType.ModelGroup, keys);
  }


  /**
   * Normalizes the version with Utils.toPersistedVersion, compares name and version ignoring case,
   * returns the first key when several rows match and null when none does; no access check is made
   * here.
   */
  @Override
  public Integer getModelGroupKey(String name, String version, ObjectType objectType){
    version = Utils.toPersistedVersion(version);
    List<Integer> mgs = jdbcTemplate.queryForList("select model_group_definition_sk from model_group_definition where upper(model_group_nm)=upper(?) AND upper(model_group_version_txt)=upper(?) AND object_type_cd=?", Integer.class, name, version, objectType.getCode());
    if (mgs.size() == 0) {
      return null;
    }
    return mgs.get(0);
  }


  /**
   * Maps the parent row only; object type, model keys, assumptions and output variables are not
   * set here, and the stored version is converted back with Utils.fromPersistedVersion.
   */
  private static class ModelGroupBasicsMapper implements RowMapper<ModelGroup> {
    @Override
    public ModelGroup mapRow(ResultSet rs, int rowNum) throws SQLException {
      ModelGroup mg = new ModelGroup();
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
      mg.setDeveloperName(rs.getString("developer_nm"));
      return mg;
    }
  }



  /** Checks a model group update and throws an exception if the update is for a run that is
   *  in a locked project
   *
   * @param existingMg The model group object being replaced
   * @param updatedMg The model group given to replace existingMg
   * @throws StressException - thrown when a model group used in a locked project is altered
   */
  private void validateModelGroupUpdateForRunsInLockedProjects(ModelGroup existingMg, ModelGroup updatedMg) {
    // Selects the projects of every run recorded for this group; getLockedProjects receives the
    // SQL and returns the locked ones as a string.
    String sql = "select project_definition_sk from model_group_run "
        + "where model_group_run_sk in (select model_group_run_sk from model_group_run where model_group_definition_sk = " + existingMg.getId() + ")";
    String lockedProjects = ConfigService.configService.getLockedProjects(sql);
    // A locked project blocks the update only when isSubstantiallyDifferent reports a real change;
    // other edits still pass.
    if (!lockedProjects.isEmpty() && existingMg.isSubstantiallyDifferent(updatedMg)) {
      throw new StressException ("services.modelgroup.cannot.modify.on.locked.project.fmt.txt", new Object[] {lockedProjects});
    }
  }



  /**
   * No workgroup filtering, unlike getAccessibleLineItems.
   */
  private List<HierarchyLineItem> getAllLeavesRegardlessOfVisibility(int hierKey) {
    return HierarchyService.hierarchyService.listLeafHierarchyLineItems(hierKey);
  }

  /**
   * Returns null when no key matches; otherwise getOptionalModelGroup applies its access rules and
   * may also return null or throw.
   */
  @Override
  public ModelGroup getModelGroup(String name, String version, ObjectType type) {
    Integer key = getModelGroupKey(name, version, type);
    return key == null ? null : getOptionalModelGroup(key, type);
  }
}
