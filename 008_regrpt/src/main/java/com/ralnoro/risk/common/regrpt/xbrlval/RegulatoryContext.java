package com.ralnoro.risk.common.regrpt.xbrlval;

import com.ralnoro.risk.common.regrpt.xbrlval.config.XpathQueryProperties;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * This class captures the regulatory context required for validation. <br>
 * It provides information about the context along with details on the different locations.
 *
 */
public class RegulatoryContext {
	/**
	 * Directory for taxonomy files
	 */
	private String taxFileDir;
	private String valFileDir;
	private String regContext;
	private Locale locale;
	private boolean executeDeactivatedValidationsFlag;
	private String metricDictDir;
	private String dimDomDictDir;
	private String moduleHref;
	private String rootFolder;
	private ModuleResourceResolver res; 
	private String masterTabDir;
	public String getRootFolder() {
		return rootFolder;
	}

	/**
	 * Property keys for the validation and taxonomy directories
	 */
	private static final String VAL_DIR_PROP = "validation.files.dir";
	private static final String TAX_DIR_PROP = "taxonomy.files.dir";
	private static final String IRM_VAL_DIR_PROP = "com.ralnoro.solutions.risk.irm.server.valDir";

	private static final String MOD_DIR = "mod";
	private static final String DICT_DIR = "dict";
	private static final String TAB_DIR = "tab";
	private static final String VAL_DIR = "val";
	private static final String DOM_DIR = "dom";
	private static final String DIM_DIR = "dim";
	private static final String MET_DIR = "met";
	
	private static Logger logger = Logger.getLogger(RegulatoryContext.class);

	public static String EN = "en";

	/**
	 * Constructor that will set the property values from a properties file and set the regulatory context
	 * 
	 * @param paramRegContext
	 *            Regulatory Context for this session
	 * @param propertiesFile
	 *            File path and name for properties file
	 * @throws ValidationException
	 *             if there is an error in the context
	 */
	public RegulatoryContext(String paramRegContext, String propertiesFile) throws ValidationException {
		this.regContext = paramRegContext;
		// Properties are read before initContext, so locale is still null here; readProperties
		// falls back to the default locale for its error messages.
		readProperties(propertiesFile);
		initContext();
	}

	/**
	 * Constructor that will read the property values from system properties and set the regulatory context
	 * 
	 * @param paramRegContext
	 *            Regulatory Context for this session
	 * @throws ValidationException
	 */
	public RegulatoryContext(String paramRegContext) throws ValidationException {
		this.regContext = paramRegContext;
		readPropertiesFromSystem();
		initContext();
	}

	/**
	 * sets the metric directory
	 * 
	 * @param dir
	 */
	public void setMetricDictDir(String dir) {
		this.metricDictDir = dir;
	}

	/**
	 * sets the dimension domain directory
	 * 
	 * @param dir
	 */
	public void setDimDomDictDir(String dir) {
		this.dimDomDictDir = dir;
	}

	public boolean checkExecuteDeactivatedValidations() {
		return this.executeDeactivatedValidationsFlag;
	}

	public void executeDeactivatedValidations(boolean execDeactVals) {
		this.executeDeactivatedValidationsFlag = execDeactVals;
	}

	/**
	 * Set the directory where the labels and error definitions are available
	 * 
	 * @param directory
	 */
	public void setValFilesDir(String directory) {
		this.valFileDir = directory;
		// The taxonomy directory is taken as the parent of the validation directory, so calling
		// setTaxonomyMasterDir afterwards overrides it, but calling it before is lost.
		this.taxFileDir = new File(this.valFileDir).getParent();
	}

	/**
	 * Set the top level directory for the taxonomy
	 * 
	 * @param directory
	 */
	public void setTaxonomyMasterDir(String directory) {
		this.taxFileDir = directory;
	}

	/**
	 * @return Return the directory where the module files are located
	 */
	public String getModFileDir() {
		File modDir = new File(this.taxFileDir, MOD_DIR);
		return modDir.getAbsolutePath();
	}

	/**
	 * @return Return the dimension dictionary directory
	 * @throws ValidationException 
	 */
	public String getDimDictDir() throws ValidationException {
		// With both a module href and an extracted root folder set, the dictionary path comes from
		// the configured query relative to that root and the directory overrides are ignored.
		if (this.moduleHref != null && this.rootFolder != null) {
			String relPath = XpathQueryProperties.DIM_PATH.get(this);
			File dictDir = new File(this.rootFolder, relPath);
			return dictDir.getAbsolutePath();
		}

		// Fallback order: the taxonomy "dict" folder, replaced wholly by dimDomDictDir when set;
		// "dim" is then appended to the chosen folder.
		File dictDir = new File(this.taxFileDir, DICT_DIR);

		if (this.dimDomDictDir != null)
			dictDir = new File(this.dimDomDictDir);

		File dimDir = new File(dictDir, DIM_DIR);

		return dimDir.getAbsolutePath();
	}

	/**
	 * @return Return the domain dictionary directory
	 * @throws ValidationException 
	 */
	public String getDomDictDir() throws ValidationException {
		if (this.moduleHref != null && this.rootFolder != null) {
			String relPath = XpathQueryProperties.DOM_PATH.get(this);
			File dictDir = new File(this.rootFolder, relPath);
			return dictDir.getAbsolutePath();
		}
		File dictDir = new File(this.taxFileDir, DICT_DIR);

		if (this.dimDomDictDir != null)
			dictDir = new File(this.dimDomDictDir);

		File domDir = new File(dictDir, DOM_DIR);

		return domDir.getAbsolutePath();
	}

	/**
	 * @return Return the metric dictionary directory
	 * @throws ValidationException 
	 */
	public String getMetDictDir() throws ValidationException {
		if (this.moduleHref != null && this.rootFolder != null) {
			String relPath = XpathQueryProperties.MET_PATH.get(this);
			File dictDir = new File(this.rootFolder, relPath);
			return dictDir.getAbsolutePath();
		}
		

		// Metric lookup has three levels: metricDictDir beats dimDomDictDir, which beats the
		// taxonomy "dict" folder; "met" is appended to the winner.
		File dictDir = new File(this.taxFileDir, DICT_DIR);

		if (this.dimDomDictDir != null)
			dictDir = new File(this.dimDomDictDir);

		if (this.metricDictDir != null)
			dictDir = new File(this.metricDictDir);

		File metDir = new File(dictDir, MET_DIR);

		return metDir.getAbsolutePath();
	}

	/**
	 * @return Return the directory where the tab files can be found
	 */
	public String getTabDir() {
		File dictDir = new File(this.taxFileDir, TAB_DIR);
		return dictDir.getAbsolutePath();
	}

	/**
	 * Initialize the regulatory context with the default locale
	 * 
	 * @throws ValidationException
	 */
	private void initContext() throws ValidationException {
		// Runs after the properties are read, so any locale used while reading them was the
		// default, not one set later by setLocale.
		this.locale = Locale.getDefault();
		logger.debug(String.format("Regulatory Context[%s]", this.regContext));
	}

	/**
	 * Set locale
	 * 
	 * @param locale
	 */
	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	/**
	 * @return the locale
	 */
	public Locale getLocale() {
		return this.locale;
	}

	/**
	 * Returns the directory for xbrl validation files
	 * 
	 * @return Validation directory path
	 * @throws ValidationException 
	 */
	public String getValFilesDir() throws ValidationException {
		if (valFileDir != null)
			return valFileDir;
		
		// The result is cached in valFileDir, so once a module href and root folder yield a path,
		// later changes to them do not change this value.
		valFileDir = getMasterValDir(); //sets the master val path also in masterTabDir
		if(valFileDir != null )
			return valFileDir;
		
		// Not cached: with taxFileDir null this resolves "val" against the working directory.
		File valDir = new File(this.taxFileDir, VAL_DIR);
		return valDir.getAbsolutePath();
	}

	/**
	 * return the regulatory context
	 * 
	 * @return Regulatory Context
	 */
	public String getRegContext() {
		return this.regContext;
	}

	/**
	 * read the validation and taxonomy directory values from system properties
	 * 
	 * @throws ValidationException
	 */
	private void readPropertiesFromSystem() throws ValidationException {
		this.taxFileDir = System.getProperty(TAX_DIR_PROP);
		this.valFileDir = System.getProperty(VAL_DIR_PROP);

		// Fall back to the IRM Validation Directory when VAL_DIR_PROP is not set
		if (this.valFileDir == null) {
			this.valFileDir = System.getProperty(IRM_VAL_DIR_PROP);
		}

		// Example: a validation directory of /tax/val gives /tax as the taxonomy directory when
		// none was given.
		if (this.taxFileDir == null && this.valFileDir != null) {
			this.taxFileDir = new File(this.valFileDir).getParent();
		}
	}

	/**
	 * read the validation and taxonomy directory values from properties file
	 * 
	 * @param propertyFileName
	 *            Location of properties file
	 * @throws ValidationException
	 */
	private void readProperties(String propertyFileName) throws ValidationException {
		File propsFile = new File(propertyFileName);
		// A missing file is not an error; the values then come only from system properties below.
		if (propsFile.exists()) {
			Properties valProperties = new Properties();
			try {
				// default locale will be used to get error message
				BufferedInputStream stream = new BufferedInputStream(new FileInputStream(propsFile));
				valProperties.load(stream);
				stream.close();
			} catch (FileNotFoundException exception) {
				String message = MessageFormat.format(ResourceBundleEnum.PROPERTIES_FILE_NOT_FOUND.getResource(this.locale != null ? this.locale : Locale.getDefault()), propsFile.getPath());
				throw new ValidationException(message);
			} catch (IOException exception) {
				String message = MessageFormat.format(ResourceBundleEnum.PROPERTIES_FILE_NOT_FOUND.getResource(this.locale != null ? this.locale : Locale.getDefault()), propsFile.getPath());
				throw new ValidationException(message);
			}
			// now retrieve the specific properties and assign values
			this.valFileDir = valProperties.getProperty(VAL_DIR_PROP);
			this.taxFileDir = valProperties.getProperty(TAX_DIR_PROP);
		}

		// if values are still blank, try the system properties
		if (this.valFileDir == null) {
			// A taxonomy directory from the file is kept over the system value.
			String fileTaxDir = this.taxFileDir;
			readPropertiesFromSystem();
			if (fileTaxDir != null) {
				this.taxFileDir = fileTaxDir;
			}
		}

		// if the tax file directory is still blank, extract it from the val file
		if (this.taxFileDir == null && valFileDir != null) {
			this.taxFileDir = new File(this.valFileDir).getParent();
		}
	}

	/**
	 * Validates that a taxonomy directory or a taxonomy root folder is set
	 * 
	 * @throws ValidationException
	 */
	public void validate() throws ValidationException {
		// Either a taxonomy directory or an extracted root folder is enough to pass.
		if (this.taxFileDir == null && this.rootFolder == null) {
			throw new ValidationException(ResourceBundleEnum.TAX_DIR_NOT_SET.getResource(this.locale));
		}
	}

	/**
	 * Set the href of the module
	 * 
	 * @param passedModuleHref
	 */
	public void setModuleHref(String passedModuleHref) {
		this.moduleHref = passedModuleHref;
	}

	/**
	 * Set the path of the extracted folder
	 * 
	 * @param passedRootFolder
	 */
	public void setTaxonomyRoot(String passedRootFolder) {
		this.rootFolder = passedRootFolder;

	}
	/**
	 *  
	 * @return Validation Directory
	 * @throws ValidationException
	 */
	public String getMasterValDir() throws ValidationException {
		if (this.moduleHref != null && this.rootFolder != null) {
			// The resolver is created once and kept; later changes to the module href or root
			// folder are not seen by it.
			if(this.res == null){
				res = new ModuleResourceResolver(this);
				res.setModuleHref(this.rootFolder, this.moduleHref);
			}
			File masterModFile = new File(res.getModuleAbsolutePath());
			// The module file is taken to sit two levels below the taxonomy folder that holds
			// "val", e.g. root/mod/x/m.xsd gives root/mod/val.
			File masterTabDirFile = new File(masterModFile.getParentFile().getParentFile(), VAL_DIR);
			// Shares the masterTabDir field with getMasterTabDir, so the field holds whichever of
			// the two ran last.
			masterTabDir = masterTabDirFile.getAbsolutePath();
			return masterTabDir;
		}
		return null;
	}
	/**
	 *  
	 * @return Tab Directory
	 * @throws ValidationException
	 */
	public String getMasterTabDir() throws ValidationException {
		if (this.moduleHref != null && this.rootFolder != null) {
			if(this.res == null){
				res = new ModuleResourceResolver(this);
				res.setModuleHref(this.rootFolder, this.moduleHref);
			}
			File masterModFile = new File(res.getModuleAbsolutePath());
			File masterTabDirFile = new File(masterModFile.getParentFile().getParentFile(), TAB_DIR);
			masterTabDir = masterTabDirFile.getAbsolutePath();
			return masterTabDir;
		}
		return null;
	}
	/**
	 * Gets the absolute path of the module file referenced by the module href
	 * @return the absolute path of the file
	 * @throws ValidationException
	 */
	public String getAbsolutePathForModFile() throws ValidationException{
		if (this.moduleHref != null && this.rootFolder != null) {
			if(this.res == null){
				res = new ModuleResourceResolver(this);
				res.setModuleHref(this.rootFolder, this.moduleHref);
			}
			return res.getModuleAbsolutePath();
		}
		return null;
	}
	public String getResourcePath(String resource) throws ValidationException{
		if(this.moduleHref != null && this.rootFolder != null){
			if(this.res == null){
				res = new ModuleResourceResolver(this);
				res.setModuleHref(this.rootFolder, this.moduleHref);
			}
			return res.getResourcePath(resource);
		}
		return null;
		
	}
}
