package com.ralnoro.risk.modimp.services;

import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.config.ConfigurationResolver;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.risk.modinv.services.MimErrorType;
import com.ralnoro.risk.modinv.services.MimInternalErrorException;
import com.ralnoro.risk.modinv.util.DirectoryHelper;
import com.ralnoro.svcs.streaming.client.TextStreamServiceInterface;
import com.ralnoro.svcs.streaming.client.types.StreamOpenModeType;
import com.ralnoro.svcs.streaming.client.types.TextStreamOpenMode;
import com.ralnoro.svcs.workspace.client.FileServiceInterface;
import com.ralnoro.svcs.workspace.client.FilerefServiceInterface;
import com.ralnoro.svcs.workspace.client.GeneralServiceExceptionHolder;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;
import com.ralnoro.svcs.workspace.client.types.AssignFileref;
import com.ralnoro.svcs.workspace.client.types.DeleteFile;
import com.ralnoro.svcs.workspace.client.types.FullName;
import com.ralnoro.svcs.workspace.client.types.FullNameResponse;
import com.ralnoro.svcs.workspace.client.types.RenameFile;
import com.ralnoro.svcs.workspace.client.types.SASFile;
import com.ralnoro.svcs.workspace.client.types.SplitName;
import com.ralnoro.svcs.workspace.client.types.SplitNameResponse;
import com.ralnoro.svcs.workspace.client.types.TypeCategoriesType;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Resolves input and output directory paths on the SAS workspace server and manages the run output
 * trees; base paths come from application properties, and subdirectories are fixed names.
 */
public class DirectoryServiceHelper {
	
	private static final Logger logger = Logger.getLogger(DirectoryServiceHelper.class);
	
	private static final String DEFAULT_MIP_SVR_CFG_NAME = "Model Imp Pltfrm Srv Cfg";
	/**
	 * The properties that are used to get the values from the application properties
	 * Note - the value is the property name from properties file  
	 */
	private static final String MODIMP_INPUT_BASEDIR = "MODIMP_INPUT_BASEDIR"; //$NON-NLS-1$
	private static final String MODIMP_OUTPUT_BASEDIR = "MODIMP_OUTPUT_BASEDIR"; //$NON-NLS-1$
	
	/* The subdirectories of the parent directories, keyed by directory type */
	private static final Map<DirectoryType,String> DIR_MAP = new HashMap<>();
	
	/* There are two parent directories, the input and output. Everything else in the 
	 * subdirectory map is a child of one of these two parent directories. The properties are used
	 * to get the values for these directories.
	 */
	private static final Map<DirectoryType.ParentDirectoryType, String> PARENT_DIR_PROPERTY_MAP = new HashMap<>();		
	
	static {
		DIR_MAP.put(DirectoryType.INPUT_PORFOLIO, "portfolios");
		DIR_MAP.put(DirectoryType.INPUT_ECONOMIC_DATA, "economics");
		DIR_MAP.put(DirectoryType.CUSTOMER_BASE_ENV, "mimp_env");
		DIR_MAP.put(DirectoryType.SAS_ENV, "mimp_sas");
		DIR_MAP.put(DirectoryType.OUTPUT_RUNS, "run_instances");
		DIR_MAP.put(DirectoryType.SUMMARY_REPORT_CFG, "rpt_config");
				
		PARENT_DIR_PROPERTY_MAP.put(DirectoryType.ParentDirectoryType.INPUT, MODIMP_INPUT_BASEDIR);
		PARENT_DIR_PROPERTY_MAP.put(DirectoryType.ParentDirectoryType.OUTPUT, MODIMP_OUTPUT_BASEDIR);
	}
	
	private static final String OUTPUT_CODE_DIR = "code";
	private static final String OUTPUT_SUMMARY_DIR = "results";
	/**
	 * Same value as OUTPUT_SUMMARY_DIR, so summary and results output share one directory.
	 */
	private static final String OUTPUT_RESULTS_DIR = "results";
	private static final String OUTPUT_LOGS_DIR = "logs";
	private static final String OUTPUT_DATA_DIR = "data";
	private static final String OUTPUT_ENV_DIR = "env";
	private static final String DELETED_FILE_SUFFIX = ".deleted";
	
	private WorkspaceServiceInterface wsi;
	private ConfigurationResolver configurationResolver;
	private RiskSession riskSession;
	
	public DirectoryServiceHelper(WorkspaceServiceInterface wsi, ConfigurationResolver configurationResolver, RiskSession session) {
		this.wsi = wsi;
		this.configurationResolver = configurationResolver;
		this.riskSession = session;
	}
	
	public String getDirPath(DirectoryType dirType) throws Exception {
		String baseDir = getBaseDir(dirType);
		
		String subDir = DIR_MAP.get(dirType);
		return DirectoryHelper.getSubDirsPath(getFileService(), baseDir, new String[] { subDir });
	}
	
	/**
	 * Gets the base parent directory for the directory type passed as the method argument 
	 * @param dirType the directory type
	 * @return the parent directory path
	 * @throws Exception
	 */
	protected String getBaseDir(DirectoryType dirType) throws Exception {
		// Every DirectoryType must map to a parent type listed in PARENT_DIR_PROPERTY_MAP,
		// otherwise a null key is passed to the property lookup.
		String baseDir = getApplicationProperty(PARENT_DIR_PROPERTY_MAP.get(dirType.getParentDirType()));
		return baseDir;
	}
	
	/**
	 * Gets the key used to save the output base directory path to the metadata server.
	 * @return the tag used to save the output directory path to
	 */
	public String getOutputDirMetadataKey() {
		String mapStr = PARENT_DIR_PROPERTY_MAP.get(DirectoryType.ParentDirectoryType.OUTPUT);
		return mapStr;
	}
	
	/*
	 * Reads the property from the application properties. If the application properties cannot be
	 * loaded then the property is fetched from the default software component configuration,
	 * defined by DEFAULT_MIP_SVR_CFG_NAME.
	 */
	private String getApplicationProperty(String key) throws Exception {
		Properties applicationProperties = null;
		try {
			// A NullPointerException from the resolver is taken to mean the application properties
			// are unavailable, and the default component configuration is used instead.
			applicationProperties = configurationResolver.getApplicationProperties(riskSession);
		} catch (NullPointerException e) {
			// The software component name falls back to the default configuration name
			if(key.equals("server.software.component.name")) {
				// The component name cannot come from the default configuration itself, so it is
				// returned directly.
				return DEFAULT_MIP_SVR_CFG_NAME;
			}
			applicationProperties = configurationResolver.getSoftwareComponentProperties(DEFAULT_MIP_SVR_CFG_NAME);
		}
		// Returns null when the key is absent from the properties.
		return applicationProperties.getProperty(key);
	}
	
	public String getSoftwareComponentName() {
		String component = null;
		try {
			component = getApplicationProperty("server.software.component.name");
		} catch (Exception e) {
			// Errors are logged and swallowed, so callers get null instead of an exception.
			Logger.getLogger(this.getClass()).error("Failed to find the server software component." + e.getMessage(), e);
		}
		Logger.getLogger(this.getClass()).debug("Software Component is >" + component + "<");
		return component;
	}
	
	/**
	 * @param runInstName The name of the run instance
	 * @param create whether to create the path in the SAS server or not
	 * @throws Exception 
	 */
	public OutputLocation getOutputDirectories(String runInstName, boolean create) throws Exception {
		
		String baseDirPath = getDirPath(DirectoryType.OUTPUT_RUNS);
		OutputLocationHelper configHelper = new OutputLocationHelper(getWorkspaceServiceInterface());

		OutputLocation config = null;
		if (create) {
			config = configHelper.createOutputLocation(runInstName, baseDirPath, 
							OUTPUT_SUMMARY_DIR, OUTPUT_LOGS_DIR, OUTPUT_RESULTS_DIR, OUTPUT_DATA_DIR, OUTPUT_CODE_DIR, 
							OUTPUT_ENV_DIR, OUTPUT_RESULTS_DIR);
		} else {
			config = configHelper.getOutputLocation(runInstName, baseDirPath, 
							OUTPUT_SUMMARY_DIR, OUTPUT_LOGS_DIR, OUTPUT_RESULTS_DIR, OUTPUT_DATA_DIR, OUTPUT_CODE_DIR, 
							OUTPUT_ENV_DIR, OUTPUT_RESULTS_DIR);
		}
		
		return config;
	}
	
	/**
	 * Return the name of the run directory that includes the ending file path separator
	 * e.g. run_instances/
	 */
	public String getRunDirectoryName() {

		String dirName = DIR_MAP.get(DirectoryType.OUTPUT_RUNS);
		// Default separator used when the server path cannot be resolved.
		char pathSep = '\\';
		
		try {
			FullName fname = new FullName();
			fname.setParentName(getBaseDir(DirectoryType.OUTPUT_RUNS));
			fname.setShortName(dirName);
			FullNameResponse resp = getFileService().fullName(fname);
			String fullPath = resp.getFullPath();
			
			int parentLength = fullPath.length();
			// Assumes the full path ends with the separator followed by dirName. For example, in
			// "/base/run_instances" of length 19, position 19 - 13 - 1 = 5 holds '/'.
			int sepPosition = parentLength - dirName.length() - 1;
			pathSep = fullPath.charAt(sepPosition);
			
		} catch(Exception e) {
			// If this happens, just use the default of \	
		}
		
		return dirName + pathSep;
	}
		
	public void deleteOutputDirectories( String runInstName ) throws Exception {
		FileServiceInterface fileService = getWorkspaceServiceInterface().getFileService();
		OutputLocation outDirs = getOutputDirectories( runInstName, false );
		String outputRootDir = outDirs.getOutputDirPath();
		if ( outputRootDir!=null && fileService.doesFileExist( outputRootDir )) {
			deleteDirectory( outputRootDir, fileService );
		}
	}

	/**
	 * First renames the directory and then deletes the renamed directory
	 * @param directoryPath Directory path to be deleted
	 * @param fileService
	 * @throws Exception 
	 */
	private void deleteDirectory(String directoryPath, FileServiceInterface fileService) throws Exception {
		
		// If the directory doesn't exist, no need to make an effort to delete it.
		if (!fileService.doesFileExist(directoryPath)) {
			return;
		}
		
		// Renaming to "<path>.deleted" first moves the tree out of the run's name, so a partial
		// delete leaves only the .deleted copy behind.
		String renamedPath = getDeletedPath(directoryPath);

		try {
			// Take one step to remove the directory by first renaming it
			RenameFile renameFile = new RenameFile();
			renameFile.setOldPath(directoryPath);
			renameFile.setNewPath(renamedPath);
			fileService.renameFile(renameFile);
		
			// Now remove the .deleted directory.
			deleteDirectoryInternal(renamedPath, fileService);
		} catch (GeneralServiceExceptionHolder e) {
			logger.error(String.format("Failed to rename %s", directoryPath), e);
			throw new MimInternalErrorException(MimErrorType.MODIMP_RENAME_RUN_INSTANCE_FAILED,
					Messages.getString("DirectoryServiceImpl.Error.DeletingRunInstanceFolderFailed.txt")); //$NON-NLS-1$
		}

	}
	
	/**
	 * Delete the directory without reference to any renaming.
	 * 
	 * @param directoryPath Directory path
	 * @param fileService
	 * @throws Exception 
	 */
	protected void deleteDirectoryInternal(String directoryPath, FileServiceInterface fileService)
		throws Exception, FileNotFoundException,
			GeneralServiceExceptionHolder {
		
		List<SASFile> files = DirectoryHelper.getDirectoryContent(fileService, directoryPath);
		
		for (SASFile file : files) {
			if (file.getTypeCategory() == TypeCategoriesType.TYPE_CATEGORY_DIRECTORY) {
				String filePath = DirectoryHelper.getSubDirPath(fileService, directoryPath, file.getFileName());
				// Subdirectories go through deleteDirectory, so each one is itself renamed with
				// the .deleted suffix before its contents are removed.
				deleteDirectory(filePath, fileService);
			} else {
				DeleteFile deleteFile = new DeleteFile();
				String filePath = DirectoryHelper.getSubDirPath(fileService, directoryPath, file.getFileName());
				deleteFile.setPath(filePath);
				fileService.deleteFile(deleteFile);
			}
		}
		
		// Now that the contents of the directory have been deleted, delete
		// the directory itself
		DeleteFile deleteFile = new DeleteFile();
		// Runs last, because the directory must be empty before it can be deleted.
		deleteFile.setPath(directoryPath);
		fileService.deleteFile(deleteFile);
	}
	
	private String getDeletedPath(String directoryPath) {
		return directoryPath + DELETED_FILE_SUFFIX;
	}

	protected FileServiceInterface getFileService() throws Exception {
		FileServiceInterface fileService = getWorkspaceServiceInterface().getFileService();
		return fileService;
	}

	protected WorkspaceServiceInterface getWorkspaceServiceInterface() throws Exception {
		return this.wsi;
	}
	
	/**
	 * Builds the full path with the file service without checking that it exists.
	 */
	protected String getPathNoCheck(String parentDir, String subDir) throws Exception {
		FileServiceInterface fileService = getWorkspaceServiceInterface().getFileService();
		FullName fname = new FullName();
		fname.setParentName(parentDir);
		fname.setShortName(subDir);

		FullNameResponse resp = fileService.fullName(fname);
		String fullPath = resp.getFullPath();
		
		return fullPath;
	}
	
	public void writeToServerFile(String code, String filePath) throws Exception {
		FileServiceInterface fileService = getWorkspaceServiceInterface().getFileService();
		
		boolean doesExist = fileService.doesFileExist(filePath);

		// An existing file is appended to; a new file needs its parent directory to exist, because
		// nothing here creates it.
		if ( !doesExist ) {
			SplitName sn = new SplitName();
			sn.setPath(filePath);
			SplitNameResponse snr = fileService.splitName(sn);

			if (!fileService.doesFileExist(snr.getParentName())) {
				logger.error("Directory path does not exist. Cannot write file. " + filePath);
				throw new FileNotFoundException(snr.getParentName());
			}
		}
		
		AssignFileref assignment = new AssignFileref();
		assignment.setExternalFile(filePath);
		
		FilerefServiceInterface  newFile = null;
		TextStreamServiceInterface textStream = null;
		try {
			newFile  = fileService.assignFileref(assignment);
			// The doesExist value was read before the write, so a file created in between would be
			// overwritten instead of appended.
			StreamOpenModeType mode = doesExist ? StreamOpenModeType.APPEND : StreamOpenModeType.WRITE;
			TextStreamOpenMode tsom = new TextStreamOpenMode();
			tsom.setOpenMode(mode);
			textStream = newFile.openTextStream(tsom);
			textStream.writeCharacters(code);
		} finally {
			// The stream is closed before the fileref, and each failure is only logged so the
			// second cleanup still runs.
			if (textStream != null) {
				try {
					textStream.destroy();
				} catch (Exception w) {
					logger.error("Error in stream destroy for file " + filePath, w);
				}
			}
			if (newFile != null) {
				try {
					newFile.destroy();
				} catch (Exception e) {
					logger.error("Error in File Ref destroy for file " + filePath, e);
				}
			}
		}
	}
		

}
