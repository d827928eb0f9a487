package com.ralnoro.risk.scenariorepo.services.importexport;

import com.ralnoro.risk.scenariorepo.api.ScenarioErrorCode;
import com.ralnoro.risk.scenariorepo.nls.LocalizedException;
import com.ralnoro.risk.scenariorepo.services.IScenarioRepoService;
import com.ralnoro.risk.scenariorepo.util.SASWorkspaceHandler;
import com.ralnoro.svcs.workspace.client.DataServiceInterface;
import com.ralnoro.svcs.workspace.client.FilePermissionException;
import com.ralnoro.svcs.workspace.client.FileServiceInterface;
import com.ralnoro.svcs.workspace.client.GeneralServiceExceptionHolder;
import com.ralnoro.svcs.workspace.client.types.AssignLibrefType;
import com.ralnoro.svcs.workspace.client.types.DeassignLibrefType;
import com.ralnoro.svcs.workspace.client.types.MakeDirectory;
import com.ralnoro.svcs.workspace.client.types.SplitName;
import com.ralnoro.svcs.workspace.client.types.SplitNameResponse;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class represents the logic implementation for creating a scenario
 * dataset export to a libref based remote location. This class is generally used when 
 * writing to a location other than an external file space location. There are generally
 * 2 types of locations. External file space and SAS Server locations.  External file space
 * locations follow the URI syntax: e.g. es://iom.exe:vflib/unit.  These types of locations are 
 * handled by another implementation of {@link com.ralnoro.risk.scenariorepo.services.importexport.ScenarioWriterHelper}
 * {@link com.ralnoro.risk.scenariorepo.services.importexport.DatasetScenWriteHelper}
 * SAS Server locations are handled by this class
 * 
 */ 
public class DatasetScenWritePathHelper extends  DatasetScenWriteHelper {

    
    public DatasetScenWritePathHelper( IScenarioRepoService scenRepoService
            		, SASWorkspaceHandler workspaceHandler
            		, ExportReport targetReport) 
    {
        
    	super(scenRepoService, workspaceHandler, targetReport);
	}
	
    private Log log = LogFactory.getLog(DatasetScenWritePathHelper.class);
    
    private static final String LIBNAME_DEFAULT = "SCENEXP";
    
    private String _tmpLibname = null;
    private String _tmpDSname = null;
    private boolean _assignedLibref = false;
    
    @Override
    public void open() {
        // The libref must be assigned before super.open(), since the parent writes through
        // getLibname().
        assignLibref();
        super.open();
    }

    @Override
    public void close() {
        try {
            // Deassign failures are ignored so that super.close() always runs.
            deassignLibref();
        } catch( Exception e) {
            //swallow
        }
        super.close();
    }
    
    
    /**
     * The temp libref is a generated libref
     */
    @Override
    public String getLibname() {
        return _tmpLibname;
    }
    
    /**
     * The dataset name that was generated
     */
    @Override
    public String getDataset() {
        
        // The name is computed once and cached. Later calls return the same value even if the
        // report's file name changes.
        if (!StringUtils.isEmpty(_tmpDSname)) {
            return _tmpDSname;
        }

        String filename = getExportReport().getFileName(); 
        if (StringUtils.isEmpty(filename)) {
            // With no file name, a generated name is used, and the report is given the matching
            // .sas7bdat file name.
            _tmpDSname = FileUtil.generate();
            getExportReport().setFileName(_tmpDSname + ".sas7bdat");
        } else {
            //parse off the filename suffix in the report
            filename = filename.trim();
            int suffixEnd = filename.lastIndexOf('.');
            
            if (suffixEnd == -1) {
                _tmpDSname = filename;
                getExportReport().setFileName(filename + ".sas7bdat");
            } else {
                // Everything after the last dot is treated as a suffix. For "rates.v2.sas7bdat"
                // the dataset is "rates.v2", and the report name is left as is.
                _tmpDSname = filename.substring(0, suffixEnd);
            }
        }
        return _tmpDSname;
    }
    

    protected String getIdString() {
        return getExportReport().getLocation() +  " " +  getExportReport().getFileName();
    }

    /*
     * Libref Helper method - Assigns a temporary libref for this to the path for this dataset writer 
     */
    private void assignLibref() {
        
        ExportReport exportReport = getExportReport();
        String path = exportReport.getLocation();
        _tmpLibname = getUniqueLibname();
        
        FileServiceInterface fileService;
        //Check to ensure that the destination directory exists
        boolean directoryExists = false;
        
        try {
            fileService = getFileService();
        } catch( LocalizedException failure) {
            log.error("Dataset Scenario Export: Failed to establish connection to data service, the export libref could not be assigned to path = " + path + ". Failure=" + failure.getMessage(),  failure);    
            throw failure;
        }
            
        try {
            // A WORK libref skips the existence check on the path. getUniqueLibname only ever
            // yields names built from the default, so this holds only if that changes.
            directoryExists = _tmpLibname.equals("WORK")
                    || fileService.doesFileExist(path);
        } catch (FilePermissionException e) {            
            // user does not have permissions to the  requested dir.
            log.error("Dataset Scenario Export: The user does not have permissions to the  requested a directory exists for path= " + path + " " + e.getMessage(),            
                    e);
            throw new LocalizedException(ScenarioErrorCode.UNAUTHORIZED_ACTION, "importexport.access.denied.directory.error.txt");
        }

        //Create the directory for this export
        if (!directoryExists) {              
            log.trace("Dataset Scenario Export: Write path does not exist, creating... " + path);                                                                 

            try {
                // need a SplitNameResponse for make directory, not a String,
                // so split the input path:
                SplitName split = new SplitName();
                split.setPath(path);
                // makeDirectory needs the parent and short name separately, so the path is split
                // by the file service first. Only the last path level is created.
                SplitNameResponse snr = fileService.splitName(split);

                MakeDirectory md = new MakeDirectory();
                md.setDirectoryName(snr.getShortName());
                md.setParentDirectory(snr.getParentName());

                fileService.makeDirectory(md);                
            } catch (GeneralServiceExceptionHolder failure) {
                log.error("Export Dataset: Failed to create export path " + path + 
                        " failure:" + failure.getMessage() + " " + failure.getExceptionType(),  failure);
                // Directory-creation failures are surfaced as a localized error carrying the path.
                throw new LocalizedException(ScenarioErrorCode.UNSPECIFIED, "scenario.export.error.directory.create.fmt",  new Object[]{path});
            }

        }
        
        DataServiceInterface dataService = getDataService();
     
        AssignLibrefType assignLibref = new AssignLibrefType();
        assignLibref.setLibrefName(_tmpLibname);
        assignLibref.setPath(path);

        try {
            log.trace("Dataset Scenario Export: Assigning libref " + _tmpLibname + " path=" + path);                                                    
            dataService.assignLibref(assignLibref);
            
            // Set only after a successful assign, so close() deassigns only what open() actually
            // created.
            _assignedLibref = true;
        } catch (GeneralServiceExceptionHolder assignFailure) {
            log.error("Dataset Scenario Export: A libref could not be assigned to the path " + path + " failure " + assignFailure.getMessage(), assignFailure);
            throw new LocalizedException(ScenarioErrorCode.UNSPECIFIED, "scenario.export.error.tmplibref.create.fmt", new Object[] {path});
        }        
        
    }

    /**
     * Deassigns a libref assigned within this session
     */
    private void deassignLibref() {
        String libname = getLibname();
        
        // WORK and SASUSER are left assigned. The flag check below also keeps a libref that this
        // helper never assigned from being cleared.
        if (libname.toUpperCase().equals("WORK")) {
            return;
        }

        if (libname.toUpperCase().equals("SASUSER")) {
            return;
        }

        if (!_assignedLibref) {
            return;
        }
        
        DataServiceInterface dataService = null;
        try {
            dataService = getSASWorkspaceHandler().getDataService();
        } catch (Exception gseh) {
            log.error("Dataset Scenario Export: The data service retrieval for the workspace failed.  Could not deassign export libref " +  libname + " failure=" + gseh.getMessage(), gseh);
            return;
        }
        
        DeassignLibrefType deassignLibref = new DeassignLibrefType();
        deassignLibref.setLibrefName(libname);
        try {
            dataService.deassignLibref(deassignLibref);
        } catch (Exception e) {
            // unlikely, swallow it
        }
    }
   
    /**
     * Generate a unique libname within this session that does not conflict
     * with an existing libref.
     */
    private String getUniqueLibname() {
        String tmpName = LIBNAME_DEFAULT;
        
        try {
            DataServiceInterface dataService = getDataService();                    
            
            List<String> libNamesFromService = null;
            try {
                libNamesFromService = dataService.listLibrefs();
            } catch (Exception e) {
                log.debug("Export Scenario Dataset: Could not retrieve librefs from data service. " +  e.getMessage(), e);                                                    
                // A failed or empty libref listing falls back to the default name, which may
                // already be assigned.
                return LIBNAME_DEFAULT;
            }
            
            if (libNamesFromService == null || libNamesFromService.size() == 0) {
                return LIBNAME_DEFAULT;
            }
            
            List<String> librefNames = new ArrayList<String>();
            for(int i = 0; i < libNamesFromService.size(); i++) {
                 // Existing librefs are upper-cased so that the contains check is case-insensitive
                 // against the upper-case default.
                 librefNames.add(libNamesFromService.get(i).toUpperCase());
            }
            
           
            
            //try to generate a unique LIBNAME to use
            int idx=0;                        
            int defaultLibLen = LIBNAME_DEFAULT.length();
            
            //The libref length max is 8 characters 
            while(   librefNames.contains(tmpName)  && idx < 99999) {  //check the 5 digit limit                
                String suffix = idx + "";
                // Keeps the name within the 8-character libref limit by trimming the prefix as the
                // suffix grows. With the 7-character default, suffix "0" needs no trim
                // ("SCENEXP0"), but "10" gives overage 1 and the name "SCENEX10".
                int overage = suffix.length() + defaultLibLen - 8; //shorten the prefix when the suffix would exceed the max length
                String prefix = LIBNAME_DEFAULT; 
                if (overage > 0) {
                    prefix = LIBNAME_DEFAULT.substring(0, defaultLibLen-overage);                                        
                }
                
                tmpName = prefix + suffix ;
                idx++;
            }
        } catch (Exception e) {
            //default to LIBNAME as a last resort.
            log.trace("Could not find a unique libref to assign the export path. Defaulting to " 
                    + LIBNAME_DEFAULT + " " + e.getMessage(), e);
        }
        if (StringUtils.isEmpty(tmpName)) {
            tmpName = LIBNAME_DEFAULT;
        }
        
        return tmpName;
    }
    
    protected DataServiceInterface getDataService() {
        return getSASWorkspaceHandler().getDataService();
    }

}
