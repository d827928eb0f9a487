package com.ralnoro.risk.common.dimensions.options;

public interface RiskDimOutputOptions
{
	// ===================================================
	// Output location constants and functions
	// ===================================================

	/** The code indicating that the output location is unknown and default SAS behavior is used */
	public static final int OUTOPTION_UNKNOWN = 0;

	/** The code indicating that the output location should be the default location on the server */
	public static final int OUTOPTION_DEFAULT_TO_SERVER = 1;

	/** The code indicating that the output location should be in the same library as the input data */
	public static final int OUTOPTION_USE_OUTLIB = 2;

	/** The code indicating that the output location should be in an output subdirectory of the folder containing the input library */
	public static final int OUTOPTION_USE_OUTSUBDIR = 3;

	
	/** The tags used to tag output options in generated SAS code */
	public static final String SLIST_OUT_TAG = "OUT";
	public static final String SLIST_OUTPATHLIB_TAG = "OUTPATHLIB";
	public static final String SLIST_OUTLIB_TAG = "OUTLIB";
	
	// ===================================================
	// Output location property functions
	// ===================================================

	public abstract void setOutputOption(int option);
	public abstract int getOutputOption();
	
	public abstract String getOutputDirectory();
	public abstract void setOutputDirectory(String outDir);
	
	public abstract String getOutputLib();
	public abstract void setOutputLib(String outLib);
	
	
	
}
