/*
 * Builds SAS libname statements for a fixed set of libraries and can submit them to the current
 * SAS session. It checks each directory through the workspace file service and collects the paths
 * into ConfigEntry objects. Shared path prefixes are rewritten in place into %let macro variables,
 * so the libname lines point at macro references instead of literal roots.
 * generateLibrefCodeAndSetup drives the work: it validates the paths, builds the entries, runs
 * updatePathsWithMacro, emits the libname lines, then submits the code and records it. The same
 * StringBuilder collects the %let lines first and the libname lines after them, so each macro is
 * defined before it is used.
 */
package com.ralnoro.risk.modimp.codegen.generators;

import com.ralnoro.risk.modimp.codegen.CodeGenContext;
import com.ralnoro.risk.modimp.codegen.CodeGenErrorType;
import com.ralnoro.risk.modimp.codegen.CodeGenSteps;
import com.ralnoro.risk.modimp.codegen.util.CodeGenLibrefs;
import com.ralnoro.risk.modimp.codegen.util.ConfigEntry;
import com.ralnoro.risk.modimp.codegen.util.ConfigEntryKeys;
import com.ralnoro.risk.modimp.codegen.util.SASSubmitException;
import com.ralnoro.risk.modimp.codegen.util.SubmitSASHelper;
import com.ralnoro.risk.modimp.services.DirectoryService;
import com.ralnoro.risk.modimp.services.DirectoryType;
import com.ralnoro.risk.modimp.services.OutputLocation;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.svcs.workspace.client.FilePermissionException;
import com.ralnoro.svcs.workspace.client.FileServiceInterface;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;
import com.ralnoro.svcs.workspace.client.types.SplitName;
import com.ralnoro.svcs.workspace.client.types.SplitNameResponse;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Service that generates librefs codes and submit to SAS.
 *
 */
public class LibrefsGenerator extends CodeGenBaseHelper
{

   /**
    * Name of the macro for the parent of the output directory; an empty value skips both the root
    * step and the output-directory step, because the output value is built from the root.
    */
   private String macroRootVar = "MI_ROOT";
   /**
    * Name of the macro for the parent of the SAS environment directory; an empty value skips only
    * that final step.
    */
   private String macroInputDirVar = "MI_INPUT_DATA"; 
   /**
    * Name of the macro for the output directory, written relative to the root macro.
    */
   private String macroOutputDirVar = "MI_RUN_INSTANCE";
   
    /**
     * Logger
     */
   private Logger log = Logger.getLogger(this.getClass());

    /**
     * Constructs a generator with the specified code generation context.
     *
     * @param cgContext CodeGenContext
     * @param isDebugOn boolean
     */
    public LibrefsGenerator(CodeGenContext cgContext, boolean isDebugOn)
    {
        super(cgContext, isDebugOn);
    }

    /**
     * Generate the librefs and submit to SAS
     *
     * @param outputDirs OutputLocation
     * @param librefs CodeGenLibrefs
     * @param submitToCurrentSession if true submit code to sas session
     */
    public String generateLibrefCodeAndSetup(OutputLocation outputDirs, CodeGenLibrefs librefs, boolean submitToCurrentSession)
    {
        // The code is returned whatever happens, so after an exception the caller gets whatever
        // lines were built before the failure.
        StringBuilder code = new StringBuilder(1000);
        try
        {
            DirectoryService directoryService = getCodeGenContext().getDirectoryService();
            String outputDirLibname = librefs.getOutputLibname();
            String outputDataLibname = librefs.getGeneratedDataLibname();
            String outputEnvLibname = librefs.getEnvLibname();
            String outputResultsLibname = librefs.getResultsLibname();
            String outputLogLibname = librefs.getLogLibname();
            String inputPortLibname = librefs.getPortfolioDataLibname();
            String inputEconLibname = librefs.getEconomicDataLibname();
            String summaryReportCftLibname = librefs.getsummaryReportCfgLibname();

            FileServiceInterface fs = getFileService();

            writeInfoMsgUserLog(CodeGenSteps.cgLibrefBundle.getMessage(), null);
         
            // Each path is checked before any code is built, but a failed check only writes to the
            // user log, and the library is still emitted.
            String outputPath = outputDirs.getOutputDirPath();
            validateLib(fs, outputDirLibname, outputPath);
            String outputEnvPath = outputDirs.getOutputEnvDirPath();
            validateLib(fs, outputEnvLibname, outputEnvPath);
            String outputDataPath = outputDirs.getOutputDataDirPath();
            validateLib(fs, outputDataLibname, outputDataPath);
            String inputEconPath = directoryService.getDirPath(DirectoryType.INPUT_ECONOMIC_DATA);
            validateLib(fs, inputEconLibname, inputEconPath);
            String inputPortPath = directoryService.getDirPath(DirectoryType.INPUT_PORFOLIO);
            validateLib(fs, inputPortLibname, inputPortPath);
            String resultsPath = outputDirs.getOutputResultsDirPath();
            validateLib(fs, outputResultsLibname, resultsPath);
            String logPath = outputDirs.getOutputLogDirPath();
            validateLib(fs, outputLogLibname, logPath);
            String reportCfgPath = directoryService.getDirPath(DirectoryType.SUMMARY_REPORT_CFG);
            validateLib(fs, summaryReportCftLibname, reportCfgPath);
            
            // The two environment libraries take their paths straight from the directory service
            // and are not checked by validateLib.
            String base_env_path = directoryService.getDirPath(DirectoryType.CUSTOMER_BASE_ENV);
            String sas_env_path = directoryService.getDirPath(DirectoryType.SAS_ENV);
            
            // Hosts matching this name use the "_lax" variants of the environment paths
            String hostName = getCodeGenContext().getWorkspaceServiceInterface().getUtilitiesService().getHostDNSName().toUpperCase();
            // The host name was upper-cased just above, so this is a case-insensitive substring
            // test; on a match both environment paths get the same suffix.
            if (hostName.contains("HOST01.EXAMPLE"))
            {
            	base_env_path = base_env_path + "_lax";
            	sas_env_path = sas_env_path + "_lax";
            }
               
            // Each array element is later changed in place by replacePathWithVar, and the array
            // order is the order of the libname lines.
            ConfigEntry[] librefsValues = new ConfigEntry[] { 
            		 new ConfigEntry(ConfigEntryKeys.LIB_MIMP_BASE_ENV, "mimp_env", null, "mimp_env", "", base_env_path)
            		,new ConfigEntry(ConfigEntryKeys.LIB_MIMP_SAS_ENV, "mimp_sas", null, "mimp_sas", "", sas_env_path)
                    , new ConfigEntry(ConfigEntryKeys.LIB_OUTPUT_DIR, outputDirLibname, null, outputDirLibname, "", outputPath)
                    , new ConfigEntry(ConfigEntryKeys.LIB_OUTPUT_DATA, outputDataLibname, null, outputDataLibname, "", outputDataPath)
                    , new ConfigEntry(ConfigEntryKeys.LIB_PORTFOLIO, inputPortLibname, null, inputPortLibname, "", inputPortPath)
                    , new ConfigEntry(ConfigEntryKeys.LIB_ECON_ORIG, inputEconLibname, null, inputEconLibname, "" , inputEconPath)
                    , new ConfigEntry(ConfigEntryKeys.LIB_OUTPUT_RESULTS, outputResultsLibname, null, outputResultsLibname, "" , resultsPath)
                    , new ConfigEntry(ConfigEntryKeys.LIB_OUTPUT_LOG, outputLogLibname, null, outputLogLibname, "" , logPath)
                    , new ConfigEntry(ConfigEntryKeys.LIB_OUTPUT_ENV, outputEnvLibname, null, outputEnvLibname, "" , outputEnvPath)
                    , new ConfigEntry(ConfigEntryKeys.LIB_SUMMARY_REPORT_CFG, summaryReportCftLibname, null, summaryReportCftLibname, "" , reportCfgPath)
            };
            
            // This must run before the loop below, because it rewrites the dirPath of each entry
            // that the loop reads.
            updatePathsWithMacro(librefsValues, code);
                       
            String librefFmt = "libname %s %s;  \n";
            for (int i = 0; i < librefsValues.length; i++)
            {
                ConfigEntry values = librefsValues[i];
                // The match is on the libname, so any entry that shares the log library's name
                // also gets FILELOCKWAIT=4.
                if (values.getLibName().equals(outputLogLibname))
                {
                    code.append(String.format("libname %s %s FILELOCKWAIT=4;  \n", values.getLibName(), quote(values.getDirPath())));
                }
                else
                {
                    code.append(String.format(librefFmt, values.getLibName(), quote(values.getDirPath())));
                }
            }
            
            // When the flag is false, the code is only returned and recorded, not run.
            if (submitToCurrentSession) 
               submitSASCode(code.toString());
            
            // Records the entries after the macro rewrite, so the summary shows macro-based paths.
            recordConfigDataSummary(CodeGenSteps.cgConfigLibrefs.getMessage(), librefsValues);

        }
        catch (Exception e)
        {
            // Every failure, including a SAS submit error, ends here and is not rethrown.
            writeErrorMsgUserLog(CodeGenErrorType.librefBundleCreate, null, e, null);
            log.error("Libref create failed.  " + e.getMessage());	
        }
        return code.toString();
    }
    
    /**
     * Adds up to three %let lines to code and rewrites matching entry paths in place. It returns
     * early, with nothing written, if there is no output-directory entry or its path is empty.
     */
    protected void updatePathsWithMacro(ConfigEntry[] librefsValues, StringBuilder code) throws Exception
    {
        // The lookups below use ConfigEntryKeys names, so they find an entry only when getName
        // returns that name; if two entries share a name, the later one wins.
        Map<String,ConfigEntry> entries = new HashMap<String,ConfigEntry>();
        for (int i = 0; i < librefsValues.length; i ++)
        {
            entries.put(librefsValues[i].getName(), librefsValues[i]);
        }
            
        // The output entry is removed only from this map, not from the array, so it is still
        // rewritten like the other entries.
        ConfigEntry outputDir = entries.remove(ConfigEntryKeys.LIB_OUTPUT_DIR.name());
        if (outputDir == null)
        {
        	return;
        }

        String outputDirPath = outputDir.getDirPath();
        if (isEmpty(outputDirPath))
        {
        	return;
        }

        // Replace the output dir value with the root / instance output var
        String newOutputDirPath = "";
        String rootMacroVar = getMacroRootVar();
        if ( ! isEmpty(rootMacroVar))
        {
        	// For example, if the file service reports /srv/runs as the parent of /srv/runs/Run_7,
        	// MI_ROOT becomes /srv/runs and the output path becomes &MI_ROOT/Run_7.
        	String rootPath = getParentPath(outputDirPath);
            if ( ! isEmpty(rootPath))
            {
            	code.append('%' + String.format("let %s = %s ;\n", rootMacroVar, rootPath));
            	replacePathWithVar(rootMacroVar, rootPath, librefsValues);
            	// This is derived from the original literal path, because replacePathWithVar has
            	// already changed the entry's own dirPath.
            	newOutputDirPath = '&' + rootMacroVar + outputDirPath.substring(rootPath.length());
            }
        }
        
        // %let MI_RUN_INSTANCE = &MI_ROOT./InstanceData/Run_0023 ;
        String outMacorVar = getMacroOutputDirVar();
        // The output macro's value starts with the root reference, so only entries already
        // rewritten to start with that reference are matched next.
        if ( ! isEmpty(outMacorVar) && ! isEmpty(newOutputDirPath))
        {
        	code.append('%' + String.format("let %s = %s ;\n", outMacorVar, newOutputDirPath));
        	replacePathWithVar(outMacorVar, newOutputDirPath, librefsValues);
        }
        
        // The input step is independent of the two output steps and runs even when they were
        // skipped.
        String inMacroVar = getMacroInputDirVar();
        if (isEmpty(inMacroVar))
        {
        	return;
        }
        // %let MI_INPUT_DATA = <parent of the SAS env dir> ;
        ConfigEntry envDir = entries.get(ConfigEntryKeys.LIB_MIMP_SAS_ENV.name());
        // This reads the SAS env entry after the root rewrite, so its path may already begin with
        // the root macro reference.
        if (envDir == null)
        {
        	return;
        }
        
        String envPath = envDir.getDirPath();
        if (isEmpty(envPath))
        {
        	return;
        }
        
        // The parent of a path that starts with a macro reference is passed to the file service as
        // plain text.
        String dataPath = getParentPath(envPath);
        if (isEmpty(dataPath))
        {
        	return;
        }
        
     	// Writing %let before replacing keeps the literal path in the definition and the macro
     	// reference in the entries.
     	code.append('%' + String.format("let %s = %s ;\n", inMacroVar, dataPath));
    	replacePathWithVar(inMacroVar, dataPath, librefsValues);
    }
   
    /**
     * Replaces a leading path with a macro reference in every entry. For example, with MI_ROOT and
     * /srv/runs, /srv/runs becomes &MI_ROOT and /srv/runs/x becomes &MI_ROOT/x.
     */
    protected void replacePathWithVar(String macroVar, String path, ConfigEntry[] librefsValues)
    {
        if (isEmpty(macroVar))
        	return;
        
        if (isEmpty(path))
        	return;
        
        if (librefsValues == null || librefsValues.length == 0)
        	return;
        
        // A name given with or without a leading ampersand gives the same reference.
        macroVar = macroVar.trim();
        if (macroVar.charAt(0) != '&')
            macroVar = '&' + macroVar;

        for (int i = 0 ; i < librefsValues.length; i ++)
        {
            ConfigEntry values = librefsValues[i];
            String libpath = values.getDirPath();
            if (isEmpty(libpath))
            	continue;

            // The test is a plain string prefix test, not one based on path segments.
            if (libpath.startsWith(path))
            {
            	if (libpath.length() == path.length())
            		libpath = macroVar;
                else
                	libpath = macroVar + libpath.substring(path.length());
            }
            
            // Entries that do not match are written back with their path unchanged.
            values.setDirPath(libpath);   
        }
    }
    
    /**
     * An empty input gives an empty result, which tells callers to skip the macro step; otherwise
     * the parent comes from the workspace file service's splitName.
     */
    protected String getParentPath(String path) throws Exception
    {
    	if (isEmpty(path)) 
    		return "";
    	
    	FileServiceInterface fileService = getFileService();
    	SplitName splitName = new SplitName();
    	splitName.setPath(path);

    	SplitNameResponse parts = fileService.splitName(splitName);
    	return parts.getParentName();
    }
    
    /**
     * Validate the lib exists and is readable
     * @param fileService the IRM file system service.
     * @param libname the name of the library
     * @param serverPath the library value
     * @return boolean
     */
    protected boolean validateLib(FileServiceInterface fileService, String libname, String serverPath)
    {
        // This starts true, so if the permission check throws, the result is decided by the steps
        // that follow.
        boolean fileExists = true;

        if (isEmpty(libname))
        {
            writeErrorMsgUserLog(CodeGenErrorType.librefCreateFailed, null, null, libname, serverPath);
            return false;
        }

        if (isEmpty(serverPath))
        {
        	String.format(Messages.getString(CodeGenErrorType.librefNoPath.getKey()), libname);
            writeErrorMsgUserLog(CodeGenErrorType.librefNoPath, null, null,  libname);
            return false;
        }
      
        // Only a permission error is caught here; any other exception from doesFileExist goes up
        // to the caller.
        try
        {
            fileExists = fileService.doesFileExist(serverPath);
        }
        catch (FilePermissionException pe)
        {
            log.error("Libref path permissions refused. " + pe.getMessage(), pe);
            writeErrorMsgUserLog(CodeGenErrorType.librefNoPermission, null, pe, libname);
        }

        if (!fileExists)
        {
        	String.format(Messages.getString(CodeGenErrorType.librefDirDoesNotExist.getKey()), libname, serverPath);
            writeErrorMsgUserLog(CodeGenErrorType.librefDirDoesNotExist, null, null,  libname, serverPath);
            log.error("Libref " + libname + " dir does not exist. " + serverPath);
            return false;
        }
        
        return true;
    }

    /**
     * Submit the libname code to SAS
     *
     * @param code String
     * @throws SASSubmitException
     */   
    protected void submitSASCode(String code) throws SASSubmitException
    {
        // The helper runs the code and then copies the SAS log into the user log.
        WorkspaceServiceInterface workspace = getCodeGenContext().getWorkspaceServiceInterface();

        SubmitSASHelper sh = new SubmitSASHelper(workspace, code);
        try
        {
            // Any submit failure is thrown only after the finally block has tried to write the
            // logs.
            sh.submitSASCode();
        }
        finally
        {
            // A failure while writing the logs is swallowed, so it cannot hide the submit
            // exception.
            try
            {
                sh.writeLogs(getCGUserLog());
            }
            catch (Exception e)
            {
                // trying to write out log if this fails then ignore.
            }
        }
    }

	public String getMacroInputDirVar()
	{
		return macroInputDirVar;
	}

	public void setMacroInputDirVar(String macroInputDirVar)
	{
		this.macroInputDirVar = macroInputDirVar;
	}

	public String getMacroRootVar()
	{
		return macroRootVar;
	}

	public void setMacroRootVar(String macroRootVar)
	{
		this.macroRootVar = macroRootVar;
	}

	public String getMacroOutputDirVar()
	{
		return macroOutputDirVar;
	}

	public void setMacroOutputDirVar(String macroOutputDirVar)
	{
		this.macroOutputDirVar = macroOutputDirVar;
	}
	
	/**
	 * The file service is fetched again on each call rather than stored in a field.
	 */
	protected FileServiceInterface getFileService() throws Exception
	{
		return getCodeGenContext().getWorkspaceServiceInterface().getFileService();
	}

}
