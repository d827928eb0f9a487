/*
 * Writes a ModelGroupRep either as a bare id or in full, after configuring two peer serializers so
 * that nested output follows the group's settings. It reaches those peers by casting the
 * generator's codec to MipObjectMapper and looking them up by class. The UDL serializer receives
 * the group's hidden flag, and in full mode the model serializer is switched to key-only while the
 * group object is open.
 */
package com.ralnoro.risk.modimp.services.exportimport.common.serializers;


import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelRep;
import com.ralnoro.risk.modimp.services.model.reps.UdlRep;

import java.io.IOException;

import org.apache.commons.collections.CollectionUtils;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.SerializerProvider;

/**
 * Classe serializer para o objeto @{link ModelGroupRep}.
 * @see MipObjectMapper
 */
public class ModelGroupRepSerializer extends MipDataSerializer<ModelGroupRep> {

	@Override
	public void serialize(ModelGroupRep modelGroupRep, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {

		this.jgen = jgen;

		boolean hidden = modelGroupRep.isHidden();

		// The cast requires the generator to have been created by a MipObjectMapper; with any
		// other codec, serialization fails here.
		MipObjectMapper mapper = (MipObjectMapper)jgen.getCodec();

		UdlRepSerializer udlSerializer = (UdlRepSerializer)mapper.getMipSerializerForClass(UdlRep.class);
		// Set in both branches and not reset afterwards, so the UdlRepSerializer keeps this
		// group's hidden value until the next group is serialized.
		udlSerializer.setHidden(hidden);

		if	(keyFieldOnly) {
			jgen.writeStartObject();
			jgen.writeNumberField("id", modelGroupRep.getSk());
			jgen.writeEndObject();
		} else {
			//Os modelos do grupo sao serializados somente pela chave
			ModelRepSerializer ser = (ModelRepSerializer)mapper.getMipSerializerForClass(ModelRep.class);
			// Set before any field is written, so any ModelRep serialized while this object is
			// open is reduced to its key.
			ser.setKeyFieldOnly(true);

			jgen.writeStartObject();
			jgen.writeNumberField("id", modelGroupRep.getSk());
			jgen.writeStringField("name", modelGroupRep.getName());
			jgen.writeNumberField("modelCount", modelGroupRep.getModelCount());
			jgen.writeStringField("description", modelGroupRep.getDescription());
			jgen.writeBooleanField("monteCarlo", modelGroupRep.isMonteCarlo());
			jgen.writeObjectField("kind", modelGroupRep.getKind());
			jgen.writeStringField("createdBy", modelGroupRep.getCreatedBy());
			jgen.writeStringField("modifiedBy", modelGroupRep.getModifiedBy());
			jgen.writeStringField("modifiedTimeStamp", modelGroupRep.getModifiedTimeStamp());
			jgen.writeBooleanField("hidden", hidden);
			jgen.writeStringField("developer", modelGroupRep.getDeveloper());

			//Objetos de dados de risco
	  		if (CollectionUtils.isNotEmpty(modelGroupRep.getRiskDataObjects()))
				jgen.writeObjectField("riskDataObjects", modelGroupRep.getRiskDataObjects());

	  		//Grupo de Funções
	  		if (modelGroupRep.hasFunctionSets())
	  			jgen.writeObjectField("functionSets", modelGroupRep.getFunctionSets());

	  		//Pernas de caixa
	  		if (CollectionUtils.isNotEmpty(modelGroupRep.getCashFlowLegs()))
	  			jgen.writeObjectField("cashFlowLegs", modelGroupRep.getCashFlowLegs());


	  		//O conteudo do pacote somente e serializado para grupos ocultos
			if (hidden)
				jgen.writeObjectField("contentPackage", modelGroupRep.getContentPackage());

			// udl, transitionMatrices and modelGroupModels are written even when null or empty,
			// unlike the collections above, which are guarded by isNotEmpty or hasFunctionSets.
			jgen.writeObjectField("udl", modelGroupRep.getUdl());

			jgen.writeObjectField("transitionMatrices", modelGroupRep.getTransitionMatrices());

			jgen.writeObjectField("modelGroupModels", modelGroupRep.getModelGroupModels());

			jgen.writeEndObject();

			// Resets the flag to false, not to its previous value. If a write above throws, this
			// line is skipped and the model serializer stays in key-only mode on this mapper.
			ser.setKeyFieldOnly(false);
		}

	}

}
