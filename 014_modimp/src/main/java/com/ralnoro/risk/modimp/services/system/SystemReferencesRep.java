/*
 * Collects the SkNameId entries that reference a modeling system, one set per entity type (runs,
 * model group maps, mitigation maps, model groups, models, attribution analyses), and program IDs
 * grouped by MipProgramType. Each set starts null and is created by validateCollections on the
 * first add call. The name and id getters return null, not an empty set, when a set is null or
 * empty. JSON goes through SystemReferencesRepSerializer and SystemReferencesRepDeserializer,
 * which carry only entity names, so ids, programs, the modeling system id and hasInvalidReferences
 * are lost in a round trip.
 */
package com.ralnoro.risk.modimp.services.system;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramType;

import io.swagger.annotations.ApiModelProperty;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Representation class to hold the dependant entity information under
 * a modeling system ID.
 */
@JsonSerialize(using = SystemReferencesRepSerializer.class)
@JsonDeserialize(using = SystemReferencesRepDeserializer.class)
public class SystemReferencesRep {
    public static final int API_VERSION = 1;
    public static final String MEDIA_TYPE = "application/vnd.sas.risk.modimp.system.references";
    public static final String MEDIA_TYPE_JSON = MEDIA_TYPE + "+json";
    @ApiModelProperty(value = "Referencing attribution analyses", required = false)
    private Set<SkNameId> attributionAnalyses;
    /**
     * Each per-type set stays null until its add method runs; only runs and attributionAnalyses
     * also have setters, which replace the whole set and may put null back.
     */
    private Set<SkNameId> runs;
    private Set<SkNameId> modelGroupMaps;
    private Set<SkNameId> mitigationMaps;
    private Set<SkNameId> modelGroups;
    private Integer modelingSystemId;
    /**
     * isHasRuns recomputes this from runs, so a value stored by setHasRuns lasts only until the
     * next isHasRuns call.
     */
    private boolean hasRuns;
    // This field is not serialized.
    @ApiModelProperty(hidden = true)
    private Map<MipProgramType, HashSet<Integer>> programs;
    @ApiModelProperty(value = "Referencing models", required = false)
    private Set<SkNameId> models;
    @JsonIgnore
    private boolean hasInvalidReferences = false;
    @ApiModelProperty(value = "Links", readOnly = true)
    private List<Link> links;

    /**
     * validateCollections must run first so that addAll has a set to add to.
     */
    public void addRuns(Collection<SkNameId> runKeys) {
        validateCollections(CleanupEntityType.runInstance);
        runs.addAll(runKeys);
    }

    public void setRuns(Set<SkNameId> runs) {
        this.runs = runs;
    }

    /**
     * Projects runs to their names in a new set. Entries that share a name collapse into one
     * string, and an entry with a null name adds null. Returns null for a null or empty set, which
     * the serializer uses to leave the field out.
     */
    @ApiModelProperty("Run instance names to be deleted")
    public Set<String> getRuns() {
        if (CollectionUtils.isNotEmpty(runs)) {
            Set<String> names = new HashSet<>();
            for (SkNameId key : runs) {
                names.add(key.getName());
            }
            return names;
        }

        return null;
    }

    @ApiModelProperty(value = "If true then there are runs that could be retained or deleted", readOnly = true)
    public boolean isHasRuns() {
        // Overwrites the stored flag on every call, so a rep whose runs set is null or empty
        // reports false even after setHasRuns(true).
        hasRuns = CollectionUtils.isNotEmpty(runs);
        return hasRuns;
    }

    public void setHasRuns(boolean hasRuns) {
        this.hasRuns = hasRuns;
    }

    /**
     * Entries rebuilt by the deserializer all carry sk 0, so this is only meaningful for reps
     * filled from ids.
     */
    @JsonIgnore
    public Set<Integer> getRunIds() {
        if (CollectionUtils.isNotEmpty(runs)) {
            return SkNameId.getKeySet(runs);
        }
        return null;
    }

    public void addModelGroupMaps(List<SkNameId> modelGroupMapReps) {
        validateCollections(CleanupEntityType.modelGroupMap);
        modelGroupMaps.addAll(modelGroupMapReps);
    }

    /**
     * Adds a nameless SkNameId for each id whose sk is not already present, keeping existing
     * entries and their names. For example, with {(5, "A")} and ids [5, 7], the scan matches 5 and
     * only (7, null) is added, so getModelGroupMaps then returns {"A", null}.
     */
    public void addModelGroupMapIds(List<Integer> modelGroupMapIds) {
        validateCollections(CleanupEntityType.modelGroupMap);
        // With existing entries, each id is matched by a linear scan over sk values. An id
        // repeated in the list is matched against the entry added for its first occurrence.
        if (modelGroupMaps.size() > 0) {
            for (Integer mgmId : modelGroupMapIds) {
                SkNameId foundKey = null;
                for (SkNameId key : modelGroupMaps) {
                    if (key.getSk().equals(mgmId)) {
                        foundKey = key;
                        break;
                    }
                }
                if (foundKey == null) {
                    modelGroupMaps.add(new SkNameId(mgmId, null));
                }
            }
        } else {
            // An empty set has nothing to match against, so each id is wrapped with a null name
            // without scanning.
            for (Integer mgmId : modelGroupMapIds) {
                modelGroupMaps.add(new SkNameId(mgmId, null));
            }
        }
    }

    @ApiModelProperty("Model group map names to be deleted")
    public Set<String> getModelGroupMaps() {
        if (CollectionUtils.isNotEmpty(modelGroupMaps)) {
            Set<String> names = new HashSet<>();
            for (SkNameId key : modelGroupMaps) {
                names.add(key.getName());
            }
            return names;
        }

        return null;
    }

    @JsonIgnore
    public Set<Integer> getModelGroupMapIds() {
        if (CollectionUtils.isNotEmpty(modelGroupMaps)) {
            return SkNameId.getKeySet(modelGroupMaps);
        }
        return null;
    }

    public void addMitigationMaps(List<SkNameId> mitigationMapReps) {
        validateCollections(CleanupEntityType.mitigationMap);
        mitigationMaps.addAll(mitigationMapReps);
    }

    /**
     * Same merge as addModelGroupMapIds, applied to mitigation maps: an id already present by sk
     * is skipped, and a new one is added with a null name.
     */
    public void addMitigationMapIds(List<Integer> mitigationMapIds) {
        validateCollections(CleanupEntityType.mitigationMap);
        if (mitigationMaps.size() > 0) {
            for (Integer mmId : mitigationMapIds) {
                SkNameId foundKey = null;
                for (SkNameId key : mitigationMaps) {
                    if (key.getSk().equals(mmId)) {
                        foundKey = key;
                        break;
                    }
                }
                if (foundKey == null) {
                    mitigationMaps.add(new SkNameId(mmId, null));
                }
            }
        } else {
            for (Integer mmId : mitigationMapIds) {
                mitigationMaps.add(new SkNameId(mmId, null));
            }
        }
    }

    /**
     * Delegates to SkNameId.getNameSet instead of building the set inline as getRuns does, but
     * returns null for a null or empty set in the same way.
     */
    @ApiModelProperty("Mitigation map names to be deleted")
    public Set<String> getMitigationMaps() {
        if (CollectionUtils.isNotEmpty(mitigationMaps)) {
            return SkNameId.getNameSet(mitigationMaps);
        }
        return null;
    }

    @JsonIgnore
    public Set<Integer> getMitigationMapIds() {
        if (CollectionUtils.isNotEmpty(mitigationMaps)) {
            return SkNameId.getKeySet(mitigationMaps);
        }
        return null;
    }

    public void addModelGroups(List<SkNameId> modelGroupReps) {
        validateCollections(CleanupEntityType.modelGroup);
        modelGroups.addAll(modelGroupReps);
    }

    @ApiModelProperty("Model group names to be deleted")
    public Set<String> getModelGroups() {
        if (CollectionUtils.isNotEmpty(modelGroups)) {
            return SkNameId.getNameSet(modelGroups);
        }
        return null;
    }

    @JsonIgnore
    public Set<Integer> getModelGroupIds() {
        if (CollectionUtils.isNotEmpty(modelGroups)) {
            return SkNameId.getKeySet(modelGroups);
        }
        return null;
    }

    public void addModels(List<SkNameId> modelReps) {
        validateCollections(CleanupEntityType.model);
        models.addAll(modelReps);
    }

    /**
     * Returns the SkNameId.getNameSet result for models; the serializer writes this under the
     * models title.
     */
    @ApiModelProperty("Model ID's to be deleted")
    public Set<String> getModels() {
        if (CollectionUtils.isNotEmpty(models)) {
            return SkNameId.getNameSet(models);
        }
        return null;
    }

    @JsonIgnore
    public Set<Integer> getModelIds() {
        if (CollectionUtils.isNotEmpty(models)) {
            return SkNameId.getKeySet(models);
        }
        return null;
    }

    /**
     * Creates the HashSet for the given type on first use, so no add method calls addAll on null.
     * A type without a case falls to default and creates nothing; attribution analyses have no
     * case and are filled only through setAttributionAnalyses.
     */
    private void validateCollections(CleanupEntityType cleanupType) {
        switch (cleanupType) {
            case runInstance:
                if (runs == null) {
                    runs = new HashSet<>();
                }
                break;
            case modelGroupMap:
                if (modelGroupMaps == null) {
                    modelGroupMaps = new HashSet<>();
                }
                break;
            case mitigationMap:
                if (mitigationMaps == null) {
                    mitigationMaps = new HashSet<>();
                }
                break;
            case modelGroup:
                if (modelGroups == null) {
                    modelGroups = new HashSet<>();
                }
                break;
            case model:
                if (models == null) {
                    models = new HashSet<>();
                }
                break;
            default:
                // nothing
        }
    }

    /**
     * The serializer does not write this value, so it is available to in-process callers only.
     */
    @ApiModelProperty("ID of modeling system to be deleted")
    public Integer getModelingSystemId() {
        return modelingSystemId;
    }

    public void setModelingSystemId(Integer modelingSystemId) {
        this.modelingSystemId = modelingSystemId;
    }

    /**
     * The serializer writes links even when this is null.
     */
    public void setLinks(List<Link> links) {
        this.links = links;
    }

    public List<Link> getLinks() {
        return links;
    }

    public Set<SkNameId> getAttributionAnalyses() {
        return attributionAnalyses;
    }

    public void setAttributionAnalyses(Set<SkNameId> attributionAnalyses) {
        this.attributionAnalyses = attributionAnalyses;
    }

    /**
     * The serializer never writes this flag, and the deserializer never reads it.
     */
    public boolean isHasInvalidReferences() {
        return hasInvalidReferences;
    }

    public void setHasInvalidReferences(boolean hasInvalidReferences) {
        this.hasInvalidReferences = hasInvalidReferences;
    }

    /**
     * Creates the map on first access, so this never returns null. After any call here,
     * getAllReferentialProgramIds returns a set instead of null.
     */
    @JsonIgnore
    public Map<MipProgramType, HashSet<Integer>> getPrograms() {
        validatePrograms();
        return this.programs;
    }

    /**
     * Groups program sks by type and creates a type's set the first time that type appears. For
     * example, adding (computedMethod, 3) and then (computedMethod, 4) leaves computedMethod ->
     * {3, 4}.
     */
    public void addProgram(MipProgramRep program) {
        validatePrograms();
        MipProgramType type = program.getType();
        if (!programs.containsKey(type)) {
            HashSet<Integer> sks = new HashSet<>();
            sks.add(program.getSk());
            programs.put(type, sks);
        } else {
            programs.get(type).add(program.getSk());
        }
    }

    /**
     * Bulk form of addProgram for one type. The ids are copied into the type's set, so later
     * changes to the list do not reach the map.
     */
    public void addProgramIds(MipProgramType type, List<Integer> programIds) {
        validatePrograms();
        if (!programs.containsKey(type)) {
            HashSet<Integer> sks = new HashSet<>();
            sks.addAll(programIds);
            programs.put(type, sks);
        } else {
            programs.get(type).addAll(programIds);
        }
    }

    // Collects the unique set of referential program IDs (post-process
    // and computed methods) gathered against individual types.
    @JsonIgnore
    public Set<Integer> getAllReferentialProgramIds() {
        // Null, not an empty set, while no program has been added and getPrograms has not been
        // called.
        if (programs == null) {
            return null;
        }
        Set<Integer> programIds = new HashSet<>();
        for (Map.Entry<MipProgramType, HashSet<Integer>> entry : programs.entrySet()) {
            // Only post-process and computed method ids are gathered, so a map that holds only
            // other types gives an empty set.
            if (entry.getKey() == MipProgramType.postProcessMethod || entry.getKey() == MipProgramType.computedMethod) {
                programIds.addAll(entry.getValue());
            }
        }
        return programIds;
    }

    /**
     * Lazy creation shared by getPrograms, addProgram and addProgramIds.
     */
    private void validatePrograms() {
        if (programs == null) {
            programs = new HashMap<>();
        }
    }
}
