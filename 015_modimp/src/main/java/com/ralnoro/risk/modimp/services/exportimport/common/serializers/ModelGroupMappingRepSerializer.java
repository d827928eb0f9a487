/*
 * Writes a model group mapping as a JSON object of id, descriptive fields, kind, audit fields and
 * map entries. While it writes, it puts the mapper's shared ModelGroupRepSerializer into
 * key-field-only mode. Any ModelGroupRep reached through kind or mapEntries is therefore written
 * in reduced form, and full output is switched back on at the end.
 */
package com.ralnoro.risk.modimp.services.exportimport.common.serializers;

import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.modelgroupmap.reps.ModelGroupMapRep;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.SerializerProvider;

public class ModelGroupMappingRepSerializer extends MipDataSerializer<ModelGroupMapRep>
{

    @Override
    public void serialize(ModelGroupMapRep modelGroupMappingRep, JsonGenerator jgen, SerializerProvider provider)
        throws IOException, JsonProcessingException {

        this.jgen = jgen;

        // The codec must be a MipObjectMapper, or this cast throws ClassCastException. The
        // returned instance is the one registered with Jackson, so the flag takes effect for the
        // nested writes below.
        MipObjectMapper mapper = (MipObjectMapper)jgen.getCodec();
        ModelGroupRepSerializer ser = (ModelGroupRepSerializer)mapper.getMipSerializerForClass(ModelGroupRep.class);

        // Only the key field of the model groups is written inside a mapping
        ser.setKeyFieldOnly(true);

        jgen.writeStartObject();
        jgen.writeNumberField("id", modelGroupMappingRep.getSk());
        jgen.writeStringField("name", modelGroupMappingRep.getName());
        jgen.writeStringField("description", modelGroupMappingRep.getDescription());
        jgen.writeObjectField("kind", modelGroupMappingRep.getKind());
        jgen.writeStringField("createdBy", modelGroupMappingRep.getCreatedBy());
        jgen.writeStringField("modifiedBy", modelGroupMappingRep.getModifiedBy());
        jgen.writeStringField("modifiedTimeStamp",
            modelGroupMappingRep.getModifiedTimeStamp());
        jgen.writeStringField("developer", modelGroupMappingRep.getDeveloper());

        jgen.writeObjectField("mapEntries", modelGroupMappingRep.getMapEntries());
        jgen.writeEndObject();

        // The reset comes after writeEndObject, so every nested model group written above still
        // sees the flag set.
        ser.setKeyFieldOnly(false);
    }

}
