/*
 * Summary of a data export that reuses the SystemSummary24 fields but fixes the JSON key order and
 * drops description both when reading and when writing.
 */
package com.ralnoro.risk.modimp.services.exportimport.conversion.entities;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonPropertyOrder;

@JsonPropertyOrder({ "name", "sourceMipRelease", "sourceWorkgroup", "sourceServerName", "exportUserId",
		"exportUserName", "exportTimeStamp", "links" })
@JsonIgnoreProperties({"description"})
public class DataExportSummary24 extends SystemSummary24 {
	
    public DataExportSummary24() {
    }

    // Passes the fixed value "1" as the second superclass argument.
    public DataExportSummary24(String name) {
        super(name, "1");
    }
}
