package com.ralnoro.risk.scenariorepo.services.importexport;

import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.RiskUser;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.scenariorepo.api.ScenarioErrorCode;
import com.ralnoro.risk.scenariorepo.api.ServerLocationType;
import com.ralnoro.risk.scenariorepo.nls.LocalizedException;
import com.ralnoro.risk.scenariorepo.services.MetaDataPropertyRetriever;
import com.ralnoro.risk.scenariorepo.services.WorkGroupService;
import com.ralnoro.risk.scenariorepo.services.WorkGroupUserNotFoundException;
import com.ralnoro.risk.scenariorepo.util.SASWorkspaceHandler;
import com.ralnoro.risk.workgroups.api.UserDetails;
import com.ralnoro.risk.workgroups.api.UserDetailsWorkGroup;
import com.ralnoro.risk.workgroups.api.UserSolutionDetails;
import com.ralnoro.svcs.config.client.ConfigurationServiceInterface;
import com.ralnoro.svcs.workspace.client.DataServiceInterface;
import com.ralnoro.svcs.workspace.client.FilePermissionException;
import com.ralnoro.svcs.workspace.client.FileServiceInterface;
import com.ralnoro.svcs.workspace.client.GeneralServiceExceptionHolder;
import com.ralnoro.svcs.workspace.client.IllegalArgumentExceptionHolder;
import com.ralnoro.svcs.workspace.client.LibrefServiceInterface;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;
import com.ralnoro.svcs.workspace.client.types.FileOutputControlType;
import com.ralnoro.svcs.workspace.client.types.FilesInPathType;
import com.ralnoro.svcs.workspace.client.types.FullName;
import com.ralnoro.svcs.workspace.client.types.LevelInfoResponseType;
import com.ralnoro.svcs.workspace.client.types.LevelInfoType;
import com.ralnoro.svcs.workspace.client.types.ListFilesResponse;
import com.ralnoro.svcs.workspace.client.types.SASFile;
import com.ralnoro.svcs.workspace.client.types.UseLibref;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.access.AccessDeniedException;

/**
 * Resolves file and library locations on the SAS workspace server and finds the ported scenarios
 * directory of a user's work group. Which collaborators are set depends on the constructor used;
 * methods that need an absent one fail when called.
 */
public class DirectoryUtil {

	private Log log = LogFactory.getLog(DirectoryUtil.class);

	private SASWorkspaceHandler _workspaceHandler;

	private ConfigurationServiceInterface _configServiceInterface;
	
	private WorkGroupService _workGroupService;
	
	static final String HPRISK12BYTE = "hprisksvrc";
	
	/**
	 * getWorkGroupPortedScenariosPath tries these solution codes in this order and returns the
	 * first whose ported scenarios directory exists, so the order sets precedence.
	 */
	public static final String[] DEFAULT_LOOKUPS = {HPRISK12BYTE, "stresssvrc"};
	/** The folder of a solution that holds the scenarios exported and to import. */
	public static final String PORTED_SCENARIOS_DIR = "ported_scenarios";
	
	static final String SHARED_DIR_META_PROPERTY = "scenario.mgr.shared.data.dir";

	/**
	 * Constructor
	 * @param workspaceHandler A SAS Workspace Handler implementation
	 */
	public DirectoryUtil(SASWorkspaceHandler workspaceHandler) {
		_workspaceHandler = workspaceHandler;
	}
	
	/**
	 * Constructor
	 * @param workspaceHandler A SAS Workspace Handler implementation
	 * @param configService A configuration service instance
	 */
	public DirectoryUtil(SASWorkspaceHandler workspaceHandler,  ConfigurationServiceInterface configService) {
		_workspaceHandler = workspaceHandler;
		_configServiceInterface = configService;
	}

	/**
	 * Constructor.  Initializes all class instance objects with the objects provided.
	 * @param workspaceHandler A SAS Workspace Handler implementation
	 * @param configService A configuration service instance
	 * @param wgs A work group service reference
	 */
	public DirectoryUtil(SASWorkspaceHandler workspaceHandler,  ConfigurationServiceInterface configService,
			WorkGroupService wgs) {
		_workspaceHandler = workspaceHandler;
		_configServiceInterface = configService;
		_workGroupService = wgs;
	}
	
	/**
	 * Explicately removes class instance reference to provided objects.
	 */
	public void close() {
		 // The work group service is kept. After this call, every method that reaches the
		 // workspace handler throws NullPointerException.
		 _configServiceInterface = null;
		 _workspaceHandler = null;
	}

	/**
	 * Method which returns a configuration service instance
	 * @return A configuration service implementation
	 */
	public ConfigurationServiceInterface getConfigurationService() {
		return _configServiceInterface;
	}

	/**
	 * Method which returns the work group service reference
	 * @return A work group service instance
	 */
	public WorkGroupService getWorkGroupService() {
		return _workGroupService;
	}
	
	/**
	 * Method to locate information for a file so as to extract its full path.  
	 * @param location Either library or parent directory
	 * @param locType {@link ServerLocationType}
	 * @param fileName  File name
	 * @return The absolution path to the file
	 * @throws Exception if an error occurs
	 */
	public String getFileAbsolutePath(String location, ServerLocationType locType, String fileName) 
			throws Exception {
		FileServiceInterface fsi = getFileService();
		
		FullName fn = getFileFullNameInfo(location, locType, fileName);

		// An unmatched file gives an empty string here, not null.
		if (fn == null)
			return ""; 

		return fsi.fullName(fn).getFullPath();
	}
	
	/**
	 * Method to locate information for a file so as to extract its full path.  
	 * @param location Either library or parent directory
	 * @param locType {@link ServerLocationType}
	 * @param fileName  File name (short name)
	 * @return The absolute path to the file
	 * @throws Exception If an error occurs
	 */
	public FullName getFileFullNameInfo(String location, ServerLocationType locType, String fileName) 
			throws Exception {
		if (locType == null)
			locType = ServerLocationType.PATH;

		FullName fn = null;  

		// A library location searches each of the library's physical paths. Any other type treats
		// location as a directory.
		if (locType != null && ServerLocationType.LIBNAME.equals(locType)) {
			fn = getFileSystemInfoLibDataset(location, fileName); 
		}
		else {
			String foundFileName =  getFileSystemFileName(location, fileName);
			if (StringUtils.isEmpty(foundFileName))
				return null; 
			 
			fn = new FullName();

			fn.setParentName(location);
			fn.setShortName(foundFileName);
		}
		
		return fn;
	}
	
	/**
	 * Given a file name it will attempt to match the short name the file system uses for 
	 * this file.  This becomes espcially usefull with SAS driven file names that contain
	 * case sensitive or mixed case locations. 
	 * 
	 * @param directoryPath The location of the potential file 
	 * @param origFileName The name of the file
	 * @return The short name for this file if found, otherwise an empty string
	 * @throws Exception if an error occurs
	 */
	public String getFileSystemFileName(String directoryPath, String origFileName) throws Exception {
		String nameOnFileSystem = "";
		
		// An empty regex lists the whole directory. A missing directory gives an empty list, so
		// the result is "".
		ArrayList<SASFile> files = getResourceFileInfo(directoryPath, "");

		boolean origHasSuffix = StringUtils.isNotEmpty(FilenameUtils.getExtension(origFileName));
		SASFile sasfile;  
		
		// The first listed file that matches wins. A file is chosen if its name equals
		// origFileName ignoring case, or, when origFileName has no extension, if it is a DATA file
		// whose base name matches. For example, "Scen" finds "scen.sas7bdat". An earlier base-name
		// match beats a later exact match.
		for (int i = 0; i < files.size(); i++){
			sasfile = files.get(i);
			String fname = sasfile.getFileName(); 
			if (fname.equalsIgnoreCase(origFileName) ) {
				nameOnFileSystem = fname;  
				break;
			}
			else if (!origHasSuffix) {
				if (sasfile.getTypeName().equalsIgnoreCase("DATA") && 
				    FilenameUtils.getBaseName(fname).equalsIgnoreCase(origFileName)) {
					nameOnFileSystem = fname;  
					break;
				}
			}
		} 
		
		return nameOnFileSystem;	
	}
	
	/**
	 * Given a library reference and a data set name this method will return its relative
	 * location on the file system.  This becomes especially usefull if a mixed case file 
	 * is requested without its extension or you want the same file name utilized by the file 
	 * system regardless of how the file was requested.
	 * 
	 * @param libname the library name
	 * @param dsname  the data set name
	 * @return the relative file system location of its containing directory and short name of the file
	 */
	public FullName getFileSystemInfoLibDataset(String libname, String dsname) {
		try {			
			// For a concatenated library, the first path holding the file wins. Errors are logged
			// and turned into null, never thrown.
			String[] paths = getLibPaths(libname);
			for (int k=0; k < paths.length; k++) {
				String foundFileName = getFileSystemFileName(paths[k], dsname);
				if (StringUtils.isEmpty(foundFileName))
					continue;
				FullName fn = new FullName();

				fn.setParentName(paths[k]);
				fn.setShortName(foundFileName);
				
				return fn;
			}
			
			return null;
		}
		catch (Exception e) {
			log.error("Error retrieving file path libname=" + libname + " dsname=" + dsname + "  " + e.getMessage(), e);
			return null; 
		}
	}
	
	/**
	 * Method to retrieve the library directory location.
	 * @param libname
	 * @return The path assigned to the library name
	 */
	public String getLibPath(String libname) {
		// Only the first physical path is used. The result is "" when the library could not be
		// resolved.
		String[] values = getLibPaths(libname);
		if (values!= null && values.length > 0)
			return values[0];
		
		return ""; 
	}
	
	/**
	 * Method to retrieve the library directory locations.
	 * @param libname
	 * @return The paths assigned to the library name
	 */
	public String[] getLibPaths(String libname) {
		// This never returns null or an empty array. Every failure yields a single empty string,
		// so callers may read element 0 without a length check.
		DataServiceInterface dataService = null;
		UseLibref workLibRef = null;
		LibrefServiceInterface librefServForWork = null;
		WorkspaceServiceInterface workspace = getSASWorkspaceHandler().getWorkspace();
		
		try { 
			try {
				dataService  = workspace.getDataService(null);  
			}
			catch (Exception e) { 
				log.warn("Export Scenario Dataset: Could not achieve connection to data service "
						+ "to retrieve path for " + libname + e.getMessage(), e);
				return new String[] { "" };
			}
			
			workLibRef = new UseLibref();
			workLibRef.setLibrefName(libname);
		
			librefServForWork = dataService.useLibref(workLibRef);
			LevelInfoType levelInfoType = new LevelInfoType();

			levelInfoType.setIncludePhysicalName(true);
			levelInfoType.setIncludeInfoPropertyNames(true);
			levelInfoType.setIncludeInfoPropertyValues(true);
			levelInfoType.setIncludeLibraryAttrs(true);
			LevelInfoResponseType levelInfo = librefServForWork.levelInfo(levelInfoType);

			List <String> itemList = levelInfo.getPhysicalName().getItem();
			int size = itemList != null? itemList.size() : 0; 
	
			if (size > 0) {
				String[] values = new String[size];
				values = itemList.toArray(values);
				return values;
			}
		}
		catch(Exception e) {
			log.warn("Export Scenario Dataset:  The path for the " + libname + " library could not be identified.  "
					+ " The file will be written but the path will not be published. " + e.getMessage(), e);
			return new String[] { "" };
		}
		finally {
			// This runs on every exit, including the returns inside the try. When the data service
			// cannot be obtained, no libref exists and nothing is destroyed. Errors from destroy
			// are dropped so they do not replace the result.
			if(workLibRef != null && librefServForWork != null) 
				try {
					librefServForWork.destroy();
				}
				catch(Exception e) {}
		} 
		// Reached when the library reports no physical names.
		log.warn("Export Scenario Dataset:  The path for the " + libname + " library could not be identified.  "
				+ "The file will be written but the path will not be published.");
		
		return new String[] { "" };
	
	}
	
	/**
	 * Retrieve the files located within a specified directory
	 * @param path the directory path to return a file listing for
	 * @param regex A java compltaible regex pattern to apply to filter the file listing
	 * @return a collection of SAS File objects
	 */
	public ArrayList<SASFile> getResourceFileInfo(String path, String regex) {
		// Returns an empty list when the path is null or does not exist. A permission failure on
		// the existence check becomes AccessDeniedException, and listing failures become
		// LocalizedException.
		FileServiceInterface fileService = getFileService();
		ArrayList<SASFile> files = new ArrayList<SASFile>();
	
	        try {
	                if ( path == null || !fileService.doesFileExist(path) ) {
	                        log.trace( "The requested directory file listing could not be retrieved because the path is either empty or the "
	                                + "  directory does not exist.   Path=" + path);
	                        return files;
	                }
	        }
		catch (FilePermissionException fpe) {
	        	log.warn("User=" + getUserName() + " has requested access to path=" + path +
	        			"  . This user does not have the appropriate priveldges to the path and access has been denied.\n" +
	        			fpe.getMessage(), fpe );
	        	LocalizedException le = new LocalizedException(ScenarioErrorCode.UNAUTHORIZED_ACTION,
	        			"importexport.access.denied.directory.error.txt");

	        	throw new AccessDeniedException(le.getLocalizedMessage(), fpe);
	        }
	        
		// The regex must match the whole file name, not a part of it. For example, ".*\\.sas7bdat"
		// keeps "a.sas7bdat". A null or blank regex keeps every entry.
		Pattern filePattern = (regex == null || (regex.trim()).length() == 0 ? null : Pattern.compile(regex)); 
		  
		ArrayList<SASFile> sub = null;
		
		try {
			FilesInPathType listFilesInPath = new FilesInPathType();
			listFilesInPath.setPath(path);
		
			FileOutputControlType controlType = new FileOutputControlType();
			
			controlType.setNames(true);
			controlType.setSizes(true);
			controlType.setTypeCategories(true);
			controlType.setTypeNames(true);
			controlType.setModTimes(true);
			controlType.setEngines(false);
			listFilesInPath.setOutputOptions(controlType);
			
			ListFilesResponse fileResponse = fileService.listFilesInPath(listFilesInPath);
			List<SASFile> list = fileResponse.getFiles();
			
			sub = new ArrayList<SASFile>(list.size()); 
			
			for (int i = 0; i < list.size(); i++){
				SASFile sasFile = list.get(i);
				// Entries without a type name are always dropped, whether or not they match.
				if (!StringUtils.isEmpty(sasFile.getTypeName()) &&
					(filePattern == null || filePattern.matcher(sasFile.getFileName()).matches()) ) 
					sub.add(sasFile);
			}
			
		} catch (GeneralServiceExceptionHolder  e) {
			log.error("An error occured attempting to retrieve the directory listing for path: " + path + ".\n" +
					e.getMessage(), e); 
			throw new LocalizedException("importexport.directory.listing.err.txt");
		}
		catch (IllegalArgumentExceptionHolder  e) {
			log.error("An error occured attempting to retrieve the directory listing for path: " + path + ".\n" +
					e.getMessage(), e); 
			throw new LocalizedException("importexport.directory.listing.err.txt");
		}
		
		return sub;		
	}
		 
	/**
	 * Method which returns the ported scenarios directory of the user's default
	 * or recommended primary work group, to be used for importing and exporting data. 
	 * 
 	 * @return The configured path to be used for import and export of scenarios.
	 */
	public String getSharedDataDirectoryPath() {  
		// A null group selects the default public or recommended primary group. If neither exists,
		// this throws instead of returning "".
		String fullPath = getWorkGroupPortedScenariosPath(null);
		
		if (StringUtils.isEmpty(fullPath)) {
			log.warn("No  shared " +
					"  importexport path was found for the twelve bytes.");
		}
		
		return fullPath;
	}
	
	/**
	 * Method to identify the path for the the common HPRISK installation location.
	 * @param workGroupName A UserDetailsWorkGroup work group  in which the scenario is associated.
	 *        May be null (for global import directory where no user context can be established).
	 * @return The configured path to be used for import and export of scenarios.
	 */	
	public String getWorkGroupPortedScenariosPath(String workGroupName) {
		WorkGroupService workgroupService = getWorkGroupService();
		
		// A blank name is treated as null so the default group is chosen, rather than a match
		// against an empty name.
		if (workGroupName != null && workGroupName.trim().length() == 0)
			workGroupName = null; 
		 
		UserDetailsWorkGroup userGroup = null;
		
		try {
			UserDetails details = workgroupService.getUserDetails();
			if (details == null) 
				throw new WorkGroupUserNotFoundException(new Object[]{getUserName()});
			
			List<UserDetailsWorkGroup> groups = details.getGroups();
			
			// Groups are taken in list order and the first fit wins. Null entries are skipped, and
			// names compare ignoring case.
			for (UserDetailsWorkGroup group : groups) {
				if (group == null)
					continue;
				if (workGroupName == null) { //i.e. if none specified.. look for a primary or preffered. 

					if (group.isDefaultPublicGroup()  || group.isRecommendedPrimaryGroup()) {
						userGroup = group;
						break;
					}
					
				}
				else if (group.getName().equalsIgnoreCase(workGroupName)) {
					userGroup = group;
					break;
				}
			}
			 
			if (userGroup == null ) 
				throw new LocalizedException("importexport.workgroups.notfound.fmt", new Object[]{workGroupName});
		}
		catch (LocalizedException le) {
			throw le; 
		}
		catch (Exception e) { //an issue exists with the work groups.. so we bubble this up and use the same error message.
			throw new LocalizedException("importexport.workgroups.notfound.fmt", new Object[]{workGroupName});		
		}
		
		// From here, a group without solutions or a missing file service gives "" instead of an
		// exception.
		List<UserSolutionDetails> solutions = userGroup.getSolutions();
		if (solutions == null || solutions.size() == 0) {
			log.error("User " + getUserName() + " has requested information for " + workGroupName +
				  ". This workgroup exists however there are no solutions " +
				  " registered with the work group.  No data path will be returned.");
			return "";
		}
		
		FileServiceInterface fileService = getFileService();	
		if (fileService == null) {
			log.error("The user " + getUserName() + " does not have access to the file system. " +
					"No import/export directory can be located."); 
			return ""; 
		}		
		
		try {			
			String absolutePath; 
			// If two solutions share a code, the later one replaces the earlier.
			Map<String, UserSolutionDetails> detailsLookup = new HashMap<String, UserSolutionDetails>();   
			for (UserSolutionDetails details : solutions) {
				detailsLookup.put(details.getTwelveByte(), details); 
			}
			
			UserSolutionDetails solution;  
			for (String twelveByte : DirectoryUtil.DEFAULT_LOOKUPS) {
				solution = detailsLookup.get(twelveByte);
				if (solution != null) {
					String location = solution.getLocation();
					// Solutions with a blank location, or whose location has no ported_scenarios
					// entry, are skipped. The full path is built by the file service from location
					// plus PORTED_SCENARIOS_DIR.
					if (location != null && location.trim().length() != 0) {
						FullName fn = new FullName(); 
						fn.setParentName(location);
						fn.setShortName(PORTED_SCENARIOS_DIR);
						
						absolutePath = fileService.fullName(fn).getFullPath();
						if (fileService.doesFileExist(absolutePath)) {
							return absolutePath; 
						}
					}
				}
			}
		}
		catch (Exception e) {
			log.error("There was an error finding the solution data for " + workGroupName + " "
					+ e.getMessage(), e);
			throw new LocalizedException("importexport.workgroups.notfound.fmt", new Object[]{workGroupName});	
		}

		log.debug("No work group was found for the import/export for group " + workGroupName);
		
		return "";  
	}

	/**
	 * Retrieves a location path configured via the metadata for a context and property provided.
	 * The returned path will be optionally appended with the subdirectory value provided.  
	 * 
	 * @param swcKey Key associated to the metadata object
	 * @param swcProperty Name of the property who's value is sought
	 * @param subDir Optional sub directory to append to the value found (if found at all)
	 * @return  The path for the property name (including the sub directory) or an empty string.
	 * @throws LocalizedException If a SAS Metadata server error occurs
	 */
	public String getSWCPath(String swcKey, String swcProperty, String subDir)  {
		// Returns "" when the key or property is empty, or when the property has no value. A
		// RemoteException from the metadata lookup becomes LocalizedException.
		if (StringUtils.isEmpty(swcKey) ||  StringUtils.isEmpty(swcProperty))
			return "";
		
		MetaDataPropertyRetriever mdpr = new  MetaDataPropertyRetriever(getConfigurationService());
		Properties props = null;
		try {
			props = mdpr.getSWCProperties(swcKey);
		}
		catch(RemoteException re) {
			throw new LocalizedException("metadata.lookup.error.txt", re);
		}
		
		if (props == null || props.size() == 0)
			return ""; 
		
		String path = props.getProperty(swcProperty);  //could verify path exists here.. but not required. 
		
		if (StringUtils.isEmpty(path))
			return "";
		
		path = path.trim();

		if (StringUtils.isEmpty(subDir))
			return path; 
		
		subDir = subDir.trim();
		
		//Remember the value returned from the property may not have a trailing directory slash or a leading one on the subdir.
		char delim = (path.charAt(0) == '/') ? '/' : '\\';  
		char lastPathChar = path.charAt(path.length()-1); 
		char subDirPathStart = subDir.charAt(0);
		
		if (lastPathChar == delim && subDirPathStart != delim) {
			path = path + subDir;
		}
		else if( lastPathChar != delim && subDirPathStart == delim){
			path = path + subDir;
		}	
		else if( lastPathChar == delim && subDirPathStart == delim){
			path = path + (subDir.length() > 0 ? subDir.substring(1) : "");
		}
	    else { 
	    	path = path + delim + subDir;
		} 
	
		return path; 
	}
	
	
	/**
	 * Method to retrieve the current authenticated user name.
	 * @return a userName or empty string if the information could not be identified
	 */
	public String getUserName() {
		// Returns "" rather than null when no session or user is bound, so the result can go into
		// log messages.
		RiskSession session = RiskSessionHolder.getSession(); 
		if (session == null)
			return "";
		
		RiskUser user = session.getUser();
		if (user == null)
			return "";
		
		return user.getName();
	}

	/**
	 * Each call asks the workspace handler again; nothing is cached here.
	 */
	protected FileServiceInterface getFileService() {
		return getSASWorkspaceHandler().getFileService();
	}

	protected SASWorkspaceHandler getSASWorkspaceHandler() {
		return _workspaceHandler;
	}

}
