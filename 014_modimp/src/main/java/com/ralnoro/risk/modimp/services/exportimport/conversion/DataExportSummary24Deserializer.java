/*
 * Reads one JSON object into a DataExportSummary24, filling it field by field through the
 * readStringIf and readTimestampIf helpers of the parent class. Where the entity version or export
 * time can appear under two keys, the first key that is present and not JSON null is used. The
 * currentVersion flag given to the constructor picks which spelling of the source release key is
 * read.
 */
package com.ralnoro.risk.modimp.services.exportimport.conversion;

import com.ralnoro.risk.modimp.services.exportimport.conversion.entities.DataExportSummary24;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.ObjectCodec;
import org.codehaus.jackson.map.DeserializationContext;

public class DataExportSummary24Deserializer extends Mip24DataDeserializer<DataExportSummary24> {

   /**
    * Set once in the constructor: true reads "sourceMipRelease" and false reads
    * "sourceMIPRelease"; only the chosen spelling is looked up.
    */
   private boolean		currentVersion;
	
   public DataExportSummary24Deserializer(boolean currentVersion) {
	   this.currentVersion = currentVersion;
   }

   @Override
   public DataExportSummary24 deserialize(JsonParser parser, DeserializationContext ctxt) throws IOException, JsonProcessingException {

       ObjectCodec oc = parser.getCodec();
       JsonNode node = oc.readTree(parser);
       DataExportSummary24 summaryRep = new DataExportSummary24();
       summaryRep.setName(readStringIf(node, DataImportConstants24.NAME_FIELD));
       // "entityVersion" wins over "version"; if both are missing or JSON null, setEntityVersion
       // is not called at all.
       JsonNode checkNode = node.get("entityVersion");
       if (checkNode != null && !checkNode.isNull()) {
    	   summaryRep.setEntityVersion(readStringIf(node, "entityVersion"));
       } else {
    	   checkNode = node.get("version");
    	   if (checkNode != null && !checkNode.isNull()) {
    		   summaryRep.setEntityVersion(readStringIf(node, "version"));
    	   }
       }
       summaryRep.setDescription(readStringIf(node, DataImportConstants24.DESCRIPTION_FIELD));
       // The two keys differ only in the case of "MIP", and JsonNode.get matches keys by exact
       // case, so the flag must match the file's format or the release comes back empty.
       if (this.currentVersion) {
    	   summaryRep.setSourceMipRelease(readStringIf(node, "sourceMipRelease"));
       } else {
    	   summaryRep.setSourceMipRelease(readStringIf(node, "sourceMIPRelease"));
       }
       summaryRep.setSourceWorkgroup(readStringIf(node, "sourceWorkgroup"));
       summaryRep.setSourceServerName(readStringIf(node, "sourceServerName"));
       summaryRep.setExportUserId(readStringIf(node, "exportUserId"));
       summaryRep.setExportUserName(readStringIf(node, "exportUserName"));
       // Same fallback as the version: "exportTimeStamp" is tried first, then
       // "exportDateTimeStamp", and neither present leaves the setter uncalled.
       checkNode = node.get("exportTimeStamp");
       if (checkNode != null && !checkNode.isNull()) {
    	   summaryRep.setExportDateTime(readTimestampIf(node, "exportTimeStamp"));
       } else {
    	   checkNode = node.get("exportDateTimeStamp");
    	   if (checkNode != null && !checkNode.isNull()) {
    		   summaryRep.setExportDateTime(readTimestampIf(node, "exportDateTimeStamp"));
    	   }
       }

       return summaryRep;
   }
}
