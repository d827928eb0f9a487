/*
 * Finds the localized error-message and label XML files that belong to one validation file, and
 * reads messages and labels from them with configured XPath queries. setValFileName must be called
 * first. It sets up the two XmlInstance objects, and each is created only if its file exists, in
 * the requested language or else in English. getErrorLabel queries one href. getErrorLabelMap
 * reads all entries and merges messages and labels by the key that follows a separator token.
 */
package com.ralnoro.risk.common.regrpt.xbrlval;

import com.ralnoro.risk.common.regrpt.xbrlval.config.XpathQueryProperties;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;

/**
 * A class with Utility methods used by Validation Service
 *
 */
public class ErrorsLabelsXpathQueryHelper {
	/**
	 * These stay null until setValFileName finds the matching file. A later call that finds no
	 * file leaves any earlier instance in place.
	 */
	private XmlInstance errorFileInstance;
	private XmlInstance labelFileInstance;
	private RegulatoryContext context;
	
	public ErrorsLabelsXpathQueryHelper(RegulatoryContext paramContext) {
		context = paramContext;		
	}
	
	private final String LABEL_FILE_NAME_FMT = "%s-lab-%s.xml";
	private final String ERROR_FILE_NAME_FMT = "%s-err-%s.xml";
	private final String FILE_EXT_DELIM = ".xml";
	/**
	 * Separates the text of a query result into [message or label, key]. For example, "Bad
	 * value__VALSERVICE_TOKEN__V1" gives ["Bad value","V1"].
	 */
	private final String VAL_TOK = "__VALSERVICE_TOKEN__";
	
	/**
	 * Set the validation file name and initialise the XMLInstance object to query.
	 * 
	 * @param fileName validation xml file name. It has to end with ".xml" at the time of setting it.
	 * 
	 */
	public void setValFileName(String fileName) throws ValidationException {
		// For example, "checks.xml" gives base name "checks", and the files looked for are
		// "checks-err-<lang>.xml" and "checks-lab-<lang>.xml".
		String fileNameWithoutExtn = getFileNameWithoutExtn(fileName);
		String errorFileName = String.format(ERROR_FILE_NAME_FMT, fileNameWithoutExtn, context.getLocale().getLanguage()); 
		String labelFileName = String.format(LABEL_FILE_NAME_FMT, fileNameWithoutExtn, context.getLocale().getLanguage());
		// The directory is looked up from the localized error file name. The label file is assumed
		// to be in the same directory, and the validation files directory is used when no resource
		// path is found.
		String fileDir = context.getResourcePath(errorFileName);
        if ( fileDir == null) {
            fileDir = context.getValFilesDir();
        }

        if (fileDir == null) {
        	throw new ValidationException(ResourceBundleEnum.MISSING_ERR_DIR.getResource(context));
        }

        // Each file falls back to English on its own, so the errors can be localized while the
        // labels are in English.
        if (!(new File(fileDir, errorFileName).exists())) {
			errorFileName = String.format(ERROR_FILE_NAME_FMT, fileNameWithoutExtn, RegulatoryContext.EN); 
		}
		
		if (!(new File(fileDir, labelFileName).exists())) {
			labelFileName = String.format(LABEL_FILE_NAME_FMT, fileNameWithoutExtn, RegulatoryContext.EN);
		}

		if (new File(fileDir, errorFileName).exists()) {
			errorFileInstance = new XmlInstance(context);
			errorFileInstance.setFileName(fileDir, errorFileName); 
		}
		
		if (new File(fileDir, labelFileName).exists()) {
			labelFileInstance = new XmlInstance(context);
			labelFileInstance.setFileName(fileDir, labelFileName); 
		}
	}

	private String getFileNameWithoutExtn(String fileName) {
		// Pattern.quote makes ".xml" match literally. Everything before its first occurrence is
		// kept, and a name without ".xml" is returned whole.
		String[] fileTok = fileName.split(Pattern.quote(FILE_EXT_DELIM));
		return fileTok[0];
	}

    /**
     * Get error Label from Xml based on the xpath query.
     * @param href value inserted into the error and label xpath queries
     * @return (Short)Error & label(Long error message) based on href
     * @throws ValidationException if the xpath query fails
     */
    public ErrorLabel getErrorLabel(String href) throws ValidationException {
    	ErrorLabel errorLabel = new ErrorLabel(context);
        try {
        	if (errorFileInstance != null) {
        		// The href is formatted into the configured query. If several nodes match, the
        		// last one sets the message, and the same rule applies to the label below.
        		XdmValue errorFromXml = errorFileInstance.queryXml(String.format(XpathQueryProperties.VAL_ERROR_XPATH_FORMAT.get(context), href));
        		for (XdmItem xdmItem : errorFromXml) {
        			errorLabel.setErrorMessage(((XdmNode) xdmItem).getStringValue());
        		}
        	}
        	
        	if (labelFileInstance != null) {
        		XdmValue labelFromXml = labelFileInstance.queryXml(String.format(XpathQueryProperties.VAL_LABEL_XPATH_FORMAT.get(context), href));
        		for (XdmItem xdmItem : labelFromXml) {
        			errorLabel.setLabel(((XdmNode) xdmItem).getStringValue());
        		}
        	}
        	return errorLabel;
		} catch (SaxonApiException e) {
			throw new ValidationException(e);
		}
    }

    public Map<String, ErrorLabel> getErrorLabelMap() throws ValidationException {
		Map<String, ErrorLabel> errorLabelMap = new HashMap<String, ErrorLabel>();
        try {
        	if (errorFileInstance != null) {
        		// Errors are read first and create the map entries. Labels then attach to the
        		// entry with the same key, or create an entry holding only a label. A repeated key
        		// among the errors replaces the earlier entry.
        		XdmValue errorFromXml = errorFileInstance.queryXml(XpathQueryProperties.ALL_ERRORS.get(context));
        		for (XdmItem xdmItem : errorFromXml) {
        			ErrorLabel errorLabel = new ErrorLabel(context);
        			String[] labelArr = getErrorLabelArray(xdmItem.getStringValue());
        			if (labelArr[0] != null) {
        				errorLabel.setErrorMessage(labelArr[0]);
        			}
        			if (labelArr[1] != null) {
	        			errorLabelMap.put(labelArr[1], errorLabel);
        			}
        		}
        	}
        	
        	if (labelFileInstance != null) {
        		XdmValue labelFromXml = labelFileInstance.queryXml(XpathQueryProperties.ALL_LABELS.get(context));
        		for (XdmItem xdmItem : labelFromXml) {
        			String[] labelArr = getErrorLabelArray(xdmItem.getStringValue());
        			ErrorLabel errorLabel = errorLabelMap.get(labelArr[1]);
				if (errorLabel == null) {
					errorLabel = new ErrorLabel(context);
					errorLabelMap.put(labelArr[1], errorLabel);
				}

				if (labelArr[0] != null) {
					errorLabel.setLabel(labelArr[0]);
				}
        		}
        	}
        	return errorLabelMap;
		} catch (SaxonApiException e) {
			throw new ValidationException(e);
		}
	}

	private String[] getErrorLabelArray(String errorString) {
		// String.split takes a regular expression, but the token has only letters and underscores,
		// so it matches literally.
		String[] labelArr = errorString.split(VAL_TOK);
		return labelArr;
	}
}
