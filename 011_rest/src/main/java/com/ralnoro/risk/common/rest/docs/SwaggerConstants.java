/*
 * Text fragments for building a links section: a header line plus bulleted self, create and
 * batchDelete entries.
 */
package com.ralnoro.risk.common.rest.docs;

public class SwaggerConstants
{
    public static final String LINKS_HEADER = "\n\nLinks:\n";

    public static final String SELF_LINK_ITEM = " \n  * self";

    public static final String CREATE_LINK_ITEM = " \n  * create";

    public static final String BATCH_DELETE_LINK_ITEM = " \n  * batchDelete";
}
