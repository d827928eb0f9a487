package com.ralnoro.risk.scenariorepo.services;

import com.ralnoro.analytics.riskhp.api.Base36;
import com.ralnoro.analytics.riskhp.api.CubeInfo;
import com.ralnoro.analytics.riskhp.api.ItemType;
import com.ralnoro.analytics.riskhp.api.RiskFactor;
import com.ralnoro.analytics.riskhp.api.RiskFactorArray;
import com.ralnoro.analytics.riskhp.api.RiskFactorBase;
import com.ralnoro.analytics.riskhp.api.RiskFactorDriver;
import com.ralnoro.analytics.riskhp.api.RiskFactorGroup;
import com.ralnoro.analytics.riskhp.api.VariableTree;
import com.ralnoro.analytics.riskhp.api.VariableTree.Node;
import com.ralnoro.commons.expr.Expression;
import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.risk.common.rest.links.LinkUtils;
import com.ralnoro.risk.common.rest.utils.JsonUtils;
import com.ralnoro.risk.common.util.JdbcHelper;
import com.ralnoro.risk.scenariorepo.api.Period;
import com.ralnoro.risk.scenariorepo.api.ScenarioErrorCode;
import com.ralnoro.risk.scenariorepo.api.StressContext;
import com.ralnoro.risk.scenariorepo.api.StressMatrix;
import com.ralnoro.risk.scenariorepo.api.Variable;
import com.ralnoro.risk.scenariorepo.api.VariableType;
import com.ralnoro.risk.scenariorepo.jdbc.JdbcUtil;
import com.ralnoro.risk.scenariorepo.nls.I18NResolver;
import com.ralnoro.risk.scenariorepo.nls.LocalizedException;
import com.ralnoro.risk.scenariorepo.services.importexport.ReadArraysDatasetReader;
import com.ralnoro.risk.scenariorepo.services.importexport.ReadVarsDatasetReader;
import com.ralnoro.risk.scenariorepo.util.Pair;
import com.ralnoro.risk.scenariorepo.util.SASWorkspaceHandler;
import com.ralnoro.svcs.streaming.client.BinaryStreamServiceInterface;
import com.ralnoro.svcs.streaming.client.types.StreamOpenModeType;
import com.ralnoro.svcs.workspace.client.FileServiceInterface;
import com.ralnoro.svcs.workspace.client.FilerefServiceInterface;
import com.ralnoro.svcs.workspace.client.types.AssignFileref;
import com.ralnoro.svcs.workspace.client.types.DeassignFileref;
import com.ralnoro.svcs.workspace.client.types.DeleteFile;
import com.ralnoro.svcs.workspace.client.types.FullName;
import com.ralnoro.svcs.workspace.client.types.RenameFile;
import com.ralnoro.svcs.workspace.client.types.SplitName;
import com.ralnoro.svcs.workspace.client.types.SplitNameResponse;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.sql.DataSource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.map.CaseInsensitiveMap;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.LocalDate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Variable Service for RiskHighPerformance Service
 */
public class VariableService extends BaseService implements IVariableService {


   private static final Log log = LogFactory.getLog(VariableService.class);

   // SQL column names that if accessed as String attribute name
   public static final String VARIABLE_LABEL = "variable_label";
   public static final String VARIABLE_NAME  = "variable_name";

   // Local handles to data source, JDBC helpers etc.
   private JdbcTemplate            jdbcTemplate;
   private NamedParameterJdbcTemplate namedParmTemplate;

   @Autowired
   private FilterService           filterService;

   @Autowired
   private IntervalService         intervalService;

   @Autowired
   private JdbcUtil                jdbcUtil;


   /*-----------------------------------------------------------------------------------*\
    * Constructor - set local IoC bean handles
   \*-----------------------------------------------------------------------------------*/

   public VariableService(DataSource dataSource) {
      jdbcTemplate = new JdbcTemplate(dataSource);
      namedParmTemplate = new NamedParameterJdbcTemplate(dataSource);
   }


   /*-----------------------------------------------------------------------------------*\
    * Public methods
   \*-----------------------------------------------------------------------------------*/

   /**
    * Return all defined variables, subject to a (required) filter.
    *
    * @param filter Required expression that specifies filter criteria
    *
    * @return List<Variable> with data if found, empty list if not found.
    */
    @Override
    @Transactional(readOnly = true,
                   propagation = Propagation.SUPPORTS)
    public List<Variable> getVariables(Expression filter) {
       log.debug("getVariables");

       // Build a SQL where clause based on filter expression
       VariableWhereBuilder builder = new VariableWhereBuilder("var");
       filter.accept(builder);

       String sql     = "select * from (select var.*, case when var.variable_label is null then " +
                        "upper(var.variable_name) else upper(var.variable_label) end " +
                        "sort_label from economic_variable var) var " +
                        builder.getWhereClause() + " order by " +
                        (getShowLabelPreference() ? "sort_label"
                         : "upper(variable_name)");
       List<Variable> vars = jdbcTemplate.query(sql, builder.getParameters().toArray(),
                                                     new VariableMapper());

       // Return results
       return vars;

    } // getVariables


    /**
     * Return variable object for a collection of names. Note - this only selects
     * from the economic_variable table, which gives only the direct (not computed)
     * label value
     *
     * @param names Variable names to match, case-insensitive. An empty list is
     *              returned if null, empty or too large.
     *
     * @return List<Variable> with retrieved objects, never null. Is empty collection
     *         if no names found in variable table.
     */
    @Override
    @Transactional(readOnly = false,
                   propagation = Propagation.REQUIRED)
    public List<Variable> getVariables(List<String> names) {
       log.debug("getVariables");

       if (CollectionUtils.isEmpty(names)) return Collections.emptyList();

       // Lists over 500000 names return an empty result instead of being loaded into the temporary
       // names table.
       if (names.size() > 500000) return Collections.emptyList();

       // apply builder and get result
       String sql  = "select var.* from economic_variable var " +
                     "join temp_var_names tmp " +
                     "on upper(var.variable_name) = upper(tmp.variable_name)";
       return doReadVariables(sql, names, new VariableMapper());

    } // getVariables


   /**
    * Get collection of variables, optionally restricted to those whose sort key
    * contains a string (ignoring case)
    *
    * @param type Not used for filtering.
    *
    * @param partialName If not empty, return only names containing string (ignore
    *             case). Ignored if null or empty.
    *
    * @return List<Variable> of matching variables, never null. Is empty collection
    *         if no objects found in repository
    */
   @Override
   @Transactional(readOnly = true,
                  propagation = Propagation.SUPPORTS)
   public List<Variable> getVariables(VariableType type, String partialName) {
      log.debug("getVariables");

      String keyField = getShowLabelPreference() ? "sort_label" : "upper(variable_name)";
      // In label mode the match is made against sort_label, the upper-cased label or the name when
      // there is no label, so searching for "rate" finds a variable labelled "Interest Rate".
      String whereClause = StringUtils.isEmpty(partialName) ? "" :
                           "where " + keyField + " like upper(:filter) ";
      String sql = "select * from (select var.*, case when var.variable_label is null then " +
                   "upper(var.variable_name) else upper(var.variable_label) end " +
                   "sort_label from economic_variable var) var " +
                   whereClause + "order by " + keyField;
      // When partialName is empty the parameter is still bound but the SQL has no :filter
      // placeholder, so it is not used.
      MapSqlParameterSource parms = new MapSqlParameterSource("filter", "%" + partialName + "%");
      return namedParmTemplate.query(sql, parms, new VariableMapper());

   } // getVariables


   /**
    * Return variable tree corresponding to the specified tree type
    *
    * @param type VariableType enum specifying tree type
    *
    * @return VariableTree with data describing the tree, including its self and
    *         members links.
    */
   @Override
   @Transactional(readOnly = true,
                  propagation = Propagation.SUPPORTS)
   public VariableTree getVariableTree(VariableType type) {
      log.debug("getVariableTree[" + type + "]");

      TreeType treeType = TreeType.forType(type);

      // Standard values
      Date historyDate = getUsersHistoryDate();
      VariableTree tree = new VariableTree();
      tree.setCubeId("");
      tree.setRunDate(JsonUtils.javaDateToISO(historyDate));

      CubeInfo info = new CubeInfo();
      info.setName("");
      info.setLabel("");
      info.setType("");
      tree.setCubeInfo(info);

      // Make self link with tree type specific info
      Link selfLink = LinkUtils.makeLink("GET", "self",
                                            "/" + treeType.getUrlToken(),
                                            "application/vnd.sas.risk.variable.tree+json;charset=utf-8");
      tree.setSelfLink(selfLink);

      // Make all links, including self link
      List<Link> links = new ArrayList<Link>();
      links.add(selfLink);
      links.add(LinkUtils.makeLink("GET", "members",
                                      "/" + treeType.getUrlToken() + "/members",
                                      "application/vnd.sas.collection+json;charset=utf-8"));
      tree.setLinks(links);

      return tree;

   } // getVariableTree


   /**
    * Get the members of the specified tree. For instrument variable tree just return
    * the member variable list. For other tree types, return the member risk factor
    * arrays, groups, drivers or single risk factors, nested as required. Pass
    * search expression to the underlying queries.
    *
    * @param type VariableType enum specifying tree type
    * @param rootName Parent of member whose children are returned, null or empty
    *                 to return the complete tree.
    * @param filter Filter expression, required.
    * @return List<Node> with one node/tree when trees are returned, or
    *         list of Instrument Variables, using the Node subtype. Null for an
    *         unsupported tree type. Is empty collection if rootName
    *         is specified but not found etc.
    */
   @Transactional(readOnly = false,
                  propagation = Propagation.REQUIRED)
   @Override
   public List<Node> getVariableTreeMembers(final VariableType type,
                                            final String rootName,
                                            final Expression filter) {
      log.debug("getVariableTreeMembers[" + type + "]");

      TreeType treeType = TreeType.forType(type);

      // Process according to tree type
      switch (treeType) {
         case RISK_FACTOR_TREE:        return doGetRiskFactorTreeMembers(rootName, filter);
         case INSTRUMENT_VARIABLE_TREE: return doGetInstrumentVariableTreeMembers(filter);
         default: return null;
      } // switch
   }


   /**
    * Retrieve instrument variable tree members. This is equivalent to a flat array,
    * though the return value is a Node list anyway.
    *
    * @param filter Filter expression, required.
    * @return List<Node> with variables, cannot be null but could be empty.
    */
   private List<Node> doGetInstrumentVariableTreeMembers(Expression filter) {

      // Build a SQL where clause based on filter expression
      VariableWhereBuilder visitor = new VariableWhereBuilder("");
      filter.accept(visitor);
      String searchString = visitor.getWhereClause();

      // Apply builder and get result
      String sql = "select * from (select variable_name, variable_label, variable_type_cd, " +
                   "case when variable_label is null then " +
                   "upper(variable_name) else upper(variable_label) end " +
                   "sort_label from economic_variable) var " +
                    (StringUtils.isEmpty(searchString) ?
                    "where variable_type_cd = 'INSTRUMENT'"
                :   searchString + " and variable_type_cd = 'INSTRUMENT'");
      return jdbcTemplate.query(sql, visitor.getParameters().toArray(), new NodeMapper());
   }


   /**
    * Retrieve the members of a risk factor tree, either all RF trees or the
    * members of a single tree.
    *
    * @param rootName The node whose descendants are returned or null or
    *                 empty to indicate all descendants of all top-level
    *                 nodes should be returned.
    * @param filter Filter expression, required.
    * @return List<Node> ordered by variable type. Never null but could be
    *         empty collection if rootName was specified but no match found etc.
    */
   private List<Node> doGetRiskFactorTreeMembers(String rootName, Expression filter) {

      // Build a SQL where clause based on filter expression
      VariableWhereBuilder visitor = new VariableWhereBuilder("node");
      filter.accept(visitor);

      // Apply builder and get result
      String sql = new StringBuilder()
                       .append("with ").append(jdbcUtil.recursive())
                       .append(" node (parent_sk, parent_name, variable_sk, variable_name, sort_label) as (")
                       .append("select xref.variable_sk parent_sk, p.variable_name parent_name, ")
                       .append("var.variable_sk, var.variable_name, ")
                       .append("case when var.variable_label is null then upper(var.variable_name) ")
                       .append("else upper(var.variable_label) ")
                       .append("end sort_label ")
                       .append("from economic_variable var ")
                       .append(" left join risk_member xref on var.variable_sk = xref.member_sk ")
                       .append(" left join economic_variable p on p.variable_sk = xref.variable_sk), ")
                       .append("tree (parent_sk, parent_name, variable_sk, variable_name, sort_label) as (")
                       .append("select parent_sk, parent_name, variable_sk, variable_name, sort_label from node ")
                       .append(visitor.getWhereClause())
                       .append(" union all ")
                       .append("select node.parent_sk, node.parent_name, node.variable_sk, node.variable_name, node.sort_label from node ")
                       .append("join tree on node.variable_sk = tree.parent_sk) ")
                       .append("select distinct var.variable_sk, var.variable_name, var.variable_label, var.variable_type_cd, sort_label, ")
                       .append("case when var.variable_type_cd = 'DRIVER' then 1 ")
                       .append("when var.variable_type_cd = 'GROUP' then 2 ")
                       .append("when var.variable_type_cd = 'ARRAY' then 3 ")
                       .append("when var.variable_type_cd = 'SINGLE' then 4 ")
                       .append("when var.variable_type_cd = 'INSTRUMENT' then 5 ")
                       .append("else 4 end sort_type, ")
                       .append("rfq.role_cd rf_role, rfq.maturity_value, rfq.maturity_provided, rfq.maturity_unit, ")
                       .append("volof.variable_name volof_name, volby.variable_name volby_name, ")
                       .append("arr.role_cd arr_role, arr.maturity_flg, null as historic_value ")
                       .append("from tree ")
                       .append("join economic_variable var on var.variable_sk = tree.variable_sk ")
                           .append(StringUtils.isEmpty(rootName) ?
                       "and tree.parent_name is null " : "and upper(tree.parent_name) = upper(?) ")
                       .append("left join risk_factor rfq on var.variable_sk = rfq.variable_sk ")
                       .append("left join economic_variable volof on volof.variable_sk = rfq.volatility_of ")
                       .append("left join economic_variable volby on volby.variable_sk = rfq.volatility_by ")
                       .append("left join risk_array arr on var.variable_sk = arr.variable_sk ")
                       .append("where (var.variable_type_cd is null or var.variable_type_cd <> 'INSTRUMENT') ")
                       .append("order by sort_type, ").append(getShowLabelPreference() ? "sort_label" : "var.variable_name")
                       .toString();
      ArrayList<String> parms = new ArrayList<String>(visitor.getParameters());
      // The root name is added last because its placeholder comes after every filter placeholder
      // in the SQL text.
      if (StringUtils.isNotEmpty(rootName)) parms.add(rootName);
      List<Node> riskFactors = jdbcTemplate.query(sql, parms.toArray(),
                                                  new NodeMapper());
      // populateMemberNames fills in compound members and drops any node that turns out to be a
      // child, so nested members are listed only under their parents.
      return populateMemberNames(riskFactors);
   }


   /**
    * Get basic variable information and additional info for specified variable types.
    * Variable type-specific descriptive information is included.

    * @param names Names of variables to populate (an empty list is returned
    *              if null, empty or too large).
    *
    * @param historyDate Historical date of changes to be included in variable data
    *            or null if default is to be used.
    *
    * @return List<Node> containing Variable information for retrieved variable names
    *        plus children - one element per root variable and none if no roots
    *        names specified. Never null.
    */
  @Transactional(readOnly = false,
                 propagation = Propagation.REQUIRED)
  @Override
  public List<Node> getVariableDefinitions(List<String> names, Date historyDate) {
     // names is dereferenced here before the null check below, so a null list fails at this line
     // instead of returning an empty list.
     log.debug("getVariableDefinitions " +
               (names.size() < 10 ? names : names.subList(0, 10) + "..."));

     // Validation
     if (CollectionUtils.isEmpty(names) || names.size() > 500000) {
        return Collections.emptyList();
     }

     // Supply default history date if not specified
     if (historyDate == null) historyDate = getUsersHistoryDate();

     // SQL definitions
     String nullInt = jdbcUtil.nullInteger();
     String nullStr = jdbcUtil.nullString();
     // The tree is rooted at the requested names with null parent values and grows downward
     // through risk_member. History is taken from the latest historic_dt at or before :historyDate
     // and, within that, the latest observation_dt, which gives one history value per variable.
     final String sql = new StringBuilder()
        .append("with ").append(jdbcUtil.recursive())
        .append(" tree (parent_sk, parent_name, variable_sk, variable_name, tree_level) as ( ")
        .append("select ").append(nullInt).append(" as parent_sk, ")
        .append(nullStr).append(" as parent_name, var.variable_sk, var.variable_name, 0 as tree_level ")
        .append("from economic_variable var ")
        .append("join temp_var_names tmp on upper(var.variable_name) = upper(tmp.variable_name) ")
        .append("union all ")
        .append("select xref.variable_sk as parent_sk, tree.variable_name as parent_name, child.variable_sk, child.variable_name, tree.tree_level + 1 ")
        .append("from risk_member xref ")
        .append("join tree on xref.variable_sk = tree.variable_sk ")
        .append("join economic_variable child on xref.member_sk = child.variable_sk) ")
        .append("select tree.parent_sk, tree.parent_name, ")
        .append("var.variable_sk, var.variable_name, var.variable_label, var.variable_type_cd, ")
        .append("case when var.variable_label is null then upper(var.variable_name) ")
        .append("else upper(var.variable_label) end sort_name, ")
        .append("case when var.variable_type_cd = 'DRIVER' then 1 ")
        .append("when var.variable_type_cd = 'GROUP' then 2 ")
        .append("when var.variable_type_cd = 'ARRAY' then 3 ")
        .append("when var.variable_type_cd = 'SINGLE' then 4 ")
        .append("when var.variable_type_cd = 'INSTRUMENT' then 5 ")
        .append("else 4 end sort_type, ")
        .append("rfq.role_cd rf_role, rfq.maturity_value, rfq.maturity_provided, rfq.maturity_unit, ")
        .append("volof.variable_name volof_name, volby.variable_name volby_name, ")
        .append("arr.role_cd arr_role, arr.maturity_flg, hist.historic_value ")
        .append("from tree ")
        .append("join economic_variable var on var.variable_sk = tree.variable_sk ")
        .append("left join risk_factor rfq on var.variable_sk = rfq.variable_sk ")
        .append("left join economic_variable volof on volof.variable_sk = rfq.volatility_of ")
        .append("left join economic_variable volby on volby.variable_sk = rfq.volatility_by ")
        .append("left join risk_array arr on var.variable_sk = arr.variable_sk ")
        .append("left join ( ")
        .append("select hist_key, hist_date, max(observation_dt) obs_date ")
        .append("from variable_history obshist ")
        .append("left join ( ")
        .append("select variable_sk hist_key, max(historic_dt) hist_date ")
        .append("from variable_history ")
        .append("where historic_dt <= :historyDate ")
        .append("group by variable_sk) hmax ")
        .append("on obshist.variable_sk = hist_key and obshist.historic_dt = hist_date ")
        .append("group by hist_key, hist_date) omax ")
        .append("on var.variable_sk = hist_key ")
        .append("left join variable_history hist ")
        .append("on hist.variable_sk = hist_key and hist.historic_dt = hist_date and hist.observation_dt = obs_date ")
        .append("order by sort_type, tree.tree_level")
        .toString();

     // Create result container and fetch
     final Map<String,Node> nodeMap = new LinkedHashMap<String,Node>();
     final MapSqlParameterSource mapParms = new MapSqlParameterSource();
     mapParms.addValue("historyDate", historyDate);
     // The query only sees the names once they are in the temporary names table, so it has to run
     // inside this handler.
     jdbcUtil.createTempNamesTable(jdbcTemplate, names, new JdbcUtil.TempTableHandler<Node>() {
        @Override
        public List<Node> handleTempTable() {

           return namedParmTemplate.query(sql, mapParms, new NodeMapper() {
              @Override
              public Node mapRow(ResultSet rs, int rowNum) throws SQLException {

                 // retrieve database row to strongly typed object
                 Node node = super.mapRow(rs, rowNum);
                 
                 // Must add node to map before can process group and array parent info
                 // or else will get null parents later!
                 nodeMap.put(node.getName(), node);

                 // Store relationship by parent name if it's not null
                 String parentName = rs.getString("parent_name");
                 // Root rows of the recursive query carry a null parent_name, so only member rows
                 // reach the parent linking below.
                 if (!rs.wasNull()) {

                    Node parent = nodeMap.get(parentName);
                    ItemType childType = node.getType();
                    // A parent that is not a group, array or driver falls through the switch, so
                    // its children are not recorded as member names.
                    ItemType parentType = parent.getType();
                    // Group parents accept only single risk factors and arrays, and driver parents
                    // also accept other drivers; any other child type is ignored.
                    switch(parentType) {
                       case riskFactorArray:
                          RiskFactorArray arr = (RiskFactorArray)parent.getVariable();
                          arr.getRiskFactorNames().add(node.getName());
                          break;

                       case riskFactorGroup:
                          RiskFactorGroup grp = (RiskFactorGroup)parent.getVariable();
                          if (childType == ItemType.riskFactor) {
                             grp.getRiskFactorNames().add(node.getName());
                          }
                          else if (childType == ItemType.riskFactorArray) {
                             grp.getRiskFactorArrayNames().add(node.getName());
                          }
                          break;

                       case riskFactorDriver:
                          RiskFactorDriver drv = (RiskFactorDriver)parent.getVariable();
                          if (childType == ItemType.riskFactor) {
                             drv.getRiskFactorNames().add(node.getName());
                          }
                          else if (childType == ItemType.riskFactorArray) {
                             drv.getRiskFactorArrayNames().add(node.getName());
                          }
                          else if (childType == ItemType.riskFactorDriver) {
                             drv.getRiskFactorDriverNames().add(node.getName());
                          }
                          break;
                    }
                 } // have parent name

                 return node;
              }
           });  // namedParmTemplate
        }
     });

     // If any vol-by or vol-of elements don't exist add them as new nodes
     Map<String,Node> volMap = makeCaseInsensitiveMap();
     for (Node node: nodeMap.values()) {   // nodeMap fully populated in above code
        if (node.getType() == ItemType.riskFactor) {  // skip non-RF nodes
           RiskFactor rf = (RiskFactor)node.getVariable();
           String volby = rf.getVolatilityByName();
           if (StringUtils.isNotEmpty(volby) && nodeMap.get(volby) == null) {
              volMap.put(volby, null);
           }
           String volof = rf.getVolatilityOfName();
           if (StringUtils.isNotEmpty(volof) && nodeMap.get(volof) == null) {
              volMap.put(volof, null);
           }
        }
     }

     // Now put those values into the result
     for (Node node: getRiskFactors(new ArrayList<String>(volMap.keySet()), historyDate)) {
        nodeMap.put(node.getName(), node);
     }

     return new ArrayList<Node>(nodeMap.values());

  }  // getVariableDefinitions


   /**
    * Return basic variable data for risk factors specified by name. This makes
    * only one SQL call and returns risk factor info without array or group
    * membership.
    *
    * @param names Variable names to retrieve
    *
    * @param historyDate Historical date of changes to be included in variable data
    *
    * @return List<Node> with retrieved objects. Never null though could
    *        be empty collection.
    */
   private List<Node> getRiskFactors(List<String> names, final Date historyDate) {

      // Validation
      if (CollectionUtils.isEmpty(names)) return Collections.emptyList();

      // Make SQL definitions
      return jdbcUtil.createTempNamesTable(jdbcTemplate, names, new JdbcUtil.TempTableHandler<Node>() {
         final String sql = "select var.variable_sk, var.variable_name, var.variable_label, " +
                            "var.variable_type_cd, rfq.role_cd rf_role, rfq.maturity_value, " +
                            "rfq.maturity_provided, rfq.maturity_unit, " +
                            "volof.variable_name volof_name, volby.variable_name volby_name, " +
                            "hist.historic_value " +
                            "from economic_variable var join temp_var_names tmp " +
                            "on upper(var.variable_name) = upper(tmp.variable_name) " +
                            "left join risk_factor rfq on var.variable_sk = rfq.variable_sk " +
                            "left join economic_variable volof on volof.variable_sk = rfq.volatility_of " +
                            "left join economic_variable volby on volby.variable_sk = rfq.volatility_by " +
                            "left join ( " +
                            "select hist_key, hist_date, max(observation_dt) obs_date " +
                            "from variable_history obshist " +
                            "left join ( " +
                            "select variable_sk hist_key, max(historic_dt) hist_date " +
                            "from variable_history " +
                            "where historic_dt <= :historyDate " +
                            "group by variable_sk) hmax " +
                            "on obshist.variable_sk = hist_key and obshist.historic_dt = hist_date " +
                            "group by hist_key, hist_date) omax " +
                            "on var.variable_sk = hist_key " +
                            "left join variable_history hist " +
                            "on hist.variable_sk = hist_key and hist.historic_dt = hist_date and hist.observation_dt = obs_date ";

         @Override
         public List<Node> handleTempTable() {

            // Fetch and populate result
            MapSqlParameterSource mapParms = new MapSqlParameterSource();
            mapParms.addValue("historyDate", historyDate);
            List<Node> varDefs = namedParmTemplate.query(sql, mapParms, new NodeMapper());
            return varDefs;
         }
      });

   }  // getRiskFactors


   /**
    * Return variable object for given encoded name. The annotation indicates a
    * single database transaction and read-only (for possible optimizations)
    *
    * @param id Variable id to get (cannot be null)
    *
    * @return Variable object describing requested item
    *
    * @throws LocalizedException with key "variable.not.found.fmt" if id not found,
    *         or ScenarioErrorCode.INVALID_INPUT if id cannot be decoded (e.g. unencoded
    *         name).
    */
   @Override
   @Transactional(readOnly = true,
                  propagation = Propagation.SUPPORTS)
   public Variable getVariable(String id) {
      log.debug("getVariable id=" + id);
      String decoded = decodeId(id);
      if (StringUtils.isBlank(decoded)) {
         throw new LocalizedException(ScenarioErrorCode.INVALID_INPUT,
                                      "variable.not.found.fmt", new Object[]{id});
      }
      String sql = "select * from economic_variable where upper(variable_name)=upper(?)";
      List<Variable> vars = jdbcTemplate.query(sql, new String[]{decoded},
                                               new VariableMapper());
      if (vars.size() != 1) {
         throw new LocalizedException("variable.not.found.fmt", new Object[]{id});
      }
      return vars.get(0);
   }


   /**
    * Add entries to repository for all specified variable names not already
    * in database, and return pointer to a complete variable map. Note that
    * this is executed in a separate database transaction to minimize the
    * possibility of deadlock.
    *
    * @param variableNames Names of variables which must be present, case insensitive
    *
    * @param type Variable type assigned to newly added variables
    *
    * @return Map<String, Variable> containing variable name to variable object mappings.
    *               If variableNames contains duplicates the map will have a single
    *               entry for each one.
    */
   @Override
   @Transactional(readOnly = false,
                  propagation = Propagation.REQUIRES_NEW)
   public Map<String, Variable> addFindVariableNames(final List<String> variableNames,
                                                     final VariableType type) {
      long t0 = System.currentTimeMillis();

      // The map is case-insensitive, so "GDP" and "gdp" fall into one entry; this is why a list
      // with duplicates gives one entry per distinct name.
      final Map<String,Variable> variableMap = makeCaseInsensitiveMap();
      jdbcUtil.createTempNamesTable(jdbcTemplate, variableNames, new JdbcUtil.TempTableHandler<Void>() {
         @Override
         public List<Void> handleTempTable() {

            // apply builder and get result
            String querySql = "select var.* from economic_variable var " +
                              "join temp_var_names tmp " +
                              "on upper(var.variable_name) = upper(tmp.variable_name)";
            List<Variable> result = jdbcTemplate.query(querySql, new VariableMapper());
            for (Variable variable: result) {
               variableMap.put(variable.getName(), variable);
            }

            // If variables missing just add them and requery variables and map
            if (variableNames.size() == variableMap.size()) {
               return Collections.emptyList();
            }

            // remove names that already exist
            String deleteSql = "delete from temp_var_names tmp where exists (\n" +
                               " select var.variable_name from economic_variable var\n" +
                               " where upper(var.variable_name) = upper(tmp.variable_name))";
            jdbcTemplate.update(deleteSql);

            // Add missing variables and recreate variable map
            String varSql = new StringBuilder().append("insert into economic_variable ")
                                               .append("(variable_name, variable_type_cd) ")
                                               .append("select variable_name, '")
                                               .append(type.toString()).append("' as variable_type_cd")
                                               .append(" from temp_var_names")
                                               .toString();
            jdbcTemplate.update(varSql);

            // Recreate map
            result = jdbcTemplate.query(querySql, new VariableMapper());
            for (Variable variable: result) {
               variableMap.put(variable.getName(), variable);
            }
            return Collections.emptyList();
         }
      });

      log.trace("addFindVariableNames (" + variableNames.size() + " names): " +
                (System.currentTimeMillis() - t0) + "ms");
      return variableMap;
   }


   /**
    * Insert or update variable or risk factor definitions. Note that all
    * definitions must be typed - services do not automatically figure out the
    * variable type based on whether attribute objects are present or not.
    *
    * @param varDefs One or more Node instances to be inserted or updated. These
    *               can be mixed instrument variables, single/group/array/driver
    *               risk factors.
    *
    * @return List<Variable> with affected values, including array elements.
    */
   @Transactional(readOnly = false,
                  propagation = Propagation.REQUIRED)
   @Override
   public List<Variable> updateVariableDefinitions(List<Node> varDefs) {

      // Make collections for fetch (after row mapping) and individual type-specific updates
      Map<String, Node> nodeMap = new HashMap<String, Node>();
      List<String> variableNames  = new ArrayList<String>();

      List<Node> arrayDefs  = new ArrayList<Node>();  // Risk factor arrays
      List<Node> groupDefs  = new ArrayList<Node>();  // Risk factor groups and drivers
      List<Node> factorDefs = new ArrayList<Node>();  // Single risk factors only
      // Array element names are gathered case-insensitively, so an element shared by several
      // arrays is looked up and inserted only once.
      Set<String> elements  = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);  // Array elements
      Map<Pair<Double,String>,Double> maturityMap = new HashMap<Pair<Double,String>,Double>();

      for (Node node: varDefs) {

         // Add to list of all variables
         String name = node.getName();
         nodeMap.put(name, node);
         variableNames.add(name);

         ItemType itemType = node.getType();
         switch(itemType) {
            case riskFactorArray:
               arrayDefs.add(node);
               RiskFactorArray arr = (RiskFactorArray)node.getVariable();
               elements.addAll(arr.getRiskFactorNames());
               break;

            case riskFactorGroup:
            case riskFactorDriver:
               groupDefs.add(node);
               break;

            case riskFactor:
               factorDefs.add(node);
               RiskFactor rf = (RiskFactor)node.getVariable();
               Pair<Double,String> pair = getMaturityPair(rf);
               // Each distinct non-year (maturity, unit) pair is recorded once with NaN as a
               // placeholder; doComputeMaturity later replaces it with the normalized value.
               if (pair != null) maturityMap.put(pair, Double.NaN);
               break;
         }  // switch item type
      } // for varDefs

      // Variable plus the id and name of the group it belongs to
      class VariableWithGroup extends Variable {
         private String groupName;
         private Integer groupId;

         String getGroupName() {
            return groupName;
         }

         void setGroupName(String groupName) {
            this.groupName = groupName;
         }

         Integer getGroupId() {
            return groupId;
         }

         void setGroupId(Integer groupId) {
            this.groupId = groupId;
         }
      }

      // Set up row mapper for variable type plus group name and id
      BaseMapper<VariableWithGroup> varExMapper = new BaseMapper<VariableWithGroup>() {
         @Override
         public VariableWithGroup makeVariable() {
            return new VariableWithGroup(); 
         }

         @Override
         public VariableWithGroup mapRow(ResultSet rs, int rowNum) throws SQLException {
            VariableWithGroup var = super.mapRow(rs, rowNum);
            var.setGroupName(rs.getString("group_name"));
            int id = rs.getInt("group_sk");
            // Without the wasNull check, a variable with no group would get a group id of 0 from
            // getInt.
            if (!rs.wasNull()) {
               var.setGroupId(id);
            }
            return var;
         }
      };

      // Make single query for all variables including any associated groups
      Map<String,Variable> variableMap = makeCaseInsensitiveMap();
      // The left join to a GROUP-type parent shows each variable's current group, if any; a
      // variable in several groups can appear more than once, and the last row read wins in the
      // map.
      String sql = "select var.*, grpq.group_sk, grpq.group_name from economic_variable var " +
                   "join temp_var_names tmp on upper(var.variable_name) = upper(tmp.variable_name)" +
                   "left join (select grp.variable_sk group_sk, grp.variable_name group_name, grpx.member_sk " +
                   "from economic_variable grp " +
                   "join risk_member grpx on grp.variable_sk = grpx.variable_sk and grp.variable_type_cd = 'GROUP' " +
                   ") grpq on var.variable_sk = grpq.member_sk ";

      doReadVariables(sql, variableNames, varExMapper, variableMap);

      // Note pairs of groups to delete and split name arrays into 2 lists
      List<Pair<Integer,Integer>> oldGroups = new ArrayList<Pair<Integer,Integer>>();
      List<String> existingNames = new ArrayList<String>();
      List<String> newNames = new ArrayList<String>();
      for (String name: variableNames) {
         if (variableMap.containsKey(name)) {
            existingNames.add(name);
            VariableWithGroup existingVar = (VariableWithGroup)variableMap.get(name);
            String existingGroup = existingVar.getGroupName();
            String newGroup = doGetNewGroup(nodeMap.get(name));
            // A membership is removed only when the variable now names no group or a different
            // one, compared without regard to case.
            if (StringUtils.isNotEmpty(existingGroup) &&
                !existingGroup.equalsIgnoreCase(newGroup)) {
               oldGroups.add(new Pair<Integer, Integer>(existingVar.getGroupId(),
                                                        existingVar.getVariableKey()));
            }
         }
         else {
            newNames.add(name);
         }
      }

      // Compute maturities of factor defs
      if (maturityMap.size() > 0) {
         doComputeMaturity(factorDefs, maturityMap);
      }

      // Updates and inserts
      if (oldGroups.size() > 0) {
         doDeleteOldGroups(oldGroups);
      }
      if (newNames.size() > 0) {
         doAddNewVariables(newNames, variableMap, nodeMap);
      }

      // re-run query for array elements, add new RF names if needed, then populate map
      doReadVariables(sql, new ArrayList<String>(elements), varExMapper, variableMap);
      List<String> newElements = new ArrayList<String>();
      for (String name: elements) {
         if (!variableMap.containsKey(name)) {
            newElements.add(name);
         }
      }
      if (newElements.size() > 0) {
         doAddNewVariableNames(newElements, variableMap);
      }
      // Array child nodes have to be completed before doPopulateMembers, which takes the member
      // links from each node's children.
      if (arrayDefs.size() > 0) {
         doPopulateArrayNodes(arrayDefs, variableMap, nodeMap);
      }
      if (existingNames.size() > 0) {
         // doUpdateVariables also sets the type on each cached Variable, and the delete steps
         // below depend on that type to choose which detail rows to remove.
         doUpdateVariables(existingNames, variableMap, nodeMap);
      }
      if (factorDefs.size() > 0) {
         // Detail rows of existing single risk factors are deleted and then inserted again, which
         // turns the update into a full replacement.
         doDeleteRFDetails(existingNames, variableMap);  // Clear existing single risk factor details
         doPopulateRiskFactorDetails(newNames, existingNames, variableMap, nodeMap);
      }

      List<Integer> arrayIds = new ArrayList<Integer>();
      if (arrayDefs.size() > 0) {
         doDeleteArrayDetails(existingNames, variableMap);
         arrayIds.addAll(doPopulateArrayDetails(newNames, existingNames, variableMap, nodeMap));
      }
      // Array member links are cleared only for arrays that got detail rows here, then rebuilt
      // from their children by doPopulateMembers.
      if (arrayIds.size() > 0) {
         doDeleteMembers(arrayIds);
      }
      if (arrayDefs.size() > 0 || groupDefs.size() > 0) {
         List<Node> defs = new ArrayList<Node>();
         defs.addAll(arrayDefs);
         defs.addAll(groupDefs);
         doPopulateMembers(defs, variableMap);
      }

      return new ArrayList<Variable>(variableMap.values());
   }


   /**
    * Return the time series history of the given variables up to the specified
    * history date, inclusive
    *
    * @param historyDate Date up to which historical data is to be returned
    *             (inclusive)
    *
    * @param names Variables to get history for.
    *
    * @return StressMatrix filled with historical time series. Could be
    *              empty if more than 1000 names or no rows in history. Never null.
    */
   @Override
   @Transactional(readOnly = true,
                  propagation = Propagation.SUPPORTS)
   public StressMatrix getVariableHistory(Date historyDate,
                                          final List<String> names) {
      log.debug("getVariableHistory from " + historyDate + " names=" +
                (names.size() < 10 ? names : names.subList(0, 10) + "..."));

      final StressMatrix history  = new StressMatrix();
      // Each name becomes a bind parameter in the IN list, so more than 1000 names return an empty
      // matrix instead of running the query.
      if (names.size() > 1000) {
         return history;
      }

      String sql = new StringBuilder()
                       .append("select var.variable_sk, var.variable_name, hist.historic_dt, hist.observation_dt, hist.historic_value ")
                       .append(" from economic_variable var ")
                       .append(" join variable_history hist on hist.variable_sk = var.variable_sk ")
                       .append("where upper(var.variable_name) in (")
                       .append(makeNameList(names)).append(")")
                       .append("   and historic_dt <= ?")
                       .append(" order by variable_sk, historic_dt, observation_dt")
                       .toString();
      List<Object> parms = new ArrayList<Object>();
      // The name parameters come first because the IN list precedes the date placeholder in the
      // SQL.
      parms.addAll(names);
      parms.add(historyDate);
      jdbcTemplate.query(sql, parms.toArray(), new RowMapper<Object>() {
         @Override
         public Object mapRow(ResultSet rowset, int rowNum) throws SQLException {
            String varName    = rowset.getString("variable_name");
            java.sql.Date hzDate = rowset.getDate("historic_dt");
            double value      = rowset.getDouble("historic_value");
            // A null historic_value is stored as NaN so that it is not read as 0.
            if (rowset.wasNull()) value = Double.NaN;
            history.setValue(varName, new Period(hzDate), value);
            return null;
         }
      }); // jdbc query

      return history;
   }


   /**
    * Return stress test context for specified history date
    *
    * @param historyDate Date of business day as of which to return
    *            context. It must not include unnecessary time-of-day
    *            elements as this method only extracts the date info.
    *
    * @return StressContext with specified history date
    */
   @Override
   @Transactional(readOnly = true,
                  propagation = Propagation.SUPPORTS)
   public StressContext getStressContext(Date historyDate) {
      StressContext context = new StressContext();
      context.setName(I18NResolver.getText("repo.context.name.txt"));
      context.setLabel(I18NResolver.getText("repo.context.label.txt"));
      // Only the calendar date is kept; for example a history date with a time of day still yields
      // a run date such as 2015-06-30.
      context.setRunDate(new LocalDate(historyDate).toString());
      List<String> filterNames = filterService.getFilters();
      List<Map<String, String>> filters = new ArrayList<Map<String, String>>();
      for (String name: filterNames) {
         Map<String, String> filter = new HashMap<String, String>();
         filter.put("name", name);
         filters.add(filter);
      }
      context.setFilters(filters);
      return context;
   }


   /**
    * Import variables from Import Dataset specified
    *
    * @param is InputStream from which to read Dataset
    *
    * @param fileName Name under which the dataset is stored on the server.
    *
    * @return List<Variable> with variables that were imported. Never
    *        null. Is an empty collection if no variables succesfully
    *        imported.
    */
   @Override
   @Transactional(readOnly = false,
                  propagation = Propagation.REQUIRED)
   public List<Variable> importDatasetVariables(InputStream is, String fileName) throws Exception {
      SASWorkspaceHandler workspace = null;
      FileServiceInterface fileSvc = null;
      String tempPath = null;
      try {
         workspace = (SASWorkspaceHandler)getApplicationContext().getBean("scenarioRepoWorkspaceHdlr");
         fileSvc = workspace.getFileService();
         tempPath = copyDatasetToServer(fileSvc, is, fileName);
         SplitName split = new SplitName();
         split.setPath(tempPath);
         SplitNameResponse snr = fileSvc.splitName(split);
         // The dataset name is the file name without the .sas7bdat suffix, since it is referred to
         // as a member of the library. The dot in the pattern is a regex wildcard, so any
         // character before "sas7bdat" at the end is also removed.
         String dataset = snr.getShortName().replaceAll(".sas7bdat$", "");
         return doReadDatasetVariables(workspace, snr.getParentName(), dataset);
      }
      finally {
         // The copied file is deleted whenever the file service was obtained; tempPath is null if
         // copying failed, and that null path is still passed to the delete.
         if (fileSvc != null) {
            DeleteFile deleteFile = new DeleteFile();
            deleteFile.setPath(tempPath);
            fileSvc.deleteFile(deleteFile);
         }
         if (workspace != null) {
            // Failures while closing are swallowed so that they cannot hide an exception from the
            // try block.
            try {workspace.close();} catch (Exception x) {/*consume*/}
         }
      }
   }

   @Override
   @Transactional(readOnly = false,
                  propagation = Propagation.REQUIRED)
   public List<Variable> importDatasetVariables(String baseDir, String dataSet) throws Exception {
      SASWorkspaceHandler workspace = null;
      try {
         // The optional extension is stripped because the dataset is addressed by member name
         // within the libname.
         dataSet = dataSet.replaceAll(".sas7bdat$", ""); // remove any (optional) extension
         workspace = (SASWorkspaceHandler)getApplicationContext().getBean("scenarioRepoWorkspaceHdlr");
         return doReadDatasetVariables(workspace, baseDir, dataSet);
      }
      finally {
         if (workspace != null) {
            try {workspace.close();} catch (Exception x) {/*consume*/}
         }
      }
   }


  /*-----------------------------------------------------------------------------------*\
   * Private methods
  \*-----------------------------------------------------------------------------------*/

   /**
    * Wrapper method for creating a case-insensitive map with Strings as keys.
    *
    * @return Map<String, T> where matching is case-insensitive
    */
   private <T> Map<String, T> makeCaseInsensitiveMap() {
      // This is a raw commons-collections map, so the generic type is not checked here; callers
      // must put only values of type T.
      return new CaseInsensitiveMap();
   }


   /**
    * Transform the character variable type code to the corresponding enum
    * instance.
    *
    * @param typeCode The value found in a variable table row that indicates
    *            the variable type (could be null or empty)
    *
    * @return VariableType instance or null if typeCode is null or empty.
    */
   private VariableType getVarType(String typeCode) {
      return StringUtils.isEmpty(typeCode) ? null : VariableType.fromString(typeCode);
   }


   /**
    * Return a comma-delimited list of parameter place holders for names list size
    *
    * @return String list of the form "upper(?),upper(?),...upper(?)"
    */
   private String makeNameList(Collection<String> names) {
      return makeNameList(names, "", "upper(", ")", "");
   }


   private String makeNameList(Collection<String> names, String prolog, String prefix,
                               String suffix, String epilog) {
      // Each entry needs about ten characters, so 32 per name is plenty and avoids growing the
      // buffer.
      StringBuilder sb = new StringBuilder(names.size() * 32);
      sb.append(prolog);
      String sep = "";
      for (int i=0; i<names.size(); i++) {
         sb.append(sep)
           .append(prefix).append("?").append(suffix);
           sep = ",";
      }
      sb.append(epilog);
      return sb.toString();
   }


   /**
    * Build the (provided maturity, unit) key used to normalize a risk factor's maturity
    *
    * @param rf Risk factor with maturity values
    *
    * @return Pair of provided maturity and unit, or null if the unit is empty or YEAR
    */
   private Pair<Double,String> getMaturityPair(RiskFactor rf) {
      String maturityUnit = rf.getMaturityUnits();
      if (StringUtils.isEmpty(maturityUnit)) return null;
      // Year units need no normalization, so only pairs with other units go to the interval
      // service.
      if ("YEAR".equalsIgnoreCase(maturityUnit)) return null;
      return new Pair<Double, String>(rf.getMaturityProvided(), maturityUnit);
   }


   private <V extends Variable> List<V> doReadVariables(final String sql, final List<String> names,
                                                        final BaseMapper<V> mapper) {
      return jdbcUtil.createTempNamesTable(jdbcTemplate, names, new JdbcUtil.TempTableHandler<V>() {
         @Override
         public List<V> handleTempTable() {
            List<V> variables = jdbcTemplate.query(sql, mapper);
            log.trace("read variables returning " + variables.size() +
                      " variables out of " + names.size() + " names");
            return variables;
         }
      });

   }


   /**
    * This overload also records each variable read in variableMap under its name, replacing any
    * earlier entry with that name.
    */
   private <V extends Variable> List<V> doReadVariables(String sql, List<String> names,
                                                        BaseMapper<V> mapper,
                                                        Map<String, Variable> variableMap) {
      List<V> variables = doReadVariables(sql, names, mapper);
      for (V variable: variables) {
         variableMap.put(variable.getName(), variable);
      }
      return variables;
   }


   private List<Node> populateMemberNames(List<Node> nodes) {

      // Names of arrays, groups and drivers
      List<String> compoundNames = new ArrayList<String>();

      // Map from name to Node for all Nodes read, and extract objects to populate members of
      // array, group or driver subtypes.
      final Map<String, Node> nodeMap = new LinkedHashMap<String, Node>();
      final Map<String, RiskFactorArray> arrayMap = new HashMap<String, RiskFactorArray>();
      final Map<String, RiskFactorGroup> groupMap = new HashMap<String, RiskFactorGroup>();
      final Map<String, RiskFactorDriver> driverMap = new HashMap<String, RiskFactorDriver>();
      for (Node node: nodes) {
         nodeMap.put(node.getName(), node);
         // Each node's variable is cast to RiskFactorBase, so this method expects risk-factor
         // nodes only; instrument variables are excluded by the tree query.
         RiskFactorBase rfb = (RiskFactorBase)node.getVariable();
         VariableType varType = itemToVarType(rfb.getItemType());
         if (varType == VariableType.ARRAY) {
            compoundNames.add(rfb.getName());
            arrayMap.put(rfb.getName(), (RiskFactorArray)rfb);
         }
         else if (varType == VariableType.GROUP) {
            compoundNames.add(rfb.getName());
            groupMap.put(rfb.getName(), (RiskFactorGroup)rfb);
         }
         else if (varType == VariableType.DRIVER) {
            compoundNames.add(rfb.getName());
            driverMap.put(rfb.getName(), (RiskFactorDriver)rfb);
         }
      } // for all nodes

      if (compoundNames.size() == 0) return new ArrayList<Node>(nodeMap.values());

      // read
      jdbcUtil.createTempNamesTable(jdbcTemplate, compoundNames, new JdbcUtil.TempTableHandler<Void>() {
         String sql = "select p.variable_name parent_name, p.variable_type_cd parent_type, " +
                      " c.variable_name child_name, c.variable_type_cd child_type " +
                      " from risk_member xref " +
                      " join economic_variable p on xref.variable_sk = p.variable_sk " +
                      " join temp_var_names tmp on upper(p.variable_name) = upper(tmp.variable_name)" +
                      " join economic_variable c on xref.member_sk = c.variable_sk";

         @Override
         public List<Void> handleTempTable() {
            jdbcTemplate.query(sql, new RowCallbackHandler() {
               public void processRow(ResultSet rs) throws SQLException {
                  String parentName = rs.getString("parent_name");
                  VariableType parentType = getVarType(rs.getString("parent_type"));
                  String childName  = rs.getString("child_name");
                  VariableType childType = getVarType(rs.getString("child_type"));
                  // Any node that shows up as a child of a compound node is removed from the
                  // top-level result, and stays reachable only through its parent's member names.
                  nodeMap.remove(childName);  // Non-top-level variables shouldn't be returned.

                  // A null parent type from getVarType would make this switch throw a
                  // NullPointerException.
                  switch(parentType) {
                     case ARRAY:
                        RiskFactorArray arr = arrayMap.get(parentName);
                        arr.getRiskFactorNames().add(childName);
                        break;

                     case GROUP:
                        RiskFactorGroup grp = groupMap.get(parentName);
                        if (childType == VariableType.SINGLE) {
                           grp.getRiskFactorNames().add(childName);
                        }
                        else if (childType == VariableType.ARRAY) {
                           grp.getRiskFactorArrayNames().add(childName);
                        }
                        break;

                     case DRIVER:
                        RiskFactorDriver drv = driverMap.get(parentName);
                        if (childType == VariableType.SINGLE) {
                           drv.getRiskFactorNames().add(childName);
                        }
                        else if (childType == VariableType.ARRAY) {
                           drv.getRiskFactorArrayNames().add(childName);
                        }
                        else if (childType == VariableType.DRIVER) {
                           drv.getRiskFactorDriverNames().add(childName);
                        }
                        break;
                  }
               }
            });
            return Collections.emptyList();
         }
      });

      return new ArrayList<Node>(nodeMap.values());


   }  // populateMemberNames


   private List<Variable> doReadDatasetVariables(SASWorkspaceHandler workspace, String baseDir,
                                                 String dataSet) throws Exception {
      Connection       conn   = null;
      Statement        stmt   = null;

      try {

         conn = workspace.getSASJDBCConnection();
         stmt   = conn.createStatement();

         // Establish a libname that points to the SAS data library (remember to
         // escape any quotes that appear in the name string)
         JdbcHelper.submitUpdate(stmt, "libname _scenlib \"" +
                                 StringEscapeUtils.escapeSql(baseDir).replace("\"", "\"\"") + "\";");


         // Get the dataset names and column names
         List<String> tableNames = JdbcHelper.getTablesInLib(stmt, "_scenlib");
         log.debug("tables=>" + Arrays.toString(tableNames.toArray()));
         // An empty library means the directory is wrong or unreadable, so this fails before the
         // column lookup.
         if (tableNames.size() == 0) {
            throw new LocalizedException(ScenarioErrorCode.DATA_SET_NOT_FOUND, "library.tables.notFound.fmt",
                                          new Object[]{baseDir});
         }

         List<String> columnNames = JdbcHelper.getColumnNames(stmt, "_scenlib", dataSet);
         if (columnNames.size() == 0) {
            throw new LocalizedException(ScenarioErrorCode.DATA_SET_NOT_FOUND, "library.dataset.notFound.fmt",
                                          new Object[]{dataSet});
         }

         Set<String> columnNameMap = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
         columnNameMap.addAll(columnNames);

         List<Node> varDefs = null;
         // The column set decides the layout: a variables dataset is tried first, then an arrays
         // dataset, and anything else is rejected.
         if (ReadVarsDatasetReader.isVariableDataset(columnNameMap)) {
            varDefs = getReadVarsData(stmt, dataSet, columnNameMap);
         }
         else if (ReadArraysDatasetReader.isArrayDataset(columnNameMap)) {
            varDefs = getReadArraysData(stmt, dataSet, columnNameMap);
         }
         else {
            throw new SQLException(I18NResolver.getText("variable.import.invalid.format.txt"));
         }

         return updateVariableDefinitions(varDefs);

      } catch (Exception x){
         log.error(x);
         throw new SQLException(I18NResolver.getText("variable.import.invalid.format.txt"), x);
      } finally {
         if (stmt != null)
            try {stmt.close();} catch (Exception ee) { /* discard */ }

         if (conn != null)
            try {conn.close();} catch (Exception ee) { /* discard */ }
      }
   }


   private void doUpdateVariables(final List<String> existingNames, final Map<String, Variable> variableMap,
                                  final Map<String, Node> nodeMap) {
      String updateSql = "update economic_variable set variable_type_cd=?, variable_label=? where variable_sk=?";
      jdbcTemplate.batchUpdate(updateSql, new BatchPreparedStatementSetter() {
         @Override
         public int getBatchSize() {
            return existingNames.size();
         }

         @Override
         public void setValues(PreparedStatement stmt, int idx) throws SQLException {
            String name = existingNames.get(idx);
            Node    node = nodeMap.get(name);
            Variable var = variableMap.get(name);
            // The cached Variable is kept in step with the row, because later steps read its type
            // and the method returns these objects.
            var.setLabel(node.getLabel());  // Set var obj label for posterity
            VariableType type = itemToVarType(node.getType());     // Variable type
            var.setType(type);   // and remember type for later processing

            int i = 0;
            // Variable type
            if (type == null) {
               // A node type with no matching VariableType clears the stored type code.
               stmt.setNull(++i, java.sql.Types.VARCHAR);
            } else {
               stmt.setString(++i, type.name());
            }

            // label
            stmt.setString(++i, var.getLabel());

            // update where clause id
            stmt.setInt(++i, var.getVariableKey());
         }
      });

   }  // doUpdateVariables


   private void doAddNewVariables(final List<String> newNames, final Map<String, Variable> variableMap,
                                  final Map<String, Node> nodeMap) {
      String varSql = new StringBuilder().append("insert into economic_variable ")
                                         .append("(variable_name, variable_label, variable_type_cd) ")
                                         .append("values (?, ?, ?)")
                                         .toString();
      int[] cts = jdbcTemplate.batchUpdate(varSql, new BatchPreparedStatementSetter() {
         @Override
         public int getBatchSize() {
            return newNames.size();
         }

         @Override
         public void setValues(PreparedStatement stmt, int idx) throws SQLException {
            int i = 0;   // consistent with ordering of insert parameter list
            String name = newNames.get(idx);
            Node    node = nodeMap.get(name);

            // Required, start with name.
            stmt.setString(++i, node.getName());

            // Optional columns - label and type
            stmt.setString(++i, node.getLabel());

            VariableType type = itemToVarType(node.getType());     // Variable type
            if (type == null) {
               stmt.setNull(++i, java.sql.Types.VARCHAR);
            } else {
               stmt.setString(++i, type.name());
            }
         }
      });

      log.debug("insert economic_variable inserted " + jdbcUtil.batchTotal(cts) +
                " rows from " + newNames.size() + " names");

      // Re-read the newly inserted variables
      String sql = "select var.* from economic_variable var " +
                   "join temp_var_names tmp on upper(var.variable_name) = upper(tmp.variable_name)";

      // The new rows are read back to get their generated variable_sk keys, which the detail and
      // member inserts need.
      doReadVariables(sql, newNames, new VariableMapper(), variableMap);   // updates variable map as well

   } // doAddNewVariables


   private void doDeleteRFDetails(List<String> existingNames, Map<String, Variable> variableMap) {

      List<Integer> variableIds = new ArrayList<Integer>();
      for (String name: existingNames) {
         Variable var = variableMap.get(name);
         // Only variables that are now typed SINGLE have risk_factor rows deleted; this relies on
         // doUpdateVariables having set the type.
         if (var != null && var.getType() == VariableType.SINGLE) {
            variableIds.add(var.getVariableKey());
         }
      }

      if (CollectionUtils.isEmpty(variableIds)) return;

      jdbcUtil.createTempIdsTable(jdbcTemplate, variableIds, new JdbcUtil.TempTableHandler<Void>() {
         String deleteSql = "delete from risk_factor rf where exists (\n" +
                            " select tmp.object_id from temp_ids tmp\n" +
                            " where tmp.object_id = rf.variable_sk)";
         @Override
         public List<Void> handleTempTable() {
            jdbcTemplate.update(deleteSql);
            return Collections.emptyList();
         }
      });


   }  // doDeleteRFDetails


   private void doPopulateRiskFactorDetails(List<String> newNames, List<String> existingNames,
                                            final Map<String, Variable> variableMap,
                                            final Map<String, Node> nodeMap) {

      // insert details for all names, new and existing
      List<String> allNames = new ArrayList<String>(newNames);
      allNames.addAll(existingNames);

      String sql = "insert into risk_factor " +
                   "(role_cd, maturity_value, maturity_provided, maturity_unit, " +
                      "volatility_of, volatility_by, variable_sk)" +
                   "values (?, ?, ?, ?, ?, ?, ?)";

      // Only nodes of risk-factor type get a risk_factor row, whether the variable is new or
      // already existed.
      final List<Node> nodes = doSelectNodes(allNames, nodeMap, ItemType.riskFactor);

      // Volatility targets that are not part of this update are read from the repository
      final Map<String, Variable> volMap = makeCaseInsensitiveMap();
      List<String> volNames = new ArrayList<String>();
      for (Node node: nodes) {
         RiskFactor rf = (RiskFactor)node.getVariable();
         for (String volName: new String[]{rf.getVolatilityOfName(), rf.getVolatilityByName()}) {
            if (StringUtils.isNotEmpty(volName) && !variableMap.containsKey(volName) && !volNames.contains(volName)) volNames.add(volName);
         }
      }
      if (!volNames.isEmpty()) {
         doReadVariables("select var.* from economic_variable var " +
                         "join temp_var_names tmp on upper(var.variable_name) = upper(tmp.variable_name)",
                         volNames, new VariableMapper(), volMap);
      }
      int[] cts = jdbcTemplate.batchUpdate(sql, new BatchPreparedStatementSetter() {
         @Override
         public int getBatchSize() {
            return nodes.size();
         }

         @Override
         public void setValues(PreparedStatement stmt, int idx) throws SQLException {

            Node            node = nodes.get(idx);
            RiskFactor         rf = (RiskFactor)node.getVariable();
            int i = 0;

            // Role
            String role = rf.getRole();
            if (StringUtils.isEmpty(role)) {
               stmt.setNull(++i, java.sql.Types.VARCHAR);
            } else {
               stmt.setString(++i, role);
            }

            // Maturity value
            double maturity = rf.getMaturity();
            // NaN marks a maturity that was not given, and it is stored as SQL NULL.
            if (Double.isNaN(maturity)) {
               stmt.setNull(++i, java.sql.Types.NUMERIC);
            } else {
               stmt.setDouble(++i, maturity);
            }

            // Maturity provided
            double maturityProvided = rf.getMaturityProvided();
            if (Double.isNaN(maturityProvided)) {
               stmt.setNull(++i, java.sql.Types.NUMERIC);
            } else {
               stmt.setDouble(++i, maturityProvided);
            }

            // Maturity units
            String units = rf.getMaturityUnits();
            if (StringUtils.isEmpty(units)) {
               stmt.setNull(++i, java.sql.Types.VARCHAR);
            } else {
               stmt.setString(++i, units);
            }

            // volof ID
            String volOf = rf.getVolatilityOfName();
            if (StringUtils.isEmpty(volOf)) {
               stmt.setNull(++i, java.sql.Types.INTEGER);
            } else {
               // Volatility targets are resolved through variableMap, or volMap for names outside
               // this update; a name not in the repository gives a NullPointerException here.
               stmt.setInt(++i, (variableMap.containsKey(volOf) ? variableMap : volMap).get(volOf).getVariableKey());
            }

            // volby ID
            String volBy = rf.getVolatilityByName();
            if (StringUtils.isEmpty(volBy)) {
               stmt.setNull(++i, java.sql.Types.INTEGER);
            } else {
               stmt.setInt(++i, (variableMap.containsKey(volBy) ? variableMap : volMap).get(volBy).getVariableKey());
            }

            // Id of this object
            Variable var = variableMap.get(node.getName());
            stmt.setInt(++i, var.getVariableKey());

         }
      });

      log.debug("batch insert risk_factor: " + jdbcUtil.batchTotal(cts) +
                " rows inserted for " + nodes.size() + " items");

   }  // doPopulateRiskFactorDetails


   private void doDeleteArrayDetails(final List<String> existingNames, final Map<String, Variable> variableMap) {

      List<Integer> variableIds = new ArrayList<Integer>();
      for (String name: existingNames) {
         Variable var = variableMap.get(name);
         if (var != null && var.getType() == VariableType.ARRAY) {
            variableIds.add(var.getVariableKey());
         }
      }

      if (CollectionUtils.isEmpty(variableIds)) return;

      // Delete existing definitions
      jdbcUtil.createTempIdsTable(jdbcTemplate, variableIds, new JdbcUtil.TempTableHandler<Void>() {
         String deleteSql = "delete from risk_array ra where exists (\n" +
                            " select tmp.object_id from temp_ids tmp\n" +
                            " where tmp.object_id = ra.variable_sk)";
         @Override
         public List<Void> handleTempTable() {
            int ct = jdbcTemplate.update(deleteSql);
            log.debug("delete risk_array deleted " + ct + " rows from " + variableIds.size() + " ids");
            return Collections.emptyList();
         }
      });

   }  // doDeleteArrayDetails


   private List<Integer> doPopulateArrayDetails(List<String> newNames, List<String> existingNames,
                                                final Map<String, Variable> variableMap,
                                                final Map<String, Node> nodeMap) {

      // insert details for all names, new and existing
      List<String> allNames = new ArrayList<String>(newNames);
      allNames.addAll(existingNames);

      // Create DB updates
      final String sql = "insert into risk_array (role_cd, maturity_flg, variable_sk) values (?, ?, ?)";

      final List<Integer> ids = new ArrayList<Integer>(allNames.size());
      final List<Node> nodes = doSelectNodes(allNames, nodeMap, ItemType.riskFactorArray);
      int[] cts = jdbcTemplate.batchUpdate(sql, new BatchPreparedStatementSetter() {
         @Override
         public int getBatchSize() {
            return nodes.size();
         }

         @Override
         public void setValues(PreparedStatement stmt, int idx) throws SQLException {

            Node            node = nodes.get(idx);
            Variable         var = variableMap.get(node.getName());
            // The ids are collected inside setValues, so the list is complete only after
            // batchUpdate has visited every row.
            ids.add(var.getVariableKey());

            RiskFactorArray   arr = (RiskFactorArray)node.getVariable();
            int i = 0;

            // Role
            String role = arr.getRole();
            if (StringUtils.isEmpty(role)) {
               stmt.setNull(++i, java.sql.Types.VARCHAR);
            } else {
               stmt.setString(++i, role);
            }

            // Maturity flag
            stmt.setString(++i, arr.getHasMaturity() ? "Y" : "N");

            // Id of this object
            stmt.setInt(++i, var.getVariableKey());
         }
      });

      log.debug("insert risk_array inserted " + jdbcUtil.batchTotal(cts) +
                " rows from " + nodes.size() + " objects");

      return ids;

   }  // doPopulateArrayDetails


   private List<Node> doSelectNodes(List<String> names, Map<String, Node> nodeMap,
                                              ItemType type) {
      List<Node> nodes = new ArrayList<Node>(names.size());
      for (String name: names) {
         Node node = nodeMap.get(name);
         // Nodes are selected by exact type, and names with no node, such as bare array elements,
         // are skipped.
         if (node != null && type == node.getType()) {
            nodes.add(node);
         }
      }  // names

      return nodes;
   }


   private void doAddNewVariableNames(final List<String> names, final Map<String, Variable> variableMap) {
      log.debug("doAddNewVariableNames (" + names.size() + " names)");
      long start = System.currentTimeMillis();

      // Insert the new names
      String varSql = new StringBuilder().append("insert into economic_variable (variable_name) ")
                                         .append("values (?)").toString();
      int[] cts = jdbcTemplate.batchUpdate(varSql, new BatchPreparedStatementSetter() {
         @Override
         public int getBatchSize() {
            return names.size();
         }

         @Override
         public void setValues(PreparedStatement stmt, int idx) throws SQLException {
            int i = 0;
            stmt.setString(++i, names.get(idx));
         }
      });

      // Re-read the inserted variables
      String sql = "select var.* from economic_variable var " +
                   "join temp_var_names tmp on upper(var.variable_name) = upper(tmp.variable_name)";

      doReadVariables(sql, names, new VariableMapper(), variableMap);   // updates variable map as well

      log.debug("doAddNewVariableNames (" + names.size() + " names): " +
                (System.currentTimeMillis()-start) + "ms");
      log.debug("batch insert economic_variable inserted " + jdbcUtil.batchTotal(cts) +
                " of " + names.size() + " names");
   }

   private void doPopulateArrayNodes(List<Node> arrayDefs, Map<String, Variable> variableMap,
                                     Map<String, Node> nodeMap) {

      for (Node arrNode: arrayDefs) {

         // Array definition says elements must be present but node is still missing one or more
         // elements. Must replace the node's children with a complete list that includes all RFs.
         RiskFactorArray arr = (RiskFactorArray)arrNode.getVariable();
         List<String> elementNames = arr.getRiskFactorNames();
         // Comparing counts detects an array whose element list names risk factors that are not
         // supplied as child nodes; the children are then rebuilt in element order.
         if (arrNode.getChildren().size() != elementNames.size()) {
            List<Node> children = new ArrayList<Node>();
            for (String childName: elementNames) {
               Node node = nodeMap.get(childName);
               if (node != null) {
                  children.add(node);
               }
               else {
                  // Add Node with this name and info copied over from the Variable object
                  // Note that all types are declared as single risk factors
                  Variable var = variableMap.get(childName);
                  RiskFactor rf = new RiskFactor();
                  rf.setName(var.getName());
                  rf.setLabel(var.getLabel());
                  rf.setItemType(ItemType.riskFactor);
                  Node childNode = new Node(rf.getItemType(), rf);
                  childNode.setSelfLink(LinkUtils.makeLink("GET", "self",
                                                               "/variables/" + rf.getName()));
                  children.add(childNode);
               } // missing child
            } // for elementNames
            // This assigns the children field directly, replacing the whole list.
            arrNode.children = children;
         } // replace child list

      } // for arrayDefs

   } // doPopulateArrayNodes


   private void doComputeMaturity(List<Node> factorDefs,
                                  Map<Pair<Double,String>,Double> maturityMap) {

      // Normalize each distinct (maturity, unit) pair once
      List<Pair<Double,String>> keys = new ArrayList<Pair<Double,String>>(maturityMap.keySet());
      try {
         List<Double> values = intervalService.normalizeMaturities(keys);
         // normalizeMaturities is expected to return values in the same order as keys, so they are
         // matched by index.
         for (int idx=0; idx<keys.size(); idx++) {
            maturityMap.put(keys.get(idx), values.get(idx));
         }

         // Compute values
         for (Node rfNode: factorDefs) {
            RiskFactor rf = (RiskFactor)rfNode.getVariable();
            Pair<Double,String> pair = getMaturityPair(rf);
            // Year-based or unitless maturities have a null pair and no entry, so their maturity
            // is left as supplied.
            Double maturity = maturityMap.get(pair);
            if (maturity != null) {
               rf.setMaturity(maturity);
            }
         }
      }
      catch (Exception x) {throw new LocalizedException(x);}
   }


   private void doDeleteOldGroups(final List<Pair<Integer,Integer>> oldGroups) {
      String updateSql = "delete from risk_member where variable_sk=? and member_sk=?";
      int[] cts = jdbcTemplate.batchUpdate(updateSql, new BatchPreparedStatementSetter() {
         @Override
         public int getBatchSize() {
            return oldGroups.size();
         }

         @Override
         public void setValues(PreparedStatement stmt, int idx) throws SQLException {
            Pair<Integer,Integer> pair = oldGroups.get(idx);
            int i = 0;
            // The first element of the pair is the group variable_sk and the second is the
            // member_sk, as the pairs were built in updateVariableDefinitions.
            stmt.setInt(++i, pair.getFirst());
            stmt.setInt(++i, pair.getSecond());
         }
      });
      log.debug("delete risk_member deleted " + jdbcUtil.batchTotal(cts) +
                " of " + oldGroups.size() + " groups");
   }


   private void doDeleteMembers(final List<Integer> variableIds) {
      if (CollectionUtils.isEmpty(variableIds)) return;

      // Delete existing definitions
      jdbcUtil.createTempIdsTable(jdbcTemplate, variableIds, new JdbcUtil.TempTableHandler<Void>() {
         String deleteSql = "delete from risk_member rm where exists (\n" +
               " select tmp.object_id from temp_ids tmp\n" +
               " where tmp.object_id = rm.variable_sk)";
         @Override
         public List<Void> handleTempTable() {
            int ct = jdbcTemplate.update(deleteSql);
            log.debug("delete risk_mamber deleted " + ct + " of " + variableIds.size() + " ids");
            return Collections.emptyList();
         }
      });
   }


   private void doPopulateMembers(List<Node> comps, Map<String, Variable> variableMap) {

      // Look up group and array elements already in group
      List<Integer> compIds = new ArrayList<Integer>(comps.size());
      for (Node node: comps) {
         compIds.add(variableMap.get(node.getName()).getVariableKey());
      }

      // The set already contains the existing links, and new pairs are added to it as they are
      // queued, so duplicates within the input and links already in the table are both skipped.
      Set<Pair<Integer,Integer>> existing = doReadMembers(compIds);

      // Get all groups into a list of key pairs to be added and also add to existing so that
      // duplicate member specifications can be quickly rejected. Using the existing list
      // allows retrieving existing members in a single database query and then avoids
      // duplicates both within the defs list and after any and all previous inserts.
      final List<Pair<Integer,Integer>> keyPairs = new ArrayList<Pair<Integer,Integer>>();
      for (Node node: comps) {

         Variable var = variableMap.get(node.getName());
         for (Node child: node.getChildren()) {
            Variable childVar = variableMap.get(child.getName());
            // A child that has no variable row is left out without error.
            if (childVar != null) {
               Pair<Integer,Integer> p = new Pair<Integer, Integer>(var.getVariableKey(),
                                                                    childVar.getVariableKey());
               if (!existing.contains(p)) {
                  keyPairs.add(p);
                  existing.add(p);
               }
            }

         }
      }

      // Insert all the new parent/child variable ID pairs
      String varSql = "insert into risk_member (variable_sk, member_sk) values (?, ?)";
      int[] cts = jdbcTemplate.batchUpdate(varSql, new BatchPreparedStatementSetter() {
         @Override
         public int getBatchSize() {
            return keyPairs.size();
         }

         @Override
         public void setValues(PreparedStatement stmt, int idx) throws SQLException {
            Pair<Integer,Integer> p = keyPairs.get(idx);
            int i = 0;
            stmt.setInt(++i, p.getFirst());
            stmt.setInt(++i, p.getSecond());
         }
      });

      log.debug("insert risk_member inserted " + jdbcUtil.batchTotal(cts) +
                " records from " + keyPairs.size() + " objects");
   }


   private Set<Pair<Integer,Integer>> doReadMembers(List<Integer> ids) {
      // The empty set returned here is immutable, and doPopulateMembers adds to it, so an empty id
      // list would throw there. Callers always pass at least one id.
      if (CollectionUtils.isEmpty(ids)) return Collections.emptySet();

      final Set<Pair<Integer,Integer>> pairs = new HashSet<Pair<Integer, Integer>>();
      jdbcUtil.createTempIdsTable(jdbcTemplate, ids, new JdbcUtil.TempTableHandler<Void>() {
         String querySql = "select rm.* from risk_member rm join temp_ids tmp on rm.variable_sk = tmp.object_id";
         @Override
         public List<Void> handleTempTable() {
            jdbcTemplate.query(querySql, new RowCallbackHandler() {
               public void processRow(ResultSet rs) throws SQLException {
                  int parentId = rs.getInt("variable_sk");
                  int memberId = rs.getInt("member_sk");
                  pairs.add(new Pair<Integer, Integer>(parentId, memberId));
               }
            });
            return Collections.emptyList();
         }
      });

      log.debug("select risk_member found " + pairs.size() + " rows from " + ids.size() + " ids");
      return pairs;
   }


   /**
    * Map an ItemType enum instance to a VariableType enum instance
    *
    * @param type ItemType enum
    * @return VariableType enum
    */
   private VariableType itemToVarType(ItemType type) {
      switch (type) {
         case riskFactorArray : return VariableType.ARRAY;
         case riskFactorGroup : return VariableType.GROUP;
         case riskFactorDriver : return VariableType.DRIVER;
         case riskFactor      : return VariableType.SINGLE;
         case instrumentVariable: return VariableType.INSTRUMENT;
         default: return null;
      }
   }


   private String doGetNewGroup(Node node) {
      if (node == null) return "";
      switch(node.getType()) {
         case riskFactorArray:  RiskFactorArray arr = (RiskFactorArray)node.getVariable();
                                return arr.getGroup();

         case riskFactor :      RiskFactor rf = (RiskFactor)node.getVariable();
                                return rf.getGroup();

         default:          return "";
      }
   }


   private String copyDatasetToServer(FileServiceInterface fileSvc, InputStream is,
                                      String fileName) throws Exception {

      // Write the client bytes to a temporary file on the server and get its physical name.
      String tempFileName = createTemporaryFile(fileSvc, is);
      log.trace("copyDatasetToServer: Created tempFileName " + tempFileName);

      // Compute the full name in the same directory using the given file name.
      SplitName split = new SplitName();
      split.setPath(tempFileName);
      SplitNameResponse snr = fileSvc.splitName(split);
      FullName fullNameReq = new FullName();
      fullNameReq.setParentName(snr.getParentName());
      fullNameReq.setShortName(fileName);
      String fullName = fileSvc.fullName(fullNameReq).getFullPath();

      // The target must be a plain file directly inside the temporary file's directory.
      SplitName targetSplit = new SplitName();
      targetSplit.setPath(fullName);
      SplitNameResponse target = fileSvc.splitName(targetSplit);
      String targetShortName = target.getShortName();
      // The name given by the client is joined to the temporary directory and accepted only when
      // it stays a plain file directly in that directory. A path that points elsewhere, or ".",
      // "..", or an empty name, causes the temporary file to be deleted and the request to be
      // rejected.
      if (target.getParentName() == null ||
          !target.getParentName().equals(snr.getParentName()) ||
          StringUtils.isEmpty(targetShortName) ||
          ".".equals(targetShortName) || "..".equals(targetShortName)) {
         DeleteFile deleteFile = new DeleteFile();
         deleteFile.setPath(tempFileName);
         fileSvc.deleteFile(deleteFile);
         throw new LocalizedException(ScenarioErrorCode.INVALID_INPUT,
                                      "variable.import.invalid.format.txt", new Object[]{fileName});
      }

      // Rename temporary file name to the desired name.
      RenameFile renameFile = new RenameFile();
      renameFile.setOldPath(tempFileName);
      renameFile.setNewPath(fullName);
      fileSvc.renameFile(renameFile);
      log.trace("renameFile:  success fullName=" + fullName);

      return fullName;
   }


   protected String createTemporaryFile(FileServiceInterface fileSvc, InputStream is)
                                        throws Exception {

     FilerefServiceInterface frefsvc = null;     // ref to workspace fileref for writing
     BinaryStreamServiceInterface binaryStream = null;

     try {
         AssignFileref assignment = new AssignFileref();
         // TEMP asks the workspace for a temporary file, whose physical path is read below.
         assignment.setAccessMethodOrDevice("TEMP");
         frefsvc = fileSvc.assignFileref (assignment);

         binaryStream = frefsvc.openBinaryStream(StreamOpenModeType.WRITE);

          // Read stream of data from client and write chunks to server
          byte[] buf = new byte[65536];  // 64k chunks
          // Reading stops at end of stream (-1) and also on a zero-byte read. Only the bytes
          // actually read are copied out, so the last partial chunk carries no stale data.
          for (int count = is.read (buf); count > 0; count = is.read (buf)) {
             byte[] buf2 = Arrays.copyOf(buf, count);
             binaryStream.writeBytes(buf2);
          }

          // Get link to physical name BEFORE closing stream
          String tempFileName = frefsvc.getFileInfo().getPhysicalName();

          // Release fileref on workspace
          DeassignFileref deassignment = new DeassignFileref();
          // The fileref is deassigned using the physical file name as its name.
          deassignment.setName(tempFileName);
          fileSvc.deassignFileref(deassignment);

          return tempFileName;
      }
      finally {
          // Both services are destroyed on every path, and any error while doing so is ignored.
          if (binaryStream != null) try {binaryStream.destroy();} catch (Exception e) {/* ignore */}
          if (frefsvc != null) try {frefsvc.destroy();} catch (Exception ee) {/* ignore */}
      }
  }


   private List<Node> getReadVarsData(Statement stmt, String dataSet,
                                               Set<String> names) throws Exception {

      String sql = ReadVarsDatasetReader.buildSelectStatement(names, dataSet);
      ResultSet rs = JdbcHelper.submitQuery(stmt, sql);
      return new ReadVarsDatasetReader(rs).readVariables();
   }


   private List<Node> getReadArraysData(Statement stmt, String dataSet,
                                                 Set<String> names) throws Exception {

      String sql = ReadArraysDatasetReader.buildSelectStatement(names, dataSet);
      ResultSet rs = JdbcHelper.submitQuery(stmt, sql);
      return new ReadArraysDatasetReader(rs).readVariables();
   }


   /**
    * Map a VariableType enum instance to an ItemType enum instance
    *
    * @param type VariableType enum
    * @return ItemType enum
    */
   public static ItemType varToItemType(VariableType type) {
      switch (type) {
         case ARRAY        : return ItemType.riskFactorArray;
         case GROUP        : return ItemType.riskFactorGroup;
         case DRIVER        : return ItemType.riskFactorDriver;
         case SINGLE       : return ItemType.riskFactor;
         case INSTRUMENT   : return ItemType.instrumentVariable;
         default: return null;
      }
   }


   /**
    * The codes of the five item types, as strings, form the set of prefixes that decodeId accepts;
    * a new ItemType that should be addressable by id must be added here as well.
    */
   private static List<String> itemTypePrefixes =
        Arrays.asList(String.valueOf(ItemType.instrumentVariable.getCode()),
                      String.valueOf(ItemType.riskFactor.getCode()),
                      String.valueOf(ItemType.riskFactorArray.getCode()),
                      String.valueOf(ItemType.riskFactorGroup.getCode()),
                      String.valueOf(ItemType.riskFactorDriver.getCode()));

   /**
    * Translate encoded name to variable name, executing a decode operation only
    * if the name is encoded.
    *
    * @param name The variable name to (maybe) decode
    *
    * @return Decoded name if name starts with encoded prefix, else an empty string
    *         (also for null or too short names).
    */
   public static String decodeId(String name) {
      // Only names of at least two characters can carry the two-character type prefix; anything
      // shorter, null or empty decodes to the empty string, which getVariable rejects as invalid
      // input.
      if (StringUtils.isEmpty(name) || name.length() < 2) return "";
      String prefix = name.substring(0, 2);
      // A name is decoded only when its first two characters match one of the item type codes in
      // itemTypePrefixes; an unprefixed plain variable name yields the empty string rather than
      // being looked up as is.
      return itemTypePrefixes.contains(prefix) ? Base36.decodeId(name) : "";
   }

}  // VariableService
