/*
 * Narrows the facts bound to each assertion variable by typed dimension values and turns one
 * variable-to-facts map into several evaluation contexts. performImplicitFilteringAndSplitContexts
 * first finds the dimensions that every variable leaves uncovered and builds one context per
 * combination of their values, keeping only contexts with at least one fact. It can then split
 * each context further, one per fact, for variables not bound as a sequence. applyTypedDimTests
 * runs separately: it orders variables so that any variable named in another's typed dimension
 * test is trimmed first, then keeps only facts whose dimension values pass. The instance helper
 * must be set before applyTypedDimTests whenever a test names no variable.
 */
package com.ralnoro.risk.common.regrpt.xbrlval;

import com.ralnoro.risk.common.regrpt.xbrlval.assertion.XpathAssertionExpression;
import com.ralnoro.risk.common.regrpt.xbrlval.assertion.filter.ExplicitDimensionFilter;
import com.ralnoro.risk.common.regrpt.xbrlval.assertion.filter.Filter;
import com.ralnoro.risk.common.regrpt.xbrlval.assertion.filter.TypedDimensionFilter;
import com.ralnoro.risk.common.regrpt.xbrlval.elements.CompositeFilterAlogrithms;
import com.ralnoro.risk.common.regrpt.xbrlval.elements.Fact;
import com.ralnoro.risk.common.regrpt.xbrlval.elements.FactFilter;
import com.ralnoro.risk.common.regrpt.xbrlval.elements.FactValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * 
 * Context and Dimension aware processing of Facts
 * 
 */
public class XbrlFilterProcessor {

    private RegulatoryContext context;

    private static Logger logger = Logger.getLogger(XbrlFilterProcessor.class);

    /**
     * Instance query helper that evaluates a typed dimension test against one fact; read only by
     * getTypedDimValuesFromMainFact.
     */
    private XbrlInstanceXpathQueryHelper inst;

    public XbrlFilterProcessor(RegulatoryContext contextSpec) throws ValidationException {

        setContext(contextSpec);
    }

    /**
     * Must be called before applyTypedDimTests reaches a test that names no variable, because that
     * path calls the helper directly.
     */
    public void setXbrlInstance(XbrlInstanceXpathQueryHelper instance) {

        this.inst = instance;

    }

    /*
     * Enhance this to filter based on other type of dimensions
     */
    private Set<String> getUncoveredTypedDimensionFilters(List<FactFilter> filterList) {

        // Collects query filter strings of two kinds: non-complemented typed dimension filters not
        // marked covered, and complemented explicit dimension filters on a default value, whatever
        // their covered flag.
        Set<String> dimSet = new HashSet<String>();

        for (FactFilter locFactFilter : filterList) {
            if (!locFactFilter.isCovered() && locFactFilter.getFilter() instanceof TypedDimensionFilter && !locFactFilter.getComplement()) {
                dimSet.add(locFactFilter.getFilter().getQueryFilter());
            }
            if (locFactFilter.getFilter() instanceof ExplicitDimensionFilter && locFactFilter.getComplement() && locFactFilter.getFilter().isDefaultValue()) {
                dimSet.add(locFactFilter.getFilter().getQueryFilter());
            }
        }

        return dimSet;
    }

    /*
     * Gets the list of filters based on which the implicit filtering will take place
     */
    private Set<String> getFactFilterListForImplicitFiltering(Map<String, List<FactFilter>> factDimMap) {

        Set<String> dimSetMaster = null;
        Set<String> dimSetChild = null;

        for (Map.Entry<String, List<FactFilter>> member : factDimMap.entrySet()) {
            dimSetChild = getUncoveredTypedDimensionFilters(member.getValue());

            // The first variable's set seeds the result, and each later set narrows it by
            // intersection, so only dimensions uncovered for every variable survive. An empty map
            // returns null rather than an empty set.
            if (dimSetMaster == null) {
                dimSetMaster = dimSetChild;
                continue;
            }
            dimSetMaster.retainAll(dimSetChild);
        }

        return dimSetMaster;
    }

    private List<Map<String, FactValue>> splitContextsBasedOnFactValues(Map<String, FactValue> factMap) {
        Map<String, FactValue> expressionMemberValueMap = new HashMap<String, FactValue>();
        List<Map<String, FactValue>> valExecContextList = new ArrayList<Map<String, FactValue>>();
        // Starts from one empty context, so variables bound as a sequence or holding at most one
        // fact are copied into every context built so far.
        valExecContextList.add(expressionMemberValueMap);

        for (Map.Entry<String, FactValue> member : factMap.entrySet()) {
            FactValue factValue = member.getValue();

            // For example, with A holding 2 facts, B holding 3 and C bound as a sequence, the
            // result is 2 × 3 = 6 contexts, each with one A fact, one B fact and C's full value.
            if (factValue.getBindAsSequence() || factValue.getFactList().size() <= 1) {
                for (Map<String, FactValue> exprValueMap : valExecContextList) {
                    exprValueMap.put(member.getKey(), factValue);
                }
                continue;
            }

            List<Map<String, FactValue>> splitContext = new ArrayList<Map<String, FactValue>>();

            for (Fact locFact : member.getValue().getFactList()) {
                List<Fact> locFactList = new ArrayList<Fact>();
                FactValue value = new FactValue();
                value.setBindAsSequence(factValue.getBindAsSequence());
                value.setFallbackValueString(factValue.getFallbackValueString());
                locFactList.add(locFact);
                value.setFactList(locFactList);

                for (Map<String, FactValue> exprValueMap : valExecContextList) {
                    // Each new context is a copy of an earlier one, so a variable's single-fact
                    // values are multiplied against every context already produced.
                    Map<String, FactValue> surrValueMap = new HashMap<String, FactValue>(exprValueMap);
                    surrValueMap.put(member.getKey(), value);
                    splitContext.add(surrValueMap);
                }
            }
            valExecContextList = splitContext;
        }

        return valExecContextList;
    }

    /*
     * Splits the context based on implicit filtering of typed dimensions.
     */
    private List<Map<String, FactValue>> performImplicitFiltering(Map<String, FactValue> factValueMap, Map<String, List<FactFilter>> factDimMap) {
        List<Map<String, FactValue>> valExecContextList = new ArrayList<Map<String, FactValue>>();

        Set<String> implicitFilterSet = getFactFilterListForImplicitFiltering(factDimMap);

        // With no shared uncovered dimension, or when every combination gives an empty context,
        // the check at the end returns the input map as the only context.
        if (implicitFilterSet != null && implicitFilterSet.size() > 0) {

            CompositeFilterAlogrithms algs = new CompositeFilterAlogrithms();
            List<List<String>> typDimValuesListList = new ArrayList<List<String>>();
            List<List<String>> typDimScenarioList = new ArrayList<List<String>>();

            // Each dimension contributes the distinct formatted values found across all variables'
            // facts; the merge combines them so each combination names one value per dimension.
            for (String typDimName : implicitFilterSet) {
                typDimValuesListList.add(getTypDimValuesFromFacts(factValueMap, typDimName));
            }

            typDimScenarioList = algs.cartesianMerge(typDimValuesListList);

            for (List<String> typDimNameValueList : typDimScenarioList) {
                Map<String, FactValue> valExecCtx = implicitFilteringOnTypDimValues(typDimNameValueList, factValueMap, factDimMap);
                // A combination where no variable has any matching fact is dropped and not
                // evaluated.
                if (!emptyCtx(valExecCtx)) {
                    valExecContextList.add(valExecCtx);
                } else {
                    logger.debug("Empty context .. Skipping");
                    logger.debug(valExecCtx);
                }
            }
        }

        if (valExecContextList.size() == 0) {
            valExecContextList.add(factValueMap);
        }
        return valExecContextList;

    }

    private boolean emptyCtx(Map<String, FactValue> valExecCtx) {

        // An empty map counts as empty too, since the loop never finds a fact.
        boolean empty = true;

        for (Map.Entry<String, FactValue> member : valExecCtx.entrySet()) {
            FactValue factValue = member.getValue();
            if (factValue.getFactList().size() > 0) {
                empty = false;
                break;
            }
        }

        return empty;
    }

    /*
     * Wrapper to perform implicit filtering and splitting of contexts based on facts
     */
    public List<Map<String, FactValue>> performImplicitFilteringAndSplitContexts(Map<String, FactValue> factValueMap, Map<String, List<FactFilter>> factDimMap,
            boolean splitContext) {

        List<Map<String, FactValue>> splitValExecContextList = new ArrayList<Map<String, FactValue>>();

        List<Map<String, FactValue>> valExecContextList = performImplicitFiltering(factValueMap, factDimMap);

        // Splitting runs after implicit filtering, so per-fact contexts are only built from facts
        // that already match one dimension combination.
        for (Map<String, FactValue> valExecCtx : valExecContextList) {

            if (splitContext) {
                splitValExecContextList.addAll(splitContextsBasedOnFactValues(valExecCtx));
            } else {
                splitValExecContextList.add(valExecCtx);
            }

        }

        return splitValExecContextList;
    }

    /**
     * Keeps only non-complemented typed dimension filters that carry a test; these are the only
     * filters applyTypedDimTests applies.
     */
    private List<FactFilter> getTypDimTst(List<FactFilter> value) {
        List<FactFilter> filterList = new ArrayList<FactFilter>();
        for (FactFilter locFactFilter : value) {
            Filter locFilter = locFactFilter.getFilter();
            if (locFilter instanceof TypedDimensionFilter && locFilter.getTest() != null && !locFactFilter.getComplement()) {
                filterList.add(locFactFilter);
            }
        }
        return filterList;
    }

    private Map<String, List<FactFilter>> getTypTstDimMap(Map<String, List<FactFilter>> factDimMap) {
        Map<String, List<FactFilter>> typDimMap = new HashMap<String, List<FactFilter>>();

        for (Map.Entry<String, List<FactFilter>> member : factDimMap.entrySet()) {
            typDimMap.put(member.getKey(), getTypDimTst(member.getValue()));
        }

        return typDimMap;
    }

    public Map<String, FactValue> applyTypedDimTests(Map<String, FactValue> factMap, Map<String, List<FactFilter>> factDimMap) throws ValidationException {

        Map<String, List<FactFilter>> trimmedDimMap = getTypTstDimMap(factDimMap);

        List<String> processingOrder = getProcessingOrder(factMap, trimmedDimMap);

        // The working copy is updated as each variable is trimmed, so a test naming an earlier
        // variable sees that variable's trimmed facts, while the value being trimmed is always
        // taken from the untouched input.
        Map<String, FactValue> valCtx = new HashMap<String, FactValue>(factMap);

        for (String name : processingOrder) {
            FactValue locValue = factMap.get(name);
            FactValue filteredFactValue = getFilteredFactValue(name, locValue, valCtx, trimmedDimMap);
            valCtx.put(name, filteredFactValue);
        }
        return valCtx;

    }

    private List<String> getProcessingOrder(Map<String, FactValue> factMap, Map<String, List<FactFilter>> factDimMap) {
        List<String> processingOrder = new ArrayList<String>();

        // A variable's dependencies are added before it, and a name already placed is not added
        // twice.
        for (Map.Entry<String, FactValue> member : factMap.entrySet()) {
            String name = member.getKey();
            List<String> dependsOnList = getDependency(name, factDimMap);
            for (String dependsOn : dependsOnList) {
                if (!processingOrder.contains(dependsOn)) {
                    processingOrder.add(dependsOn);
                }
            }
            if (!processingOrder.contains(name)) {
                processingOrder.add(name);
            }
        }
        return processingOrder;
    }

    /**
     * Builds the order recursively, adding each name after the variables its tests refer to. For
     * example, if A's test names B and B's test names C, the result for A is [C, B, A].
     */
    private List<String> getDependency(String name, Map<String, List<FactFilter>> factDimMap) {
        List<String> processingOrder = new ArrayList<String>();

        List<FactFilter> filterList = factDimMap.get(name);
        if (filterList != null) {
            for (FactFilter locFactFilter : filterList) {
                Filter locFilter = locFactFilter.getFilter();
                String member = getTestVariable(locFilter.getTest());

                if (member != null) {
                    List<String> dependsOnList = getDependency(member, factDimMap);
                    for (String dependsOn : dependsOnList) {
                        if (!processingOrder.contains(dependsOn)) {
                            processingOrder.add(dependsOn);
                        }
                    }
                }

            }

        }
        if (!processingOrder.contains(name)) {
            processingOrder.add(name);
        }
        return processingOrder;
    }

    private FactValue getFilteredFactValue(String key, FactValue value, Map<String, FactValue> factMap, Map<String, List<FactFilter>> factDimMap)
            throws ValidationException {

        // Filters on one variable are applied in sequence, each narrowing the facts kept by the
        // previous one.
        List<FactFilter> factFilterList = factDimMap.get(key);

        FactValue trimmedFactValue = value;
        if (factFilterList != null) {
            for (FactFilter locFactFilter : factFilterList) {
                Set<String> typValueSet = getTypedDimValuesFromDependingFact(locFactFilter.getFilter(), factMap);
                // A null set means the test names no variable, so the test is evaluated fact by
                // fact against the instance instead.
                if (typValueSet == null) {
                    typValueSet = getTypedDimValuesFromMainFact(value, locFactFilter);
                }
                trimmedFactValue = getTrimmedFactValue(trimmedFactValue, locFactFilter.getFilter().getQueryFilter(), typValueSet);
            }
        }
        return trimmedFactValue;
    }

    /**
     * Returns the dimension values of the facts that pass the test; facts failing it add nothing.
     */
    private Set<String> getTypedDimValuesFromMainFact(FactValue value, FactFilter locFactFilter) throws ValidationException {
        Set<String> typValueSet = new HashSet<String>();
        for (Fact fact : value.getFactList()) {
            if (inst.performTypedDimensionTest(fact, locFactFilter)) {
                typValueSet.add(fact.getDimensionValue(locFactFilter.getFilter().getQueryFilter()));
            }
        }
        return typValueSet;
    }

    /**
     * Keeps a fact only if its value for the given dimension is in the allowed set, preserving the
     * sequence binding and fallback value.
     */
    private FactValue getTrimmedFactValue(FactValue value, String dimName, Set<String> typValueSet) {
        FactValue trimmedFactValue = new FactValue();
        trimmedFactValue.setBindAsSequence(value.getBindAsSequence());
        trimmedFactValue.setFallbackValueString(value.getFallbackValueString());
        List<Fact> locFactList = new ArrayList<Fact>();
        for (Fact fact : value.getFactList()) {
            if (typValueSet.contains(fact.getDimensionValue(dimName))) {
                locFactList.add(fact);
            } else {
                logger.debug("Skipping  - " + fact.getDimensionValue(dimName));
                logger.debug(fact);
            }
        }
        trimmedFactValue.setFactList(locFactList);
        return trimmedFactValue;
    }

    private Map<String, FactValue> implicitFilteringOnTypDimValues(List<String> typDimNameValueList, Map<String, FactValue> factMap,
            Map<String, List<FactFilter>> factDimMap) {
        // Every variable stays in the context even when none of its facts match, holding an empty
        // list, which is what emptyCtx then checks.
        Map<String, FactValue> valExecCtx = new HashMap<String, FactValue>();

        for (Map.Entry<String, FactValue> member : factMap.entrySet()) {
            List<Fact> matchingFactList = getMatchingFactsList(typDimNameValueList, member, factDimMap);

            FactValue locFactValue = new FactValue();
            locFactValue.setBindAsSequence(member.getValue().getBindAsSequence());
            locFactValue.setFallbackValueString(member.getValue().getFallbackValueString());
            locFactValue.setFactList(matchingFactList);
            valExecCtx.put(member.getKey(), locFactValue);
        }
        return valExecCtx;

    }

    private List<Fact> getMatchingFactsList(List<String> typDimNameValueList, Map.Entry<String, FactValue> member, Map<String, List<FactFilter>> factDimMap) {
        List<Fact> matchingFactList = new ArrayList<Fact>();
        boolean found = false;

        for (Fact locFact : member.getValue().getFactList()) {
            // Every entry must match for the fact to be kept; a failed entry ends the inner loop
            // for that fact.
            for (String typDimNameValue : typDimNameValueList) {
                String typDimName = "";
                String typDimValue = "";
                // Each entry is split on the marker into dimension name and value; when nothing
                // follows the marker the value stays empty.
                String[] arr = typDimNameValue.split("__TDVALUE__");
                typDimName = arr[0];
                if (arr.length > 1) {
                    typDimValue = arr[1];
                }
                if (locFact.getDimensionValue(typDimName).equals(typDimValue)) {
                    found = true;
                } else {
                    found = false;
                }
                // When the variable has a typed dimension filter on this dimension and it is
                // complemented, the match is inverted, so facts that do not carry the value are
                // the ones kept.
                FactFilter locFactFilter = locateFactFilterInFactDimMap(factDimMap, member.getKey(), typDimName);
                if (locFactFilter != null) {

                    found = locFactFilter.getComplement() ? !found : found;
                }
                if (!found) {
                    break; // No need to check others if one doesnt satisfy
                }

            }
            if (found) {
                matchingFactList.add(locFact);
            }

        }
        return matchingFactList;
    }

    /**
     * Returns the plain name of the first variable referenced in the test expression, or null when
     * the expression references none.
     */
    private String getTestVariable(String test) {
        XpathAssertionExpression expr = new XpathAssertionExpression(test);
        if (expr.getMemberList() == null || expr.getMemberList().size() == 0) {
            return null;
        }
        String member = expr.getMemberList().get(0).getPureName();
        return member;
    }

    private Set<String> getTypedDimValuesFromDependingFact(Filter filter, Map<String, FactValue> factMap) {
        Set<String> typedDimValues = new HashSet<String>();
        String member = getTestVariable(filter.getTest());
        if (member == null) {
            return null;
        }

        // The named variable is expected to be present in the context; its current facts supply
        // the allowed values for this dimension.
        FactValue locFactValue = factMap.get(member);
        for (Fact locFact : locFactValue.getFactList()) {
            typedDimValues.add(locFact.getDimensionValue(filter.getQueryFilter()));
        }
        return typedDimValues;
    }

    private FactFilter locateFactFilterInFactDimMap(Map<String, List<FactFilter>> factDimMap, String key, String typDimName) {

        List<FactFilter> filterList = factDimMap.get(key);

        FactFilter foundFactFilter = null;

        // Returns the first typed dimension filter of this variable on the given dimension, or
        // null if it has none; the variable is expected to have a filter list in the map.
        for (FactFilter locFactFilter : filterList) {

            if (locFactFilter.getFilter() instanceof TypedDimensionFilter && locFactFilter.getFilter().getQueryFilter().equals(typDimName)) {
                foundFactFilter = locFactFilter;
                break;
            }
        }

        return foundFactFilter;
    }

    /**
     * Gathers values across all variables, dropping duplicates while keeping the order in which
     * they were first seen.
     */
    private List<String> getTypDimValuesFromFacts(Map<String, FactValue> factMap, String typDimName) {
        List<String> typedDimValues = new ArrayList<String>();
        for (Map.Entry<String, FactValue> member : factMap.entrySet()) {
            for (String value : getTypDimValuesForFactList(member.getValue().getFactList(), typDimName)) {
                if (!typedDimValues.contains(value)) {
                    typedDimValues.add(value);
                }
            }

        }
        return typedDimValues;
    }

    private List<String> getTypDimValuesForFactList(List<Fact> factList, String typDimName) {
        List<String> typedDimValues = new ArrayList<String>();

        for (Fact locFact : factList) {
            // Each value is formatted together with its dimension name, which getMatchingFactsList
            // later splits apart on the marker.
            typedDimValues.add(TypedDimensionFilter.formatTypedDimValue(typDimName, locFact.getDimensionValue(typDimName)));
        }

        return typedDimValues;
    }

    public RegulatoryContext getContext() {
        return context;
    }

    public void setContext(RegulatoryContext context) {
        this.context = context;
    }

}
