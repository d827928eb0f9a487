/*
 * Builds variable tree nodes for risk factors and instrument variables from the rows of a
 * variables dataset. isVariableDataset checks for the NAME, KIND, TYPE and ROLE columns, and
 * buildSelectStatement builds the query over all VarColumn columns. readVariables reads each row
 * and gets one node per name through wrapVariable, which shares the case-insensitive nodeMap and
 * the variables list with it; factors are attached to group nodes as rows name groups. After all
 * rows it links volatility factors to their base factors, appends the group nodes and closes the
 * result set.
 */
package com.ralnoro.risk.scenariorepo.services.importexport;

import com.ralnoro.analytics.riskhp.api.ItemType;
import com.ralnoro.analytics.riskhp.api.RiskFactor;
import com.ralnoro.analytics.riskhp.api.RiskFactorGroup;
import com.ralnoro.analytics.riskhp.api.TypedVariable;
import com.ralnoro.analytics.riskhp.api.Variable;
import com.ralnoro.analytics.riskhp.api.VariableTree;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.map.CaseInsensitiveMap;
import org.apache.commons.lang.StringUtils;

public class ReadVarsDatasetReader extends VariableDatasetReader {

  enum VarColumn {
    NAME, KIND, TYPE, ROLE, LENGTH, GROUP, FORMAT, MATURITY, MUNIT, REFNAME1, LABEL;

    private static VarColumn[] required = { NAME, KIND, TYPE, ROLE };

    public static VarColumn[] getRequired() {
      return VarColumn.required;
    }

    /**
     * Case-insensitive name lookup: "munit" gives MUNIT; unknown names give null and a null value
     * throws NullPointerException.
     */
    public static VarColumn fromString(String value) {
      String upstr = value.toUpperCase();
      for ( VarColumn col : VarColumn.values() ) {
        if ( upstr.equals(col.name()) )
          return col;
      }
      return null;
    }
  }

  public static boolean isVariableDataset(Set<String> names) {
    return isDatasetType(names, VarColumn.getRequired());
  }

  public static String buildSelectStatement(Set<String> names, String dataset) {
    return VariableDatasetReader.buildSelectStatement(VarColumn.values(), names, dataset);
  }

  public ReadVarsDatasetReader(ResultSet rs) {
    super(rs);
  }

  /**
   * These are fields, not locals: a reader serves one readVariables call, because entries stay
   * here and the result set is closed at the end of that call.
   */
  private List<VariableTree.Node> variables = new ArrayList<VariableTree.Node>();
  /**
   * Case-insensitive, so rows naming "fx1" and "FX1" resolve to the same node.
   */
  private Map<String, VariableTree.Node> nodeMap = new CaseInsensitiveMap();
  
  public List<VariableTree.Node> readVariables() throws Exception {
  
    List<RiskFactor> vols = new ArrayList<RiskFactor>();
    ResultSet rs = getResultSet();
    while ( rs.next() ) {
      // read values
      // NAME,KIND,TYPE,ROLE,LENGTH,GROUP,FORMAT,MATURITY,MUNIT,REFNAME1,LABEL
      String name = getString(VarColumn.NAME);
      // Rows whose KIND is neither FACTOR nor INSTRUMENT, ignoring case, create no variable.
      String kind = getString(VarColumn.KIND);
      String role = getString(VarColumn.ROLE);

      // add groups if necessary
      if ( StringUtils.equalsIgnoreCase(kind, "FACTOR") ) {
        RiskFactor rf = wrapVariable(name, ItemType.riskFactor, RiskFactor.class);
        rf.setRole(role);
        rf.setLabel(getOptionalString(VarColumn.LABEL));
        // add group if any
        String groupName = getOptionalString(VarColumn.GROUP);
        if ( StringUtils.isNotEmpty(groupName) ) {
          rf.setGroup(groupName);
          VariableTree.Node groupNode = getGroupNode(groupName);
          RiskFactorGroup group = (RiskFactorGroup) groupNode.getVariable();
          List<String> rfNames = group.getRiskFactorNames();
          // Keeps a factor from being added to its group twice when its name repeats in the rows;
          // this list check is exact-case, unlike nodeMap.
          if ( rfNames.indexOf(name) < 0 ) {
            group.getRiskFactorNames().add(rf.getName());
            groupNode.addChild(nodeMap.get(name));
          }
        }

        // check for volatility
        String volOf = getOptionalString(VarColumn.REFNAME1);
        // Volatility links are collected here and resolved after the loop, so the base factor may
        // appear on a later row than its volatility.
        if ( StringUtils.isNotEmpty(volOf) ) {
          rf.setVolatilityOfName(volOf);
          vols.add(rf);
        }
        rf.setMaturityUnits(getOptionalString(VarColumn.MUNIT));
        rf.setMaturityProvided(getOptionalNumber(VarColumn.MATURITY));
        // maturities given in years are used as-is
        if ( "YEAR".equalsIgnoreCase(rf.getMaturityUnits()) ) {
          rf.setMaturity(rf.getMaturityProvided());
        }
      } else if ( StringUtils.equalsIgnoreCase(kind, "INSTRUMENT") ) {
        TypedVariable iv = wrapVariable(name, ItemType.instrumentVariable, TypedVariable.class);
        iv.setLabel(getOptionalString(VarColumn.LABEL));
        iv.setGroup(getOptionalString(VarColumn.GROUP));

      }
      
    }

    // assign volatility "by reference"
    for (RiskFactor vol : vols) {
      // A REFNAME1 naming no factor read here (a stored variable, or an instrument) keeps only
      // the volatility-of name; the update resolves it.
      VariableTree.Node baseNode = nodeMap.get(vol.getVolatilityOfName());
      if ( baseNode == null || !(baseNode.getVariable() instanceof RiskFactor) )
        continue;
      // For a row VOL_FX with REFNAME1 = FX, FX gets volatilityByName "VOL_FX", while VOL_FX
      // already holds volatilityOfName "FX".
      RiskFactor base = (RiskFactor) baseNode.getVariable();
      base.setVolatilityByName(vol.getName());
    }
    
    // Group nodes follow all factor and instrument nodes in the returned list.
    for (VariableTree.Node groupNode : getGroupMap().values() ) {
      variables.add(groupNode);
    }

    rs.close();
    return variables;
  }

  /**
   * Returns the variable already stored under the name, so a repeated name updates the same object
   * and adds no node; otherwise it creates one through the class's no-argument constructor and
   * registers it in both nodeMap and variables. The cast is unchecked, so a name first read with
   * another KIND returns the variable of that other class.
   */
  private <V extends Variable> V wrapVariable(String name, ItemType type, Class<V> varClass)
      throws InstantiationException, IllegalAccessException {
    VariableTree.Node node = nodeMap.get(name);
    if ( node != null )
      return (V) node.getVariable();
    
    V instance = varClass.newInstance();
    instance.setName(name);
    instance.setItemType(type);
    node = new VariableTree.Node(type, instance);
    
    nodeMap.put(name, node);
    variables.add(node);

    return instance;
  }
}
