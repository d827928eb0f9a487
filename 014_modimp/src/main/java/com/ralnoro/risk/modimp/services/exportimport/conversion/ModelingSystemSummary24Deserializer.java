/*
 * Builds a modeling-system summary from JSON while accepting older key spellings. The whole object
 * is first read into a tree, so alternate keys can be probed before any value is read. Plain
 * fields go through the base class's read helpers, keyed by the constants declared here. The
 * constructor flag picks which spelling of the source release key is read, and the nested content
 * summary is handed back to the parser's object mapper for typed binding.
 */
package com.ralnoro.risk.modimp.services.exportimport.conversion;

import com.ralnoro.risk.modimp.services.exportimport.conversion.entities.ModelingSystemContentSummary24;
import com.ralnoro.risk.modimp.services.exportimport.conversion.entities.ModelingSystemSummary24;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.ObjectCodec;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.type.TypeReference;

public class ModelingSystemSummary24Deserializer extends Mip24DataDeserializer<ModelingSystemSummary24> {
	public static final String NAME = "name";
	public static final String ENTITY_VERSION = "entityVersion";
	public static final String VERSION = "version";
	public static final String DESCRIPTION = "description";
	public static final String DEVELOPED_BY_ORG = "developedByOrganization";
	public static final String SOURCE_MIP_RELEASE = "sourceMipRelease";
	public static final String PACKAGE_TYPE = "packageType";
	public static final String SOURCE_WORKGROUP = "sourceWorkgroup";
	public static final String SOURCE_SERVER_NAME = "sourceServerName";
	public static final String EXPORT_USER_ID = "exportUserId";
	public static final String EXPORT_USER_NAME = "exportUserName";
	public static final String EXPORT_TIMESTAMP = "exportTimeStamp";
	public static final String EXPORT_DATE_TIMESTAMP = "exportDateTimeStamp";
	public static final String LOADED = "loaded";
	public static final String LINKS = "links";
	public static final String CONTENT_SUMMARY = "contentSummary";
	/**
	 * Differs from SOURCE_MIP_RELEASE only in letter case and is read instead of it when the flag
	 * is false.
	 */
	public static final String OLD_SOURCE_MIP_RELEASE = "sourceMIPRelease";

	/**
	 * Fixed at construction: true reads sourceMipRelease, false reads sourceMIPRelease.
	 */
	private boolean currentVersion;

	public ModelingSystemSummary24Deserializer(boolean currentVersion) {
		this.currentVersion = currentVersion;
	}

	@Override
	public ModelingSystemSummary24 deserialize(JsonParser parser, DeserializationContext ctxt)
			throws IOException, JsonProcessingException {

		ObjectCodec oc = parser.getCodec();
		JsonNode node = oc.readTree(parser);

		ModelingSystemSummary24 modelingSystemSummary24 = new ModelingSystemSummary24();

		modelingSystemSummary24.setName(readStringIf(node, NAME));

		// entityVersion wins when present and not JSON null; otherwise version is tried, and if
		// both are missing or null the entity version stays unset. For example, {"version":"3"}
		// takes its value from version, while {"entityVersion":"2","version":"3"} ignores version.
		JsonNode checkNode = node.get(ENTITY_VERSION);
		if ((checkNode != null) && !checkNode.isNull()) {
			modelingSystemSummary24.setEntityVersion(readStringIf(node, ENTITY_VERSION));
		} else {
			checkNode = node.get(VERSION);
			if ((checkNode != null) && !checkNode.isNull()) {
				modelingSystemSummary24.setEntityVersion(readStringIf(node, VERSION));
			}
		}

		modelingSystemSummary24.setDescription(readStringIf(node, DESCRIPTION));
		if (this.currentVersion) {
			modelingSystemSummary24.setSourceMipRelease(readStringIf(node, SOURCE_MIP_RELEASE));
		} else {
			modelingSystemSummary24.setSourceMipRelease(readStringIf(node, OLD_SOURCE_MIP_RELEASE));
		}
		modelingSystemSummary24.setSourceWorkgroup(readStringIf(node, SOURCE_WORKGROUP));
		modelingSystemSummary24.setSourceServerName(readStringIf(node, SOURCE_SERVER_NAME));
		modelingSystemSummary24.setExportUserId(readStringIf(node, EXPORT_USER_ID));
		modelingSystemSummary24.setExportUserName(readStringIf(node, EXPORT_USER_NAME));
		// Same fallback as the version: exportTimeStamp first, then exportDateTimeStamp, each
		// parsed by readTimestampIf.
		checkNode = node.get(EXPORT_TIMESTAMP);
		if ((checkNode != null) && !checkNode.isNull()) {
			modelingSystemSummary24.setExportDateTime(readTimestampIf(node, EXPORT_TIMESTAMP));
		} else {
			checkNode = node.get(EXPORT_DATE_TIMESTAMP);
			if ((checkNode != null) && !checkNode.isNull()) {
				modelingSystemSummary24.setExportDateTime(readTimestampIf(node, EXPORT_DATE_TIMESTAMP));
			}
		}

		modelingSystemSummary24.setLoaded(readBooleanIf(node, LOADED));

		// The content summary is bound only when present and not JSON null; otherwise it stays
		// null.
		checkNode = node.get(CONTENT_SUMMARY);
		if ((checkNode != null) && !checkNode.isNull()) {
			TypeReference<ModelingSystemContentSummary24> typeRef = new TypeReference<ModelingSystemContentSummary24>() {
			};

			// Turns the subtree back into text and reads it as a typed object; this needs the
			// parser's codec to be a Mip24ConversionObjectMapper, or the cast throws
			// ClassCastException.
			ModelingSystemContentSummary24 modelingSystemContentSummary = (ModelingSystemContentSummary24) ((Mip24ConversionObjectMapper) (Object) oc).readValue(checkNode.toString(), typeRef);
			modelingSystemSummary24.setContentSummary(modelingSystemContentSummary);
		}

		return modelingSystemSummary24;
	}
}
