/*
 * Writes a ModelGroup24 as JSON, either as just {"id": n} when keyFieldOnly is set, or as the full
 * group. In the full case, the Model24Serializer fetched from the mapper is switched to key-only
 * before the group's fields are written and switched back afterwards. This means models reached
 * through "modelGroupModels" appear only as ids. The generator's codec must be a
 * Mip24ConversionObjectMapper, because it is cast to one before either branch runs.
 */
package com.ralnoro.risk.modimp.services.exportimport.conversion;

import com.ralnoro.risk.modimp.services.exportimport.conversion.entities.Model24;
import com.ralnoro.risk.modimp.services.exportimport.conversion.entities.ModelGroup24;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.SerializerProvider;

/** Custom Jackson data binding serializer for Model group representation
 *	in MIP schema version 24.
 */
public class ModelGroup24Serializer extends Mip24DataSerializer<ModelGroup24>
{	
	@Override
	public void serialize(ModelGroup24 modelGroupRep, JsonGenerator jgen, SerializerProvider provider)
			throws IOException, JsonProcessingException
	{
		this.jgen = jgen;
		Mip24ConversionObjectMapper mapper = (Mip24ConversionObjectMapper) jgen.getCodec();
		
		// ModelGroupMapping24Serializer sets this while writing its entries, so groups inside a
		// mapping come out as ids only.
		if (keyFieldOnly)
		{
			jgen.writeStartObject();
			jgen.writeNumberField("id", modelGroupRep.getSk());		
			jgen.writeEndObject();
		}
		else	
		{
			Model24Serializer ser = (Model24Serializer) mapper.getMipSerializerForClass(Model24.class);
			// This must happen before "modelGroupModels" is written, because that call is what
			// serializes the nested models.
			ser.setKeyFieldOnly(true); //only export the key field of inner models
			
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
		    // Groups are always written with "hidden" set to false; no field of the group is
		    // consulted.
		    jgen.writeBooleanField("hidden", false);	        
		    jgen.writeStringField("developer", modelGroupRep.getDeveloper());	        
		    jgen.writeObjectField("udl", modelGroupRep.getUdl());
		    jgen.writeObjectField("transitionMatrices", modelGroupRep.getTransitionMatrices()); 
		    jgen.writeObjectField("modelGroupModels", modelGroupRep.getModelGroupModels());    
		    jgen.writeEndObject();	
		    // Resetting the flag after writeEndObject keeps models serialized later, outside a
		    // group, in full form.
		    ser.setKeyFieldOnly(false); //for later serialization needs
		}    
	}
}
