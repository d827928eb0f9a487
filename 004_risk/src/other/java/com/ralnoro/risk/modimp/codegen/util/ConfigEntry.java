/*
 * Holds one row of the config dataset: a name, a text or numeric value, a value type, and optional
 * library, dataset and directory fields. The constructors either take a raw name and type, or
 * derive both from a ConfigEntryKeys key through name() and getValueType(). The fields are
 * package-private, so ConfigEntityWriter reads them directly when it binds insert parameters.
 */
package com.ralnoro.risk.modimp.codegen.util;

// Transfer/wrapper helper class for one row of the config dataset.
public class ConfigEntry
{
	String name;
	/**
	 * These empty-string defaults hold only when a constructor leaves the field alone.
	 */
	String textValue = "";
	/**
	 * Stays null for text-valued rows, so the numeric column gets no number.
	 */
	Number numericValue = null;
	String valueType = "";
	String libName = "";
	String datasetName = "";
	String dirPath = "";

	public ConfigEntry(String name, String textValue, String valueType) 
	 { 
	   this.name = name;
	   this.textValue = textValue;
	   this.valueType = valueType;
	 }
	

	/**
	 * The text value keeps its empty-string default here.
	 */
	public ConfigEntry(String name, Number numericValue, String valueType) 
	 { 
	   this.name = name;
	   this.numericValue = numericValue;
	   this.valueType = valueType;
	 }
	
	
	/* Constructor options using the keys. */
	public ConfigEntry(ConfigEntryKeys key, String textValue, Number numericValue, String libname, String datasetName, String dirPath)
	 { 
	   // Every argument is copied as given, so null arguments replace the empty-string defaults.
	   this.name = key.name();
	   this.textValue = textValue;
	   this.numericValue = numericValue;
	   this.valueType = key.getValueType();
	   libName = libname;
	   this.datasetName = datasetName;
	   this.dirPath = dirPath;
	 }
	

	public ConfigEntry(ConfigEntryKeys key, String value) {
		this(key.name(), value, key.getValueType());
	}

	public ConfigEntry(ConfigEntryKeys key, Number value) {
		this(key.name(), value, key.getValueType());
	}

	public ConfigEntry(ConfigEntryKeys key, String libName, String datasetName) {
		// For example, libName "mipdata" and datasetName "cfg" give the text value "mipdata.cfg".
		// A null or blank libName gives just "cfg". The two parts are then also stored in their
		// own fields.
		this(key.name(), libName!=null && libName.trim().length()>0 ? libName + '.' + datasetName : datasetName, key.getValueType());
		this.libName = libName;
		this.datasetName = datasetName;
	}
	
	
	  /**
	   * Returns a fixed header for the toString fields, whatever this entry holds.
	   */
	  public String toStringColumns() {
		 return "Name, Text, Numeric, Type, LibName, DatasetName, DirPath";
	  }

	  @Override
	  public String toString()
	   {
		String debugValue =     " name=\"" + name + "\" " +
                                " textValue=\"" + textValue + "\" " +
                                " numericValue=" + numericValue + " " +
								" valueType=\"" + valueType + "\" "+
                                " libname=\"" + libName + "\" " +
                                " datasetname=\"" + datasetName + "\" " +
                                " dirpath=\"" + dirPath + "\" " ;
	    return debugValue;
	  }
	
	
	public String getName()
	 { return name; } 
	
	
	public void setName( String c_name ) {
	  name = c_name;
	  }
	  
	
	public String getTextValue()
	 { return textValue; } 
	
	
	public void setTextValue( String c_textValue ) {
        textValue = c_textValue;
	  } 	

	
	public Number getNumericValue()
	 { return numericValue; } 
	
	public void setNumericValue( Number c_numericValue ) {
      numericValue = c_numericValue;
	  }
	
	public String getValueType()
	 { return valueType; } 
	
	public void setValueType( String c_valueType ) {
       valueType = c_valueType;
	  }
	
	public String getLibName()
	 { return libName; } 
	
	public void setLibName( String c_libName ) {
       libName = c_libName;
	  }

	
	public String getDatasetName()
	 { return datasetName; } 


	public void setDatasetName( String c_datasetName ) {
      datasetName = c_datasetName;
	 }

	public String getDirPath()
	 { return dirPath; } 


	public void setDirPath( String c_dirPath ) {
       dirPath = c_dirPath;
	  }	
 }
