/*
 * Reads rows from an input result set, turns each into a validated data point value through the
 * validator, and hands the good ones to a batch loader, keeping a count of valid rows, the first
 * loaded point as a sample and the set of project property ids seen. When a load map is given, the
 * constructor wraps the input in a mapper picked by whether any map variable carries a hierarchy
 * id. The processor also serves as that mapper's listener, so skipped rows become validator
 * warnings. validateAndLoadData must run first, because the results, batch count, load method and
 * the listener callback all use the validator and loader it creates.
 */
package com.ralnoro.stress.rest.services.dataload;

import com.ralnoro.stress.config.bean.DataPointValue;
import com.ralnoro.stress.config.bean.Scenario;
import com.ralnoro.stress.exception.StressValidationException;
import com.ralnoro.stress.jdbc.CSVResultSet;
import com.ralnoro.stress.jdbc.IFileResultSet;
import com.ralnoro.stress.nls.I18NMessage;
import com.ralnoro.stress.rest.reps.DataLoadMap;
import com.ralnoro.stress.rest.reps.DataLoadMapVariable;
import com.ralnoro.stress.rest.services.DataLoadService;
import com.ralnoro.stress.rest.services.ScenarioService;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Does the heavy lifting for taking the data from the incoming stream and
 * loading into a data set.
 * @see {@link #validateAndLoadData()}.
 * 
 */
public class DataProcessor implements UnmappedRowEventListener
{
    private static final Log logger = LogFactory.getLog(DataProcessor.class);

    private Integer projectId;
    private IFileResultSet rs;
    private boolean ignoreInvalidKeys;
    private DataPointValue.DataPointSource dpSource;
    private Integer dpSourceKey;

    // Track useful stats about loaded data and return them.
    public int numValidRows;

    public HashSet<Integer> projectPropertyIds = new HashSet<Integer>();
    private DataPointValue sampleDataPoint;

    private DataLoader loader;
    private Integer batchSize;
    private DataLoadService.DataFormat dataFormat;
    private DataValidator validator;
    private boolean errorOnBadDateFormat;
    private boolean rowIssuesAreWarnings = false;

    private List<Scenario> projectScenarios;

    public DataProcessor(Integer projectId, Integer batchSize, IFileResultSet rs, boolean ignoreInvalidKeys, DataPointValue.DataPointSource dpSource, Integer dpSourceKey, DataLoadService.DataFormat dataFormat, DataLoadMap map,
            boolean errorOnBadDateFormat)
    {
        this.projectId = projectId;
        this.rs = rs;
        this.ignoreInvalidKeys = ignoreInvalidKeys;
        this.dpSource = dpSource;
        this.dpSourceKey = dpSourceKey;
        this.batchSize = batchSize;
        this.dataFormat = dataFormat;
        this.errorOnBadDateFormat = errorOnBadDateFormat;

        // Init the scenarios now, so all nested objects don't have to call in
        if (projectId != null) projectScenarios = ScenarioService.scenarioService.listScenarios(projectId);

        // The scenarios loaded just above must already be set here, since createDataMapper passes
        // them on to the mapping-info calculation; with a null projectId they stay null.
        if (map != null)
        {
            // The mapper reads from the original input, and from now on every read in this class
            // goes through the mapper instead.
            this.rs = createDataMapper(rs, map, errorOnBadDateFormat);
            // Rows that a map can't place are reported as warnings instead of failing the load,
            // and this flag also turns off the header-only check further down.
            rowIssuesAreWarnings = true;
        }
    }

    // set the data map reader based on what dim it uses
    private IFileResultSet createDataMapper(IFileResultSet rs, DataLoadMap map, boolean errorOnBadDateFormat)
    {
        // Maps with no hierarchy ids are matched on unique dim member names, and all others are
        // matched on hierarchy paths.
        if (isUniqueDimMemberMappedOnly(map))
        {
            DataLoadService.DimMemberMappingInfo mapInfo = DataLoadService.dataLoadService.calcDimMemberMappingInfo(map, rs, projectScenarios);
            return new DataMapperFromDimMemberNameToLiKey(mapInfo, map, rs, this, errorOnBadDateFormat);
        }
        else
        {
            DataLoadService.HierPathMappingInfo mapInfo = DataLoadService.dataLoadService.calcHierPathMappingInfo(map, rs, projectScenarios);
            return new DataMapperFromHierPathToLiKey(mapInfo, map, rs, this, projectScenarios, errorOnBadDateFormat);
        }
    }

    /**
     * Determine if this data map is from unique dim members or hier paths:
     * true if no variable of the map is mapped to a hierarchy.
     */
    private boolean isUniqueDimMemberMappedOnly(DataLoadMap map)
    {
        for (DataLoadMapVariable mapVar : map.getVariables())
        {
            // A single variable with a hierarchy id sends the whole map to hierarchy-path mapping,
            // while an empty variable list gives true.
            if (mapVar.getHierId() != null) return false;
        }
        return true;
    }

    public void validateAndLoadData() throws IOException, SQLException
    {
        boolean debug = logger.isDebugEnabled();
        logger.debug("Start of validating and loading data from the input stream");

        validator = new DataValidator(projectId, rs, ignoreInvalidKeys, dpSource, dpSourceKey, dataFormat, errorOnBadDateFormat, rowIssuesAreWarnings, projectScenarios);

        // This is captured before any data row is read, so it can be compared after the loop to
        // tell whether any row followed the header.
        int startingLineNumber = rs.getCurrentLineNumber();
        loader = DataLoadService.dataLoadService.createLoader(projectId, null);

        try
        {
            // The batch size is only overridden when one was passed in.
            if (batchSize != null) loader.setBatchSize(batchSize);
            loader.initNewBatch();

            DataPointValue dpv;
            long timeSpentValidating = 0;
            while (rs.next())
            {
                // A null result means the row was rejected; otherwise it counts as valid even when
                // earlier errors exist.
                dpv = validator.readCurrentRowAndValidateDpv();
                if (dpv != null)
                {
                    numValidRows++;
                    if (numValidRows % 100000 == 0 && debug) logger.debug("Processed " + numValidRows + " valid rows");
                    // Once any error has been recorded, later valid rows are still counted but no
                    // longer sent to the loader, because the load will fail at the check below
                    // anyway.
                    if (validator.errors.isEmpty())
                    {
                        // The first loaded data point is kept as the sample
                        if (sampleDataPoint == null) sampleDataPoint = dpv;
                        loader.processDpv(dpv);
                        // A non-null comment is loaded as a separate comment data point
                        if (dpv.comment != null)
                        {
                            DataPointValue commentDpv = dpv.copy();
                            commentDpv.setDataValue(dpv.comment);
                            commentDpv.setTypeCode(DataPointValue.DataPointType.comment);
                            loader.processDpv(commentDpv);
                        }
                        // The HashSet keeps each property id only once, no matter how many rows
                        // share it.
                        if (dpv.getProjectPropertySk() != null) projectPropertyIds.add(dpv.getProjectPropertySk());
                    }
                }
            }

            // This throws before flushBatch, so the final partial batch is never flushed after a
            // validation failure.
            if (!validator.errors.isEmpty()) throw new StressValidationException("services.dataload.import.validation.generic.failure.txt", validator.errors);

            int currentLineNum = rs.getCurrentLineNumber();

            // Quiet way to detect when a file only had a header row
            if (!rowIssuesAreWarnings && currentLineNum - startingLineNumber == 0)
            {
                validator.errors.add(new I18NMessage("services.general.import.validation.no.data.rows.txt"));
                throw new StressValidationException("services.dataload.import.validation.generic.failure.txt", validator.errors);
            }
            
            // The flush happens only after both error checks have passed.
            loader.flushBatch();

            if (debug)
            {
                // Print performance numbers
                if (rs instanceof CSVResultSet)
                {
                    // Read timing exists only on CSVResultSet, so other inputs log nothing here.
                    long timeSpentReading = ((CSVResultSet) rs).timeSpentReading;
                    logger.debug("Time spent reading CSV file: " + timeSpentReading + "ms");
                    logger.debug("Time spent validating: " + timeSpentValidating + "ms");
                    logger.debug("Time spent flushing batch: " + loader.timeFlushingBatch + "ms");
                    logger.debug("Validating details: ");
                    validator.logTimings();
                }
            }

            // Call back to original loader to let it finish with itself
            loader.onSuccessfulLoad();
        }
        finally
        {
            // This runs on success and on any exception thrown inside the try, validation failures
            // included.
            loader.cleanupResources();
        }
        if (logger.isDebugEnabled()) logger.debug("Done validating and loading data from the input stream.  " + numValidRows + " valid rows processed.");
    }

    public DataLoadResults getResults()
    {
        // This needs validateAndLoadData to have run first, because the warnings list lives on the
        // validator it creates.
        return new DataLoadResults(numValidRows, sampleDataPoint, validator.warnings);
    }

    public int getBatchCount()
    {
        return loader.getBatchCount();
    }

    public String getLoadMethod()
    {
        return loader.getLoadMethod();
    }

    @Override
    public void unmappedRowFound(int rowNum, I18NMessage msg) {
        // Mapper callbacks become warnings, not errors, so an unmapped row is skipped without
        // stopping the load.
        validator.warnings.add(msg);
    }
}
