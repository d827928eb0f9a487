package com.ralnoro.risk.common.regrpt.xbrlval;

import com.ralnoro.risk.common.regrpt.xbrlval.config.XpathQueryProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;

/**
 * Validation FileList
 *
 */
public class ValidationFileList {

	/**
	 * Regulatory context for this session
	 */
	private RegulatoryContext context;

	/**
	 * Module for which validation needs to be performed
	 */
	private String module;

	/**
	 * module xsd instance to get the list of files for validation associated with the module
	 */
	private XmlInstance moduleXsdInstance;

	/** file pattern for mod file */
	private static String MOD_FILE_FMT = "%s.xsd";

	/**
	 * Constructor for validation file listing
	 * 
	 * @param paramContext
	 */
	public ValidationFileList(RegulatoryContext paramContext) {
		this.context = paramContext;

	}

	/**
	 * Set the module for validation
	 * 
	 * @param passedModule
	 * @throws ValidationException 
	 */
	public void setModule(String passedModule) throws ValidationException {
		this.module = passedModule;
		setModuleFile();
	}
	private void setModuleFile() throws ValidationException{
		String modFileName = String.format(MOD_FILE_FMT, this.module);
		File modFile =  null;
		// A module href and root folder set on the context take priority over the module name
		// given to setModule.
		String modFileFromContext = context.getAbsolutePathForModFile(); 
		if(modFileFromContext != null){
			modFile = new File(modFileFromContext);
		}
		else{
			modFile =  new File(context.getModFileDir(), modFileName);
		}
		// A missing module file leaves moduleXsdInstance unset, so findFiles then returns an empty
		// list instead of failing.
		if (modFile.exists()){
			this.moduleXsdInstance = new XmlInstance(this.context);
			this.moduleXsdInstance.setFileName(modFile.getAbsolutePath());
		}
	}
	/** Namespace for xlink */
	private final String XLINK_NAMESPACE = "http://www.w3.org/1999/xlink";

	/** Xlink href */
	private final String HREF = "href";
	/**
	 * Get the validation files for the module in the given context
	 * 
	 * @return Set<String> Names of the files to be used for validation
	 * @throws ValidationException
	 */
	private Set<String> getValFilesForModule() throws ValidationException {
		// A set avoids duplicate file names
		Set<String> fileSet = new HashSet<String>();
		try {
			XdmValue fileNameListFromXml = this.moduleXsdInstance.queryXml(XpathQueryProperties.MODULE_FILE_LIST.get(this.context));
			for (XdmItem xdmItem : fileNameListFromXml) {
				File tempFile = new File(((XdmNode) xdmItem).getAttributeValue(new QName(XLINK_NAMESPACE, HREF)));
				// Only the file name of each href is kept, so files with the same name in
				// different folders collapse into one entry.
				fileSet.add(tempFile.getName());
			}
		} catch (SaxonApiException e) {
			throw new ValidationException(e);
		}
		return fileSet;
	}

	/**
	 * Lists the validation files that needs to be processed as part of validation
	 * 
	 * @return List of files. Returns empty list if cannot find the files
	 * @throws ValidationException
	 */
	public List<String> findFiles(String[] prefixList, String suffix) throws ValidationException {
		List<String> filesList = new ArrayList<String>();

		Set<String> fileSet = null;

		 if (this.moduleXsdInstance != null)
			fileSet = getValFilesForModule();
		if (fileSet == null)
			return filesList;
		for (String name : fileSet) {
			if (acceptFile(name, prefixList, suffix))
				filesList.add(name);
		}
		return filesList;
	}

	/**
	 * Pattern for the validation filenames
	 */
	private final String FILE_PATTERN_REGEX = "^%s.*.%s";

	/**
	 * Token to check if it is a label file
	 */
	private final String LAB_TOKEN = "-lab-en";

	/**
	 * 
	 * Token to check if it is an error file
	 */
	private final String ERR_TOKEN = "-err-en";

	/**
	 * Checks if the file is to be included in Validation process
	 * 
	 * @param name
	 *            File Name
	 * @return true if the file is to be considered. Else false
	 */
	private boolean acceptFile(String name, String[] prefixList, String suffix) {
		String regex;
		for(String prefix: prefixList){
			// Prefix and suffix are placed into the regex unescaped, e.g. prefix "v" and suffix
			// "xml" give "^v.*.xml".
			regex = String.format(FILE_PATTERN_REGEX, prefix, suffix);
			// Label and error files match the name pattern too, so they are dropped here by their
			// tokens.
			if (name.matches(regex) && !name.contains(LAB_TOKEN) && !name.contains(ERR_TOKEN))
				return true;
		}
		return false;
	}
}
