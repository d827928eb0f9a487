/*
 * Writes a MitigationMap24 as one flat JSON object made of its identifying and audit fields plus
 * "mapEntries". The entries are handed back to the generator with writeObjectField, so each
 * entry's own registered serializer decides how it is written. String fields that are null come
 * out as JSON null rather than being left out.
 */
package com.ralnoro.risk.modimp.services.exportimport.conversion;

import com.ralnoro.risk.modimp.services.exportimport.conversion.entities.MitigationMap24;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.SerializerProvider;

/** Custom Jackson data binding serializer for Mitigation Map representation
 *	in MIP schema version 24.
 */
public class MitigationMap24Serializer extends Mip24DataSerializer<MitigationMap24>
{
	@Override
	public void serialize(MitigationMap24 mitigationMapRep, JsonGenerator jgen, SerializerProvider provider)
			throws IOException, JsonProcessingException
	{
		this.jgen = jgen;
		jgen.writeStartObject();
		jgen.writeNumberField("id", mitigationMapRep.getSk());	
		jgen.writeStringField("name", mitigationMapRep.getName());
		jgen.writeStringField("description", mitigationMapRep.getDescription());		
		jgen.writeStringField("createdBy",  mitigationMapRep.getCreatedBy());		
		jgen.writeStringField("modifiedBy", mitigationMapRep.getModifiedBy());
		jgen.writeStringField("modifiedTimeStamp", mitigationMapRep.getModifiedTimeStamp());
		jgen.writeStringField("developer", mitigationMapRep.getDeveloper());
		// Serializing these entries is where nested programs get written in key-only form, via the
		// mitigation map item serializer.
		jgen.writeObjectField("mapEntries",  mitigationMapRep.getMapEntries());			
		jgen.writeEndObject();					
	}	
}
