/*
 * Rebuilds a ModelGroupRep from an exported JSON object. deserialize reads the object as a tree,
 * copies scalar fields with the inherited readers, then fills three nested parts. The udl object
 * goes through parseUdlRep, which uses the inherited parseOutputVarRep for each output variable.
 * The modelGroupModels array goes through parseModelGroupModelRep, and the transitionMatrices
 * array through parseModelTransionMatrixRep. Array element order is kept in the resulting lists,
 * and an absent or null array leaves its property unset instead of setting an empty list.
 */
package com.ralnoro.risk.modimp.services.exportimport.compatibility;

import static com.ralnoro.risk.modimp.services.exportimport.compatibility.DataImportConstants.*;

import com.ralnoro.risk.modimp.services.model.reps.ModelGroupKind;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupModelRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelTransitionMatrixRep;
import com.ralnoro.risk.modimp.services.model.reps.OutputVariableRep;
import com.ralnoro.risk.modimp.services.model.reps.UdlRep;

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
 * Reads a model group with its UDL, its models (only their ids are kept) and
 * its state transition matrices.
 **/
public class ModelGroupRepDeserializer22 extends
		Mip22DataDeserializer<ModelGroupRep> {
	public ModelGroupRepDeserializer22() {
	}

	@Override
	public ModelGroupRep deserialize(JsonParser parser,
			DeserializationContext ctxt) throws IOException,
			JsonProcessingException {

		ObjectCodec oc = parser.getCodec();
		JsonNode node = oc.readTree(parser);
		ModelGroupRep modelGroupRep = new ModelGroupRep();
		modelGroupRep.setId(parseIntIf(node, ID_FIELD));
		modelGroupRep.setName(readStringIf(node, NAME_FIELD));
		// modelCount is taken as stored, 0 when absent; it is not derived from the length of
		// modelGroupModels.
		modelGroupRep.setModelCount(parseIntIf(node, MODEL_GROUP_REP_MODEL_COUNT_FIELD));
		modelGroupRep.setDescription(readStringIf(node, DESCRIPTION_FIELD));
		// An absent monteCarlo reads as false.
		modelGroupRep.setMonteCarlo(readBooleanIf(node, MODEL_GROUP_REP_MONTE_CARLO_FIELD));

		String checkString = readStringIf(node, KIND_FIELD);
		if (StringUtils.isNotEmpty(checkString)) {
			modelGroupRep.setKind(ModelGroupKind.valueOf(checkString));
		}
		
		modelGroupRep.setCreatedBy(readStringIf(node, CREATED_BY_FIELD));
		modelGroupRep.setModifiedBy(readStringIf(node, MODIFIED_BY_FIELD));
		modelGroupRep
				.setUpdatedTime(readTimestampIf(node, MODIFIED_TIMESTAMP_FIELD));
		// The udl key must be present: parseUdlRep calls get on the node it receives, so passing
		// null would throw a NullPointerException.
		modelGroupRep.setUdl(parseUdlRep(node.get(MODEL_GROUP_REP_UDL_FIELD)));

		// get model group models array
		JsonNode checkNode = node.get(MODEL_GROUP_REP_MODEL_GROUP_MODELS_FIELD);
		// An empty array still sets an empty list; an array of n objects yields n
		// ModelGroupModelReps in file order.
		if (checkNode != null && !checkNode.isNull()) {
			// already checked above, so this is not expected to be null or not
			// an array node.
			ArrayNode modelsNode = (ArrayNode) checkNode;
			if (modelsNode != null && !modelsNode.isNull()) {
				List<ModelGroupModelRep> modelGroupModelReps = new ArrayList<ModelGroupModelRep>();
				for (JsonNode childNode : modelsNode) {
					ModelGroupModelRep modelGroupModelRep = parseModelGroupModelRep(childNode);
					modelGroupModelReps.add(modelGroupModelRep);
				}
				modelGroupRep.setModelGroupModels(modelGroupModelReps);
			}
		}

		// get state transiton matrices array
		checkNode = node.get(MODEL_GROUP_REP_TRANS_MATRICES_FIELD);
		// Transition matrices follow the same absent, null and empty rules as the models array
		// above.
		if (checkNode != null && !checkNode.isNull()) {
			// already checked above, so this is not expected to be null or not
			// an array node.
			ArrayNode transitionMatricesNode = (ArrayNode) checkNode;
			if (transitionMatricesNode != null && !transitionMatricesNode.isNull()) {
				List<ModelTransitionMatrixRep> transitionMatrixReps = new ArrayList<ModelTransitionMatrixRep>();
				for (JsonNode childNode : transitionMatricesNode) {
					ModelTransitionMatrixRep transitionMatrixRep = parseModelTransionMatrixRep(childNode);
					transitionMatrixReps.add(transitionMatrixRep);
				}
				modelGroupRep.setTransitionMatrices(transitionMatrixReps);
			}
		}

		return modelGroupRep;
	}

	/**
	 * Builds the UDL from its text and optional outputVars array; outputVars, when present and not
	 * null, must be an array for the cast to succeed.
	 */
	private UdlRep parseUdlRep(JsonNode node) {
		UdlRep udlRep = new UdlRep();
		udlRep.setText(readStringIf(node, MODEL_GROUP_REP_TEXT_FIELD));
		// get output var array
		JsonNode checkNode = node.get(MODEL_GROUP_REP_OUTPUT_VARS_FIELD);
		if (checkNode != null && !checkNode.isNull()) {
			// already checked above, so this is not expected to be null or not
			// an array node.
			ArrayNode outputVarsNode = (ArrayNode) checkNode;
			if (outputVarsNode != null && !outputVarsNode.isNull()) {
				List<OutputVariableRep> outputVariableReps = new ArrayList<OutputVariableRep>();
				for (JsonNode childNode : outputVarsNode) {
					OutputVariableRep outputVariableRep = parseOutputVarRep(childNode);
					outputVariableReps.add(outputVariableRep);
				}
				udlRep.setOutputVars(outputVariableReps);
			}
		}
		return udlRep;
	}

	private ModelGroupModelRep parseModelGroupModelRep(JsonNode node) {
		ModelGroupModelRep modelGroupModelRep = new ModelGroupModelRep();
		// override stays null when absent or null, so callers can tell a missing override from 0.
		modelGroupModelRep.setOverride(parseBigDecimalIf(node, MODEL_GROUP_REP_OVERRIDE_FIELD));

		// Each element must contain a model object, which parseIntIf reads directly; only the
		// model's id is copied into a fresh ModelRep, 0 if that id is missing.
		JsonNode modelNode = node.get(MODEL_GROUP_REP_MODEL_FIELD);
		ModelRep modelRep = new ModelRep();
		modelRep.setId(parseIntIf(modelNode, ID_FIELD));
		modelGroupModelRep.setModel(modelRep);

		return modelGroupModelRep;
	}

	private ModelTransitionMatrixRep parseModelTransionMatrixRep(
			JsonNode node) {
		ModelTransitionMatrixRep modelTransitionMatrixRep = new ModelTransitionMatrixRep();
		modelTransitionMatrixRep.setName(readStringIf(node, NAME_FIELD));

		// get toStates array
		List<String> toStates = new ArrayList<String>();
		// toStates must be present as an array in every matrix, since there is no absence check
		// before the loop.
		ArrayNode toStatesNode = (ArrayNode) node.get(MODEL_GROUP_REP_TO_STATES_FIELD);

		for (JsonNode childNode : toStatesNode) {
			// asText converts non-text elements too, so a number 2 is stored as the string "2".
			String toState = childNode.asText();
			toStates.add(toState);
		}
		modelTransitionMatrixRep.setToStates(toStates);

		return modelTransitionMatrixRep;
	}
}
