/*
 * Builds the import response by grouping validations into a three-level tree. The top level holds
 * ValidationTypeRep groups keyed by import state, each holding ValidationTypeItemRep groups keyed
 * by data type, each holding ValidationDataItemRep entries. addFromValidations is the usual path:
 * for each ImportDataValidationRep it passes that validation's values to addDataItem, then derives
 * hasImports from the finished groups. The grouping relies on indexOf, and so on the equals
 * methods of those rep classes. getItems and getValidations expose the same list.
 */
package com.ralnoro.risk.modimp.services.exportimport.reps;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.risk.modimp.services.exportimport.common.ExportDataType;
import com.ralnoro.risk.modimp.services.exportimport.ImportDataStatusType;
import com.ralnoro.risk.modimp.services.exportimport.comparators.RepComparisonRep;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonPropertyOrder;

@ApiModel(description = "Import response")
@JsonPropertyOrder({"logFilename", "items", "hasImports", "links"})
/**
 * Import response representation
 */
public class ImportResponseRep {

    /////////////////// Some static variables for media type versions /////////////////////
    public static final int API_VERSION = 1;

    public static final String MEDIA_TYPE =
            "application/vnd.sas.risk.modimp.export.import.response";

    public static final String MEDIA_TYPE_JSON =
            MEDIA_TYPE + "+json";

    @ApiModelProperty(value = "Media type version. Supported values in the set {1}.", readOnly = true)
    private Integer version = API_VERSION;

    // Hidden as a property here but published through getValidations. Both setter pairs replace
    // this one list.
    @ApiModelProperty(hidden = true, value = "Validation states", required = true)
    private List<ValidationTypeRep> items;

    @ApiModelProperty("Log name")
    private String logFilename;

    // Not serialized, unlike logFilename.
    @JsonIgnore
    private String logName;

    @ApiModelProperty(hidden = true, value = "ID of the created object")
    private Integer createdId;

    // Only the private setHasImports and the public setter set it; addFromValidations can set it
    // to true but never back to false.
    @ApiModelProperty("If true all objects were imported")
    private boolean hasImports = false;

    @ApiModelProperty("Links")
    private List<Link> links = new ArrayList<Link>();

    public ImportResponseRep() {
        // Starting with an empty list lets addDataItem call indexOf without a null check; passing
        // null to setItems or setValidations would make the next addDataItem throw.
        this.items = new ArrayList<ValidationTypeRep>();
    }

    public List<ValidationTypeRep> getItems() {
        return items;
    }

    public void setItems(List<ValidationTypeRep> items) {
        this.items = items;
    }

    @ApiModelProperty(value = "Validation states", required = true)
    public List<ValidationTypeRep> getValidations() {
        return items;
    }

    public void setValidations(List<ValidationTypeRep> items) {
        this.items = items;
    }

    public void addFromValidations(List<ImportDataValidationRep> importValidations) {

        // A null list throws NullPointerException. Arguments are evaluated left to right, so
        // getImportStateMessage reads the stored state before getImportStateType may compute it
        // lazily through canImport.
        for (ImportDataValidationRep importValidation : importValidations) {
            this.addDataItem(importValidation.getAnnotatedIdentifier(),
                    importValidation.getEntityToImport(), importValidation.getImportStateMessage(),
                    importValidation.getImportStateType(),
                    importValidation.getImportStateTypeName(), importValidation.getDataType(),
                    importValidation.getDataTypeName(), importValidation.getComparisons());
        }

        // Runs once, after all validations are grouped, so it sees every state group.
        setHasImports();
    }

    public void addDataItem(String identifier,
            Object entityToImport,
            String validationMessage,
            ImportDataStatusType validationType,
            String validationName,
            ExportDataType dataType,
            String dataTypeName,
            List<RepComparisonRep> comparisons) {

        ValidationDataItemRep dataItem =
                new ValidationDataItemRep(identifier, entityToImport, validationMessage);

        dataItem.setComparisons(comparisons);

        // A fresh key object. indexOf finds an existing group only if ValidationTypeRep.equals
        // matches this instance.
        ValidationTypeRep valType = new ValidationTypeRep(validationType, validationName);

        int index = this.items.indexOf(valType);
        if (index != -1) {
            // A group for this state already exists, so the next step looks for a data type group
            // inside it.
            ValidationTypeRep existValType = this.items.get(index);

            ValidationTypeItemRep valTypeItem =
                    new ValidationTypeItemRep(dataType, dataTypeName);

            index = existValType.getValidationItems().indexOf(valTypeItem);
            if (index != -1) {
                ValidationTypeItemRep existValTypeItem =
                        existValType.getValidationItems().get(index);

                // An equal data item already present is skipped, except that hidden entities are
                // added even when an equal item exists.
                index = existValTypeItem.getDataItems().indexOf(dataItem);
                if (index == -1) {
                    existValTypeItem.addDataItem(dataItem);
                } else {
                    if (dataItem.isEntityHidden()) {
                        existValTypeItem.addDataItem(dataItem);
                    }
                }
            } else {
                // The new data type group is attached to the existing state group before its data
                // item is added.
                existValType.addValidationItem(valTypeItem);

                index = valTypeItem.getDataItems().indexOf(dataItem);
                if (index == -1) {
                    valTypeItem.addDataItem(dataItem);
                } else {
                    if (dataItem.isEntityHidden()) {
                        valTypeItem.addDataItem(dataItem);
                    }
                }
            }
        } else {
            // No group exists for this state yet, so both levels are created, filled with this
            // single item and appended.
            ValidationTypeItemRep valTypeItem =
                    new ValidationTypeItemRep(dataType, dataTypeName);

            valTypeItem.addDataItem(dataItem);

            valType.addValidationItem(valTypeItem);

            this.items.add(valType);
        }
    }

    public String getLogFilename() {
        return logFilename;
    }

    public void setLogFilename(String logFilename) {
        this.logFilename = logFilename;
    }

    public String getLogName() {
        return logName;
    }

    public void setLogName(String logName) {
        this.logName = logName;
    }

    public Integer getCreatedId() {
        return createdId;
    }

    public void setCreatedId(Integer createdId) {
        this.createdId = createdId;
    }

    public boolean isHasImports() {
        return hasImports;
    }

    public void setHasImports(boolean hasImports) {
        this.hasImports = hasImports;
    }

    // Stops at the first group whose state is imported or noConflict. For example, groups
    // [notImported, imported] set hasImports true at the second group, while only notImported
    // groups leave it unchanged.
    private void setHasImports() {
        for (ValidationTypeRep type : items) {
            ImportDataStatusType statusType = type.getValidationType();

            if ((statusType == ImportDataStatusType.imported)
                    || (statusType == ImportDataStatusType.noConflict)) {
                this.hasImports = true;
                break;
            }
        }
    }

    /**
     * @return the version
     */
    public Integer getVersion() {
        return version;
    }

    /**
     * @param version the version to set
     */
    public void setVersion(Integer version) {
        this.version = version;
    }

    public void setLinks(List<Link> links) {
        this.links = links;
    }

    public List<Link> getLinks() {
        return links;
    }
}
