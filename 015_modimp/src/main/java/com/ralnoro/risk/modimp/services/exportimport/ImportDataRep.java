/*
 * Holds the result of reading an import archive: export metadata strings, per-entity-type
 * validation results and entity collections, an optional modeling system summary, and links. The
 * two maps start empty, so the add methods can be called on a fresh instance. The setters replace
 * whole maps. Jackson serializes the listed properties in a fixed order, and the links are exposed
 * through the annotated getter.
 */
package com.ralnoro.risk.modimp.services.exportimport;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemSummaryRep;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonPropertyOrder;

/**
 * Properties not listed, such as modelingSystemSummary and links, are written after these.
 */
@JsonPropertyOrder({ "exportUserId", "exportUserName", "exportWorkGroupName", "exportDateTime",
    "exportMipVersion", "importedValidationsMap", "importedEntityMap"
})
public class ImportDataRep
{
    public static final String IMPORT_DATA_MEDIA_TYPE = "application/vnd.sas.modimp.rest.import.data";

    private String exportDateTime;
    private String exportUserId;
    private String exportUserName;
    private String exportWorkGroupName;
    private String exportMipVersion;

    // One collection of validations per entity type; HashMap iteration order carries no meaning
    // here.
    private Map<ExportDataType, Collection<ImportDataValidation>> importedValidationsMap =
        new HashMap<ExportDataType, Collection<ImportDataValidation>>();

    // One collection of parsed entities per entity type; the element type varies with the key,
    // hence the wildcard.
    private Map<ExportDataType, Collection<?>> importedEntityMap = new HashMap<ExportDataType, Collection<?>>();

    private ModelingSystemSummaryRep modelingSystemSummary;

    @JsonIgnore
    private transient List<Link> _links = new ArrayList<Link>();
    
    public ImportDataRep()
    {
    }

    // Calling this again for the same type replaces that type's earlier collection instead of
    // merging with it.
    public void addImportEntities(ExportDataType dataType, Collection<?> importEntities)
    {
        importedEntityMap.put(dataType, importEntities);
    }

    // Like addImportEntities, later calls for the same type overwrite earlier ones.
    public void addImportValidations(ExportDataType dataType, Collection<ImportDataValidation> importValidations)
    {
        importedValidationsMap.put(dataType, importValidations);
    }

    public Map<ExportDataType, Collection<ImportDataValidation>> getImportedValidationsMap()
    {
        return importedValidationsMap;
    }

    public void setImportedValidationsMap(Map<ExportDataType, Collection<ImportDataValidation>> importedValidationsMap)
    {
        this.importedValidationsMap = importedValidationsMap;
    }

    public Map<ExportDataType, Collection<?>> getImportedEntityMap()
    {
        return importedEntityMap;
    }

    // Replaces the whole map, discarding entries added earlier through addImportEntities.
    public void setImportedEntityMap(Map<ExportDataType, Collection<?>> importEntityMap)
    {
        this.importedEntityMap = importEntityMap;
    }

    public String getExportDateTime()
    {
        return exportDateTime;
    }

    public void setExportDateTime(String exportDateTime)
    {
        this.exportDateTime = exportDateTime;
    }

    public String getExportUserId()
    {
        return exportUserId;
    }

    public void setExportUserId(String exportUserId)
    {
        this.exportUserId = exportUserId;
    }

    public String getExportUserName()
    {
        return exportUserName;
    }

    public void setExportUserName(String exportUserName)
    {
        this.exportUserName = exportUserName;
    }

    public String getExportWorkGroupName()
    {
        return exportWorkGroupName;
    }

    public void setExportWorkGroupName(String exportWorkGroupName)
    {
        this.exportWorkGroupName = exportWorkGroupName;
    }

    public String getExportMipVersion()
    {
        return exportMipVersion;
    }

    public void setExportMipVersion(String exportMipVersion)
    {
        this.exportMipVersion = exportMipVersion;
    }

    public ModelingSystemSummaryRep getModelingSystemSummary()
    {
        return modelingSystemSummary;
    }

    public void setModelingSystemSummary(ModelingSystemSummaryRep modelingSystemSummary)
    {
        this.modelingSystemSummary = modelingSystemSummary;
    }

    public void setLinks(List<Link> links)
    {
        _links = links;
    }

    @JsonIgnore
    public void setLinks(Links links)
    {
        this._links = links == null ? null : links.getLinks();
    }

    @JsonProperty
    public List<Link> getLinks()
    {
        return _links;
    }
    
    // Reports only the export metadata strings, leaving out the MIP version, maps, summary and
    // links.
    @Override
    public String toString()
    {
        return "ImportDataRep [dateTimeExported=" + exportDateTime + ", exportUserId=" + exportUserId + ", exportUserName="
            + exportUserName + ", exportWorkGroupName=" + exportWorkGroupName + "]";
    }
}
