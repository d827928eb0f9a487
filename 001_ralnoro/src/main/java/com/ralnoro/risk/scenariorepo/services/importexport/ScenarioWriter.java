package com.ralnoro.risk.scenariorepo.services.importexport;

import com.ralnoro.analytics.riskhp.api.CubeDetails;
import com.ralnoro.risk.scenariorepo.api.ExportSummary;
import com.ralnoro.risk.scenariorepo.api.ScenarioDetails;
import com.ralnoro.risk.scenariorepo.api.ServerLocationType;
import com.ralnoro.risk.scenariorepo.nls.I18NResolver;
import com.ralnoro.risk.scenariorepo.nls.LocaleResolver;
import com.ralnoro.risk.scenariorepo.nls.LocalizedException;
import com.ralnoro.risk.scenariorepo.services.CubeService;
import com.ralnoro.risk.scenariorepo.services.IScenarioRepoService;
import com.ralnoro.risk.scenariorepo.util.SASWorkspaceHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Provides an API for writing scenario information to various formats based on
 * properties of this scenario factory. Some common implementation
 * functionality. Call the close() method after the export operations to
 * release the workspace handler.
 */
public abstract class ScenarioWriter {

	static final Log log = LogFactory.getLog(ScenarioWriter.class);

	/**
	 * The default sequence of columns to write.
	 */
	public static final ScenarioColumn[] DEFAULT_WRITE_COLUMNS = { ScenarioColumn.SCENARIO_NAME, ScenarioColumn.SCENARIO_VERSION, ScenarioColumn.LABEL, ScenarioColumn.LONGLABEL,
			ScenarioColumn.BASELINE, ScenarioColumn.BASELINE_VERSION, ScenarioColumn.SOURCE_NAME, ScenarioColumn.SOURCE_VERSION, ScenarioColumn.DATE,
			ScenarioColumn.VARIABLE_NAME, ScenarioColumn.CHANGE_TYPE, ScenarioColumn.CHANGE_VALUE, ScenarioColumn.INTERVAL, ScenarioColumn.HORIZON,
			ScenarioColumn.CHANGE_ORDER };

	/**
	 * The handler is injected by Spring. Instances built without Spring have a null handler, and
	 * close() then skips it.
	 */
	@Autowired
	private SASWorkspaceHandler _sasWorkspaceHandler;
	
	public SASWorkspaceHandler getSASWorkspaceHandler(){
		return _sasWorkspaceHandler;
	}

	private IScenarioRepoService _scenarioService;
	private String _location;
	private String _filename;

	/**
	 * Instantiate a new ScenarioWriter
	 * 
	 * @param scenarioRepoService
	 *            the scenario service.
	 */
	public ScenarioWriter(IScenarioRepoService scenarioRepoService) {
		_scenarioService = scenarioRepoService;
	}

	/**
	 * Get the location for this exporter.
	 * 
	 * @return a location path
	 */
	public String getLocation() {
		return _location;
	}

	/**
	 * Set the location for this exporter.
	 * 
	 * @param location
	 *            a location path
	 */
	public void setLocation(String location) {
		_location = location;
	}
	
	public String getFileName(){
		return _filename;
	}

	public void setFileName(String filename){
		_filename = filename;
	}

	private ServerLocationType _locationType = ServerLocationType.PATH;

	/**
	 * Get the location type for the location of the exported file.
	 * 
	 * @return the location type
	 */
	public ServerLocationType getLocationType() {
		if (_locationType == null) {
			return ServerLocationType.PATH;
		}
		return _locationType;
	}

	/**
	 * Set the location type for the location of the exported file.
	 * 
	 * @param locationType
	 *            the location type
	 */
	public void setLocationType(ServerLocationType locationType) {
		_locationType = locationType;
	}

	private CubeDetails _metadata;
	private CubeService _cubeService;

	/**
	 * Get the cube metadata. This identifies the database from which
	 * variable information will be gleaned.
	 * 
	 * @return a cube metadata
	 */
	public CubeDetails getCubeMetadata() {
		return _metadata;
	}

	/**
	 * Set the Cube metadata for the scenarios to be written.
	 * 
	 * @param metadata
	 *            the Cube metadata
	 */
	public void setCubeMetadata(CubeDetails metadata) {
		_metadata = metadata;
	}

	/**
	 * Get the cube service for this factory.
	 * 
	 * @return a cube service.
	 */
	public CubeService getCubeService() {
		return _cubeService;
	}

	/**
	 * Set the cube service for writing a regression scenario output.
	 * 
	 * @param cubeService
	 */
	public void setCubeService(CubeService cubeService) {
		_cubeService = cubeService;
	}

	/**
	 * This shares the static default array. Changes made to the array returned by getColumns
	 * affect every writer that still uses the default.
	 */
	private ScenarioColumn[] _writeColumns = DEFAULT_WRITE_COLUMNS;

	/**
	 * Get the sequence of columns to be written (in order)
	 * 
	 * @return the ordered sequence of columns
	 */
	public ScenarioColumn[] getColumns() {
		return _writeColumns;
	}

	/**
	 * Set the columns to use for writing. These will be written in the given
	 * data set or file.
	 * 
	 * @param writeColumns
	 *            the sequence of columns
	 */
	public void setColumns(ScenarioColumn[] writeColumns) {
		_writeColumns = writeColumns;
	}

	private boolean _combinedNameVersion = false;
	private ExportReport _exportReport;

	/**
	 * Get the combined name and version flag. If true, combine name/version is
	 * ON, meaning that the Scenario.NAME and Scenario.VERSION fields are
	 * combined together into the 1st field (SCENARIO.NAME), with the value of
	 * name and version separated by /. If false (the default), then separate
	 * columns are used in the dataset for scenario name and scenario version.
	 *
	 * This can be handy for use in writing to a BULK load file, where the
	 * number/order of columns written must match a table we are loading... If
	 * the target table includes only a single "ScenarioName" field that
	 * represents both name and version, then this field can be used to write
	 * such files.
	 *
	 * @return true if combined, false if separate.
	 */
	public boolean isCombineNameVersion() {
		return _combinedNameVersion;
	}

	/**
	 * Set the combined name/version flag. If true, combine name/version is ON.
	 * If false (the default), then separate columns are used in the dataset for
	 * scenario name and scenario version. See details at isCombineNameVersion
	 * above.
	 *
	 * @param combineNameVersion
	 */
	public void setCombineNameVersion(boolean combineNameVersion) {
		_combinedNameVersion = combineNameVersion;
	}

	/**
	 * Get the export report. This may be null if none has yet been made.
	 * Generally a report will exist after a call to {@link #writeScenarios} or
	 * {@link #initExportReport()}.
	 * 
	 * @return an export report
	 */
	public ExportReport getExportReport() {
		return _exportReport;
	}

	/**
	 * Open any connections or files necessary to write. Call close() once done.
	 * This implementation does nothing. Sub-classes override.
	 * @throws Exception 
	 */
	public void open() throws Exception {
		//do nothing
	}

	/**
	 * Finalize the writing operation. This closes the workspace handler, if
	 * any.
	 * @throws Exception 
	 */
	public void close() throws Exception {
		SASWorkspaceHandler wh = this.getSASWorkspaceHandler();
		if(wh != null){
			wh.close();
		}
	}

	/**
	 * Write a set of scenarios to a file, data set, or destination. This is the
	 * primary method to be used by complying factories.
	 * 
	 * @param scenarios
	 *            the scenarios to write
	 * @return a report of the writes.
	 */
	public ExportReport writeScenarios(List<ScenarioDetails> scenarios) {
		// The report is made before open(), so a failure while resolving the location throws out
		// of this method instead of being recorded in the report.
		ExportReport results = initExportReport();
		ScenarioWriterHelper writeHelper = null;
		Exception centralException = null;
		try {
			open();
			writeHelper = getHelper(results);
			writeHelper.setCubeService(getCubeService());
			writeHelper.setCube(getCubeMetadata());
			writeHelper.setColumns(getColumns());
			writeHelper.setCombineNameVersion(isCombineNameVersion());
			writeHelper.setWriteValuesEnabled(isWriteValues());
			writeHelper.writeScenarios(scenarios);
		} catch (LocalizedException e) {
			centralException = e;
		}catch(Exception e){
			centralException = e;
		}
		finally {
			// The caught exception is recorded only if the helper has not already set a body
			// exception. Error output is written only when getHelper succeeded.
			if (centralException != null && results.getBodyException() == null) {
				results.setBodyException(centralException);
				// write the error to the output, if a helper was created
				if (writeHelper != null) {
					writeHelper.writeErrors(results);
				}
			}
			// close() runs even after a failure, and its own errors are only logged so they do not
			// hide the write result.
			try {
				close();
			} catch (Exception e) {
				log.error("Failure on scenario writer close. " + e.getMessage(), e);
			}
		}

		writeResultsToLog(results);
		return results;
	}

	/**
	 * Get a summary of the export process. This will fail if no export
	 * report has been made yet.
	 * 
	 * @return an ExportSummary describing the number and names of scenarios
	 *         exported
	 */
	public ExportSummary getExportSummary() {
		// Create report from export and scenarios
		ExportReport results = getExportReport();
		// This throws NullPointerException if no export report exists yet.
		ExportSummary summary = new ExportSummary();
		summary.setFileName(results.getFileName());
		summary.setLocation(results.getLocation());
		summary.setLocationType(results.getLocationType());
		summary.setScenariosExported(results.getSuccessful());
		summary.setStatusMessage(I18NResolver.getText("scenario.export.success.fmt", getLocale(), new Object[] {
					summary.getScenariosExported().size(), summary.getLocation(), summary.getFileName() }));
		return summary;
	}

	/** @return the core service */
	protected IScenarioRepoService getScenarioRepoService() {
		return _scenarioService;
	}

	/*
	 * @return a scenario writer helper, if details are appropriate.
	 */
	protected abstract ScenarioWriterHelper getHelper(ExportReport results) throws Exception;

	private Boolean _writeValues = null;

	/**
	 * Is the setting for writing values enabled by the current column
	 * specification? An implementation may require this to be a specific
	 * value, or it might pick up this property automatically from the field
	 * definitions of this instance.
	 * 
	 * @return true if value writing is supported.
	 */
	public boolean isWriteValues() {
		// The value is worked out once from the columns and cached. Calling setColumns afterwards
		// does not change it unless setWriteValues is called.
		if (_writeValues == null) {
			ScenarioColumn[] columns = getColumns();
			List<ScenarioColumn> columnList = new ArrayList<ScenarioColumn>();
			columnList.addAll(Arrays.asList(columns));

			boolean writeValues = false;
			if (columnList.indexOf(ScenarioColumn.CHANGE_VALUE) != -1 || columnList.indexOf(ScenarioColumn.INTERVAL) != -1 || columnList.indexOf(ScenarioColumn.DATE) != -1
					|| columnList.indexOf(ScenarioColumn.VARIABLE_NAME) != -1) {
				writeValues = true;
			}
			_writeValues = writeValues;
		}
		return _writeValues;
	}

	/**
	 * Set the flag for writing values. If unset, this is determined from the
	 * columns set on this instance, by detecting columns for
	 * {@link ScenarioColumn#CHANGE_VALUE}, {@link ScenarioColumn#INTERVAL},
	 * {@link ScenarioColumn#DATE} or {@link ScenarioColumn#VARIABLE_NAME}.
	 * 
	 * @param writeValues
	 *            Set true where values are to be written
	 */
	public void setWriteValues(boolean writeValues) {
		_writeValues = writeValues;
	}

	/**
	 * Set the report details.
	 * 
	 * @return a new export report, which is also kept as this instance's
	 *         export report.
	 */
	protected ExportReport initExportReport() {
		ExportReport results = new ExportReport();
		String location = getLocation();
		ServerLocationType locationType = getLocationType();
		if (locationType == null) {
			locationType = ServerLocationType.PATH;
		}
		// An empty PATH location falls back to the path of the WORK library, which needs a
		// workspace connection.
		if (locationType.equals(ServerLocationType.PATH) && StringUtils.isEmpty(location)) {
			try {
				location = getLibPath("WORK");
			} catch (Exception e) {
				log.error("Workspace server connect failed. " + e.getMessage(), e);
				throw new LocalizedException("scenario.export.error.connect.txt", e);
			}
		}
		// logs the path of the library named by the location
		if (locationType.equals(ServerLocationType.LIBNAME)) {
			// This makes an extra directory lookup only to produce a debug message, and it is done
			// even when debug logging is off.
			log.debug("lib path=" + getLibPath(getLocation()));
		}
		results.setLocation(location);
		results.setLocationType(locationType);
		results.setFileName(getFileName());
		ScenarioColumn columns[] = getColumns();
		String[] columnNames = new String[columns.length];
		for (int i = 0; i < columns.length; i++) {
			columnNames[i] = columns[i].name();
		}
		results.setColumnNames(columnNames);

		results.setCombineNameVersion(isCombineNameVersion());

		results.setExecuted(false);
		_exportReport = results;
		return results;
	}

	/**
	 * Write a message to the log file describing the export results. This
	 * method checks the ExportReport immediately after writing to see if it was
	 * successful, and also looks to see if a failure cause had been set on the
	 * report. From this it generates and writes either a failure message at
	 * severity ERROR, or a success message at severity TRACE.
	 * 
	 * @param exportReport The report of results from write scenarios, which
	 * will be summarized and written to the log file.
	 */
	protected void writeResultsToLog(ExportReport exportReport) {
		boolean traceOn = log.isTraceEnabled();
		try {
			// check export Report to see if success
			int numRequested = exportReport.getRequested().size();
			int numSuccess = exportReport.getSuccessful().size();
			int numFailed = exportReport.getFailed().size();
			// Success means every requested scenario is counted as successful. Any shortfall logs
			// at ERROR level with each failed scenario listed.
			if (numRequested == numSuccess) {
				if (traceOn) {
					log.trace("Export Scenarios to dataset successful. Scenario count=" + numSuccess
									+ ".  Location=" + exportReport.getLocation() + " file="
									+ exportReport.getFileName());
				}
			} else {
				StringBuilder failureMessage = new StringBuilder(1000);
				com.ralnoro.commons.rest.util.Error e = exportReport.getFailureCause();
				if (e != null) {
					failureMessage.append("\nException Failure: " + e.getMessage());
				}
				List<ScenarioDetails> failures = exportReport.getFailed();
				for (int i = 0; i < failures.size(); i++) {
					ScenarioDetails scenario = failures.get(i);
					failureMessage.append("\nscenarioName=");
					failureMessage.append(scenario.getName());
					failureMessage.append(" version=");
					failureMessage.append(scenario.getVersion());
					failureMessage.append(" key=");
					failureMessage.append(scenario.getSequentialId());
				}

				log.error(new StringBuilder().append("Export Scenarios to Dataset Failed.   Location=")
						.append(exportReport.getLocation()).append(" File=").append(exportReport.getFileName())
						.append(" ").append(" Scenario requested=").append(numRequested).append(" Success=")
						.append(numSuccess).append(" Failed=").append(numFailed)
						.append(failureMessage).toString());
			}

		} catch (Exception e) {
			log.trace("Export Scenarios to Dataset. Failed to write message to log. " + e.getMessage(), e);
		}
	}

	/**
	 * Support method, get a library path for the given libname. It involves
	 * using a secondary directory object on the workspace handler, so don't
	 * use lightly.
	 * 
	 * @param libname
	 *            Libname to get a path for.
	 * @return the path of the library
	 */
	protected String getLibPath(String libname) {
		DirectoryUtil directoryUtil = null;
		try {
			directoryUtil = new DirectoryUtil(this.getSASWorkspaceHandler());
			return directoryUtil.getLibPath(libname);			
		} finally {			
			// Errors on close are ignored so they cannot replace the path being returned or an
			// exception already being thrown.
			try{
			if (directoryUtil != null) {
				directoryUtil.close();
			}
			}catch(Exception e){
				//purposely do nothing
			}
		}
	}
	
	public Locale getLocale(){
		return LocaleResolver.getLocale();
	}


}
