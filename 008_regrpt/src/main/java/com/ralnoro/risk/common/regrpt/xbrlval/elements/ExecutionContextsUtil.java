/*
 * Turns variable filters and Boolean filter trees into execution contexts, each holding one list
 * of fact filters to apply together. Each filter is expanded into its exploded variants through
 * FactFilter, and CompositeFilterAlogrithms combines them: alternatives within a filter, ANDed
 * across filters and with the scenarios from the Boolean trees. When requested, each scenario is
 * then widened with implicit filters from the instance query helper.
 */
package com.ralnoro.risk.common.regrpt.xbrlval.elements;

import com.ralnoro.risk.common.regrpt.xbrlval.ValidationException;
import com.ralnoro.risk.common.regrpt.xbrlval.XbrlInstanceXpathQueryHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The Utility class ExecutionContextsUtil
 * 
 * contains the methods needs to implement and process execution contexts
 * 
 */
public class ExecutionContextsUtil {

  private XbrlInstanceXpathQueryHelper instance;
  private CompositeFilterAlogrithms algos = new CompositeFilterAlogrithms();

  public ExecutionContextsUtil(XbrlInstanceXpathQueryHelper instQueryHelper) {
    this.instance = instQueryHelper;
  }

  /**
   * Each context is one combination of variable-filter variants and Boolean-filter scenarios. When
   * both sources are empty, the result is an empty list.
   */
  public List<ExecutionContext> getExecutionContexts(List<FactFilter> variableFilterSetList, List<BooleanFilterTree> booleanFilterList, boolean checkImplicitFactFilters) throws ValidationException {

    List<ExecutionContext> execCtxList = new ArrayList<ExecutionContext>();

    // Example: A exploding to [a1, a2] and B to [b1] gives [[b1, a1], [b1, a2]].
    List<List<FactFilter>> listOfScenarioLists = getExecutionContextsForFactFilterList(variableFilterSetList);

    List<List<FactFilter>> listOfBooleanFilterScenarioLists = getBooleanFilterScenarios(booleanFilterList);
    listOfScenarioLists = algos.binaryAndScenarioList(listOfScenarioLists, listOfBooleanFilterScenarioLists);

    // The list is null only when neither the variable filters nor the Boolean trees yielded any
    // scenario.
    if (listOfScenarioLists != null) {
      for (List<FactFilter> filterList : listOfScenarioLists) {
        List<FactFilter> implicitFactFilterList = null;

        // implicit fact filters are looked up only when requested
        if (checkImplicitFactFilters) {
          implicitFactFilterList = instance.getImplicitFactFilters(filterList, false);
        }

        if ((implicitFactFilterList != null) && (implicitFactFilterList.size() != 0)) {
          // A scenario with n implicit filters becomes n contexts, each holding the scenario plus
          // one implicit filter.
          execCtxList.addAll(getExecContextsWithImplicitConceptFilters(implicitFactFilterList, filterList));
        } else {
          execCtxList.add(new ExecutionContext(filterList));
        }
      }
    }
    return execCtxList;
  }

  private List<ExecutionContext> getExecContextsWithImplicitConceptFilters(List<FactFilter> implicitFactFilterList, List<FactFilter> filterList) {
    List<ExecutionContext> execCtxList = new ArrayList<ExecutionContext>();

    for (FactFilter filter : implicitFactFilterList) {
      // Each context gets its own copy, so the contexts do not share a list with each other or
      // with the scenario.
      List<FactFilter> locFilterList = new ArrayList<FactFilter>();
      locFilterList.addAll(filterList);
      locFilterList.add(filter);
      execCtxList.add(new ExecutionContext(locFilterList));
    }

    return execCtxList;
  }

  public List<List<FactFilter>> getExecutionContextsForFactFilterList(List<FactFilter> variableFilterSetList) throws ValidationException {
    // Starting from null lets the first binaryAnd simply adopt the first filter's scenarios. An
    // empty filter list therefore returns null.
    List<List<FactFilter>> listOfScenarioLists = null;

    for (FactFilter factFilter : variableFilterSetList) {
      List<List<FactFilter>> listOfScenariosForExplList = algos.getScenariosForOrOperationForItemList(factFilter.getExplodedList());
      listOfScenarioLists = algos.binaryAndScenarioList(listOfScenarioLists, listOfScenariosForExplList);
    }

    return listOfScenarioLists;
  }

  /**
   * AND nodes take the cross product of their own filters' scenarios with each child's result. OR
   * nodes concatenate them. A node of any other type yields null.
   */
  public List<List<FactFilter>> getExecutionContextsForBooleanFilter(BooleanFilterTree booleanFilterTree) throws ValidationException {
    List<List<FactFilter>> listOfScenarioLists = null;

    if (booleanFilterTree.getFilterType() == BooleanFilterTree.AND) {
      listOfScenarioLists = getExecutionContextsForFactFilterListForAnd(booleanFilterTree.getFactFilterList());
      if (booleanFilterTree.getChildNodes() != null) {
        for (BooleanFilterTree childBooleanFilterTree : booleanFilterTree.getChildNodes()) {
          listOfScenarioLists = algos.binaryAndScenarioList(listOfScenarioLists, getExecutionContextsForBooleanFilter(childBooleanFilterTree));
        }
      }
    }
    if (booleanFilterTree.getFilterType() == BooleanFilterTree.OR) {
      listOfScenarioLists = getExecutionContextsForFactFilterListForOr(booleanFilterTree.getFactFilterList());

      if (booleanFilterTree.getChildNodes() != null) {
        for (BooleanFilterTree childBooleanFilterTree : booleanFilterTree.getChildNodes()) {
          listOfScenarioLists = algos.binaryOrScenarioList(listOfScenarioLists, getExecutionContextsForBooleanFilter(childBooleanFilterTree));
        }
      }
    }

    return listOfScenarioLists;
  }

  public List<List<FactFilter>> getExecutionContextsForFactFilterListForAnd(List<FactFilter> variableFilterSetList) throws ValidationException {
    List<List<FactFilter>> listOfScenarioLists = getExecutionContextsForFactFilterList(variableFilterSetList);

    return listOfScenarioLists;
  }

  /**
   * Every exploded variant of every filter becomes its own one-filter scenario. Example: A giving
   * [a1, a2] and B giving [b1] yields [[a1], [a2], [b1]].
   */
  public List<List<FactFilter>> getExecutionContextsForFactFilterListForOr(List<FactFilter> variableFilterSetList) throws ValidationException {
    List<List<FactFilter>> listOfScenarioLists = null;

    for (FactFilter filter : variableFilterSetList) {
      List<List<FactFilter>> listOfScenariosForExplList = algos.getScenariosForOrOperationForItemList(filter.getExplodedList());
      listOfScenarioLists = algos.binaryOrScenarioList(listOfScenarioLists, listOfScenariosForExplList);
    }

    return listOfScenarioLists;
  }

  /**
   * Separate trees must all hold, so their scenarios are ANDed together. An empty tree list
   * returns null.
   */
  private List<List<FactFilter>> getBooleanFilterScenarios(List<BooleanFilterTree> booleanFilterList) throws ValidationException {
    List<List<FactFilter>> listOfBooleanFilterScenarioLists = null;
    List<List<FactFilter>> binaryScenarios = null;

    for (BooleanFilterTree node : booleanFilterList) {
      binaryScenarios = getExecutionContextsForBooleanFilter(node);
      listOfBooleanFilterScenarioLists = algos.binaryAndScenarioList(listOfBooleanFilterScenarioLists, binaryScenarios);
    }

    return listOfBooleanFilterScenarioLists;

  }

}
