/*
 * Rebuilds a SystemReferencesRep from the JSON object that SystemReferencesRepSerializer writes.
 * Each entity list is looked up under the same Messages titles the serializer uses. Each array
 * element is read as text and wrapped as an SkNameId with sk 0, then passed to the matching add
 * method, or to the setter for attribution analyses. Links, the modeling system id and programs
 * are not read, and an absent or null field leaves that set null.
 */
package com.ralnoro.risk.modimp.services.system;

import com.ralnoro.risk.modimp.util.Messages;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.ObjectCodec;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;
import org.codehaus.jackson.node.ArrayNode;

public class SystemReferencesRepDeserializer extends JsonDeserializer<SystemReferencesRep> {
    @Override
    public SystemReferencesRep deserialize(JsonParser parser, DeserializationContext ctxt)
            throws IOException, JsonProcessingException {
        // Reads the whole object as a tree so that fields can be fetched by name in any order.
        ObjectCodec codec = parser.getCodec();
        JsonNode node = codec.readTree(parser);
        SystemReferencesRep referencesRep = new SystemReferencesRep();
        JsonNode checkNode;
        ArrayNode runsNode;
        Set<SkNameId> nameIds;
        SkNameId nameId;
        String fieldName;

        // The flag is stored, but isHasRuns recomputes it from runs, so the runs array, not this
        // value, decides what the rep reports.
        checkNode = node.get("hasRuns");
        if (checkNode != null && !checkNode.isNull()) {
            referencesRep.setHasRuns(checkNode.getBooleanValue());
        }

        // Keys are localized titles, so they must resolve to the same text as when the JSON was
        // written; if a title differs, node.get finds nothing and that set stays null.
        fieldName = Messages.getString("ImplementationServiceImpl.RunInstances.title.txt");
        checkNode = node.get(fieldName);
        if (checkNode != null && !checkNode.isNull()) {
            // A present value that is not a JSON array fails here with a ClassCastException.
            runsNode = (ArrayNode) checkNode;
            if (runsNode != null && !runsNode.isNull()) {
                nameIds = new HashSet<SkNameId>();
                for (JsonNode childNode : runsNode) {
                    // asText also turns non-string elements into their text form. Every rebuilt
                    // entry gets sk 0 because the JSON carries no ids.
                    String name = childNode.asText();
                    nameId = new SkNameId(0, name);
                    nameIds.add(nameId);
                }
                // addRuns takes a Collection, but the other add methods take a List, hence the
                // ArrayList copies below.
                referencesRep.addRuns(nameIds);
            }
        }

        fieldName = Messages.getString("ModelGroupMapServiceImpl.ModelGroupMappings.title.txt");
        checkNode = node.get(fieldName);
        if (checkNode != null && !checkNode.isNull()) {
            runsNode = (ArrayNode) checkNode;
            if (runsNode != null && !runsNode.isNull()) {
                nameIds = new HashSet<SkNameId>();
                for (JsonNode childNode : runsNode) {
                    String name = childNode.asText();
                    nameId = new SkNameId(0, name);
                    nameIds.add(nameId);
                }
                referencesRep.addModelGroupMaps(new ArrayList<SkNameId>(nameIds));
            }
        }

        fieldName = Messages.getString("MitigationMapServiceImpl.MitigationMaps.title.txt");
        checkNode = node.get(fieldName);
        if (checkNode != null && !checkNode.isNull()) {
            runsNode = (ArrayNode) checkNode;
            if (runsNode != null && !runsNode.isNull()) {
                nameIds = new HashSet<SkNameId>();
                for (JsonNode childNode : runsNode) {
                    String name = childNode.asText();
                    nameId = new SkNameId(0, name);
                    nameIds.add(nameId);
                }
                referencesRep.addMitigationMaps(new ArrayList<SkNameId>(nameIds));
            }
        }

        fieldName = Messages.getString("InventoryServiceImpl.ModelGroups.title.txt");
        checkNode = node.get(fieldName);
        if (checkNode != null && !checkNode.isNull()) {
            runsNode = (ArrayNode) checkNode;
            if (runsNode != null && !runsNode.isNull()) {
                nameIds = new HashSet<SkNameId>();
                for (JsonNode childNode : runsNode) {
                    String name = childNode.asText();
                    nameId = new SkNameId(0, name);
                    nameIds.add(nameId);
                }
                referencesRep.addModelGroups(new ArrayList<SkNameId>(nameIds));
            }
        }

        fieldName = Messages.getString("InventoryServiceImpl.Models.title.txt");
        checkNode = node.get(fieldName);
        if (checkNode != null && !checkNode.isNull()) {
            runsNode = (ArrayNode) checkNode;
            if (runsNode != null && !runsNode.isNull()) {
                nameIds = new HashSet<SkNameId>();
                for (JsonNode childNode : runsNode) {
                    String name = childNode.asText();
                    nameId = new SkNameId(0, name);
                    nameIds.add(nameId);
                }
                referencesRep.addModels(new ArrayList<SkNameId>(nameIds));
            }
        }

        fieldName = Messages.getString("AttributionAnalysisServiceImpl.AttributionAnalyses.title.txt");
        checkNode = node.get(fieldName);
        if (checkNode != null && !checkNode.isNull()) {
            runsNode = (ArrayNode) checkNode;
            if (runsNode != null && !runsNode.isNull()) {
                nameIds = new HashSet<SkNameId>();
                for (JsonNode childNode : runsNode) {
                    String name = childNode.asText();
                    nameId = new SkNameId(0, name);
                    nameIds.add(nameId);
                }
                // Uses the setter, so this set replaces any earlier one rather than merging into
                // it.
                referencesRep.setAttributionAnalyses(nameIds);
            }
        }

        return referencesRep;
    }
}
