/*
 * Summarizes one modeling system: the inherited name, version and description, a label, a loaded
 * flag, the export base name and file name, and a content summary. buildContentSummary fills the
 * content summary from a map of exported entities grouped by ExportDataType.
 * hasValidModelingSystem then reports true only when name and version pass the inherited check and
 * that summary exists. exportFilename and the validity check are kept out of JSON output.
 */
package com.ralnoro.risk.modimp.services.modelingsystem.reps;

import com.ralnoro.risk.modimp.rest.reps.SystemSummaryRep;
import com.ralnoro.risk.modimp.services.backtestingmetrics.reps.BacktestingMetricsConfigRep;
import com.ralnoro.risk.modimp.services.exportimport.common.ExportDataType;
import com.ralnoro.risk.modimp.services.exportimport.reps.ModelingSystemContentSummaryRep;
import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelRep;
import com.ralnoro.risk.modimp.services.modelgroupmap.reps.ModelGroupMapRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.CashFlowAnalysisRep;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Collection;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonPropertyOrder;

/** Modeling system summary details REST representation */
@ApiModel(description="Summary for the modeling system")
@JsonPropertyOrder({"name", "entityVersion", "exportName", "label", "description",
  "sourceMipRelease", "sourceWorkgroup", "sourceServerName",
  "exportUserId", "exportUserName", "exportTimeStamp", "loaded", "contentSummary", "links"} )
public class ModelingSystemSummaryRep extends SystemSummaryRep {
  static public final int API_VERSION = 1;
  static public final String MEDIA_TYPE = "application/vnd.sas.risk.modimp.modeling.system.summary";
  static public final String MEDIA_TYPE_JSON = MEDIA_TYPE + "+json";

  @ApiModelProperty("System name and version")
  private String label;
  
  // This is a primitive, so it reads false until set.
  @ApiModelProperty(value="True if this modeling system is loaded into the sytem", required=true)
  private boolean loaded;

  @ApiModelProperty(value = "Export name (base filename)", readOnly = true)
  private String exportName;

  // This field has no API annotation, and JSON ignores its getter, so it is left out of serialized
  // output.
  private String exportFilename;

  /** The descriptions of the contents of this modeling system */
  @ApiModelProperty("Summary of the modeling system content")
  private ModelingSystemContentSummaryRep contentSummary;
    
  public ModelingSystemSummaryRep() {
  }

  // The name and version go to the SystemSummaryRep constructor, and the description is then
  // stored through the inherited setter.
  public ModelingSystemSummaryRep(String name, String version, String description) {
    super(name, version);
    setDescription(description);
  }

  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  

  public boolean isLoaded() {
    return loaded;
  }

  public void setLoaded(boolean loaded) {
    this.loaded = loaded;
  }
  
  /**
   * @return The description of the contents of this modeling system, or null if this has not been built
   */
  public ModelingSystemContentSummaryRep getContentSummary() {
    return contentSummary;
  }

  public void setContentSummary(ModelingSystemContentSummaryRep contentSummary) {
    this.contentSummary = contentSummary;
  }


  /** Build a new content summary from the specified export entity map,
   * replacing any previous one.
   */
  public void buildContentSummary(final Map<ExportDataType, Collection<?>> exportEntityMap) {
    // The old summary is dropped before any key is read. An empty map therefore still replaces it,
    // leaving an empty but non-null summary. A null map also loses it, because the next line then
    // throws.
    contentSummary = new ModelingSystemContentSummaryRep();
    
    // Each of the eleven recognized types is passed on only when its key is present, and other
    // ExportDataType keys are ignored. The casts are unchecked, so a collection holding the wrong
    // element type is not caught here and fails only when its elements are used. A key mapped to
    // null passes null to the setter.
    if (exportEntityMap.containsKey(ExportDataType.modelGroupMap)) {
      contentSummary.setFromModelGroupMapReps((Collection<ModelGroupMapRep>)exportEntityMap.get(ExportDataType.modelGroupMap));
    }
    if (exportEntityMap.containsKey(ExportDataType.modelGroup)) {
      contentSummary.setFromModelGroupReps((Collection<ModelGroupRep>)exportEntityMap.get(ExportDataType.modelGroup));
    }
    if (exportEntityMap.containsKey(ExportDataType.model)) {
      contentSummary.setFromModelReps((Collection<ModelRep>)exportEntityMap.get(ExportDataType.model));
    }
    if (exportEntityMap.containsKey(ExportDataType.postProcessMethod)) {
      contentSummary.setFromPostProcessMethodProgramReps((Collection<MipProgramRep>)exportEntityMap.get(ExportDataType.postProcessMethod));
    }
    if (exportEntityMap.containsKey(ExportDataType.computedMethod)) {
      contentSummary.setFromComputedMethodProgramReps((Collection<MipProgramRep>)exportEntityMap.get(ExportDataType.computedMethod));
    }
    if (exportEntityMap.containsKey(ExportDataType.preExecutionProgram)) {
      contentSummary.setFromPreExecutionProgramReps((Collection<MipProgramRep>)exportEntityMap.get(ExportDataType.preExecutionProgram));
    }
    if (exportEntityMap.containsKey(ExportDataType.postExecutionProgram)) {
      contentSummary.setFromPostExecutionProgramReps((Collection<MipProgramRep>)exportEntityMap.get(ExportDataType.postExecutionProgram));
    }
    if (exportEntityMap.containsKey(ExportDataType.mitigationMap)) {
      contentSummary.setFromMitigationMapReps((Collection<MitigationMapRep>)exportEntityMap.get(ExportDataType.mitigationMap));
    }
    
    if (exportEntityMap.containsKey(ExportDataType.mitigationMethod)) {
        contentSummary.setFromMitigationMethodProgramReps((Collection<MipProgramRep>)exportEntityMap.get(ExportDataType.mitigationMethod));
      }
    if (exportEntityMap.containsKey(ExportDataType.cashFlowAnalysis)) {
        contentSummary.setFromCashFlowAnalysisReps((Collection<CashFlowAnalysisRep>)exportEntityMap.get(ExportDataType.cashFlowAnalysis));
    }
    if (exportEntityMap.containsKey(ExportDataType.backtestingMetricsConfig)) {
        contentSummary.setFromBacktestingMetricsConfigReps((Collection<BacktestingMetricsConfigRep>)exportEntityMap.get(ExportDataType.backtestingMetricsConfig));
    }

  }
  

  /**
   * @return True if name and version are valid and contentSummary is non-null
   */
  @JsonIgnore
  public boolean hasValidModelingSystem() {
    // For example, after buildContentSummary with an empty map and a valid name and version, this
    // returns true. Only the presence of the summary is checked, not its contents.
    if(!hasValidNameAndVersion()) return false;
    if (contentSummary == null) return false;

    return true;
  }
  
  
  /** @return the export name, which is the base of the exported file name */
  public String getExportName() {
    return exportName;
  }

  public void setExportName(String exportName) {
    this.exportName = exportName;
  }
  

  /** @return the name of the file that was exported */
  @JsonIgnore
  public String getExportFilename() { return exportFilename; }

  public void setExportFilename(String exportFilename) {
    this.exportFilename = exportFilename;
  }

}
