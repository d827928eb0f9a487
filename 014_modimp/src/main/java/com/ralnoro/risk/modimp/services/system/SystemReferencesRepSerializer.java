/*
 * Writes a SystemReferencesRep as a JSON object. Each key is a localized title from Messages and
 * maps to the entity names of one type. A type whose name set is null or empty is left out.
 * hasRuns and links are always written, while ids, the modeling system id, programs and
 * hasInvalidReferences never are.
 */
package com.ralnoro.risk.modimp.services.system;

import com.ralnoro.risk.modimp.util.Messages;

import java.io.IOException;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;

public class SystemReferencesRepSerializer extends JsonSerializer<SystemReferencesRep> {
    @Override
    public void serialize(SystemReferencesRep systemReferencesRep, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {
        jgen.writeStartObject();

        // getRuns returns null for an empty set, and isNotEmpty rejects null as well, so an empty
        // type leaves no field.
        Set<String> entityNames = systemReferencesRep.getRuns();
        if (CollectionUtils.isNotEmpty(entityNames)) {
            String fieldName = Messages.getString("ImplementationServiceImpl.RunInstances.title.txt");
            jgen.writeObjectField(fieldName, entityNames);
        }

        entityNames = systemReferencesRep.getModelGroupMaps();
        if (CollectionUtils.isNotEmpty(entityNames)) {
            String fieldName = Messages.getString("ModelGroupMapServiceImpl.ModelGroupMappings.title.txt");
            jgen.writeObjectField(fieldName, entityNames);
        }

        entityNames = systemReferencesRep.getMitigationMaps();
        if (CollectionUtils.isNotEmpty(entityNames)) {
            String fieldName = Messages.getString("MitigationMapServiceImpl.MitigationMaps.title.txt");
            jgen.writeObjectField(fieldName, entityNames);
        }

        entityNames = systemReferencesRep.getModelGroups();
        if (CollectionUtils.isNotEmpty(entityNames)) {
            String fieldName = Messages.getString("InventoryServiceImpl.ModelGroups.title.txt");
            jgen.writeObjectField(fieldName, entityNames);
        }

        entityNames = systemReferencesRep.getModels();
        if (CollectionUtils.isNotEmpty(entityNames)) {
            String fieldName = Messages.getString("InventoryServiceImpl.Models.title.txt");
            jgen.writeObjectField(fieldName, entityNames);
        }

        // The rep exposes attribution analyses only as SkNameId entries, so names are extracted
        // here with SkNameId.getNameSet.
        Set<SkNameId> aaEntities = systemReferencesRep.getAttributionAnalyses();
        if (CollectionUtils.isNotEmpty(aaEntities)) {
            Set<String> aaNames = SkNameId.getNameSet(aaEntities);
            String fieldName = Messages.getString("AttributionAnalysisServiceImpl.AttributionAnalyses.title.txt");
            jgen.writeObjectField(fieldName, aaNames);
        }


        // isHasRuns recomputes the flag from runs, so the value written is true exactly when the
        // runs field above was written.
        jgen.writeBooleanField("hasRuns", systemReferencesRep.isHasRuns());

        // Written even when links is null.
        jgen.writeObjectField("links", systemReferencesRep.getLinks());

        jgen.writeEndObject();

    }
}
