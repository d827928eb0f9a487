/*
 * Exports scenario details to files on a workspace server, and checks, deletes or opens such
 * files. An export first resolves the location through a DirectoryUtil built from the workspace
 * handler, configuration service and work group service, and closes that helper right away. It
 * then gets a writer bean from the Spring context, chosen by file suffix and the federal-format
 * flag, and configures it with the resolved location, file name and cube data. validateLocation
 * checks the name, suffix and destination and resolves a FullName; deleteResultsFile and
 * getFileRefForResults use it to delete the file or assign a fileref, which
 * releaseFileRefForResults later deassigns. Every dependency except the repository service arrives
 * through an autowired setter, so all must be set before any export or check runs.
 */
package com.ralnoro.risk.scenariorepo.services;

import com.ralnoro.analytics.riskhp.api.CubeDetails;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.RiskUser;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.scenariorepo.api.ExportSummary;
import com.ralnoro.risk.scenariorepo.api.Scenario;
import com.ralnoro.risk.scenariorepo.api.ScenarioDetails;
import com.ralnoro.risk.scenariorepo.api.ScenarioErrorCode;
import com.ralnoro.risk.scenariorepo.api.ServerLocationType;
import com.ralnoro.risk.scenariorepo.nls.LocalizedException;
import com.ralnoro.risk.scenariorepo.services.importexport.CCARScenarioWriter;
import com.ralnoro.risk.scenariorepo.services.importexport.DirectoryUtil;
import com.ralnoro.risk.scenariorepo.services.importexport.ExportReport;
import com.ralnoro.risk.scenariorepo.services.importexport.ImportExportLocationData;
import com.ralnoro.risk.scenariorepo.services.importexport.ScenarioColumn;
import com.ralnoro.risk.scenariorepo.services.importexport.ScenarioWriter;
import com.ralnoro.risk.scenariorepo.util.SASWorkspaceHandler;
import com.ralnoro.svcs.config.client.ConfigurationServiceInterface;
import com.ralnoro.svcs.workspace.client.FileServiceInterface;
import com.ralnoro.svcs.workspace.client.FilerefServiceInterface;
import com.ralnoro.svcs.workspace.client.types.AssignFileref;
import com.ralnoro.svcs.workspace.client.types.DeassignFileref;
import com.ralnoro.svcs.workspace.client.types.DeleteFile;
import com.ralnoro.svcs.workspace.client.types.FullName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Implementation of IScenarioExportService.
 */
public class ScenarioExportService implements ApplicationContextAware, IScenarioExportService {

    static final Log log = LogFactory.getLog(ScenarioExportService.class);

    /**
     * Spring context that createWriter asks for writer beans, by name or by class.
     */
    private ApplicationContext _appCtxt;

    /**
     * Supplies the file service for deleting files and for assigning and deassigning filerefs, and
     * is passed into each new DirectoryUtil.
     */
    private SASWorkspaceHandler _sasWorkspaceHandler;

    /**
     * Only getScenariosFromIDs uses it; the constructor sets it, and the setter can replace it.
     */
    private IScenarioRepoService _scenarioRepoService;

    /**
     * Passed, with the handler and the configuration service, into each DirectoryUtil that
     * createDirectoryHelper builds.
     */
    private WorkGroupService _workgroupService;

    /**
     * Handed to every writer in createWriter.
     */
    private CubeService _cubeService;

    private ConfigurationServiceInterface _configServiceInterface;

    public ApplicationContext getApplicationContext() {
        return _appCtxt;
    }

    @Autowired
    public void setApplicationContext(ApplicationContext ctxt) {
        this._appCtxt = ctxt;
    }

    public SASWorkspaceHandler getSASWorkspaceHandler() {
        return _sasWorkspaceHandler;
    }

    @Autowired
    public void setWorkspaceHandler(SASWorkspaceHandler workspaceHandler) {
        this._sasWorkspaceHandler = workspaceHandler;
    }

    public IScenarioRepoService getScenarioRepoService() {
        return _scenarioRepoService;
    }

    public void setScenarioRepoService(IScenarioRepoService srs) {
        this._scenarioRepoService = srs;
    }

    public WorkGroupService getWorkGroupService() {
        return _workgroupService;
    }

    @Autowired
    public void setWorkGroupService(WorkGroupService workgroupService) {
        this._workgroupService = workgroupService;
    }

    public CubeService getCubeService() {
        return _cubeService;
    }

    @Autowired
    public void setCubeService(CubeService cubeService) {
        this._cubeService = cubeService;
    }

    public ConfigurationServiceInterface getConfigurationServiceInterface() {
        return _configServiceInterface;
    }

    @Autowired
    public void setConfigurationServiceInterface(ConfigurationServiceInterface configServiceInterface) {
        this._configServiceInterface = configServiceInterface;
    }

    /**
     * Only the repository service is set here; the context, handler, cube, configuration and work
     * group services must come through their setters before any export or validation.
     */
    public ScenarioExportService(IScenarioRepoService scenarioRepoService) {
        this._scenarioRepoService = scenarioRepoService;
    }

    /** {@inheritDoc} */
    @Override
    public ExportSummary exportScenarioDetails(List<ScenarioDetails> scenarios,
            ImportExportLocationData locationData, CubeDetails cubeMetadata)
            throws Exception {
        // The helper is only needed for resolution and is closed before any writing, so writers
        // receive the resolved location strings, not the helper.
        DirectoryUtil dh = null;
        try {
            dh = createDirectoryHelper();
            if (!locationData.isResolved())
                locationData.resolve(dh, true);
        }
        finally {
            dh.close();
        }

        try {
            // A named file receives all scenarios; otherwise each scenario is exported separately
            String dsName = locationData.getFileNameWithSuffix();
            if (StringUtils.isNotEmpty(dsName))
                return doExportScenarios(scenarios, locationData, cubeMetadata);

            // Without a file name, each scenario gets its own doExportScenarios call and its own
            // output file, and the summaries are merged here.
            ExportSummary summary = new ExportSummary();
            List<ScenarioDetails> scenariosExported = new ArrayList<ScenarioDetails>();

            for (ScenarioDetails scen : scenarios) {
                ExportSummary xps = doExportScenarios(Arrays.asList(scen), locationData, cubeMetadata);

                List<ScenarioDetails> exported = xps.getScenariosExported();

                // The exported list holds the writer's objects, so the match is made by REST id;
                // when nothing matches, the file name is not recorded.
                ScenarioDetails xpScen = Scenario.findById(exported, scen.getRestId());

                if (xpScen != null) {
                    xpScen.setFilename(xps.getFileName());
                }

                // Location, type and status are overwritten on each pass, so the merged summary
                // holds the last scenario's values; with three scenarios, the status message is
                // the third one's.
                summary.setLocation(xps.getLocation());
                summary.setLocationType(xps.getLocationType());
                summary.setStatusMessage(xps.getStatusMessage());

                scenariosExported.addAll(exported);
            }

            summary.setScenariosExported(scenariosExported);
            return summary;
        }
        catch(LocalizedException le) {
            // Localized and REST exceptions pass through without logging; only other exceptions
            // are logged, with the scenarios' name-version list, before being rethrown.
            throw le;
        }
        catch(RestException re) {
            throw re;
        }
        catch(Exception e) {
            log.error("Failed to export scenarios: " + scenNameVerToString(scenarios) + " " + e.getMessage(), e);
            throw e;
        }
    }
	
	/** {@inheritDoc} */
	@Override
	public FullName validateLocation(ImportExportLocationData locationData)
	{
        DirectoryUtil dh = null;
        FullName fn = null;
		try {
		    dh = createDirectoryHelper();

		    // Resolution is skipped when the data is already resolved, for example by an earlier
		    // export.
		    if(!locationData.isResolved())
		        locationData.resolve(dh, false);
		    
			// verify the file name
			String fileName = locationData.getFileNameWithSuffix();
			if( StringUtils.isEmpty(fileName))
				throw new LocalizedException(ScenarioErrorCode.INVALID_INPUT, 
							"scenario.importexport.filename.empty.err.txt");
			
			// verify supported file name extensions
			if ( !locationData.isCSVFile() && !locationData.isDataSet() && !locationData.isExcelFile())
				throw new LocalizedException(ScenarioErrorCode.INVALID_INPUT, 
						"scenario.importexport.filename.unsupported.err.txt");
			
			// Checked after the name and suffix, so an empty or unsupported name is reported
			// before a missing destination.
			if (!locationData.getInputParameters().isDestinationDirectoryProvided()) {
                log.trace("The dataset  failed. The location (directory,libref,etc) cannot resolve to empty.");
                throw new LocalizedException(ScenarioErrorCode.INVALID_INPUT, 
                        "scenario.importexport.location.empty.err.txt");
            }

			ServerLocationType ltype = locationData.getLocationTypeResolved();
			try {

				// A null FullName means the file was not found; for a LIBNAME location the
				// libref's paths are checked first, so a libref with no paths gets its own message
				// rather than the not-found one.
				fn = dh.getFileFullNameInfo(locationData.getLocationResolved(), ltype, fileName);
				if (fn == null) {
				    if (ltype.equals(ServerLocationType.LIBNAME)) {
	                    String[] paths = dh.getLibPaths(locationData.getLocationResolved());
	                    if (paths == null || paths.length == 0) {
	                        throw new LocalizedException(ScenarioErrorCode.INVALID_INPUT,
                                "importexport.libref.nonexistant.err.fmt",
                                new Object[] { locationData.getLocationResolved() });
	                    }
	                }

	                // Throw a dataset not found exception with the given filename.
                    throw new LocalizedException(ScenarioErrorCode.DATA_SET_NOT_FOUND, "scenario.importexport.filename.notfound.err.fmt",
                                new Object[] { fileName });
				}

				log.trace("Successfully Resolved workspace server file location."+
					"  path=" + fn.getParentName() + " file=" + fn.getShortName());
			}
			catch (Exception e) {
				// validateLocation throws LocalizedException without declaring it, so it is
				// unchecked; the errors thrown just above land here too, are logged at debug with
				// user, location and file, and are rethrown unchanged.
				log.debug("The user "+getUserName()+" tried to access a file that either does not "+
					" exist or to which they do not have permissions. Location=" +
					locationData.getLocationResolved() + " FileName=" + fileName + " msg="+e.getMessage(), e);
				if (e instanceof RuntimeException)
				    throw (RuntimeException)e;

				// Checked exceptions from the directory helper are wrapped in a generic localized
				// error that keeps the original as its cause.
				LocalizedException x = new LocalizedException(ScenarioErrorCode.INVALID_INPUT, 
						"generic.sql.exception.txt");
				x.initCause(e);
				throw x;					
			}
			
		} finally{
		    // A failure while closing is swallowed, so it cannot replace the result or the
		    // exception already on its way out.
		    if ( dh != null ) { try { dh.close(); } catch (Exception w) {} }
		}
		// Never null here: each path that leaves fn null throws above.
		return fn;
	}

	/** {@inheritDoc} */
	@Override
	public void deleteResultsFile(ImportExportLocationData locationData) throws Exception 
	{
		Log log = LogFactory.getLog(this.getClass());
		FullName ffn = null;
		DirectoryUtil dh = null;
		try {
			FileServiceInterface fsi = getSASWorkspaceHandler().getFileService();
			// Validation also confirms that the file exists, so a missing file raises a localized
			// not-found error and no delete request is sent.
			ffn = validateLocation(locationData);

		    // The file service turns the FullName into the absolute path that the delete request
		    // needs.
		    String path = fsi.fullName(ffn).getFullPath();
			DeleteFile df = new DeleteFile();
			df.setPath(path);
			fsi.deleteFile(df);
		}
		catch(LocalizedException le){
		    // ffn is still null when validation itself failed, so the physical path is logged only
		    // once it was resolved.
		    log.debug("Failed to delete export file. error=" +le.getMessage()+ " input="+locationData.toDebugString() + 
		        (ffn != null ? "  physicalPath="+ffn.getParentName()+" "+" physicalFile="+ffn.getShortName() : "" ), le);
            throw le;
		}
		catch(Exception e){
			log.debug("Failed to delete export file. error=" +e.getMessage()+ " input="+locationData.toDebugString() + 
                (ffn != null ? "  physicalPath="+ffn.getParentName()+" "+" physicalFile="+ffn.getShortName() : "" ), e);
			throw e;
		}
		finally{
		    if ( dh != null ) {  try{ dh.close(); } catch(Exception e){};  }
		}
	}

	/** {@inheritDoc} */
    @Override
    public FilerefServiceInterface getFileRefForResults(String location,
            ServerLocationType locationType, String fileName)
            throws Exception {

        SASWorkspaceHandler workspaceHandler = this.getSASWorkspaceHandler();
        // Built fresh and unresolved, so validateLocation resolves it and checks that the file
        // exists before a fileref is assigned.
        ImportExportLocationData locationData = new ImportExportLocationData(locationType, location, fileName);
        // verify all fields and get full name info
        FullName fileSystemFileData = validateLocation(locationData);
        
        FileServiceInterface fileService = workspaceHandler.getFileService();
        String path = fileService.fullName(fileSystemFileData).getFullPath();
        AssignFileref assignment = new AssignFileref();
        assignment.setExternalFile(path);
        // The returned fileref stays assigned until releaseFileRefForResults is called with it.
        return fileService.assignFileref(assignment);
    }
    
    /** {@inheritDoc} */
    @Override
    public void releaseFileRefForResults(FilerefServiceInterface fileRead)
    {
        SASWorkspaceHandler workspaceHandler = this.getSASWorkspaceHandler();
        try {
            DeassignFileref deassignFileref = new DeassignFileref();
            // Deassigned by fileref name; any failure, including a null argument, is swallowed, so
            // release never throws.
            deassignFileref.setName(fileRead.getFilerefName());
            workspaceHandler.getFileService().deassignFileref(deassignFileref);
        }
        catch(Exception e) {}
    }
   
    /**
     * Writes all given scenarios through one new writer and returns that writer's summary. Only
     * the report's failure cause turns into a RestException; errors reported for single scenarios
     * do not stop the call. The writer is closed in every case.
     */
    private ExportSummary doExportScenarios(List<ScenarioDetails> scenarios, ImportExportLocationData locationData,
            CubeDetails cubeMetadata ) throws RestException {
        ScenarioWriter writer = null;
        try {
            writer = createWriter(locationData, cubeMetadata);
            
            // verify if columns need to be set
            for (ScenarioDetails scen : scenarios) {
                // One scenario with variables is enough: the three rule columns are appended once
                // for the whole file and the loop stops. With three scenarios where only the
                // second has variables, all three are written with the wider column set.
                if (CollectionUtils.isNotEmpty(scen.getVariables())) {
                    // capture current writer columns and add the new ones
                    // that are specific to variable import/export
                    List<ScenarioColumn > cols = new ArrayList<ScenarioColumn >();
                    Collections.addAll(cols, writer.getColumns());  
                    Collections.addAll(cols, 
                            ScenarioColumn.RULE_TYPE,
                            ScenarioColumn.RULE_VALUE,
                            ScenarioColumn.CHANGE_VALUE_CHAR);
                    writer.setColumns(cols.toArray(new ScenarioColumn[cols.size()]));
                    break;
                }
            }
            
            ExportReport results = writer.writeScenarios(scenarios);
            if (results.getBodyException() != null) {
                results.getBodyException().printStackTrace();
            }
            
            if (results.getScenarioExceptions().size() > 0) {
                Exception[] es = new Exception[results.getScenarioExceptions().size()];
                results.getScenarioExceptions().values().toArray(es);
            }

            com.ralnoro.commons.rest.util.Error failure = results.getFailureCause();
            if (failure != null) {
                // a terminal exception
                throw new RestException(failure);
            }

            // The summary is read before the finally block closes the writer.
            return writer.getExportSummary();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception x) {
                }
            }
        }
    }

    private ScenarioWriter createWriter( ImportExportLocationData locationData, CubeDetails cubeMetadata) {
        ScenarioWriter writer;
        String location = locationData.getLocationResolved();
        ServerLocationType type = locationData.getLocationTypeResolved();
        String fileName = locationData.getFileNameWithSuffix();
        
        // The name is trimmed and lower-cased before the suffix checks. An empty name, a name with
        // no dot, or the data set suffix selects the data set writer, so "rates" and
        // "rates.sas7bdat" both get it. "RATES.CSV " selects a CSV writer, and "rates.xlsx" is
        // rejected.
        if (StringUtils.isEmpty(fileName) || fileName.indexOf('.') == -1
                || fileName.trim().toLowerCase().endsWith(ScenarioRepoConstants.SAS_DATASET_FILESUFFIX)) {
            writer = (ScenarioWriter) getApplicationContext().getBean("datasetScenarioWriter");
        }
        else if (fileName.trim().toLowerCase().endsWith(ScenarioRepoConstants.CSV_FILESUFFIX)) {
            // Federal format gets its writer by class instead of by bean name.
            if (locationData.getInputParameters().isFederalFormat()) {
                writer = (ScenarioWriter) getApplicationContext().getBean(CCARScenarioWriter.class);
            }
            else{
                writer = (ScenarioWriter) getApplicationContext().getBean("csvScenarioWriter");
            }
        }
        else{
            throw new LocalizedException("scenario.export.invalid.filetype.error.fmt", new Object[] { fileName });
        }
        
        // Every writer receives the resolved location and type, so locationData must be resolved
        // before this call.
        writer.setLocation(location);
        writer.setLocationType(type);
        writer.setFileName(fileName);
        writer.setCubeMetadata(cubeMetadata);
        writer.setCubeService(getCubeService());
        
        return writer;
    }
    
    /**
     * Builds a log fragment such as "  [A][null]"; a null list, or any error while reading the
     * names, yields " unknown ".
     */
    private String scenNameVerToString(List<ScenarioDetails> scenarios)
    {
        String idsToString = " unknown ";
        if (scenarios != null) {
            try {
                StringBuilder sceninfo = new StringBuilder();
                for (ScenarioDetails scenario : scenarios) {
                    if (scenario == null) {
                        sceninfo.append("[null]");
                        continue;
                    }
                    sceninfo.append("["+scenario.getNameVersion()+"]");
                }

                idsToString =  "  " +sceninfo.toString();
            }
            catch(Exception e2) {}
        }
        return idsToString;
    }   
    
	/**
	 * A null key list gives an empty list. When the number of results differs from the number of
	 * keys, it throws an invalid-input error listing the keys left after removing each returned
	 * scenario's REST id.
	 */
	protected List<ScenarioDetails> getScenariosFromIDs(List<Integer> scenarioRESTKeys) {
	    
	    if (scenarioRESTKeys == null) return new ArrayList<ScenarioDetails>();
	    
	    List<ScenarioDetails> scenarios = this.getScenarioRepoService().getScenarioData(scenarioRESTKeys);

	    if (scenarios.size() != scenarioRESTKeys.size()) {
	        List<Integer> ids = new ArrayList<Integer>();
	        ids.addAll(scenarioRESTKeys);

	        for (ScenarioDetails scenario : scenarios) {
	            if (scenario != null) ids.remove(scenario.getRestId());
	        }

	        String idsStr = Arrays.toString(ids.toArray());
	        throw new LocalizedException(ScenarioErrorCode.INVALID_INPUT, "scenario.export.error.invalidids.fmt",
	                new Object[] { idsStr });
	    }

	    return scenarios;
	}

	/**
	 * Used only in log text; a missing session or user gives an empty string.
	 */
	private String getUserName()
	{
		RiskSession session = RiskSessionHolder.getSession();
	
		if (session == null)
			return "";
	
		RiskUser user = session.getUser();
	
		if (user == null)
			return "";
	
		return user.getName();
	}
	
	/**
	 * Each call builds a new helper, which the caller must close. The method is protected, so a
	 * subclass can override it, and the anonymous subclass only delegates close.
	 */
	protected DirectoryUtil createDirectoryHelper() {
	    SASWorkspaceHandler workspaceHandler = this.getSASWorkspaceHandler();
	    return new DirectoryUtil(workspaceHandler, 
                                this.getConfigurationServiceInterface(),
                                this.getWorkGroupService()) {
            @Override
            public void close() {
                super.close();
            }
        };
	}
}
