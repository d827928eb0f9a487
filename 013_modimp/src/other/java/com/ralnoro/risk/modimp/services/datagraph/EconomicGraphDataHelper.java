/*
 * Builds the scope description and the chart data for a directory of economic SAS datasets,
 * querying them through a Spring JdbcTemplate. getGraphDataScope validates the directory, then
 * inside a libref callback reads dictionary.columns to map numeric variables and character
 * reference columns to each dataset, and collects scenario names, a run-as-of date, the overall
 * date range and per-variable reference values. getGraphData validates a request, then for each
 * dataset composes a historic query and, for scenario datasets, a predicted query, runs both
 * through one result-set extractor and merges the per-dataset results. Both public methods store
 * the validator's dataset names and directory path in fields that the private helpers read, so
 * those helpers work only after one of them has run.
 */
package com.ralnoro.risk.modimp.services.datagraph;

import com.ralnoro.nls.collator.SASCollatorFactory;
import com.ralnoro.risk.common.rest.error.RiskException;
import com.ralnoro.risk.common.rest.jdbc.JdbcUtils;
import com.ralnoro.risk.common.rest.utils.JsonUtils;
import com.ralnoro.risk.common.util.CaseInsensitiveList;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.modimp.jdbc.JdbcUtil;
import com.ralnoro.risk.modimp.services.MimBadRequestException;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.MimInternalErrorException;
import com.ralnoro.risk.modimp.services.SQLHelper;
import com.ralnoro.risk.modimp.services.datagraph.reps.EconomicGraphDataRep;
import com.ralnoro.risk.modimp.services.datagraph.reps.EconomicGraphDataRequestRep;
import com.ralnoro.risk.modimp.services.datagraph.reps.EconomicGraphDataScopeRep;
import com.ralnoro.risk.modimp.services.directory.DirectoryService;
import com.ralnoro.risk.modimp.util.DirectoryHelper;
import com.ralnoro.risk.modimp.util.Messages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.springframework.jdbc.core.JdbcTemplate;

public class EconomicGraphDataHelper {

    public static final Logger logger = Logger.getLogger(EconomicGraphDataHelper.class);
    /**
     * Key of the marker entry that getVariableReferences adds after a variable's real reference
     * map; the marker's value is always null.
     */
    public static final String MISSING_VAR_NAME = "";

    private DirectoryService directoryService;
    /**
     * Overwritten by each public call from the validator; it is the path handed to
     * executeWithinLibref.
     */
    private String econDataDirectoryPath;
    private JdbcTemplate sasJdbcTemplate;
    /**
     * Dataset names from the validator, overwritten by each public call; every private helper
     * iterates this list, so its order decides the order of queries and of merged results.
     */
    private List<String> datasets;

    public EconomicGraphDataHelper(DirectoryService directoryService, JdbcTemplate sasJdbcTemplate) {
        this.directoryService = directoryService;
        this.sasJdbcTemplate = sasJdbcTemplate;
    }

    /**
     * Validates the directory name, records its datasets and path, and fills the scope rep inside
     * a libref callback. The mapping steps must run first: the variable and reference maps they
     * store feed the name lists, the combination check and getVariableReferences, and
     * getReferenceVariableToDatasetMapping also records which datasets hold a scenario_name
     * column, which getScenarioNames then reads.
     */
    public EconomicGraphDataScopeRep getGraphDataScope(final String econDataDirectoryName) {
        EconomicGraphDataValidator graphDataValidator = new EconomicGraphDataValidator(directoryService);
        graphDataValidator.validateEconomicDataScopeRequest(econDataDirectoryName);
        this.datasets = graphDataValidator.getEconomicDatasetNames();
        this.econDataDirectoryPath = graphDataValidator.getEconomicDataDirectory();

        // The libref passed to the callback is the library prefix used in every SQL string the
        // helpers build.
        return directoryService.executeWithinLibref("_MIPDS", this.econDataDirectoryPath, true,
                new DirectoryHelper.LibrefCallable<EconomicGraphDataScopeRep>() {
                    @Override
                    public EconomicGraphDataScopeRep call(String libref, String datasetName, String librefPath) {
                        EconomicGraphDataScopeRep egdsRep = new EconomicGraphDataScopeRep();
                        egdsRep.setEconomicDataDirectoryName(econDataDirectoryName);
                        // Each set below merges the per-dataset lists, so a variable found in two
                        // datasets appears once in the name list.
                        getVariableToDatasetMapping(libref, egdsRep);
                        Map<String, List<String>> varToDatasetMap = egdsRep.getVarToDatasetMap();
                        Set<String> dsVarNames = new HashSet<String>();
                        for (String tableName : varToDatasetMap.keySet()) {
                            dsVarNames.addAll(varToDatasetMap.get(tableName));
                        }
                        // When no dataset has a numeric variable, setVariableNames is not called.
                        if (CollectionUtils.isNotEmpty(dsVarNames)) {
                            egdsRep.setVariableNames(new ArrayList<String>(dsVarNames));
                        }
                        // Also sets the scenario datasets, which getScenarioNames below depends
                        // on.
                        getReferenceVariableToDatasetMapping(libref, egdsRep);
                        Set<String> dsRefNames = new HashSet<String>();
                        Map<String, List<String>> refVarToDatasetMap = egdsRep.getRefVarToDatasetMap();
                        for (String tableName : refVarToDatasetMap.keySet()) {
                            dsRefNames.addAll(refVarToDatasetMap.get(tableName));
                        }
                        if (CollectionUtils.isNotEmpty(dsRefNames)) {
                            egdsRep.setReferenceNames(new ArrayList<String>(dsRefNames));
                        }
                        // Cross-dataset consistency is checked only when the directory holds more
                        // than one dataset.
                        if (datasets.size() > 1) {
                            graphDataValidator.validateVariableCombinations(varToDatasetMap, refVarToDatasetMap);
                        }
                        // The run-as-of date query needs at least one scenario name, so it is
                        // skipped when none was found.
                        getScenarioNames(libref, egdsRep);
                        if (CollectionUtils.isNotEmpty(egdsRep.getScenarioNames())) {
                            getRunAsOfDate(libref, egdsRep);
                        }
                        // Runs for every directory, with or without scenarios.
                        getDateRange(libref, egdsRep);
                        Map<String, List<Map<String, List<String>>>> variablesMap = new HashMap<String, List<Map<String, List<String>>>>();
                        // Fills variablesMap keyed by variable name; the scope rep takes it
                        // through setFromVariablesMap.
                        getVariableReferences(libref, variablesMap, varToDatasetMap, refVarToDatasetMap,
                                egdsRep.getVariableNames());
                        egdsRep.setFromVariablesMap(variablesMap);
                        return egdsRep;
                    }
                });
    }


    /**
     * Validates the request against the directory (the validator also receives this helper),
     * records the datasets and path, then builds the data inside a libref callback.
     */
    public EconomicGraphDataRep getGraphData(EconomicGraphDataRequestRep economicGraphDataRequestRep)
            throws MimException {
        EconomicGraphDataValidator graphDataValidator = new EconomicGraphDataValidator(directoryService);
        graphDataValidator.validateEconomicDataRequest(economicGraphDataRequestRep, this);

        this.datasets = graphDataValidator.getEconomicDatasetNames();
        this.econDataDirectoryPath = graphDataValidator.getEconomicDataDirectory();

        // Uses the scope the validator computed while checking the request, so validation must
        // come first.
        EconomicGraphDataRep dataRep = getGraphDataInternal(economicGraphDataRequestRep, graphDataValidator);

        return dataRep;
    }

    /**
     * Builds, for each variable, the list of reference-to-values maps of the datasets containing it.
     * Variables present in more than 1 dataset where one of them has no references get an extra
     * entry with an empty reference name.
     */
    private void getVariableReferences(String libref, Map<String, List<Map<String, List<String>>>> variablesMap,
            Map<String, List<String>> varToDatasetMap, Map<String, List<String>> refVarToDatasetMap,
            List<String> allVariables) {
        // Only filled when there are several datasets; with one dataset no marker entries are
        // added.
        Set<String> variablesMissingReferences = new HashSet<>();
        if (datasets.size() > 1) {
            // Determine which variables are in more than one dataset and check if have different
            // references
            for (String variable : allVariables) {
                List<String> multipleDatasetNames = new ArrayList<>();
                for (Map.Entry<String, List<String>> v2ds : varToDatasetMap.entrySet()) {
                    if (v2ds.getValue().contains(variable)) {
                        multipleDatasetNames.add(v2ds.getKey());
                    }
                }
                // Example: GDP is in datasets A and B, A has no character columns (empty list) and
                // B has COUNTRY, so GDP is flagged once and the loop stops at the first such
                // dataset.
                if (multipleDatasetNames.size() > 1) {
                    for (String datasetName : multipleDatasetNames) {
                        // The containsKey test passes for every dataset of a scope built here,
                        // since getReferenceVariableToDatasetMapping puts an entry, possibly
                        // empty, for each one.
                        if (refVarToDatasetMap.containsKey(datasetName)
                                && CollectionUtils.isEmpty(refVarToDatasetMap.get(datasetName))) {
                            // No reference values mean that variables in two datasets with the
                            // same
                            // name might have different data (AND has different ROWs) so UI
                            // will no longer show correct values. UI may add it's own logic to
                            // flag
                            // them as different
                            variablesMissingReferences.add(variable);
                            break;
                        }
                    }
                }
            }
        }
        // Datasets whose reference list is not exactly one column get no key values and add
        // nothing to variablesMap.
        for (String datasetName : datasets) {
            List<String> keyValues = getKeyValues(libref, datasetName,
                    refVarToDatasetMap.get(datasetName));
            // A non-empty result implies exactly one reference column, so get(0) below cannot
            // fail.
            if (keyValues.size() > 0) {
                for (String var : varToDatasetMap.get(datasetName)) {
                    List<Map<String, List<String>>> mapList;
                    if (variablesMap.containsKey(var)) {
                        mapList = variablesMap.get(var);
                    } else {
                        mapList = new ArrayList<Map<String, List<String>>>();
                        variablesMap.put(var, mapList);
                    }
                    Map<String, List<String>> varMap = new HashMap<String, List<String>>();
                    // GRVS allows only 1 variable reference for graphs.
                    varMap.put(refVarToDatasetMap.get(datasetName).get(0), keyValues);
                    mapList.add(varMap);
                    if (variablesMissingReferences.contains(var)) {
                        // Add variable with no matching reference so client can easily determine
                        varMap = new HashMap<String, List<String>>();
                        // Then GDP also gets the marker entry, so its list ends with the marker
                        // map after B's map.
                        varMap.put(MISSING_VAR_NAME, null);
                        mapList.add(varMap);
                    }
                }
            }
        }
    }

    /**
     * Runs one retrieval per dataset inside a libref callback and combines the results; every
     * non-RiskException failure is logged and wrapped in MimInternalErrorException.
     */
    private EconomicGraphDataRep getGraphDataInternal(
            final EconomicGraphDataRequestRep economicGraphDataRequestRep,
            final EconomicGraphDataValidator graphDataValidator) {
        return directoryService.executeWithinLibref("_MIPGR", this.econDataDirectoryPath, true,
                new DirectoryHelper.LibrefCallable<EconomicGraphDataRep>() {
                    @Override
                    public EconomicGraphDataRep call(String libref, String ignoredDatasetName, String librefPath) {
                        // Reuses the scope computed during validation instead of querying the
                        // dictionary again.
                        EconomicGraphDataScopeRep checkDataScope = graphDataValidator.getCheckDataScope();
                        Map<String, List<String>> varToDatasetMap = checkDataScope.getVarToDatasetMap();
                        Map<String, List<String>> refVarToDatasetMap =
                                checkDataScope.getRefVarToDatasetMap();
                        // Allow variable to scope to multiple datasets
                        Map<String, Map<String, HashSet<String>>> variablesMap =
                                economicGraphDataRequestRep.getVariablesMap();
                        List<String> requestedRefVariableNames = new ArrayList<String>(
                                economicGraphDataRequestRep.getRequestedReferenceNames());
                        List<String> requestedVariableNames = new ArrayList<String>(
                                economicGraphDataRequestRep.getRequestedVariableNames());
                        List<String> missingRefVarVarNames = new ArrayList<String>(
                                economicGraphDataRequestRep.getRequestedMissingRefVarVariables());
                        List<String> refVarVarNames = new ArrayList<String>(
                                economicGraphDataRequestRep.getRequestedRefVarVariables());

                        EconomicGraphDataRep dataRep = new EconomicGraphDataRep();
                        // Do we have scenario names to return?
                        boolean hasScenarios =
                                StringUtils.isNotEmpty(economicGraphDataRequestRep.getRunAsOfDate());
                        for (String datasetName : datasets) {
                            // Find the variables in this dataset that are indicated for getting
                            // data
                            List<String> allVarsInDataset = varToDatasetMap.get(datasetName);
                            // Only requested variables that this dataset really holds are
                            // selected; the same filtering is applied to references and
                            // missing-reference variables below.
                            List<String> availableVars = new ArrayList<String>(
                                    CollectionUtils.intersection(requestedVariableNames,
                                            allVarsInDataset));
                            // Find the references in this dataset that are indicated for getting
                            // data
                            List<String> allRefVarsInDataset =
                                    refVarToDatasetMap.get(datasetName);
                            Collection<String> commonRefVars =
                                    CollectionUtils.intersection(requestedRefVariableNames,
                                            allRefVarsInDataset);
                            // A dataset that has reference columns is skipped when none of its
                            // variables were requested for a reference; datasets without reference
                            // columns never take this branch.
                            if (CollectionUtils.isNotEmpty(allRefVarsInDataset)
                                    && CollectionUtils.intersection(allVarsInDataset, refVarVarNames)
                                            .isEmpty()) {
                                // We have no matching variables and references for this dataset so
                                // skip it
                                continue;
                            }
                            List<String> availableRefVars = new ArrayList<String>(commonRefVars);
                            // Predicted rows are queried only when the request has a run-as-of
                            // date and this dataset has a scenario_name column.
                            boolean datasetHasScenarios = hasScenarios
                                    && checkDataScope.getScenarioDatasets().contains(datasetName);
                            List<String> availableMissingRefVars =
                                    new ArrayList<String>(CollectionUtils.intersection(
                                            missingRefVarVarNames, allVarsInDataset));
                            // Even though there may be more than one requested reference in this
                            // dataset we are
                            // currently only asking for data for one of them (GRVS UI requests data
                            // for variables
                            // that only belong to one reference at a time).
                            String historicSql = composeHistoricRetrievalSql(
                                    economicGraphDataRequestRep, availableRefVars, availableVars,
                                    availableMissingRefVars, libref, datasetName, datasetHasScenarios);

                            // Stays null for datasets without scenarios, which makes
                            // retrieveGraphData run the historic query only.
                            String predictedSql = null;
                            if (datasetHasScenarios) {
                                predictedSql = composePredictedRetrievalSql(
                                        economicGraphDataRequestRep, availableRefVars,
                                        availableVars, availableMissingRefVars, libref,
                                        datasetName);
                            }
                            try {

                                EconomicGraphDataResultSetExtractor extractor;
                                // With a reference the extractor reads the requested variables;
                                // without one it reads the missing-reference variables, matching
                                // the columns the SQL selects in each case.
                                if (CollectionUtils.isNotEmpty(availableRefVars)) {
                                    extractor = new EconomicGraphDataResultSetExtractor(
                                            availableRefVars, availableVars, variablesMap);
                                } else {
                                    extractor = new EconomicGraphDataResultSetExtractor(
                                            availableRefVars, availableMissingRefVars,
                                            variablesMap);
                                }
                                EconomicGraphDataRep datasetDataRep = retrieveGraphData(historicSql,
                                        predictedSql, libref, extractor, datasetName,
                                        economicGraphDataRequestRep.getScenarioNames());
                                // One dataset replaces the empty rep; with several, each result is
                                // merged into the running rep in dataset order.
                                if (datasets.size() == 1) {
                                    dataRep = datasetDataRep;
                                } else {
                                    dataRep.mergeAll(datasetDataRep);
                                }
                            } catch (RiskException e) {
                                // Rethrow risk exceptions unchanged
                                throw e;
                            }
                            catch (Exception e) {
                                // Any other failure, SQL errors included, is logged with its cause
                                // and reported as an internal error.
                                logger.error("Exception encountered getting economic graph data", e);
                                throw new MimInternalErrorException(Messages.getString(
                                        "EconomicGraphDataHelper.Error.RetrievalException.txt"), e);
                            }
                        }
                        // The returned date is the scope's run-as-of date converted to a SAS date
                        // number, not the request's value.
                        if (StringUtils.isNotEmpty(checkDataScope.getRunAsOfDate())) {
                            dataRep.setRunAsOfDate(
                                    JsonUtils.isoToSASDate(checkDataScope.getRunAsOfDate()));
                        }
                        return dataRep;
                    }
                });
    }

    /**
     * Builds the historic select: requested columns plus date (and the first reference column if
     * any), filtered by the date range, the requested reference values and, for scenario datasets,
     * rows with no scenario name. Example with GDP and COUNTRY: select GDP,date,COUNTRY from
     * LIB.DS where date between F and T and upper(COUNTRY) in(...) and scenario_name IS NULL order
     * by date,COUNTRY.
     */
    private String composeHistoricRetrievalSql(EconomicGraphDataRequestRep economicGraphDataRequestRep,
            List<String> refNames,
            List<String> varNames, List<String> missingRefVarVarNames, String libname,
            String datasetName, boolean hasScenarios) {
        String whereDatesStr = composeDateRangeSql(economicGraphDataRequestRep);
        String sql = null;
        String varStr = null;
        String orderStr = null;
        // Only the first reference column is used even if several were requested.
        if (CollectionUtils.isNotEmpty(refNames)) {
            // Has reference name
            varStr = composeStringList(new ArrayList<>(varNames), "date", refNames.get(0));
            String inRefValuesList = composeReferenceValuesSql(economicGraphDataRequestRep);
            orderStr =
                    " order by " + composeStringList(new ArrayList<String>(), "date", refNames.get(0));
            sql = "select " + varStr + String.format(" from %s.%s", libname, datasetName)
                    + whereDatesStr;
            // Reference values are compared upper-cased, matching the upper-cased values
            // getKeyValues returns to the scope.
            sql += " and upper(" + refNames.get(0) + ") " + inRefValuesList;
            if (hasScenarios) {
                sql += " and scenario_name IS NULL";
            }
            sql += orderStr;
        } else {
            // No reference name
            varStr = composeStringList(varNames, missingRefVarVarNames, refNames, "date");
            orderStr = " order by " + composeStringList(new ArrayList<String>(), "date");
            sql = "select " + varStr + String.format(" from %s.%s", libname, datasetName)
                    + whereDatesStr;
            if (hasScenarios) {
                sql += " and scenario_name IS NULL";
            }
            sql += orderStr;
        }
        return sql;
    }

    /**
     * Builds the scenario select with the same shape as the historic one, adding scenario_name as
     * a column and sort key and filtering on the requested scenario names through JDBC
     * placeholders bound later in retrieveGraphData. Returns null when the request names no
     * scenarios.
     */
    private String composePredictedRetrievalSql(EconomicGraphDataRequestRep economicGraphDataRequestRep,
            List<String> refNames, List<String> varNames, List<String> missingRefVarVarNames, String libname,
            String datasetName) {
        if (CollectionUtils.isEmpty(economicGraphDataRequestRep.getScenarioNames())) {
            return null;
        }
        String whereDatesStr = composeDateRangeSql(economicGraphDataRequestRep);
        String columnName = "upper(scenario_name)";
        // Produces the upper(scenario_name) condition with one placeholder per requested scenario
        // name; the arguments bound in retrieveGraphData must have the same count.
        String inScenarioNames = JdbcUtils.getScalableInPlaceholdersExpr(columnName,
                economicGraphDataRequestRep.getScenarioNames().size());
        String sql;
        if (CollectionUtils.isNotEmpty(refNames)) {
            // With reference name
            String varStr = composeStringList(new ArrayList<>(varNames), "date", refNames.get(0),
                    "scenario_name");
            String inRefValuesList = composeReferenceValuesSql(economicGraphDataRequestRep);
            String orderStr = " order by " + composeStringList(new ArrayList<String>(), "date",
                    refNames.get(0), "scenario_name");
            sql = "select " + varStr + String.format(" from %s.%s", libname, datasetName)
                    + whereDatesStr;
            sql += " and upper(" + refNames.get(0) + ") " + inRefValuesList;
            sql += " and " + inScenarioNames;
            sql += orderStr;
        } else {
            String varStr = composeStringList(varNames, missingRefVarVarNames, "date",
                    "scenario_name");
            String orderStr =
                    " order by " + composeStringList(new ArrayList<String>(), "date",
                            "scenario_name");
            sql = "select " + varStr + String.format(" from %s.%s", libname, datasetName)
                    + whereDatesStr;
            sql += " and " + inScenarioNames;
            sql += orderStr;
        }
        return sql;
    }

    /**
     * Joins the list and then the extra names with commas, keeping order and repeats; with an
     * empty list only the extra names remain, as the order-by clauses use it.
     */
    private String composeStringList(List<String> namesList, String... names) {
        List<String> allNames = new ArrayList<>();
        allNames.addAll(namesList);
        allNames.addAll(Arrays.asList(names));
        return StringUtils.join(allNames, ',');
    }

    /**
     * Appends namesList2, then the extra names, then namesList2 a second time before joining with
     * commas.
     */
    private String composeStringList(List<String> namesList, List<String> namesList2,
            String... names) {
        List<String> allNames = new ArrayList<>();
        allNames.addAll(namesList);
        allNames.addAll(namesList2);
        allNames.addAll(Arrays.asList(names));
        allNames.addAll(namesList2);
        return StringUtils.join(allNames, ',');
    }

    /**
     * Merges all names into a HashSet before joining, so each name appears once in an unspecified
     * order.
     */
    private String composeStringList(List<String> namesList1, List<String> namesList2,
            List<String> namesList3, String... names) {
        Set<String> allNamesSet = new HashSet<>(namesList1);
        allNamesSet.addAll(namesList2);
        allNamesSet.addAll(namesList3);
        allNamesSet.addAll(Arrays.asList(names));
        return StringUtils.join(allNamesSet, ',');
    }

    /**
     * Converts the request's ISO from and to dates to SAS date numbers and truncates them with
     * longValue, e.g. 100.0 and 200.0 give " where date between 100 and 200"; every query built
     * here starts its where clause with this.
     */
    private String composeDateRangeSql(EconomicGraphDataRequestRep economicGraphDataRequestRep) {
        Double fromDateSas = JsonUtils.isoToSASDate(economicGraphDataRequestRep.getFromDate());
        Double toDateSas = JsonUtils.isoToSASDate(economicGraphDataRequestRep.getToDate());
        String whereDatesStr = String.format(" where %s between %d and %d",
                "date", fromDateSas.longValue(),
                toDateSas.longValue());
        return whereDatesStr;
    }

    /**
     * Quotes the requested reference values through SQLHelper into an in list; the leading space
     * keeps it separate from the preceding upper(...) term.
     */
    private String composeReferenceValuesSql(
            EconomicGraphDataRequestRep economicGraphDataRequestRep) {
        List<String> refValues =
                new ArrayList<>(economicGraphDataRequestRep.getRequestedReferenceValues());
        String inRefValuesList = " in(" + SQLHelper.getStringListForSql(refValues) + ")";
        return inRefValuesList;
    }

    /**
     * Finds the smallest min(date) and largest max(date) over all datasets, one pair of queries
     * per dataset, and stores both as SAS numbers and ISO strings; nothing is set when every
     * result is null.
     */
    private void getDateRange(String libref, EconomicGraphDataScopeRep egdsRep) {
        if (datasets.size() == 0) {
            return;
        }
        Integer min = null;
        Integer max = null;
        Integer thisMin = null;
        Integer thisMax = null;
        for (String dataset : datasets) {
            String dataSetName = libref + "." + dataset;
            String minSql = "select min(date) from %s";
            String maxSql = "select max(date) from %s";
            minSql = String.format(minSql, dataSetName);
            // The date column is read as Integer, so the aggregate must come back as a whole
            // number.
            thisMin = sasJdbcTemplate.queryForObject(minSql, Integer.class);
            maxSql = String.format(maxSql, dataSetName);
            thisMax = sasJdbcTemplate.queryForObject(maxSql, Integer.class);
            if (min == null) {
                min = thisMin;
            } else {
                if (thisMin != null && thisMin < min) {
                    // When a dataset has no rows, min(date) comes back null and is skipped here.
                    min = thisMin;
                }
            }
            if (max == null) {
                max = thisMax;
            } else {
                if (thisMax != null && thisMax > max) {
                    max = thisMax;
                }
            }
        }
        // min stays null only if every dataset returned null for min(date).
        if (min != null) {
            egdsRep.setMinimumDataDateNum(min.doubleValue());
            egdsRep.setMinimumDataDate(JsonUtils.sasDateToISO(min.doubleValue()));
        }
        if (max != null) {
            egdsRep.setMaximumDataDateNum(max.doubleValue());
            egdsRep.setMaximumDataDate(JsonUtils.sasDateToISO(max.doubleValue()));
        }
    }

    /**
     * Finds the latest date before the first row of the first sorted scenario in each scenario
     * dataset and requires all datasets that return one to agree. Example: historic dates 90 and
     * 95 and scenario rows starting at 100 give 95; if another dataset gives 96 the request fails
     * with MimBadRequestException.
     */
    private void getRunAsOfDate(String libref, EconomicGraphDataScopeRep egdsRep) {
        if (datasets.size() == 0) {
            return;
        }
        List<String> scenarioNames = egdsRep.getScenarioNames();
        if (CollectionUtils.isEmpty(scenarioNames)) {
            return;
        }
        // The run-as-of date is the last date before the first scenario date; it must be the same
        // across all datasets that yield one

        String testScenarioName = scenarioNames.get(0);
        // Holds each dataset's query result in the loop, then the agreed date once checked.
        Integer minScenarioDate = null;

        List<Integer> runAsofDatesFound = new ArrayList<Integer>();

        // Datasets without a scenario_name column are not queried.
        for (String dataset : egdsRep.getScenarioDatasets()) {
            String dataSetName = libref + "." + dataset;
            // The scenario name is compared in lower case on both sides, so the upper-cased names
            // stored by getScenarioNames still match the stored data.
            String minSql =
                    "select max(distinct date) from %s where date < (select min(date) from %s where lower(scenario_name) = lower(?))";
            minSql = String.format(minSql, dataSetName, dataSetName);
            minScenarioDate =
                    sasJdbcTemplate.queryForObject(minSql, Integer.class, testScenarioName);

            if (minScenarioDate != null) {
                runAsofDatesFound.add(minScenarioDate);
            }
        }
        // A dataset whose scenario has no earlier date yields null and is left out of the
        // comparison.
        if (CollectionUtils.isNotEmpty(runAsofDatesFound)) {
            if (runAsofDatesFound.size() == 1) {
                minScenarioDate = runAsofDatesFound.get(0);
            } else {
                // Look for conflicts
                minScenarioDate = runAsofDatesFound.get(0);
                for (Integer runAsOfDateFound : runAsofDatesFound) {
                    if (!runAsOfDateFound.equals(minScenarioDate)) {
                        // Can't continue
                        throw new MimBadRequestException(MimErrorType.PERMISSION,
                                Messages.getString(
                                        "EconomicGraphDataHelper.Error.ConflictingRunAsOfDates.txt"));
                    }
                }
            }
        } else {
            logger.warn(String.format(
                    "Scenarios were specified for economic data %s but run-as-of date could not be determined.",
                    egdsRep.getEconomicDataDirectoryName()));
            return;
        }
        // The SAS number is converted back to epoch-based time and printed as a year-month-day
        // string; both forms are stored on the rep.
        long raoIsoDate = JsonUtils.sasDateToISODate(minScenarioDate);
        DateTimeFormatter dateFormat = ISODateTimeFormat.yearMonthDay();
        String raoDateStr = dateFormat.print(raoIsoDate);
        egdsRep.setRunAsOfDate(raoDateStr);
        egdsRep.setRunAsOfDateNum(minScenarioDate.doubleValue());
    }

    /**
     * Reads distinct scenario names from each scenario dataset, trims them and drops empty ones.
     * Names that differ only by case, e.g. Base and BASE, give an upper-case count of 2 and fail
     * the request; otherwise the upper-cased names are stored sorted by a collator for the session
     * locale.
     */
    private void getScenarioNames(String libref, EconomicGraphDataScopeRep egdsRep) {
        // Check for duplicate names, tables can (and do) have names that vary just by case
        Set<String> scenarioNamesUppercase = new HashSet<>();
        // Keeps each trimmed name as loaded, across all datasets, so the case-only duplicate check
        // can compare names from different datasets.
        Set<String> scenarioNamesLoadedCase = new HashSet<>();
        for (String dataset : egdsRep.getScenarioDatasets()) {
            // Do the name comparison client-side
            String sql = String.format("select distinct (scenario_name) from %s.%s", libref,
                    dataset);
            // Names are compared in Java rather than in SQL, after trimming.
            List<String> scenarioNamesInDataset = sasJdbcTemplate.queryForList(sql, String.class);
            scenarioNamesInDataset = JdbcUtil.getTrimmed(scenarioNamesInDataset);
            scenarioNamesInDataset.remove("");
            scenarioNamesLoadedCase.addAll(scenarioNamesInDataset);
            scenarioNamesLoadedCase.addAll(scenarioNamesInDataset);
            for (String scenarioName : scenarioNamesInDataset) {
                scenarioNamesUppercase.add(scenarioName.toUpperCase());
            }
        }
        // Counts how many loaded spellings fold to the same upper-case name; reset after each
        // name.
        int count = 0;
        for (String scenarioNameUppercase : scenarioNamesUppercase) {
            for (String scenarioNameLoaded : scenarioNamesLoadedCase) {
                if (scenarioNameLoaded.toUpperCase().equals(scenarioNameUppercase)) {
                    count++;
                }
            }
            if (count >= 2) {
                // Duplicate detected
                logger.warn(String.format(
                        "Duplicate (different case) econ data scenario name %s detected. Data cannot be displayed.",
                        scenarioNameUppercase));
                throw new MimBadRequestException(MimErrorType.BAD_ECON_GRAPH_DATASET,
                        Messages.getString(
                                "EconomicGraphDataHelper.Error.DuplicateScenarioNames.txt"));
            }
            count = 0;
        }
        // Convert to a List so we can sort it
        List<String> sortedScenarioNames = new ArrayList<>(scenarioNamesUppercase);
        // Sort with the collator of the session locale
        Collections.sort(sortedScenarioNames,
                SASCollatorFactory.createCollator(RiskSessionHolder.getSession().getLocale()));
        // The stored names are upper-case, so later comparisons against the data must ignore case,
        // as the run-as-of and predicted queries do.
        egdsRep.setScenarioNames(sortedScenarioNames);
    }

    /**
     * Runs the historic query first without scenario names, then, if a predicted query exists,
     * hands the historic result to the same extractor and runs the scenario query with the
     * scenario names as bind arguments, so the returned rep comes from the second query in that
     * case.
     */
    private EconomicGraphDataRep retrieveGraphData(String historicSql, @Nullable String predictedSql, String libref,
            EconomicGraphDataResultSetExtractor extractor, String datasetName,
            List<String> scenarioNames) {

        // The historic pass must turn scenario names off because the same extractor is reused for
        // the predicted pass.
        extractor.setIncludeScenarioNames(false);
        EconomicGraphDataRep graphDataRep =
                sasJdbcTemplate.query(historicSql, extractor);
        // predictedSql is null for datasets without scenarios or when the request lists no
        // scenario names.
        if (predictedSql != null) {
            extractor.setDataRep(graphDataRep);
            extractor.setIncludeScenarioNames(true);
            graphDataRep =
                    sasJdbcTemplate.query(predictedSql, extractor, scenarioNames.toArray(new Object[] {}));
        }
        return graphDataRep;
    }

    /**
     * Lists each dataset's character columns from dictionary.columns as upper-case names;
     * scenario_name marks the dataset as a scenario dataset and is kept out of its reference list.
     */
    private void getReferenceVariableToDatasetMapping(String libref,
            EconomicGraphDataScopeRep egdsRep) {
        Map<String, List<String>> econRefVarMap = new HashMap<String, List<String>>();
        // Library and member names are bound as parameters and upper-cased in SQL, so the case of
        // the libref or dataset name does not matter.
        String sql = "select upper(name) from dictionary.columns where libname = upper(?) and memname = upper(?)";
        sql += "and lowcase(type) eq \"char\"";
        List<String> scenarioDatasets = new ArrayList<>();
        for (String datasetName : datasets) {
            List<String> refVarNameList = new CaseInsensitiveList();
            logger.debug("Prepared statement params: " + Arrays.asList(libref, datasetName));
            List<String> refVariableNames = sasJdbcTemplate.queryForList(sql, String.class,
                    libref, datasetName);
            refVariableNames = JdbcUtil.getTrimmed(refVariableNames);
            if (CollectionUtils.isNotEmpty(refVariableNames)) {
                for (String refVarName : refVariableNames) {
                    // A dataset is added to scenarioDatasets at most once, since the dictionary
                    // returns one row per column name.
                    if (refVarName.equalsIgnoreCase("scenario_name")) {
                        scenarioDatasets.add(datasetName);
                    } else {
                        if (!refVarNameList.contains(refVarName)) {
                            refVarNameList.add(refVarName);
                        }
                    }
                }
            }
            // Every dataset gets an entry, even one with no character columns, which
            // getVariableReferences relies on.
            econRefVarMap.put(datasetName, refVarNameList);
        }
        egdsRep.setScenarioDatasets(scenarioDatasets);
        egdsRep.setRefVarToDatasetMap(econRefVarMap);
    }

    /**
     * Lists each dataset's numeric columns other than date as upper-case names and stores the
     * mapping on the rep; every dataset gets an entry, possibly empty.
     */
    private void getVariableToDatasetMapping(String libref, EconomicGraphDataScopeRep egdsRep) {
        Map<String, List<String>> econVarMap = new HashMap<String, List<String>>();
        // Same dictionary query as the reference mapping but restricted to numeric types, with the
        // date column excluded because it is the axis, not a variable.
        String sql = "select upper(name) from dictionary.columns where libname = upper(?) and memname = upper(?)";
        sql += "and lowcase(type) eq \"num\" and lowcase(name) ne \"date\"";
        for (String datasetName : datasets) {

            List<String> varList = new CaseInsensitiveList();
            logger.debug("Prepared statement params: " + Arrays.asList(libref, datasetName));
            List<String> variables =
                    sasJdbcTemplate.queryForList(sql, String.class, libref, datasetName);
            variables = JdbcUtil.getTrimmed(variables);
            // Names already in the list are skipped.
            for (String var : variables) {
                if (!varList.contains(var)) {
                    varList.add(var);
                }
            }
            econVarMap.put(datasetName, varList);
        }
        egdsRep.setVarToDatasetMap(econVarMap);
    }

    /**
     * Returns the distinct upper-cased values of the key var in the dataset. Only a single key var
     * is queried; null or any other number of key vars returns an empty list.
     */
    private List<String> getKeyValues(String libref, String datasetName, List<String> keyVars) {
        // Null or zero or several reference columns give an empty list, which makes
        // getVariableReferences skip the dataset.
        if (keyVars == null || keyVars.size() != 1) {
            return new ArrayList<String>();
        }
        String keyVar = keyVars.get(0);
        // Values are upper-cased in SQL and trimmed afterwards, so they line up with the
        // upper(...) in-list filter used in the retrieval queries.
        String sql = String.format("select distinct upper(%s) from %s.%s", keyVar, libref, datasetName);
        List<String> keyValues = sasJdbcTemplate.queryForList(sql, String.class);
        keyValues = JdbcUtil.getTrimmed(keyValues);
        return keyValues;
    }
}
