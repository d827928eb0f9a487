/*
 * Declares the lookups and imports for variable definitions, history and stress context, keyed by
 * filter expression, name list, variable type, tree node or history date; the fixed-format
 * conversion receives an implementation through its setter.
 */
package com.ralnoro.risk.scenariorepo.services;

import com.ralnoro.analytics.riskhp.api.VariableTree;
import com.ralnoro.commons.expr.Expression;
import com.ralnoro.risk.scenariorepo.api.StressContext;
import com.ralnoro.risk.scenariorepo.api.StressMatrix;
import com.ralnoro.risk.scenariorepo.api.Variable;
import com.ralnoro.risk.scenariorepo.api.VariableType;

import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Operations on variable taxonomy and risk factor definitional data.
 */
public interface IVariableService
  {
  public List<Variable> getVariables(Expression filter);
  public List<Variable> getVariables(List<String> varNames);
  public List<Variable> getVariables(VariableType type, String parentName);
  public VariableTree getVariableTree(VariableType filter);
  public List<VariableTree.Node> getVariableTreeMembers(VariableType type, String nodeName, Expression filter);
  /**
   * The fixed-format conversion calls this only when no cube snapshot is open, passing the union
   * of stress and baseline risk factor names and its chosen history date; it indexes the returned
   * nodes case-insensitively by name, keeping only risk factor, array, group and driver types.
   */
  public List<VariableTree.Node> getVariableDefinitions(List<String> names, Date histCtxDate);
  public Variable getVariable(String name);
  public Map<String, Variable> addFindVariableNames(List<String> names, VariableType varDefType);
  public List<Variable> updateVariableDefinitions(List<VariableTree.Node> nodes);
  public StressMatrix getVariableHistory(Date horizonAt, List<String> varNames);
  public StressContext getStressContext(Date histDate);
  public Date getUsersHistoryDate();
  public List<Variable> importDatasetVariables(InputStream strm, String asOfDate) throws Exception;
  public List<Variable> importDatasetVariables(String wks, String relName) throws Exception;
  }
