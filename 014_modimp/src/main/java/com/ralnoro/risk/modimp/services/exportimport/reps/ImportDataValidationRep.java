/*
 * Holds one entity being imported, together with its data type and identifier, and derives its
 * conflict type and import state from whether a duplicate already exists. canImport is the one
 * place that sets conflictType and importStateType from hasExistingEntity. setHasExistingEntity,
 * setImportResults and a first call to getImportStateType all route through it. getConflictMessage
 * builds fixed English texts, and getImportStateMessage formats text looked up through Messages,
 * both by switching on dataType. For the model and model group types, entityToImport is cast to
 * its rep class to read the annotated identifier and the hidden flag.
 */
package com.ralnoro.risk.modimp.services.exportimport.reps;

import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.exportimport.common.ExportDataType;
import com.ralnoro.risk.modimp.services.exportimport.ImportDataStatusType;
import com.ralnoro.risk.modimp.services.exportimport.comparators.RepComparisonRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelRep;
import com.ralnoro.risk.modimp.util.Messages;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.text.MessageFormat;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * Representation of the import data entity for validation and import operations
 */
@ApiModel(description = "Import data validation")
public class ImportDataValidationRep {

    /**
     * Used as the {0} argument in every message, and returned by getAnnotatedIdentifier for types
     * other than model and model group, or when no entity is set.
     */
    @Nonnull
    @ApiModelProperty("Identifier for the data object to import")
    private String identifier;

    /**
     * Both message methods switch on this value, and switching on a null enum throws
     * NullPointerException, so it must be set before they are called.
     */
    @Nonnull
    @ApiModelProperty("Type of the data object to import")
    private ExportDataType dataType;

    /**
     * When dataType is modelGroup this must be a ModelGroupRep, and when it is model it must be a
     * ModelRep, because getAnnotatedIdentifier and isEntityHidden cast it without an instanceof
     * check.
     */
    @Nonnull
    @ApiModelProperty("Data object to import")
    private Object entityToImport;

    /**
     * Kept out of the serialized output because its getter carries JsonIgnore.
     */
    @ApiModelProperty("Validation issues")
    private List<MimException> validationResponses;

    /**
     * canImport reads only this flag. Nothing in this class sets it back to false once it is true.
     */
    private boolean hasExistingEntity;

    /**
     * Starts as noConflict, and each canImport call rewrites it. hasConflict and the model and
     * model group state messages test it for duplicateId.
     */
    @ApiModelProperty("Type of import conflict")
    private ImportDataStatusType conflictType = ImportDataStatusType.noConflict;

    /**
     * Stays null until canImport or setImportStateType writes it. Only getImportStateType fills it
     * lazily. getImportStateTypeName and getImportStateMessage read the field directly, so before
     * then they give an empty name and a null message.
     */
    @ApiModelProperty("State type of the import")
    private ImportDataStatusType importStateType;

    /**
     * hasComparisons treats both null and an empty list as having no comparisons.
     */
    private List<RepComparisonRep> comparisons;

    /**
     * Constructor
     */
    public ImportDataValidationRep(@Nonnull ExportDataType type, @Nonnull Object obj,
            @Nonnull String id) {
        // The constructor does not call canImport, so a new instance has conflictType noConflict
        // and a null importStateType until a later call.
        this.dataType = type;
        this.entityToImport = obj;
        this.identifier = id;

    }

    /**
     * Marks the entity as a duplicate and recomputes state at once, giving conflictType
     * duplicateId and importStateType notImported.
     */
    public void setHasExistingEntity() {
        // if the entity has an existing duplicate
        this.hasExistingEntity = true;
        // The boolean result is discarded; the call runs only for its effect on both state fields.
        this.canImport();
    }

    public ExportDataType getDataType() {
        return dataType;
    }

    /**
     * Replaces the type without recomputing state. Later message calls switch on the new value,
     * and the casts expect an entity that matches it.
     */
    public void setType(ExportDataType dataType) {
        this.dataType = dataType;
    }

    @ApiModelProperty("Name of the data type of the import entity")
    public String getDataTypeName() {
        // A null type yields an empty string instead of a call to Messages.
        if (this.dataType != null) {
            return Messages.getDbString(this.dataType);
        }

        return "";
    }

    public Object getEntityToImport() {
        return entityToImport;
    }

    public void setEntityToImport(Object entityToImport) {
        this.entityToImport = entityToImport;
    }

    /**
     * Records the outcome of the import. A non-null entityCreated takes precedence: it replaces
     * entityToImport and recomputes state from the current hasExistingEntity. Otherwise a non-null
     * entityThatReplaced marks a duplicate, so the state becomes duplicateId and notImported. When
     * both are null nothing changes.
     */
    public void setImportResults(@Nullable Object entityCreated,
            @Nullable Object entityThatReplaced) {
        if (entityCreated != null) {
            this.entityToImport = entityCreated;

            this.canImport();
        } else if (entityThatReplaced != null) {
            this.hasExistingEntity = true;

            this.canImport();
        }
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    @JsonIgnore
    public String getAnnotatedIdentifier() {
        // The null check comes before the cast, so a missing entity falls through to the plain
        // identifier instead of calling a method on null.
        if ((this.dataType == ExportDataType.modelGroup) && (this.entityToImport != null)) {
            return ((ModelGroupRep) this.entityToImport).getAnnotatedCompareId();
        } else if ((this.dataType == ExportDataType.model) && (this.entityToImport != null)) {
            return ((ModelRep) this.entityToImport).getAnnotatedCompareId();
        } else {
            // Every other data type, or a missing entity, falls back to the plain identifier
            // field.
            return identifier;
        }
    }

    @ApiModelProperty("true if import entity is a black-box entity")
    public boolean isEntityHidden() {
        // Uses the same dispatch as getAnnotatedIdentifier. Entities of any other type, or a
        // missing entity, count as not hidden.
        if ((this.dataType == ExportDataType.modelGroup) && (this.entityToImport != null)) {
            return ((ModelGroupRep) this.entityToImport).isHidden();
        } else if ((this.dataType == ExportDataType.model) && (this.entityToImport != null)) {
            return ((ModelRep) this.entityToImport).isHidden();
        } else {
            return false;
        }
    }

    public List<RepComparisonRep> getComparisons() {
        return comparisons;
    }

    public void setComparisons(List<RepComparisonRep> comparisons) {
        this.comparisons = comparisons;
    }

    @JsonIgnore
    public boolean hasComparisons() {
        // CollectionUtils.isNotEmpty returns false for both null and an empty list.
        return CollectionUtils.isNotEmpty(this.comparisons);
    }

    @ApiModelProperty("Import conflict message")
    public String getConflictMessage() {
        // Stays null for any type not listed below.
        String message = null;

        // The message depends only on dataType; conflictType is not checked, so a text is produced
        // even when there is no conflict.
        switch (this.dataType) {

            case preExecutionProgram:
                // MessageFormat puts the identifier in place of {0}. For example, identifier Prog1
                // gives: The pre-execution program "Prog1" is already loaded.
                message =
                        MessageFormat.format("The pre-execution program \"{0}\" is already loaded.",
                                this.identifier);
                break;

            case postExecutionProgram:
                message = MessageFormat
                        .format("The post-execution program \"{0}\" is already loaded.",
                                this.identifier);
                break;

            case postProcessMethod:
                message =
                        MessageFormat.format("The PostProcess method \"{0}\" is already loaded.",
                                this.identifier);
                break;

            case mitigationMap:
                message =
                        MessageFormat.format("The mitigation map \"{0}\" is already loaded.",
                                this.identifier);
                break;

            case mitigationMethod:
                message =
                        MessageFormat.format("The mitigation method \"{0}\" is already loaded.",
                                this.identifier);
                break;

            case computedMethod:
                message =
                        MessageFormat.format("The computed method \"{0}\" is already loaded.",
                                this.identifier);
                break;

            case timeBucketScheme:
                message =
                        MessageFormat.format("The time bucket scheme \"{0}\" is already loaded.",
                                this.identifier);
                break;

            case cashFlowAnalysis:
                message =
                        MessageFormat.format("The cash flow analysis \"{0}\" is already loaded.",
                                this.identifier);
                break;

            case backtestingMetricsConfig:
                message = MessageFormat.format(
                        "The backtesting metrics configuration with programs \"{0}\" is already loaded.",
                        this.identifier);
                break;

            case modelGroupMap:
                message =
                        MessageFormat.format("The model group map \"{0}\" is already loaded.",
                                this.identifier);
                break;

            case modelGroup:
                message =
                        MessageFormat.format("The model group \"{0}\" is already loaded.",
                                this.identifier);
                break;

            case model:
                message = MessageFormat.format("The model \"{0}\" is already loaded.",
                        this.identifier);
                break;

            // Types without a case return null.
            default:
                break;
        }

        return message;
    }

    @ApiModelProperty("Import state message")
    public String getImportStateMessage() {
        // Null unless the type has a case below and the state matches one of its conditions.
        String message = null;

        // Same precondition as getConflictMessage: a null dataType throws here.
        switch (this.dataType) {
            case preExecutionProgram:
                // For every type except model and model group, imported picks the
                // ImportStatusImported key and notImported picks a NotImported key. Any other
                // state, including null, leaves the message null. The pattern text comes from
                // Messages.getString, with the identifier as {0}.
                if (importStateType == ImportDataStatusType.imported) {
                    message =
                            MessageFormat.format(
                                    Messages.getString("ImportDataValidation.ImportStatusImported.PreExecProgram.fmt"),
                                    identifier);
                } else if (importStateType == ImportDataStatusType.notImported) {
                    // The two execution program types use DuplicateName keys, most other types use
                    // DuplicateID keys, and backtestingMetricsConfig uses a plain Duplicate key.
                    message =
                            MessageFormat.format(
                                    Messages.getString("ImportDataValidation.ImportStatusNotImportedDuplicateName.PreExecProgram.fmt"),
                                    identifier);
                }
                break;

            case postExecutionProgram:
                if (importStateType == ImportDataStatusType.imported) {
                    message =
                            MessageFormat.format(
                                    Messages.getString("ImportDataValidation.ImportStatusImported.PostExecProgram.fmt"),
                                    identifier);
                } else if (importStateType == ImportDataStatusType.notImported) {
                    message =
                            MessageFormat.format(
                                    Messages.getString("ImportDataValidation.ImportStatusNotImportedDuplicateName.PostExecProgram.fmt"),
                                    identifier);
                }
                break;

            case postProcessMethod:
                if (importStateType == ImportDataStatusType.imported) {
                    message =
                            MessageFormat.format(
                                    Messages.getString("ImportDataValidation.ImportStatusImported.PostprocessMethod.fmt"),
                                    identifier);
                } else if (importStateType == ImportDataStatusType.notImported) {
                    message =
                            MessageFormat.format(
                                    Messages.getString("ImportDataValidation.ImportStatusNotImportedDuplicateID.PostprocessMethod.fmt"),
                                    identifier);
                }
                break;

            case mitigationMap:
                if (importStateType == ImportDataStatusType.imported) {
                    message =
                            MessageFormat.format(
                                    Messages.getString("ImportDataValidation.ImportStatusImported.MitigationMap.fmt"),
                                    identifier);
                } else if (importStateType == ImportDataStatusType.notImported) {
                    message =
                            MessageFormat.format(
                                    Messages.getString("ImportDataValidation.ImportStatusNotImportedDuplicateID.MitigationMap.fmt"),
                                    identifier);
                }
                break;

            case timeBucketScheme:
                if (importStateType == ImportDataStatusType.imported) {
                    message =
                            MessageFormat.format(
                                    Messages.getString("ImportDataValidation.ImportStatusImported.TimeBucketScheme.fmt"),
                                    identifier);
                } else if (importStateType == ImportDataStatusType.notImported) {
                    message =
                            MessageFormat.format(
                                    Messages.getString("ImportDataValidation.ImportStatusNotImportedDuplicateID.TimeBucketScheme.fmt"),
                                    identifier);
                }
                break;

            case cashFlowAnalysis:
                if (importStateType == ImportDataStatusType.imported) {
                    message =
                            MessageFormat.format(
                                    Messages.getString("ImportDataValidation.ImportStatusImported.CashFlowAnalysis.fmt"),
                                    identifier);
                } else if (importStateType == ImportDataStatusType.notImported) {
                    message =
                            MessageFormat.format(
                                    Messages.getString("ImportDataValidation.ImportStatusNotImportedDuplicateID.CashFlowAnalysis.fmt"),
                                    identifier);
                }
                break;

            case backtestingMetricsConfig:
                if (importStateType == ImportDataStatusType.imported) {
                    message =
                            MessageFormat.format(
                                    Messages.getString("ImportDataValidation.ImportStatusImported.BacktestingMetricsConfig.fmt"),
                                    identifier);
                } else if (importStateType == ImportDataStatusType.notImported) {
                    message =
                            MessageFormat.format(
                                    Messages.getString("ImportDataValidation.ImportStatusNotImportedDuplicate.BacktestingMetricsConfig.fmt"),
                                    identifier);
                }
                break;

            case mitigationMethod:
                if (importStateType == ImportDataStatusType.imported) {
                    message =
                            MessageFormat.format(
                                    Messages.getString("ImportDataValidation.ImportStatusImported.MitigationMethod.fmt"),
                                    identifier);
                } else if (importStateType == ImportDataStatusType.notImported) {
                    message =
                            MessageFormat.format(
                                    Messages.getString("ImportDataValidation.ImportStatusNotImportedDuplicateID.MitigationMethod.fmt"),
                                    identifier);
                }
                break;

            case computedMethod:
                if (importStateType == ImportDataStatusType.imported) {
                    message =
                            MessageFormat.format(
                                    Messages.getString("ImportDataValidation.ImportStatusImported.ComputedMethod.fmt"),
                                    identifier);
                } else if (importStateType == ImportDataStatusType.notImported) {
                    message =
                            MessageFormat.format(
                                    Messages.getString("ImportDataValidation.ImportStatusNotImportedDuplicateID.ComputedMethod.fmt"),
                                    identifier);
                }
                break;

            case modelGroupMap:
                if (importStateType == ImportDataStatusType.imported) {
                    message =
                            MessageFormat.format(
                                    Messages.getString("ImportDataValidation.ImportStatusImported.ModelGroupMap.fmt"),
                                    identifier);
                } else if (importStateType == ImportDataStatusType.notImported) {
                    message =
                            MessageFormat.format(
                                    Messages.getString("ImportDataValidation.ImportStatusNotImportedDuplicateID.ModelGroupMap.fmt"),
                                    identifier);
                }
                break;

            case modelGroup:
                // The model group and model cases format the annotated identifier instead of the
                // plain identifier.
                if (importStateType == ImportDataStatusType.imported) {
                    message =
                            MessageFormat.format(
                                    Messages.getString("ImportDataValidation.ImportStatusImported.ModelGroup.fmt"),
                                    getAnnotatedIdentifier());
                } else if ((importStateType == ImportDataStatusType.notImported)
                        && (conflictType == ImportDataStatusType.duplicateId)) {
                    message =
                            MessageFormat.format(
                                    Messages.getString("ImportDataValidation.ImportStatusNotImportedDuplicateID.ModelGroup.fmt"),
                                    getAnnotatedIdentifier());
                }
                break;

            case model:
                if (importStateType == ImportDataStatusType.imported) {
                    message =
                            MessageFormat.format(
                                    Messages.getString("ImportDataValidation.ImportStatusImported.Model.fmt"),
                                    getAnnotatedIdentifier());
                } else if ((importStateType == ImportDataStatusType.notImported)
                        && (conflictType == ImportDataStatusType.duplicateId)) {
                    message =
                            MessageFormat.format(
                                    Messages.getString("ImportDataValidation.ImportStatusNotImportedDuplicateID.Model.fmt"),
                                    getAnnotatedIdentifier());
                }
                break;

            default:
                // Every remaining type gets no state message.
                message = null;
                break;
        }

        return message;
    }

    public ImportDataStatusType getConflictType() {
        return conflictType;
    }

    /**
     * This getter has a side effect. On first read it runs canImport, which writes both
     * conflictType and importStateType from hasExistingEntity as it is at that moment.
     */
    public ImportDataStatusType getImportStateType() {
        if (this.importStateType == null) {
            this.canImport();
        }

        return importStateType;
    }

    /**
     * Sets only the state; conflictType is left as is, and a later canImport call overwrites this
     * value.
     */
    public void setImportStateType(ImportDataStatusType statusType) {
        this.importStateType = statusType;
    }

    @ApiModelProperty(value = "Name of the state type of the import", readOnly = true)
    public String getImportStateTypeName() {
        // Reads the field directly without the lazy canImport, so before any state is set it
        // returns an empty string.
        if (this.importStateType != null) {
            return Messages.getDbString(this.importStateType);
        }

        return "";
    }

    public boolean hasConflict() {
        // Only duplicateId counts as a conflict; noConflict and every other status give false.
        return (this.conflictType == ImportDataStatusType.duplicateId);
    }

    /**
     * Computes the state from hasExistingEntity alone. A new instance gives true, with noConflict
     * and imported. After setHasExistingEntity it gives false, with duplicateId and notImported.
     */
    public boolean canImport() {
        if (!this.hasExistingEntity) {
            this.conflictType = ImportDataStatusType.noConflict;
            this.importStateType = ImportDataStatusType.imported;

            return true;
        } else {
            this.conflictType = ImportDataStatusType.duplicateId;
            this.importStateType = ImportDataStatusType.notImported;

            return false;
        }
    }

    @JsonIgnore
    public List<MimException> getValidationResponses() {
        // JsonIgnore keeps the exception list out of the serialized response.
        return validationResponses;
    }

    public void setValidationResponses(List<MimException> validationResponses) {
        this.validationResponses = validationResponses;
    }

    @Override
    public String toString() {
        // Used for logging and debugging only; other methods do not parse the text.
        return "ImportDataValidation [identifier="
                + identifier
                + ", dataType="
                + dataType
                + ", validationName="
                + ", hasExistingEntity=" + hasExistingEntity + ", conflictType=" + conflictType
                + ", statusType=" + importStateType + "]";
    }
}
