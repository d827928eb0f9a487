/*
 * Rebuilds a ModelGroupMapRep from an exported JSON object. deserialize reads the whole object
 * into a tree, copies the scalar fields through the inherited readers, then hands each element of
 * the mapEntries array to parseProductModelGroupRep. Any exception from enum or timestamp parsing
 * escapes deserialize and stops the whole read.
 */
package com.ralnoro.risk.modimp.services.exportimport.compatibility;

import static com.ralnoro.risk.modimp.services.exportimport.compatibility.DataImportConstants.*;

import com.ralnoro.risk.modimp.services.model.reps.ModelGroupKind;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.ProductModelGroupRep;
import com.ralnoro.risk.modimp.services.modelgroupmap.reps.ModelGroupMapRep;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.ObjectCodec;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.node.ArrayNode;

/**
 * Reads a model group mapping; each map entry keeps its key and only the id
 * of its model group.
 */
public class ModelGroupMappingRepDeserializer22 extends
		Mip22DataDeserializer<ModelGroupMapRep> {
	public ModelGroupMappingRepDeserializer22() {
	}

	@Override
	public ModelGroupMapRep deserialize(JsonParser parser,
			DeserializationContext ctxt) throws IOException,
			JsonProcessingException {

		// readTree consumes the entire object, so the fields below can be looked up in any order
		// regardless of their order in the file.
		ObjectCodec oc = parser.getCodec();
		JsonNode node = oc.readTree(parser);
		ModelGroupMapRep modelGroupMappingRep = new ModelGroupMapRep();
		modelGroupMappingRep.setId(parseIntIf(node, ID_FIELD));
		modelGroupMappingRep.setName(readStringIf(node, NAME_FIELD));
		modelGroupMappingRep
				.setDescription(readStringIf(node, DESCRIPTION_FIELD));

		String checkString = readStringIf(node, KIND_FIELD);
		if (StringUtils.isNotEmpty(checkString)) {
			// Reads the kind key a second time; the value equals checkString, which has already
			// been checked as non-empty.
			modelGroupMappingRep.setKind(ModelGroupKind.valueOf(readStringIf(
					node, KIND_FIELD)));
		}		
		modelGroupMappingRep.setCreatedBy(readStringIf(node, CREATED_BY_FIELD));
		modelGroupMappingRep
				.setModifiedBy(readStringIf(node, MODIFIED_BY_FIELD));
		modelGroupMappingRep
				.setUpdatedTime(readTimestampIf(node, MODIFIED_TIMESTAMP_FIELD));

		JsonNode checkNode = node.get(MGMAP_REP_ENTRIES_FIELD);
		// An absent or null mapEntries leaves the entries unset rather than empty, while [] gives
		// an empty list; any other node type fails the ArrayNode cast with ClassCastException.
		if (checkNode != null && !checkNode.isNull()) {
			ArrayNode mapEntriesNode = (ArrayNode) checkNode;
			if (mapEntriesNode != null && !mapEntriesNode.isNull()) {
				List<ProductModelGroupRep> productModelGroupModelReps = new ArrayList<ProductModelGroupRep>();
				for (JsonNode childNode : mapEntriesNode) {
					ProductModelGroupRep modelGroupModelRep = parseProductModelGroupRep(childNode);
					productModelGroupModelReps.add(modelGroupModelRep);
				}
				modelGroupMappingRep.setMapEntries(productModelGroupModelReps);
			}
		}
		return modelGroupMappingRep;
	}

	/**
	 * Each entry must contain a modelGroup object, since parseIntIf is called on it directly; the
	 * returned model group holds only its id, 0 when the id key is missing.
	 */
	private ProductModelGroupRep parseProductModelGroupRep(JsonNode node) {
		ProductModelGroupRep modelGroupModelRep = new ProductModelGroupRep();
		modelGroupModelRep.setMapEntryKey(readStringIf(node, MGMAP_REP_ENTRY_KEY_FIELD));

		JsonNode modelGroupNode = node.get(MGMAP_REP_MODEL_GROUP_FIELD);
		ModelGroupRep modelGroupRep = new ModelGroupRep();
		modelGroupRep.setId(parseIntIf(modelGroupNode, ID_FIELD));
		modelGroupModelRep.setModelGroup(modelGroupRep);
		return modelGroupModelRep;
	}

}
