package com.ralnoro.risk.modimp.services.datagraph;

import com.ralnoro.nls.collator.SASCollatorFactory;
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

public class EconomicGraphDataHelper
{
    public static final Logger logger = Logger.getLogger(EconomicGraphDataHelper.class);

    public static final String MISSING_VAR_NAME = "";

    private DirectoryService directoryService;
    private String econDataDirectoryPath;
    private JdbcTemplate sasJdbcTemplate;

    private List<String> datasets;


    public EconomicGraphDataHelper(DirectoryService directoryService, JdbcTemplate sasJdbcTemplate)
    {
        this.directoryService = directoryService;

        // Get a jdbc template to query the directory columns, dates, etc for building the graph UI.
        this.sasJdbcTemplate = sasJdbcTemplate;
    }

    public EconomicGraphDataScopeRep getGraphDataScope(final String econDataDirectoryName)
    {
        // Validate the input arguments here, and get the Directory Path and Dataset names to query.
        EconomicGraphDataValidator graphDataValidator = new EconomicGraphDataValidator(directoryService);
        graphDataValidator.validateEconomicDataScopeRequest(econDataDirectoryName);
        // These are stored in fields shared by later calls, so one helper instance should not
        // serve concurrent requests.
        datasets = graphDataValidator.getEconomicDatasetNames();
        econDataDirectoryPath = graphDataValidator.getEconomicDataDirectory();

        // Build the various names, dates and values for the UI to populate graphing options.
        return directoryService.executeWithinLibref("_MIPDS", econDataDirectoryPath, true, 
                                            new DirectoryHelper.LibrefCallable<EconomicGraphDataScopeRep>()
        {
            @Override
            public EconomicGraphDataScopeRep call(String libref, String datasetName, String librefPath)
            {
                EconomicGraphDataScopeRep egdsRep = new EconomicGraphDataScopeRep();
                egdsRep.setEconomicDataDirectoryName(econDataDirectoryName);

                // Get a Map of all numeric variables in each dataset keyed by dataset name.
                getVariableToDatasetMapping(libref, egdsRep);
                Map<String, List<String>> varToDatasetMap = egdsRep.getVarToDatasetMap();

                // Create the set of variable names over all the datasets the case insensitive list
                Set<String> dsVarNames = new HashSet<String>();
                // Variable names from all datasets are deduplicated through a HashSet, so the
                // resulting list has no defined order. When no numeric variables exist, the
                // variable names are never set.
                Set<String> datasetNames = varToDatasetMap.keySet();
                for (String tableName : datasetNames)
                {
                    dsVarNames.addAll(varToDatasetMap.get(tableName));
                }

                if (CollectionUtils.isNotEmpty(dsVarNames))
                {
                    egdsRep.setVariableNames(new ArrayList<String>(dsVarNames));
                }

                // Load reference var to datatset map and reference names
                getReferenceVariableToDatasetMapping(libref, egdsRep);
                Set<String> dsRefNames = new HashSet<String>();
                
                Map<String, List<String>> refVarToDatasetMap = egdsRep.getRefVarToDatasetMap();
                for (String tableName : refVarToDatasetMap.keySet())
                {
                    dsRefNames.addAll(refVarToDatasetMap.get(tableName));
                }
                if (CollectionUtils.isNotEmpty(dsRefNames))
                {
                    egdsRep.setReferenceNames(new ArrayList<String>(dsRefNames));
                }

                // More than one dataset was selected for graphing, ensure they are capable of being graphed
                // together - the combination of variable and reference variable must be valid.
                if (datasets.size() > 1)
                {
                    graphDataValidator.validateVariableCombinations(varToDatasetMap, refVarToDatasetMap);
                }

                // Load scenario names and run as of date (if present).
                getScenarioNames(libref, egdsRep);
                // The run as of date is only computed when some dataset has scenario names. It
                // must come after getScenarioNames, which in turn needs the scenario dataset list
                // built by the reference mapping.
                if (CollectionUtils.isNotEmpty(egdsRep.getScenarioNames()))
                {
                    getRunAsOfDate(libref, egdsRep);
                }

                // Load data date ranges.
                getDateRange(libref, egdsRep);

                // Load variable/reference mappings - this is generated for combinations for all variables.
                Map<String, List<Map<String, List<String>>>> variablesMap = new HashMap<String, List<Map<String, List<String>>>>();
                getVariableReferences(libref, variablesMap, varToDatasetMap, refVarToDatasetMap, 
                                      egdsRep.getVariableNames());
                egdsRep.setFromVariablesMap(variablesMap);
                
                return egdsRep;
            }
        });
    }

    public EconomicGraphDataRep getGraphData(final EconomicGraphDataRequestRep economicGraphDataRequestRep)
                    throws MimException
    {        
        // Validate the input arguments here, and get the Directory Path and Dataset names to query.
        final EconomicGraphDataValidator graphDataValidator = new EconomicGraphDataValidator(directoryService);
        graphDataValidator.validateEconomicDataRequest(economicGraphDataRequestRep, this);
        datasets = graphDataValidator.getEconomicDatasetNames();
        econDataDirectoryPath = graphDataValidator.getEconomicDataDirectory();
        
        // Get the requested data points from the appropriate dataset(s).
        EconomicGraphDataRep dataRep = getGraphDataInternal(economicGraphDataRequestRep, graphDataValidator);
        return dataRep;
    }
    
    /**
     * Populates the variablesMap with, for each variable, its reference variable and the distinct reference
     * values of the dataset it is in. If more than one dataset is present, variables found in multiple datasets
     * where one of them has no reference variables also get an entry keyed by the missing variable name.
     *
     * @param librefPath
     * @param variablesMap
     *            the Map of all key names and values to add to
     * @param varToDatasetMap
     *            the Map of all variable names present in each dataset keyed by datablock
     * @param refVarToDatasetMap
     *            the Map of all reference variable names present in each dataset keyed by datablock
     * @param allVariables
     *            the List all variable names present in each dataset
     */
    private void getVariableReferences(String librefPath, Map<String, List<Map<String, List<String>>>> variablesMap,
                    Map<String, List<String>> varToDatasetMap, Map<String, List<String>> refVarToDatasetMap,
                    List<String> allVariables)
    {
        Set<String> variablesMissingReferences = new HashSet<String>();
        // Missing-reference keys are only relevant when several datasets are graphed together.
        // With one dataset this set stays empty.
        if (datasets.size() > 1)
        {
            // Identify variables missing references.
            for (String variable : allVariables)
            {
                List<String> multipleDatasetNames = new ArrayList<String>();
                for (Map.Entry<String, List<String>> v2ds : varToDatasetMap.entrySet())
                {
                    if (v2ds.getValue().contains(variable))
                    {
                        multipleDatasetNames.add(v2ds.getKey());
                    }
                }
                // A variable is flagged only if it appears in at least two datasets and one of
                // those has an empty reference variable list. A dataset with no entry in the
                // reference map does not count.
                if (multipleDatasetNames.size() > 1)
                {
                    for (String datasetName : multipleDatasetNames)
                    {
                        // Variable is present in more than one dataset, check for reference variable presence.
                        if (refVarToDatasetMap.containsKey(datasetName)
                                        && CollectionUtils.isEmpty(refVarToDatasetMap.get(datasetName)))
                        {
                            // No references present - remember the variable so the missing variable key is
                            // added for it. The actual variable:reference combination is populated for each
                            // reference variable in the next step.
                            variablesMissingReferences.add(variable);
                            break;
                        }
                    }
                }
            }
        }

        for (String datasetName : datasets)
        {
            // Get all variable referenced in this dataset to generate entries in the variablesMap for each.
            List<String> keyValues = getKeyValues(librefPath, datasetName, refVarToDatasetMap.get(datasetName));

            // Datasets whose reference variable count is not exactly one produce no key values, so
            // their variables get no entry in variablesMap.
            if (keyValues.size() > 0)
            {
                for (String var : varToDatasetMap.get(datasetName))
                {

                    List<Map<String, List<String>>> mapList = new ArrayList<Map<String, List<String>>>();
                    Map<String, List<String>> varMap = new HashMap<String, List<String>>();
                    // Each variable maps its dataset's single reference variable to the distinct
                    // reference values. A variable found in several datasets is overwritten by the
                    // last dataset in the datasets order.
                    varMap.put(refVarToDatasetMap.get(datasetName).get(0), keyValues);
                    mapList.add(varMap);
                    if (variablesMissingReferences.contains(var))
                    {
                        // Add a variable mapping to the missing key flag.
                        varMap = new HashMap<String, List<String>>();
                        // Only the missing reference entry is needed here, so its value is null.
                        varMap.put(MISSING_VAR_NAME, null);
                        mapList.add(varMap);
                    }
                    variablesMap.put(var, mapList);
                }
            }
        }
    }

    /**
     * Gets the data requested by the caller representing all graph points across all selected datasets
     * keyed by dataset and series.
     *
     * @param economicGraphDataRequestRep
     *            The request instance from the REST API
     * @param graphDataValidator
     *            The validator instance used to generate a list of variable and referecne variables in every
     *            dataset
     *
     * @return
     */
    private EconomicGraphDataRep getGraphDataInternal(final EconomicGraphDataRequestRep economicGraphDataRequestRep,
                                                      final EconomicGraphDataValidator graphDataValidator)
    {
        return directoryService.executeWithinLibref("_MIPGR", econDataDirectoryPath, true, 
                                            new DirectoryHelper.LibrefCallable<EconomicGraphDataRep>()
        {            
            @Override
            public EconomicGraphDataRep call(String libref, String ignoredDatasetName, String librefPath)
            {
                EconomicGraphDataScopeRep checkDataScope = graphDataValidator.getCheckDataScope();

                // Preparse the incoming lists and maps for quick processing in each dataset we are working with.
                Map<String, List<String>> varToDatasetMap = checkDataScope.getVarToDatasetMap();
                Map<String, List<String>> refVarToDatasetMap = checkDataScope.getRefVarToDatasetMap();
                Map<String, Map<String, HashSet<String>>> variablesMap = 
                                                economicGraphDataRequestRep.getVariablesMap();
                List<String> refNames = new ArrayList<String>(economicGraphDataRequestRep
                                .getRequestedReferenceNames());
                List<String> varNames = new ArrayList<String>(
                                economicGraphDataRequestRep.getRequestedVariableNames());
                List<String> missingRefVarVarNames =
                                new ArrayList<String>(economicGraphDataRequestRep
                                                .getRequestedMissingRefVarVariables());
                List<String> refVarVarNames = new ArrayList<String>(economicGraphDataRequestRep
                                .getRequestedRefVarVariables());

                EconomicGraphDataRep dataRep = new EconomicGraphDataRep();

                // Check for any scenarios to possibly get additional graph points as predicted with run as of
                // date offsets.
                boolean hasScenarios = StringUtils.isNotEmpty(economicGraphDataRequestRep.getRunAsOfDate());

                for (String datasetName : datasets)
                {
                    // Reduce input lists and maps to mah the current dataset for usage in queries.

                    List<String> allVarsInDataset = varToDatasetMap.get(datasetName);
                    List<String> availableVars = new ArrayList<String>(CollectionUtils
                                    .intersection(varNames, allVarsInDataset));

                    List<String> allRefVarsInDataset = refVarToDatasetMap.get(datasetName);
                    Collection<String> commonRefVars = CollectionUtils.intersection(refNames,
                                                                                    allRefVarsInDataset);

                    // Skip rule. For a dataset with reference variables, it is skipped when none
                    // of its variables were requested as reference-keyed variables. For a dataset
                    // without reference variables, it is skipped only when reference-keyed
                    // variables were requested and none of its variables are in the
                    // missing-reference request list.
                    if (CollectionUtils.isNotEmpty(allRefVarsInDataset)
                                    ? CollectionUtils.intersection(allVarsInDataset, refVarVarNames).isEmpty()
                                    : CollectionUtils.isNotEmpty(refVarVarNames)
                                                    && CollectionUtils
                                                                    .intersection(allVarsInDataset,
                                                                                  missingRefVarVarNames)
                                                                    .isEmpty())
                    {
                        // This dataset does not contain any requested variables, don't bother querying it.
                        continue;
                    }

                    List<String> availableRefVars = new ArrayList<String>(commonRefVars);
                    boolean datasetHasScenarios = hasScenarios
                                    && checkDataScope.getScenarioDatasets().contains(datasetName);

                    // Generate HISTORIC sql:
                    String historicSql = composeHistoricRetrievalSql(economicGraphDataRequestRep, 
                                                                     availableRefVars, availableVars, 
                                                                     missingRefVarVarNames, 
                                                                     libref, datasetName, datasetHasScenarios);

                    // If we've been given scenarios and possible offsets, generate SQL for them as well:
                    String predictedSql = null;
                    if (datasetHasScenarios)
                    {
                        predictedSql = composePredictedRetrievalSql(economicGraphDataRequestRep, 
                                                                    availableRefVars, 
                                                                    availableVars, 
                                                                    missingRefVarVarNames, 
                                                                    libref, datasetName);
                    }

                    // Query the data and populate the rep with the resulting row points.
                    EconomicGraphDataRep datasetDataRep;
                    try
                    {
                        EconomicGraphDataResultSetExtractor extractor;
                        // With reference variables, the extractor reads the requested variables in
                        // this dataset. Without them, it reads the missing-reference variable
                        // list, which matches the columns selected by the compose methods.
                        if (CollectionUtils.isNotEmpty(availableRefVars))
                        {
                            extractor = new EconomicGraphDataResultSetExtractor(
                                            availableRefVars,
                                            availableVars, variablesMap);
                        }
                        else
                        {
                            extractor = new EconomicGraphDataResultSetExtractor(
                                            availableRefVars,
                                            missingRefVarVarNames, variablesMap);
                        }
                        datasetDataRep = retrieveGraphData(historicSql, predictedSql, libref, extractor, datasetName, 
                                                           economicGraphDataRequestRep.getScenarioNames());

                        // With a single dataset its rep is used as is. Otherwise each dataset's
                        // rep is merged into one accumulated rep, so the order of datasets decides
                        // the merge order.
                        if (datasets.size() == 1)
                        {
                            // Only one dataset, so just use it here as the final result set.
                            dataRep = datasetDataRep;
                        }
                        else
                        {
                            // Merges the results together.
                            dataRep.mergeAll(datasetDataRep);
                        }                      
                    }
                    catch (MimException e)
                    {
                        // Rethrow Mim exceptions and allow them to bubble up to the API caller.
                        throw e;
                    }
                    catch (Exception e)
                    {
                        logger.error("Exception encountered getting economic graph data", e);
                        throw new MimInternalErrorException(
                                        Messages.getString("EconomicGraphDataHelper.Error.RetrievalException.txt"),
                                        e);
                    }
                }
                
                // Populate the RAOD if it is present.
                if (StringUtils.isNotEmpty(checkDataScope.getRunAsOfDate()))
                {
                    dataRep.setRunAsOfDate(JsonUtils.isoToSASDate(checkDataScope.getRunAsOfDate()));
                }                

                return dataRep;
            }
        });
    }

    /**
     * Composes the SQL statement for historic data (unscored datablocks).
     *
     * @param refNames
     * @param libname
     * @param datasetName
     * @param addScenarioNull
     *            true if rows with a scenario name must be excluded, false otherwise
     * @return
     */
    private String composeHistoricRetrievalSql(EconomicGraphDataRequestRep economicGraphDataRequestRep,
                                              List<String> refNames, List<String> varNames,
                                              List<String> missingRefVarVarNames,
                                              String libname, String datasetName, 
                                              boolean addScenarioNull)
    {
        // start with the non parameterized where dates clause
        String whereDatesStr = composeDateRangeSql(economicGraphDataRequestRep);
        String sql = null;
        String varStr = null;
        String orderStr = null;
        if (CollectionUtils.isNotEmpty(refNames))
        {
            // Only the first reference variable of the dataset is used for selecting, filtering
            // and ordering. Reference values are matched in upper case, so requested values are
            // expected in upper case as well.
            varStr = composeStringList(new ArrayList<String>(varNames), "date", refNames.get(0));
            String inRefValuesList = composeReferenceValuesSql(economicGraphDataRequestRep);
            orderStr = " order by " + composeStringList(new ArrayList<String>(), "date", refNames.get(0));
            // Library and dataset names are formatted straight into the SQL text, and the date
            // bounds are inlined as whole numbers. Only the reference values come from the request
            // through SQLHelper.
            sql = "select " + varStr + String.format(" from %s.%s", libname, datasetName) + whereDatesStr;
            sql += " and upper(" + refNames.get(0) + ") " + inRefValuesList;
            // When scenarios exist, historic rows must leave out scored rows, so only rows with a
            // null scenario_name count as history.
            if (addScenarioNull)
            {
                sql += " and scenario_name IS NULL";
            }
            sql += orderStr;
        }
        else
        {
            varStr = composeStringList(new ArrayList<String>(missingRefVarVarNames), "date");
            orderStr = " order by " + composeStringList(new ArrayList<String>(), "date");
            sql = "select " + varStr + String.format(" from %s.%s", libname, datasetName) + whereDatesStr;
            if (addScenarioNull)
            {
                sql += " and scenario_name IS NULL";
            }
            sql += orderStr;
        }

        return sql;
    }

    /**
     * Composes the SQL statement for predicted data (scored datablocks), with one placeholder per scenario
     * name. Returns null if the request contains no scenario names.
     *
     * @param economicGraphDataRequestRep
     *            the tranport object to get a list of scenario names from
     * @param refNames
     * @param varNames
     * @param missingRefVarVarNames
     * @param libname
     * @param datasetName
     * @return
     */
    private String composePredictedRetrievalSql(EconomicGraphDataRequestRep economicGraphDataRequestRep,
                                                List<String> refNames, List<String> varNames, 
                                                List<String> missingRefVarVarNames,
                                                String libname, String datasetName)
    {
        // Without scenario names there would be nothing to bind to the placeholders, so null is
        // returned and only the historic query runs.
        if (CollectionUtils.isEmpty(economicGraphDataRequestRep.getScenarioNames()))
        {
            return null;
        }

        // start with the non parameterized where dates clause
        String whereDatesStr = composeDateRangeSql(economicGraphDataRequestRep);
        String columnName = "upper(scenario_name)";
        // One placeholder is made per scenario name, and retrieveGraphData binds the names in the
        // same order. Scenario names are compared in upper case, matching the upper-cased names
        // collected in getScenarioNames.
        String inScenarioNames = JdbcUtils.getScalableInPlaceholdersExpr(columnName,
                        economicGraphDataRequestRep.getScenarioNames().size());

        String sql = null;
        String orderStr = null;
        String varStr = null;
        if (CollectionUtils.isNotEmpty(refNames))
        {
            varStr = composeStringList(new ArrayList<String>(varNames), "date", refNames.get(0), "scenario_name");
            String inRefValuesList = composeReferenceValuesSql(economicGraphDataRequestRep);
            orderStr = " order by "
                            + composeStringList(new ArrayList<String>(), "date", refNames.get(0), "scenario_name");
            sql = "select " + varStr + String.format(" from %s.%s", libname, datasetName) + whereDatesStr;
            sql += " and upper(" + refNames.get(0) + ") " + inRefValuesList;
            sql += " and " + inScenarioNames;
            sql += orderStr;
        }
        else
        {
            varStr = composeStringList(new ArrayList<String>(missingRefVarVarNames), "date", "scenario_name");
            orderStr = " order by " + composeStringList(new ArrayList<String>(), "date", "scenario_name");
            sql = "select " + varStr + String.format(" from %s.%s", libname, datasetName) + whereDatesStr;
            sql += " and " + inScenarioNames;
            sql += orderStr;
        }

        return sql;
    }

    private String composeStringList(List<String> namesList, String ... names)
    {
        // The fixed names are appended after the caller's list, which is mutated. That is why
        // callers always pass a new copy.
        namesList.addAll(Arrays.asList(names));
        return StringUtils.join(namesList, ',');
    }

    /**
     * @param economicGraphDataRequestRep
     * @return
     */
    private String composeDateRangeSql(EconomicGraphDataRequestRep economicGraphDataRequestRep)
    {
        // Both bounds are converted from ISO to SAS date numbers and cut to whole days. A request
        // missing either date would fail on the unboxing here.
        Double fromDateSas = JsonUtils.isoToSASDate(economicGraphDataRequestRep.getFromDate());
        Double toDateSas = JsonUtils.isoToSASDate(economicGraphDataRequestRep.getToDate());
        String whereDatesStr = String.format(" where %s between %d and %d", "date", fromDateSas.longValue(),
                                             toDateSas.longValue());
        return whereDatesStr;
    }

    /**
     * @param economicGraphDataRequestRep
     * @return
     */
    private String composeReferenceValuesSql(EconomicGraphDataRequestRep economicGraphDataRequestRep)
    {
        List<String> refValues = new ArrayList<String>(economicGraphDataRequestRep.getRequestedReferenceValues());
        String inRefValuesList = " in(" + SQLHelper.getStringListForSql(refValues) + ")";
        return inRefValuesList;
    }

    /**
     * Sets the date range for the graph - this is the the min and max dates respectivly aggregated across
     * every dataset selected.
     *
     * @param libref
     * @param egdsRep
     */
    private void getDateRange(String libref, EconomicGraphDataScopeRep egdsRep)
    {
        // With no datasets, the minimum and maximum dates are left unset.
        if (datasets.size() == 0)
        {
            return;
        }
        Integer min = null;
        Integer max = null;
        Integer thisMin = null;
        Integer thisMax = null;
        for (String dataset : datasets)
        {
            String dataSetName = libref + "." + dataset;

            String minSql = "select min(date) from %s";
            String maxSql = "select max(date) from %s";
            minSql = String.format(minSql, dataSetName);
            thisMin = sasJdbcTemplate.queryForObject(minSql, Integer.class);
            maxSql = String.format(maxSql, dataSetName);
            thisMax = sasJdbcTemplate.queryForObject(maxSql, Integer.class);
            // The first dataset seeds min and max. A dataset with no rows returns a null min,
            // which is skipped in the comparison.
            if (min == null)
            {
                min = thisMin;
            }
            else if (thisMin != null && thisMin < min)
            {
                min = thisMin;
            }
            if (max == null)
            {
                max = thisMax;
            }
            else if (thisMax != null && thisMax > max)
            {
                max = thisMax;
            }
        }
        if (min != null)
        {
            egdsRep.setMinimumDataDateNum(min.doubleValue());
            egdsRep.setMinimumDataDate(JsonUtils.sasDateToISO(min.doubleValue()));
        }
        if (max != null)
        {
            egdsRep.setMaximumDataDateNum(max.doubleValue());
            egdsRep.setMaximumDataDate(JsonUtils.sasDateToISO(max.doubleValue()));
        }
    }

    /**
     * Sets the run as of date in the egdsRep object by using the first defined scenario name to get a the
     * minimum date for it (in every dataset) and then determining the previous to that date in the data.
     * Throws an exception if different run as of dates are found in different datasets.
     *
     * @param libref
     * @param egdsRep
     */
    private void getRunAsOfDate(String libref, EconomicGraphDataScopeRep egdsRep)
    {
        if (datasets.size() == 0)
        {
            return;
        }
        List<String> scenarioNames = egdsRep.getScenarioNames();
        if (CollectionUtils.isEmpty(scenarioNames))
        {
            return;
        }
        String testScenarioName = scenarioNames.get(0);
        Integer minScenarioDate = null;
        List<Integer> runAsofDatesFound = new ArrayList<Integer>();
        for (String dataset : egdsRep.getScenarioDatasets())
        {
            String dataSetName = libref + "." + dataset;

            // The run as of date is the last data date before the scenario starts. For example, if
            // scenario rows begin at SAS date 21550 and the latest earlier date is 21519, then
            // 21519 is the run as of date.
            String minSql = "select max(distinct date) from %s where date < (select min(date) from %s where lower(scenario_name) = lower(?))";
            minSql = String.format(minSql, dataSetName, dataSetName);
            // The scenario name is bound as a parameter, but the dataset name is formatted into
            // the SQL text twice, once for the outer query and once for the subquery. The result
            // is the latest date strictly before the first row of this scenario; a dataset without
            // that scenario yields null and is skipped.
            minScenarioDate = sasJdbcTemplate.queryForObject(minSql, Integer.class, testScenarioName);
            if (minScenarioDate != null)
            {
                runAsofDatesFound.add(minScenarioDate);
            }
        }
        if (CollectionUtils.isNotEmpty(runAsofDatesFound))
        {
            // If only one exists, no need to test cardinality.
            if (runAsofDatesFound.size() == 1)
            {
                minScenarioDate = runAsofDatesFound.get(0);
            }
            else
            {
                // Every dataset that has the first scenario must report the same run as of date.
                // Any difference throws a bad request, so graphs never mix scenario values from
                // different time slices.
                minScenarioDate = runAsofDatesFound.get(0);
                for (Integer runAsOfDateFound : runAsofDatesFound)
                {
                    if (!runAsOfDateFound.equals(minScenarioDate))
                    {
                        // @messagekey@ EconomicGraphDataHelper.Error.ConflictingRunAsOfDates.txt
                        // @message@ MimBadRequestException/PERMISSION at Level 2
                        // The economic data directory contains datasets where mulitple and conflicting run as
                        // of dates are present, scenario values from different time sliecs cannot be overlayed
                        // on a graph.
                        throw new MimBadRequestException(MimErrorType.PERMISSION,
                                                         Messages.getString("EconomicGraphDataHelper.Error.ConflictingRunAsOfDates.txt"));
                    }
                }
            }
            // The SAS date number is turned into epoch milliseconds and printed as yyyy-MM-dd. The
            // raw SAS number is also kept so later requests can reuse it.
            long raoIsoDate = JsonUtils.sasDateToISODate(Double.valueOf(minScenarioDate));
            DateTimeFormatter dateFormat = ISODateTimeFormat.yearMonthDay();
            String raoDateStr = dateFormat.print(raoIsoDate);
            egdsRep.setRunAsOfDate(raoDateStr);
            egdsRep.setRunAsOfDateNum(minScenarioDate.doubleValue());
        }
        else
        {
            logger.warn(String.format("Scenarios were specified for economic data %s but run-as-of date could not be determined.", 
                                       egdsRep.getEconomicDataDirectoryName()));
        }
    }

    /**
     * Gets the scenario names for only the scored datablocks in the current dataLibrary.
     *
     * @param libref
     * @param egdsRep
     */
    private void getScenarioNames(String libref, EconomicGraphDataScopeRep egdsRep)
    {
        // test for scenario names
        Set<String> scenarioNames = new HashSet<String>();
        for (String dataset : egdsRep.getScenarioDatasets())
        {
            String sql = String.format("select distinct upper(scenario_name) from %s.%s", libref, dataset);
            List<String> scenarioNamesInDataset = sasJdbcTemplate.queryForList(sql, String.class);
            scenarioNamesInDataset = JdbcUtil.getTrimmed(scenarioNamesInDataset);
            scenarioNames.addAll(scenarioNamesInDataset);
        }

        // Blank scenario names, which come from historic rows, are dropped after trimming. The
        // remaining names are sorted with the session locale's collator.
        scenarioNames.remove("");

        List<String> sortedScenarioNames = new ArrayList<String>(scenarioNames);
        Collections.sort(sortedScenarioNames, 
                         SASCollatorFactory.createCollator(RiskSessionHolder.getSession().getLocale()));

        egdsRep.setScenarioNames(sortedScenarioNames);
    }

    /**
     * Runs the historic query and, if given, the predicted query and returns the populated rep.
     *
     * @param historicSql
     *            The fully composed SQL prepared statement for historic values.
     * @param predictedSql
     *            The fully composed SQL prepared statement for predicted values, or null
     * @param libref
     *            The library name to query
     * @param datasetName
     *            The dataset name to query
     * @param extractor
     *            The {@link EconomicGraphDataResultSetExtractor} object to populate the rep
     * @param scenarioNames
     *            The scenario names bound to the predicted SQL statement
     * @return the populated rep
     */
    private EconomicGraphDataRep retrieveGraphData(String historicSql, @Nullable String predictedSql, String libref,
                                                  EconomicGraphDataResultSetExtractor extractor, String datasetName,
                                                  List<String> scenarioNames)
    {
        // Start by populating the historic values:
        extractor.setIncludeScenarioNames(false);
        // The historic query fills a new rep first. The predicted query then adds to that same rep
        // through setDataRep, so the two phases must run in this order.
        EconomicGraphDataRep graphDataRep = sasJdbcTemplate.query(historicSql, extractor);
        if (predictedSql != null)
        {
            // The presence of the paramameterized predicted SQL statement indicates the
            // data is scoreable and thus requires an additional phase to get predicted values.
            extractor.setDataRep(graphDataRep);
            extractor.setIncludeScenarioNames(true);
            // The scenario names list must have one entry per placeholder, in the same order, so
            // its size has to match the count used to build predictedSql.
            graphDataRep = sasJdbcTemplate.query(predictedSql, extractor, scenarioNames.toArray(new Object[0]));
        }
        return graphDataRep;
    }

    /**
     * Generates a Map of all character variables (except scenario_name) in each dataset keyed by dataset name
     * and adds it to the specified rep, together with the list of datasets containing scenario_name.
     *
     * @param libref
     *            The library name to query
     * @param egdsRep
     *            the object to add both the variable mapping and the scenario dataset list to
     */
    private void getReferenceVariableToDatasetMapping(String libref, EconomicGraphDataScopeRep egdsRep)
    {

        Map<String, List<String>> econRefVarMap = new HashMap<String, List<String>>();
        String sql = "select upper(name) from dictionary.columns where libname = upper(?) and memname = upper(?)";
        // Character columns are taken as reference variables. scenario_name only marks the dataset
        // as scored and is left out of the list. Duplicates are removed case-insensitively.
        sql += "and lowcase(type) eq \"char\"";

        List<String> scenarioDatasets = new ArrayList<String>();

        for (String datasetName : datasets)
        {
            List<String> refVarNameList = new CaseInsensitiveList();
            logger.debug("Prepared statement params: " + Arrays.asList(libref, datasetName));
            List<String> refVariableNames = sasJdbcTemplate.queryForList(sql, String.class, libref, datasetName);
            refVariableNames = JdbcUtil.getTrimmed(refVariableNames);
            if (CollectionUtils.isNotEmpty(refVariableNames))
            {
                for (String refVarName : refVariableNames)
                {
                    if (refVarName.equalsIgnoreCase("scenario_name"))
                    {
                        scenarioDatasets.add(datasetName);
                    }
                    else
                    {
                        if (!refVarNameList.contains(refVarName))
                        {
                            refVarNameList.add(refVarName);
                        }
                    }
                }
            }
            // Every dataset gets an entry, possibly an empty list. getVariableReferences relies on
            // this to tell a dataset without references from an unknown one.
            econRefVarMap.put(datasetName, refVarNameList);
        }

        egdsRep.setScenarioDatasets(scenarioDatasets);
        egdsRep.setRefVarToDatasetMap(econRefVarMap);
    }

    /**
     * Generates a Map of all numeric variables (except date) in each dataset keyed by dataset name and adds
     * it to the specified rep.
     *
     * @param libref
     *            The library name to query
     * @param egdsRep
     *            the object to add the variable mapping to
     */
    private void getVariableToDatasetMapping(String libref, EconomicGraphDataScopeRep egdsRep)
    {
        Map<String, List<String>> econVarMap = new HashMap<String, List<String>>();
        String sql = "select upper(name) from dictionary.columns where libname = upper(?) and memname = upper(?)";
        // Numeric columns other than date are taken as graphable variables. Names are upper-cased,
        // trimmed and deduplicated case-insensitively.
        sql += "and lowcase(type) eq \"num\" and lowcase(name) ne \"date\"";

        for (String datasetName : datasets)
        {
            List<String> varList = new CaseInsensitiveList();
            logger.debug("Prepared statement params: " + Arrays.asList(libref, datasetName));
            List<String> variables = sasJdbcTemplate.queryForList(sql, String.class, libref, datasetName);
            variables = JdbcUtil.getTrimmed(variables);
            for (String var : variables)
            {
                if (!varList.contains(var))
                {
                    varList.add(var);
                }
            }

            econVarMap.put(datasetName, varList);
        }

        egdsRep.setVarToDatasetMap(econVarMap);
    }

    /**
     * Returns the a list of all distinct values contained in keyVar for datasetName. If the keyVars list is
     * null or does not contain exactly one entry, an empty list is returned.
     *
     * @param libref
     * @param datasetName
     * @param keyVars
     *
     * @return
     */
    private List<String> getKeyValues(String libref, String datasetName, List<String> keyVars)
    {
        // Distinct values are only looked up when there is exactly one key variable. Otherwise the
        // empty result suppresses variable entries for the dataset.
        if (keyVars != null && keyVars.size() == 1)
        {
            String keyVar = keyVars.get(0);
            // Values are upper-cased and trimmed, so they line up with the upper() comparison used
            // in the retrieval SQL.
            String sql = String.format("select distinct upper(%s) from %s.%s", keyVar, libref, datasetName);
            List<String> keyValues = sasJdbcTemplate.queryForList(sql, String.class);
            keyValues = JdbcUtil.getTrimmed(keyValues);
            return keyValues;
        }
        return new ArrayList<String>();
    }
}
