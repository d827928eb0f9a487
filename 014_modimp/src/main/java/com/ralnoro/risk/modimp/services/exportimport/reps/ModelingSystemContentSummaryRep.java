/*
 * Turns full service representations of a modeling system's content (models, model groups, model
 * group maps, mitigation maps, several kinds of programs, cash flow analyses and backtesting
 * metrics configurations) into lightweight summary objects that Jackson serializes as one JSON
 * document. Each setFrom method takes a collection and, only when it holds at least one element,
 * replaces the matching list field with a new list holding one summary per element in iteration
 * order. On null or empty input the field keeps whatever it held before, which is null unless a
 * plain setter ran. Jackson reads the getters to serialize, writing the properties named in the
 * order annotation first. computedMethods and timeBucketSchemes are not named there, so they are
 * written after the named ones.
 */
package com.ralnoro.risk.modimp.services.exportimport.reps;

import com.ralnoro.risk.modimp.services.backtestingmetrics.reps.BacktestingMetricsConfigContentSummaryRep;
import com.ralnoro.risk.modimp.services.backtestingmetrics.reps.BacktestingMetricsConfigRep;
import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapItemRep;
import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupModelRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelRep;
import com.ralnoro.risk.modimp.services.model.reps.ProductModelGroupRep;
import com.ralnoro.risk.modimp.services.modelgroupmap.reps.ModelGroupMapRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.CashFlowAnalysisRep;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonPropertyOrder;

/**
 * Content summary for modeling system
 */
@ApiModel(description="Content summary for modeling system")
@JsonPropertyOrder({
	"modelGroupMaps", "modelGroups", "models", "postProcessMethods",
	"preExecutionPrograms", "postExecutionPrograms", "mitigationMaps",
	"mitigationMethods","cashFlowAnalyses","backtestingMetrics"
})
public class ModelingSystemContentSummaryRep {

    // Every list field stays null until its setter or setFrom method runs with non-empty input, so
    // a section with no content serializes as null rather than as an empty array.
    @ApiModelProperty(value="Models")
    private List<ModelContentSummaryRep> models;
    @ApiModelProperty(value="Model groups")
    private List<ModelGroupContentSummaryRep> modelGroups;
    @ApiModelProperty(value="Model group maps")
    private List<ModelGroupMapContentSummaryRep> modelGroupMaps;
    @ApiModelProperty(value="Mitigation maps")
    private List<MitigationMapContentSummaryRep> mitigationMaps;
    @ApiModelProperty(value="PostProcess methods")
    private List<MipProgramContentSummaryRep> postProcessMethods;
    @ApiModelProperty(value="Pre-execution programs")
    private List<MipProgramContentSummaryRep> preExecutionPrograms;
    @ApiModelProperty(value="Post-execution programs")
    private List<MipProgramContentSummaryRep> postExecutionPrograms;
    @ApiModelProperty(value="Mitigaiton methods")
    private List<MipProgramContentSummaryRep> mitigationMethods;
    @ApiModelProperty(value="Computed methods")
    private List<MipProgramContentSummaryRep> computedMethods;
    @ApiModelProperty(value="Time bucket schemes")
    private List<TimeBucketSchemeContentSummaryRep> timeBucketSchemes;
    @ApiModelProperty(value="Cash flow analyses")
    private List<CashFlowAnalysisContentSummaryRep> cashFlowAnalyses;
    @ApiModelProperty(value="Backtesting metrics configurations")
    private List<BacktestingMetricsConfigContentSummaryRep> backtestingMetrics;

    public List<ModelContentSummaryRep> getModels() {
        return this.models;
    }

    public void setModels(List<ModelContentSummaryRep> models) {
        this.models = models;
    }

    // Without @JsonIgnore, Jackson would treat this one-argument set method as the setter for a
    // property named fromModelReps when deserializing.
    @JsonIgnore
    public void setFromModelReps(Collection<ModelRep> modelReps) {
        // A null or empty collection leaves models untouched, so a list given earlier to setModels
        // survives. Non-empty input discards any earlier list instead of appending to it.
        if (CollectionUtils.isNotEmpty(modelReps)) {
            // The list is sized to the input, since exactly one summary is added per ModelRep.
            models = new ArrayList<>(modelReps.size());
            for (ModelRep mRep : modelReps) {
                // Only the name, model id, external id and content package version are kept. For
                // example, two ModelReps yield a two-element list in the collection's iteration
                // order.
                ModelContentSummaryRep modelContentSummary =
                        new ModelContentSummaryRep(mRep.getName(), mRep.getModelId(), mRep.getExternalId(), mRep.getContentPackageVersion());
                models.add(modelContentSummary);
            }
        }
    }

    public List<ModelGroupContentSummaryRep> getModelGroups() {
        return this.modelGroups;
    }

    @JsonIgnore
    public void setFromModelGroupReps(Collection<ModelGroupRep> modelGroupReps) {
        // The same empty-input rule applies: modelGroups changes only when at least one group rep
        // is supplied.
        if (CollectionUtils.isNotEmpty(modelGroupReps)) {
            modelGroups = new ArrayList<ModelGroupContentSummaryRep>();
            for (ModelGroupRep mgRep : modelGroupReps) {
                // Each group must return a non-null member list, because its size is read at once
                // to pre-size the id list.
                List<ModelGroupModelRep> models = mgRep.getModelGroupModels();
                List<String> modelIds = new ArrayList<String>(models.size());
                for (ModelGroupModelRep modelGroupModel : models) {
                    // Only each member model's id is kept, in member order. For example, a group
                    // whose members are models A and B yields the id list [A's id, B's id].
                    modelIds.add(modelGroupModel.getModel().getModelId());
                }
                ModelGroupContentSummaryRep modelGroupContentSummary =
                        new ModelGroupContentSummaryRep(mgRep.getName(), mgRep.getDescription(), modelIds, mgRep.getContentPackageVersion());
                modelGroups.add(modelGroupContentSummary);
            }
        }
    }

    public List<ModelGroupMapContentSummaryRep> getModelGroupMaps() {
        return this.modelGroupMaps;
    }

    @JsonIgnore
    public void setFromModelGroupMapReps(Collection<ModelGroupMapRep> modelGroupMappingReps) {
        // The same empty-input rule applies. Each map rep becomes one summary carrying its name,
        // its kind name and a list of entry pairs.
        if (CollectionUtils.isNotEmpty(modelGroupMappingReps)) {
            modelGroupMaps = new ArrayList<ModelGroupMapContentSummaryRep>();
            for (ModelGroupMapRep mgmRep : modelGroupMappingReps) {
                // Entries are collected as a list of single-key maps rather than one merged map.
                // This keeps entry order, and it keeps entries whose keys repeat, which one map
                // would collapse into the last value.
                List<Map<String,String>> productModelGroups = new ArrayList<Map<String,String>>();
                for (ProductModelGroupRep pmgmRep : mgmRep.getMapEntries()) {
                    Map<String,String> productModelGroup = new HashMap<String,String>();
                    // The key is the entry's map key and the value is the mapped group's annotated
                    // compare id. For example, entries P1→G and P2→G give [{P1: G's id}, {P2: G's
                    // id}].
                    productModelGroup.put(pmgmRep.getMapEntryKey(), pmgmRep.getModelGroup().getAnnotatedCompareId());
                    productModelGroups.add(productModelGroup);
                }
                ModelGroupMapContentSummaryRep mapContent =
                        new ModelGroupMapContentSummaryRep(mgmRep.getName(), mgmRep.getKind().name(), productModelGroups);
                modelGroupMaps.add(mapContent);
            }
        }
    }

    public List<MipProgramContentSummaryRep> getPostProcessMethods() {
        return this.postProcessMethods;
    }

    public void setPostProcessMethods(List<MipProgramContentSummaryRep> postProcessMethods) {
        this.postProcessMethods = postProcessMethods;
    }

    @JsonIgnore
    public void setFromPostProcessMethodProgramReps(Collection<MipProgramRep> postProcessMethodReps) {
        // Post-process methods keep each program's sequence along with its name. The
        // pre-execution, post-execution and mitigation lists below keep names only.
        if (CollectionUtils.isNotEmpty(postProcessMethodReps)) {
            postProcessMethods = new ArrayList<MipProgramContentSummaryRep>(postProcessMethodReps.size());
            for (MipProgramRep ppmRep : postProcessMethodReps) {
                MipProgramContentSummaryRep mipProgramContentSummary =
                        new MipProgramContentSummaryRep(ppmRep.getName(), ppmRep.getSequence());
                postProcessMethods.add(mipProgramContentSummary);
            }
        }
    }

    public List<MipProgramContentSummaryRep> getPreExecutionPrograms() {
        return this.preExecutionPrograms;
    }

    @JsonIgnore
    public void setFromPreExecutionProgramReps(Collection<MipProgramRep> preExecutionProgramReps) {
        if (CollectionUtils.isNotEmpty(preExecutionProgramReps)) {
            // The same empty-input rule applies, with the list sized to the input.
            preExecutionPrograms = new ArrayList<MipProgramContentSummaryRep>(preExecutionProgramReps.size());
            for (MipProgramRep progRep : preExecutionProgramReps) {
                MipProgramContentSummaryRep mipProgramContentSummary =
                        new MipProgramContentSummaryRep(progRep.getName(), null);
                preExecutionPrograms.add(mipProgramContentSummary);
            }
        }
    }

    public List<MipProgramContentSummaryRep> getPostExecutionPrograms() {
        return this.postExecutionPrograms;
    }

    @JsonIgnore
    public void setFromPostExecutionProgramReps(Collection<MipProgramRep> postExecutionProgramReps) {
        if (CollectionUtils.isNotEmpty(postExecutionProgramReps)) {
            postExecutionPrograms = new ArrayList<MipProgramContentSummaryRep>(postExecutionProgramReps.size());
            for (MipProgramRep progRep : postExecutionProgramReps) {
                MipProgramContentSummaryRep mipProgramContentSummary =
                        new MipProgramContentSummaryRep(progRep.getName(), null);
                postExecutionPrograms.add(mipProgramContentSummary);
            }
        }
    }

    public List<MitigationMapContentSummaryRep> getMitigationMaps() {
        return this.mitigationMaps;
    }

    @JsonIgnore
    public void setFromMitigationMapReps(Collection<MitigationMapRep> mitigationMapReps) {
        if (CollectionUtils.isNotEmpty(mitigationMapReps)) {
            // The same one-key-map pattern is used as for model group maps, built once per
            // mitigation map rep.
            mitigationMaps = new ArrayList<MitigationMapContentSummaryRep>();
            for (MitigationMapRep mgmRep : mitigationMapReps) {
                List<Map<String,String>> mitigationMapItems = new ArrayList<Map<String,String>>();
                for (MitigationMapItemRep mapItemRep : mgmRep.getMapEntries()) {
                    Map<String,String> mitigationMapItem = new HashMap<String,String>();
                    // Each item maps its type to the name of its method. Repeated types across
                    // items stay as separate list elements, in entry order.
                    mitigationMapItem.put(mapItemRep.getType(), mapItemRep.getMethod().getName());
                    mitigationMapItems.add(mitigationMapItem);
                }
                MitigationMapContentSummaryRep mapContent =
                        new MitigationMapContentSummaryRep(mgmRep.getName(), mitigationMapItems);
                mitigationMaps.add(mapContent);
            }
        }
    }

    public List<MipProgramContentSummaryRep> getMitigationMethods() {
        return this.mitigationMethods;
    }

    @JsonIgnore
    public void setFromMitigationMethodProgramReps(Collection<MipProgramRep> mitigationMethodProgramReps) {
        if (CollectionUtils.isNotEmpty(mitigationMethodProgramReps)) {
            mitigationMethods = new ArrayList<MipProgramContentSummaryRep>(mitigationMethodProgramReps.size());
            for (MipProgramRep progRep : mitigationMethodProgramReps) {
                MipProgramContentSummaryRep mipProgramContentSummary =
                        new MipProgramContentSummaryRep(progRep.getName(), null);
                mitigationMethods.add(mipProgramContentSummary);
            }
        }
    }

    public List<MipProgramContentSummaryRep> getComputedMethods() {
        return this.computedMethods;
    }

    @JsonIgnore
    public void setFromComputedMethodProgramReps(Collection<MipProgramRep> computedMethodProgramReps) {
        if (CollectionUtils.isNotEmpty(computedMethodProgramReps)) {
            computedMethods = new ArrayList<MipProgramContentSummaryRep>(computedMethodProgramReps.size());
            for (MipProgramRep progRep : computedMethodProgramReps) {
                MipProgramContentSummaryRep mipProgramContentSummary =
                        new MipProgramContentSummaryRep(progRep.getName(), progRep.getSequence());
                computedMethods.add(mipProgramContentSummary);
            }
        }
    }

    public List<TimeBucketSchemeContentSummaryRep> getTimeBucketSchemes() {
        return this.timeBucketSchemes;
    }

    public List<CashFlowAnalysisContentSummaryRep> getCashFlowAnalyses() {
        return this.cashFlowAnalyses;
    }

    // Unlike the other converters, the whole rep is handed to the summary constructor, which
    // decides which fields to keep. The same empty-input rule applies.
    public void setFromCashFlowAnalysisReps(Collection<CashFlowAnalysisRep> cashFlowAnalysisReps) {
        if (CollectionUtils.isNotEmpty(cashFlowAnalysisReps)) {
            // The list is pre-sized to the input, since exactly one summary is built per analysis
            // rep.
            cashFlowAnalyses = new ArrayList<CashFlowAnalysisContentSummaryRep>(cashFlowAnalysisReps.size());
            for (CashFlowAnalysisRep cfaRep : cashFlowAnalysisReps) {
                CashFlowAnalysisContentSummaryRep cashFlowAnalysisContentSummaryRep =
                        new CashFlowAnalysisContentSummaryRep(cfaRep);
                cashFlowAnalyses.add(cashFlowAnalysisContentSummaryRep);
            }
        }
    }

	 public List<BacktestingMetricsConfigContentSummaryRep> getBacktestingMetrics() {
        return this.backtestingMetrics;
    }
    // As with cash flow analyses, each config rep is passed whole to its summary constructor, and
    // null or empty input leaves backtestingMetrics unchanged.
    public void setFromBacktestingMetricsConfigReps(Collection<BacktestingMetricsConfigRep> backtestingMetricsConfigReps) {
        if (CollectionUtils.isNotEmpty(backtestingMetricsConfigReps)) {
            // The list is sized to the input, since exactly one summary is added per config rep.
            backtestingMetrics = new ArrayList<BacktestingMetricsConfigContentSummaryRep>(backtestingMetricsConfigReps.size());
            for (BacktestingMetricsConfigRep bmcRep : backtestingMetricsConfigReps) {
                BacktestingMetricsConfigContentSummaryRep backtestingMetricsConfigContentSummaryRep =
                        new BacktestingMetricsConfigContentSummaryRep(bmcRep);
                backtestingMetrics.add(backtestingMetricsConfigContentSummaryRep);
            }
        }
    }
}
