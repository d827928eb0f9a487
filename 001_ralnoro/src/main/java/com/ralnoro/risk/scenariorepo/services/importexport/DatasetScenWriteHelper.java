package com.ralnoro.risk.scenariorepo.services.importexport;

import com.ralnoro.risk.scenariorepo.api.ScenarioDetails;
import com.ralnoro.risk.scenariorepo.nls.LocalizedException;
import com.ralnoro.risk.scenariorepo.services.IScenarioRepoService;
import com.ralnoro.risk.scenariorepo.util.SASWorkspaceHandler;
import com.ralnoro.risk.scenariorepo.util.SubmitSASHelper;
import com.ralnoro.svcs.workspace.client.FileServiceInterface;
import com.ralnoro.svcs.workspace.client.types.DeleteFile;
import com.ralnoro.svcs.workspace.client.types.FullName;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Writes scenarios to a dataset by first writing a temporary CSV in WORK and converting it.
 */
public class DatasetScenWriteHelper extends CSVScenWriteHelper
{

    public DatasetScenWriteHelper(IScenarioRepoService scenRepoService,
                                  SASWorkspaceHandler workspaceHandler,
                                  ExportReport targetResults)
    {
        super(scenRepoService, workspaceHandler, targetResults);
    }
    
    /**
     * Returns the libname.
     * @return Libname.
     */
    public String getLibname()
    {
        // An empty location defaults to WORK and is written back to the report so later calls and
        // the result agree.
        String libref = getExportReport().getLocation();
        if (StringUtils.isEmpty(libref)) {
            libref = "WORK";
            getExportReport().setLocation(libref);
        }
        return libref;
    }

    /**
     * Returns the dataset name.
     * @return Dataset name.
     */
    public String getDataset()
    {
        String dsname = getExportReport().getFileName();
        if ( StringUtils.isEmpty(dsname)) {
            // A generated name is stored with the .sas7bdat extension in the report, while the
            // bare name is returned for SAS code.
            dsname = FileUtil.generate();
            getExportReport().setFileName(dsname + ".sas7bdat");
        } else { // remove the extension if it exists
            // Everything from the first dot is removed, e.g. "scen.v2.sas7bdat" becomes "scen".
            int dotIdx = dsname.indexOf('.');
            if (dotIdx != -1) {
                dsname = dsname.substring(0, dotIdx);
            }
        }
        return dsname;
    }
    
    /**
     * Returns the full name of the dataset.
     * @return Full name of the dataset.
     */
    public String getDatasetFullName()
    {
        String libref = getLibname();
        String dsname = getDataset();
        return libref + '.' + dsname;
    }

    /**
     * Writes the specified scenarios to a dataset. 
     * @param scenarios
     */
    @Override
    public void writeScenarios(List<ScenarioDetails> scenarios)
    {
        super.writeScenarios(scenarios);
        // resolve the actual filename of the written dataset.
        resolveResultFileName();
    }
    
    
    @Override
    protected void writeToFile()
    {
    	// need to create and populate a temporary file
        String tmpCSVName = FileUtil.generate();
        tmpCSVName += ".csv";
        // The temporary CSV lives in the WORK directory so the same session can read it during
        // conversion.
        String workpath = getLibPath("WORK");
        final FileServiceInterface fsvc = getFileService();
        String fileAbsolutePath = null;
        try {
            final FullName fn = new FullName();
            fn.setParentName(workpath);
            fn.setShortName(tmpCSVName);
            fileAbsolutePath = fsvc.fullName(fn).getFullPath();
            writeToFile(fileAbsolutePath);
            convertToDataset(fileAbsolutePath);
        } catch (Exception e) {
            getLogger().error("Failed to write dataset. " + e.getMessage(), e);
            throw new LocalizedException("scenario.export.error.table.create.build.fmt",
                                         new Object[]{getDatasetFullName()});
        } finally {
            // remove the temporary csv file. it is no longer needed
            try {
                if (fileAbsolutePath != null
                    && fsvc.doesFileExist(fileAbsolutePath))
                {
                    getLogger().trace("Removing temporary file. " + fileAbsolutePath);
                    DeleteFile deleteFile = new DeleteFile();
                    deleteFile.setPath(fileAbsolutePath);
                    fsvc.deleteFile(deleteFile);
                }
            } catch (Exception ignore) {
            	// errors removing the temporary file are ignored
            }
        }
    }
    
    /**
     * Converts the specified CSV file into the dataset for this input.
     * @param csvFileAbsolutePath
     */
    protected void convertToDataset(String csvFileAbsolutePath)
    {
        // create a converter to create a dataset. This will use the column names based on
        // the column headers from the CSV.
        CSVtoDatasetConverter converter = new CSVtoDatasetConverter(getSASWorkspaceHandler(),
                                                                    csvFileAbsolutePath,
                                                                    getLibname(), // libname
                                                                    getDataset()); // dataset
        converter.convertToDataset();
    }
    
    

    /**
     * Replaces the report file name with the name the file system reports, stripping an extension
     * only when the requested name had none.
     */
    private void resolveResultFileName()
    {
        DirectoryUtil dh = null;
        try {
            ExportReport er = getExportReport();
            dh = new DirectoryUtil(getSASWorkspaceHandler());
            String originalDSName = er.getFileName();
            FullName fn = dh.getFileFullNameInfo(er.getLocation(), 
                    er.getLocationType(), originalDSName);
            String resolvedFileName = fn==null ? "" : fn.getShortName();
            if (!StringUtils.isEmpty(resolvedFileName)) {
                // remove the extension if need be. Same as incoming file
                int origDotIdx = originalDSName.lastIndexOf('.');
                int resolveDotIdx = resolvedFileName.lastIndexOf('.');
                if (origDotIdx == -1 && resolveDotIdx != -1) {
                    resolvedFileName = resolvedFileName.substring(0, resolveDotIdx);
                }
                er.setFileName(resolvedFileName);
            }
        }
        catch (Exception e)
        {
            getLogger().warn("Exception occured resolving filename. error message="
                    + e.getMessage(), e);
        }
        finally
        {
            try {
                // dh may still be null here if DirectoryUtil construction failed; the resulting
                // exception is swallowed with the others.
                dh.close();
            } catch (Exception e) {/* ignore this exception */}
        }
    }


    @Override
    public void open()
    {
        // no-op

    }

    @Override
    public void close()
    {
        // no-op

    }
    
    @Override
    public void writeErrors(ExportReport results)
    {
        super.writeErrors(results);
        // The dataset is kept only when there was no body exception, failure cause or failed
        // scenario.
        if (results.getBodyException()==null
            && results.getFailureCause() == null
            && (results.getFailed()==null || results.getFailed().size()==0)) {
            return;
        }
        try {
            // get rid of the dataset. an error occurred. This does not mean that
            // all records were not written, but some or all of the records were not
            // written as correct.
            String datasetFullName = getDatasetFullName();
            // The drop runs only for a two-level word-character name, so the name cannot change
            // the submitted SQL.
            if (datasetFullName.matches("\\w+\\.\\w+")) {
                SubmitSASHelper sh = new SubmitSASHelper();
                sh.submitSASCode(getSASWorkspaceHandler().getLanguageService(), 
                                 "proc sql; drop table " + datasetFullName + "; run;");
            }
        } catch (Throwable ignore) {
            // this exception is ignored; the original error is kept
        }
    }

    protected String getLibPath(String libname)
    {
        DirectoryUtil dh = null;
        try {
            dh = new DirectoryUtil(getSASWorkspaceHandler());
            return dh.getLibPath(libname);
        } finally {
            try {
                if (dh != null) {
                    dh.close();
                }
            } catch (Exception e) {/* ignore */}
        }
    }
    
    protected FileServiceInterface getFileService()
    {
        return getSASWorkspaceHandler().getFileService();
    }
}
