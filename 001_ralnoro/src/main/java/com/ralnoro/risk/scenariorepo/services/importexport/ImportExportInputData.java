package com.ralnoro.risk.scenariorepo.services.importexport;

import com.ralnoro.risk.scenariorepo.api.ServerLocationType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility class which captures all input (name / value) pairs for the import / export methods so  
 * so that we may encapsulate these calls in one class easing 
 * the parsing of these properties of analysis by in code. 
 */
public class ImportExportInputData {

	ServerLocationType locationType;  
	Map<String, String> nameValuePairs = new HashMap<String, String>();

	/**
	 * Constructor.  Accepts a map of input property names with all 
	 * associated values (string based).  This object attempts to parse the input value (s) into
	 * its associated types format.  This does not work opposite. 
	 */
	public ImportExportInputData(Map<String, String[]> values) {  
		if (values != null) {

			for (Iterator <String> iter = values.keySet().iterator(); iter.hasNext(); ) {
				String key = iter.next();  
				String[] vals = values.get(key);
				
				// Only the first value of each parameter is kept. Keys whose array or first value
				// is null are left out.
				if (vals != null && vals[0] != null)  //only grab the first value.
					nameValuePairs.put(key, scrubParam(vals[0]));  
			}			
		}
		
		// When present, baseDir replaces any location parameter.
		String baseDir = nameValuePairs.get("baseDir");
		if (!StringUtils.isEmpty(baseDir))
			nameValuePairs.put("location", baseDir);  
		
		// A dataset parameter replaces fileName and gets ".sas7bdat" added when missing. For
		// example, "scen" becomes "scen.sas7bdat".
		String dataSetName = nameValuePairs.get("dataset"); 
		if (!StringUtils.isEmpty(dataSetName)) {
			if (!StringUtils.endsWithIgnoreCase(dataSetName, ".sas7bdat")) 
				dataSetName += ".sas7bdat";
			nameValuePairs.put("fileName", dataSetName);  	
		}
		
		String locationType = nameValuePairs.get("locationType") ;
		// A missing or unparsable location type leaves the field null instead of failing
		// construction.
		try {
			this.locationType = ServerLocationType.fromString(locationType);
		}
		catch(Exception e) {
			this.locationType = null; 
		}
	}
	
	/**
	 * File name
	 */
	public String getFileName() { 
		return getValue("fileName");  
	}
	
	/**
	 * Path, directory or library
	 */
	public String getLocation() { 
		return getValue("location");  
	}
	
	/**
	 * Boolean indicator which denotes if the exported items are to be 
	 * combined into a single record set for each input sub file type.
	 * @return Default (empty or null) or false means the files will be combined.
	 */
	public boolean areExportsCombined() {  
		String val = nameValuePairs.get("separateExports");
		// Only a value Boolean.valueOf reads as true, that is "true" in any case, turns combining
		// off.
		return StringUtils.isEmpty(val) ||  (Boolean.valueOf(val) == false);
	}
	
	/**
	 * Boolean indicator as to whether the file (s) should be written in federal format.
	 * @return True only if the federalFormat value is set to true. 
	 */
	public boolean isFederalFormat() {  
		String val = nameValuePairs.get("federalFormat");
		return StringUtils.isNotEmpty(val) &&  Boolean.valueOf(val);
	}
	
	/**
	 * Location type
	 * @return the parsed location type, or null if none could be parsed
	 */
	public ServerLocationType getLocationType() {
		return locationType; 
	}

	/**
	 * The associated metadata 
	 */
	public String getSwcKey() { 
		return getValue("swcName");  
	}

	/**
	 * Property to lookup within the metadata
	 */
	public String getSwcProperty() { 
		return getValue("swcProperty");  
	}
	
	/**
	 * The sub directory to append to the found property location
	 */
	public String getSwcSubDirectory() { 
		return getValue("subDirectory");  
	}
	
	/**
	 * Group name
	 */
	public String getGroupName() {  
		return getValue("workGroup");  
	}

	/**
	 * Missing keys give "", so these getters never return null.
	 */
	private String getValue(String key) { 
		String value = nameValuePairs.get(key);
		if (value == null)
			return "";
		
		return value;
	}
	
	/**
	 * Method which identifies whether or not a destination directory for the export (s) is available.  
	 * @return True is possible, false if this has not been indicated. 
	 */
	public boolean isDestinationDirectoryProvided() {
		Log log = LogFactory.getLog(getClass());
		ServerLocationType ltype = getLocationType(); 
		
		 //Location type  could be null, but then maybe a SWC service key was used 
		if (ltype == null) {
			if (!StringUtils.isEmpty(getSwcKey()))
				return true;
			
			if (!StringUtils.isEmpty(getLocation()))
				return true;
		}
		
		if (ServerLocationType.SHARED.equals(ltype)) {
			return true;
		}
		else if(log.isDebugEnabled()){
			log.debug(" is location empty? " + (!StringUtils.isAlpha(getLocation())));
		}
		
		return (!StringUtils.isEmpty(getLocation())); 
	}  
	
	private static String scrubParam(String orig) {
	
		//we are going to scrub here.  Since SAS has {vpname} for missing 
		//parameters..   if we have these  return empty here. 
		//the table schema will get the defaults.  

		String value = orig;
		if (StringUtils.isEmpty(value))
			return value;
		
		value = value.trim(); 
		if (value.length() == 0)
			return orig;
		// Only a braced value holding nothing or only digits, such as "{}" or " {12} ", becomes
		// "". Any other value, including "{name}", is returned untrimmed and unchanged.
		boolean isPlaceholder = (value.charAt(0) == '{' && value.charAt(value.length()-1) == '}');
		
		if (!isPlaceholder)
			return orig;
		
		value = value.substring(1, value.length() -1 );
		if (StringUtils.isEmpty(value)) //the value is empty.. so we return.
			return "";
		
		if (StringUtils.isNumeric(value)) 
			return "";
	
		return orig;
		
	}
	
	/**
	 * Prints the parsed location type and every stored pair, including empty values. Any exception
	 * is swallowed and the text built so far is returned.
	 */
	public String toDebugString() {
		
		StringBuilder sb = new StringBuilder(1500);
		
		try {
			sb.append("[orig  ServerLocationType="); 
			sb.append(String.valueOf( getLocationType())); 
			
			String value; 
			for (Iterator<String> iter = nameValuePairs.keySet().iterator(); iter.hasNext();) {
				
				String key = iter.next();
				value = getValue(key);
				sb.append("  " + key + "=" + value); 
			}
			
			sb.append("]"); 
		}
		catch(Exception e) {
			
		}
	     return sb.toString(); 
	     
	}
}
