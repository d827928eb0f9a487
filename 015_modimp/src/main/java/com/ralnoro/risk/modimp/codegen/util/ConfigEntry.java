package com.ralnoro.risk.modimp.codegen.util;

/**
 * PURPOSE: This is an instance of a keyValue pair that is recorded as
 *  part of a job/run definition/description. 
 * 
 * See the ConfigEntryKeys class for all permissible keys and their associated
 * value type (i.e. the label for the context in which the entry is used). 
 * 
 * USAGE: Used to record a collection of specific runtime artifacts
 * to be used by operational reporting, to be durable beyond the output directory.
 * 
 */
public class ConfigEntry {
	
	/**
	 * The name is from the enumeration {@link ConfigEntryKeys}
	 */
	String name;
	
	/**
	 * Text fields default to empty strings, so unset columns are written as empty values, not as
	 * nulls.
	 */
	String textValue = "";
	
	/**
	 * Stays null unless a numeric constructor or setter sets it; it is then bound as a missing
	 * number.
	 */
	Number numericValue = null;

	String valueType = "";
	
	String libName = "";

	String datasetName = "";
	
	String dirPath = "";
	String modelingSystemName = "";
	String modelingSystemVersion = "";

	/**
	 * Constructor to record a name, a text value and a value type.
	 * @param name
	 * @param textValue
	 * @param valueType
	 */
	public ConfigEntry(String name, String textValue, String valueType) {
	
		// The name is stored as given; only the key-based constructors ensure it matches an enum
		// constant.
		this.name = name;
		this.textValue = textValue;
		this.valueType = valueType;
	}
	

	/**
	 * Constructor for recording a numeric value instead of a text field
	 * @param name
	 * @param numericValue
	 * @param valueType
	 */
	public ConfigEntry(String name, Number numericValue, String valueType) {

		this.name = name;
		this.numericValue = numericValue;
		this.valueType = valueType;
	}
	

	/**
	 * Constructor to record a value together with its library/dataset/directory information.
	 * The difference between path, libname and dataset fields is if the rowkey 
	 * value is resolved to a path (dirPath), a libref (libname) or a libref/dataset (libname+datasetName)
	 * @param key
	 * @param textValue
	 * @param numericValue
	 * @param libname
	 * @param datasetName
	 * @param dirPath
	 */
	public ConfigEntry(ConfigEntryKeys key, String textValue, Number numericValue, String libname, String datasetName, String dirPath) {
		
		// Unlike the other constructors, this one passes libname, datasetName and dirPath straight
		// through, so they may be null.
		this.name = key.name();
		this.textValue = textValue;
		this.numericValue = numericValue;
		// The value type always comes from the key, keeping the name and its category consistent.
		this.valueType = key.getValueType();
		this.libName = libname;
		this.datasetName = datasetName;
		this.dirPath = dirPath;
		
	}

	/**
	 * Constructor for recording a textvalue in the ConfigEntry utilizing 
	 * common inference and logic across the passed in value types.  
	 * @param key
	 * @param textValue
	 */
	public ConfigEntry(ConfigEntryKeys key, String textValue) {
		
		// Name and value type both come from the key; the other fields keep their empty defaults.
		this(key.name(), textValue, key.getValueType());

	}
	
	/**
	 * Constructor for recording a numeric value in the ConfigEntry utilizing 
	 * common inference and logic across the passed in value types.  
	 * @param key
	 * @param numericValue
	 */
	public ConfigEntry(ConfigEntryKeys key, Number numericValue) {

		this(key.name(), numericValue, key.getValueType());
		
	}
	
	
	/**
	 * Constructor for a fully resolved libName/Dataset name.  The text value is set to libName.datasetName
	 * @param key
	 * @param libName
	 * @param datasetName
	 */
	public ConfigEntry(ConfigEntryKeys key, String libName, String datasetName) {
		
		//Set the string value as a concatenated dataset identifier
		this(key.name(), (datasetName != null && datasetName.trim().length()>0) ? 
				( (libName!=null && libName.trim().length()>0) ? libName + '.' + datasetName : datasetName) : "",
				 key.getValueType());

		// The raw arguments are kept as given, untrimmed, even when the text value ignored them.
		this.libName = libName;
		this.datasetName = datasetName;
	}
	
	/**
	 * Constructor to record a key, a text value and the modeling system name and version
	 * @param key
	 * @param textValue
	 * @param modelingSystemName
	 * @param modelingSystemVersion
	 */
	public ConfigEntry(ConfigEntryKeys key, String textValue, String modelingSystemName, String modelingSystemVersion ) {
		
		this(key.name(), textValue, key.getValueType());
		
		// Only this constructor sets the modeling system fields; all other entries write them as
		// empty strings.
		this.modelingSystemName = modelingSystemName;
		this.modelingSystemVersion = modelingSystemVersion;
		
	}
	
	/**
	 * The column names of the dataset to write these entries into
	 * @return
	 */
	public String toStringColumns() {
		
		// These are display labels, not the table column names used by the insert.
		return "Name, Text, Numeric, Type, LibName, DatasetName, DirPath, modelingSystemName, modelingSystemVersion";
		
	}
	
	/**
	 * The output formatted values to set the dataset corresponding to the column name headers
	 * @return
	 */
	@Override
	public String toString() {
		// Null fields print as "null" here, so this output is for debugging only.
		final String debugValue = " name="+
				 "\"" + name + "\" " + 
				" textValue=\"" + textValue + "\" " + 
				" numericValue=" + numericValue + " " + 
				" valueType=\"" + valueType +"\" " + 
				" libname=\"" +  libName + "\" " + 
				" datasetname=\"" + datasetName + "\" " + 
				" dirpath=\"" + dirPath + "\" " + 
				"modelingSystemName=\"" + modelingSystemName + "\" " + 
				"modelingSystemVersion=\"" + modelingSystemVersion + "\" " ;

		return debugValue;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param c_name the name to set
	 */
	public void setName(String c_name) {
		this.name = c_name;
	}

	/**
	 * @return the textValue
	 */
	public String getTextValue() {
		return textValue;
	}

	/**
	 * @param c_textValue the textValue to set
	 */
	public void setTextValue(String c_textValue) {
		this.textValue = c_textValue;
	}

	/**
	 * @return the numericValue
	 */
	public Number getNumericValue() {
		return numericValue;
	}

	/**
	 * @param c_numericValue the numericValue to set
	 */
	public void setNumericValue(Number c_numericValue) {
		this.numericValue = c_numericValue;
	}

	
	/**
	 * @return the valueType
	 */
	public String getValueType() {
		return valueType;
	}

	/**
	 * @param c_valueType the valueType to set
	 */
	public void setValueType(String c_valueType) {
		this.valueType = c_valueType;
	}


	/**
	 * @return the libName
	 */
	public String getLibName() {
		return libName;
	}


	/**
	 * @param c_libName the libName to set
	 */
	public void setLibName(String c_libName) {
		this.libName = c_libName;
	}


	/**
	 * @return the datasetName
	 */
	public String getDatasetName() {
		return datasetName;
	}


	/**
	 * @param c_datasetName the datasetName to set
	 */
	public void setDatasetName(String c_datasetName) {
		this.datasetName = c_datasetName;
	}


	/**
	 * @return the dirPath
	 */
	public String getDirPath() {
		return dirPath;
	}


	/**
	 * @param c_dirPath the dirPath to set
	 */
	public void setDirPath(String c_dirPath) {
		this.dirPath = c_dirPath;
	}
	
	
	public String getModelingSystemName() {
		return this.modelingSystemName;
	}

	public void setModelingSystemName(String modelingSystemName) {
		this.modelingSystemName = modelingSystemName;
	}

	
	public String getModelingSystemVersion() {
		return this.modelingSystemVersion;
	}

	public void setModelingSystemVersion(String modelingSystemVersion) {
		this.modelingSystemVersion = modelingSystemVersion;
	}
	
}
