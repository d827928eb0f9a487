package com.ralnoro.risk.modimp.services.exportimport.conversion;

import com.ralnoro.risk.modimp.services.exportimport.conversion.entities.MipProgram24;
import com.ralnoro.risk.modimp.services.exportimport.conversion.entities.MitigationMapItem24;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.SerializerProvider;

/**	Custom Jackson data binding serializer for MitigationMapItem 
 *	representation in MIP schema version 24.
 */
public class MitigationMapItem24Serializer extends Mip24DataSerializer<MitigationMapItem24>
{
	/**
	 * The program serializer is shared through the mapper, so its key-only flag is set for the
	 * nested method and cleared afterwards.
	 */
	@Override
	public void serialize(MitigationMapItem24 mitigationMapItemRep, JsonGenerator jgen, SerializerProvider provider)
			throws IOException, JsonProcessingException
	{
		Mip24ConversionObjectMapper mapper = (Mip24ConversionObjectMapper) jgen.getCodec();
		MipProgram24Serializer ser = (MipProgram24Serializer) mapper.getMipSerializerForClass(MipProgram24.class);
		ser.setKeyFieldOnly(true);	 //only export the key field of inner programs			

		this.jgen = jgen;
		jgen.writeStartObject();
		jgen.writeStringField("type", mitigationMapItemRep.getType());
		jgen.writeObjectField("method", mitigationMapItemRep.getMethod()); 		
		jgen.writeEndObject();	
		
		//restore to false after export is done
		ser.setKeyFieldOnly(false);
	}	
}
