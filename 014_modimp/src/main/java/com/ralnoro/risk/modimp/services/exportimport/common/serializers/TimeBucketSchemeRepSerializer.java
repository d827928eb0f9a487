/*
 * Writes a TimeBucketSchemeRep in full as one JSON object: the id, descriptive and audit strings,
 * the distribution and bucket-type settings as object fields, and finally its time points. The
 * inherited keyFieldOnly flag is not consulted, so a scheme nested in a CashFlowAnalysisRep is
 * always written with every field.
 */
package com.ralnoro.risk.modimp.services.exportimport.common.serializers;

import com.ralnoro.risk.modimp.services.timebucket.rep.TimeBucketSchemeRep;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.SerializerProvider;

/**
 * Classe serializer para o objeto @{link TimeBucketSchemeRep}.
 * @see MipObjectMapper
 */
public class TimeBucketSchemeRepSerializer extends MipDataSerializer<TimeBucketSchemeRep> {

	@Override
	public void serialize(TimeBucketSchemeRep timeBucketSchemeRep, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {

		this.jgen = jgen;

		jgen.writeStartObject();

		jgen.writeNumberField("id", timeBucketSchemeRep.getSk());
		jgen.writeStringField("name", timeBucketSchemeRep.getName());
		jgen.writeStringField("description", timeBucketSchemeRep.getDescription());
		jgen.writeObjectField("defaultDistributionMethod", timeBucketSchemeRep.getDefaultDistributionMethod());
		jgen.writeObjectField("distributionRate", timeBucketSchemeRep.getDistributionRate());
		jgen.writeObjectField("bucketType", timeBucketSchemeRep.getBucketType());
		jgen.writeStringField("developer", timeBucketSchemeRep.getDeveloper());
		jgen.writeStringField("createdBy", timeBucketSchemeRep.getCreatedBy());
		jgen.writeStringField("modifiedBy", timeBucketSchemeRep.getModifiedBy());
		jgen.writeStringField("modifiedTimeStamp", timeBucketSchemeRep.getModifiedTimeStamp());

		// Written last and through the codec, so on a MipObjectMapper a TimePointsRep value goes
		// through TimePointsRepSerializer and becomes a unit plus its range expressions.
		jgen.writeObjectField("timePoints", timeBucketSchemeRep.getTimePoints());

		jgen.writeEndObject();

	}

}
