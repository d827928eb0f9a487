package com.ralnoro.risk.common.dimensions.objs.datasrc;

import com.ralnoro.risk.common.dimensions.objs.RiskDimObject;

/**
 * This interface defines a RiskDimDataSource definition object.
 * 
 */
public interface RiskDimDataSource extends RiskDimObject {

	/**
	 * This method returns the path value of this DataSource object.
	 * 
	 * @return path value as a String object.
	 */
    public String getPath();
	
    /**
     * This method sets the path value for this DataSource object.
     * 
     * @param szPath value for the path as String
     */
    public void setPath( String szPath );
	
    /**
     * This method returns the library name value of this DataSource object.
     * 
     * @return library name value as a String object.
     */
    public String getLibraryName();
	
    /**
     * This method sets the library name value for this DataSource object.
     * 
     * @param szName value for the library name as String
     */
    public void setLibraryName( String szName );
	
    /**
     * This method returns the member name value of this DataSource object.
     * 
     * @return member name value as a String object.
     */
    public String getMemberName();
	
    /**
     * This method sets the member name value for this DataSource object.
     * 
     * @param szName value for the member name as String
     */
    public void setMemberName( String szName );
	
    /**
     * This method returns the data set name value of this DataSource object.
     * 
     * @return data set name value as a String object.
     */
    public String getDataSetName();
	
    /**
     * This method sets the data set name value for this DataSource object.
     * 
     * @param szName value for the data set name as String
     */
    public void setDataSetName( String szName );
}
