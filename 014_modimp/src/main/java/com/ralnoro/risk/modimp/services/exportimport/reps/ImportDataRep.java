/*
 * Collects what an import found in an export file: who exported it, from which workgroup and
 * source version, and when. It also holds the imported entities and their validation results, each
 * grouped by ExportDataType. Callers fill the two maps one type at a time through
 * addImportEntities and addImportValidations, or replace them whole through the setters, and they
 * attach a modeling system summary and links. The export time is stored in exportDateTime but is
 * exposed as the exportTimeStamp property through its getter and setter.
 */
package com.ralnoro.risk.modimp.services.exportimport.reps;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.risk.modimp.services.exportimport.common.ExportDataType;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemSummaryRep;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonPropertyOrder;

@ApiModel(description = "System import candidate information")
@JsonPropertyOrder({ 
    "exportUserId",
    "exportUserName",
    "exportWorkGroupName",
    "exportTimeStamp",
    "exportMipVersion",
    "importedValidationsMap",
    "importedEntityMap"
    })
public class ImportDataRep {

    /**
     * The media type version.
     */
    public static final int API_VERSION = 1;

    /**
     * The media type for this representation.
     */
    public static final String MEDIA_TYPE = "application/vnd.sas.risk.modimp.import.data";

    /**
     * The media type for JackSON-annotated representation of this class.
     */
    public static final String MEDIA_TYPE_JSON = MEDIA_TYPE + "+json";

    
    @ApiModelProperty(value = "Media type version. Supported values in the set {1}.", readOnly = true)
    private Integer version = Integer.valueOf(API_VERSION);

    // Has no annotation of its own; the ApiModelProperty on getExportTimeStamp documents it under
    // the accessor's name.
    private String exportDateTime;

    @ApiModelProperty("User ID that exported data")
    private String exportUserId;

    @ApiModelProperty("Use name that exported data")
    private String exportUserName;
    
    @ApiModelProperty("Workgroup of data that was exported")
    private String exportWorkGroupName;

    @ApiModelProperty("MIP source version that exported data")
    private String exportMipVersion;

    // Created empty so addImportValidations can add entries straight away, with one entry per data
    // type.
    @ApiModelProperty("Validations for data that was imported")
    private Map<ExportDataType, Collection<ImportDataValidationRep>> importedValidationsMap =
            new HashMap<ExportDataType, Collection<ImportDataValidationRep>>();

    // The wildcard lets each data type map to a collection of a different entity class, so readers
    // need to know which element class goes with each key.
    @ApiModelProperty("The data that was imported, by type of data")
    private Map<ExportDataType, Collection<?>> importedEntityMap = new HashMap<ExportDataType, Collection<?>>();

    @ApiModelProperty("Modeling system summary")
    private ModelingSystemSummaryRep modelingSystemSummary;

    // No list is created here, so getLinks returns null until setLinks is called.
    @ApiModelProperty("Links")
    private List<Link> links;

    
    public ImportDataRep() {
    }


    public Integer getVersion() {
        return version;
    }

    
    public void setVersion(final Integer version) {
        this.version = version;
    }

    
    // Uses put, so a second call with the same data type replaces the earlier collection instead
    // of adding to it. For example, adding two entities for a type and later one entity for the
    // same type leaves only the one. The collection is stored as passed, not copied.
    public void addImportEntities(final ExportDataType dataType, Collection<?> importEntities) {
        importedEntityMap.put(dataType, importEntities);
    }

    
    // Follows the same replacement rule as addImportEntities, so the last call for a data type
    // wins. If setImportedValidationsMap has set the map to null, this call throws a
    // NullPointerException.
    public void addImportValidations(
            final ExportDataType dataType,
            final Collection<ImportDataValidationRep> importValidations) {
        importedValidationsMap.put(dataType, importValidations);
    }

    
    public Map<ExportDataType, Collection<ImportDataValidationRep>> getImportedValidationsMap() {
        return importedValidationsMap;
    }


    public void setImportedValidationsMap(final Map<ExportDataType, Collection<ImportDataValidationRep>> importedValidationsMap) {
        this.importedValidationsMap = importedValidationsMap;
    }


    public Map<ExportDataType, Collection<?>> getImportedEntityMap() {
        return importedEntityMap;
    }


    public void setImportedEntityMap(final Map<ExportDataType, Collection<?>> importEntityMap) {
        this.importedEntityMap = importEntityMap;
    }


    @ApiModelProperty("Export timestamp")
    public String getExportTimeStamp() {
        return this.exportDateTime;
    }


    public void setExportTimeStamp(String exportDateTime) {
        this.exportDateTime = exportDateTime;
    }

    public String getExportUserId() {
        return exportUserId;
    }


    public void setExportUserId(String exportUserId) {
        this.exportUserId = exportUserId;
    }


    public String getExportUserName() {
        return exportUserName;
    }


    public void setExportUserName(String exportUserName) {
        this.exportUserName = exportUserName;
    }


    public String getExportWorkGroupName() {
        return exportWorkGroupName;
    }


    public void setExportWorkGroupName(String exportWorkGroupName) {
        this.exportWorkGroupName = exportWorkGroupName;
    }


    public String getExportMipVersion() {
        return exportMipVersion;
    }


    public void setExportMipVersion(String exportMipVersion) {
        this.exportMipVersion = exportMipVersion;
    }

    public ModelingSystemSummaryRep getModelingSystemSummary() {
        return modelingSystemSummary;
    }


    public void setModelingSystemSummary(ModelingSystemSummaryRep modelingSystemSummary) {
        this.modelingSystemSummary = modelingSystemSummary;
    }

    
    public void setLinks(final List<Link> links) {
        this.links = links;
    }

    
    public List<Link> getLinks() {
        return this.links;
    }


    // Includes only the export time and the exporter's id, name and workgroup; the maps, version,
    // source version and links are left out.
    @Override
    public String toString() {
        return "ImportDataRep [dateTimeExported=" + 
                exportDateTime + ", exportUserId=" + 
                exportUserId + ", exportUserName=" + 
                exportUserName + ", exportWorkGroupName=" + 
                exportWorkGroupName + "]";
    }
}
