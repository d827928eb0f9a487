/*
 * Shared constant strings: rel names that identify links, plus a path suffix for batch deletions.
 */
package com.ralnoro.risk.common.rest.links;

/**
 * Internal link relationship constants.
 */
public class LinkConstants
{
	public static final String REL_SELF = "self";
   
	public static final String REL_DELETE = "delete";
	
	public static final String REL_BATCH_DELETE = "batchDelete";
	
	public static final String REL_UPDATE = "update";

   public static final String REL_CREATE = "create";

   public static final String REL_CODE = "code";

   public static final String REL_FILE = "file";
   
   public static final String REL_UP = "up";
   
	/**
	 * Joined straight onto a collection URI to form the batch-delete target.
	 */
	public static final String URI_DELETIONS = "/deletions";
}
