package com.ralnoro.stress.rest.services.archive;

/** Integer ID of objects in the archive */
public class Inid {
	/**
	 * Object ids start at 1; 0 and -1 are reserved codes, so new object ids must never be below
	 * this value.
	 */
	public static final int STARTING_OBJECT_INID = 1;
	
	public static final int META_FILE_INID = 0;  // used when file does not represent an object
	
	public static final int GLOBAL_DATA_INID = -1;  // used for global data
	
	/** @return true if the id is >= STARTING_OBJECT_INID.  Otherwise the specified inid is a meta-file or otherwise special code */
	public static boolean isObjectInid(int inid) {
		// True for 1 and above; false for META_FILE_INID, GLOBAL_DATA_INID and any other value
		// below 1.
		return inid >= STARTING_OBJECT_INID;
	}
}
