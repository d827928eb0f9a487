/*
 * Writes a ModelGroupMap24 as a JSON object of descriptive and audit fields plus "mapEntries".
 * Before writing, it switches the mapper's ModelGroup24Serializer to key-only, so any model group
 * written inside the entries appears as {"id": n}. It resets that flag after the object is closed.
 * The generator's codec must be a Mip24ConversionObjectMapper for both the cast and the serializer
 * lookup to work.
 */
package com.ralnoro.risk.modimp.services.exportimport.conversion;

import com.ralnoro.risk.modimp.services.exportimport.conversion.entities.ModelGroup24;
import com.ralnoro.risk.modimp.services.exportimport.conversion.entities.ModelGroupMap24;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.SerializerProvider;

/** Custom Jackson data binding serializer of model-group-mapping representation
 *	in MIP schema version 24.
 */
public class ModelGroupMapping24Serializer extends Mip24DataSerializer<ModelGroupMap24>
{
	@Override
	public void serialize(ModelGroupMap24 modelGroupMappingRep, JsonGenerator jgen, SerializerProvider provider)
			throws IOException, JsonProcessingException
	{
		this.jgen = jgen;
		Mip24ConversionObjectMapper mapper = (Mip24ConversionObjectMapper) jgen.getCodec();
		ModelGroup24Serializer ser = (ModelGroup24Serializer) mapper.getMipSerializerForClass(ModelGroup24.class);
		// In key-only mode, ModelGroup24Serializer never touches the model serializer, so nested
		// groups here carry no model list at all.
		ser.setKeyFieldOnly(true); //only export the key field of inner model groups
		
		jgen.writeStartObject();
		jgen.writeNumberField("id",  modelGroupMappingRep.getSk());
		jgen.writeStringField("name", modelGroupMappingRep.getName());
		jgen.writeStringField("description", modelGroupMappingRep.getDescription());		
		jgen.writeObjectField("kind", modelGroupMappingRep.getKind());
		jgen.writeStringField("createdBy", modelGroupMappingRep.getCreatedBy());
		jgen.writeStringField("modifiedBy", modelGroupMappingRep.getModifiedBy());
		jgen.writeStringField("modifiedTimeStamp", modelGroupMappingRep.getModifiedTimeStamp());
		jgen.writeStringField("developer", modelGroupMappingRep.getDeveloper());		
		jgen.writeObjectField("mapEntries",  modelGroupMappingRep.getMapEntries());			
		jgen.writeEndObject();					
		// Resetting the flag lets model groups serialized later, outside a mapping, be written in
		// full.
		ser.setKeyFieldOnly(false);
	}	
}
