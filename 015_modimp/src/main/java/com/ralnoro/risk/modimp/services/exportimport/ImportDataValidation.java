/*
 * Holds the validation state of one entity being imported: its data type, identifier, the entity
 * object, whether an entity with the same key already exists, and the resulting conflict and
 * status values. canImport derives conflictType and statusType from the data type, the
 * existing-entity flag, the parent validations and any content comparisons. setHasExistingEntity
 * and setImportResults re-run canImport, so those two fields follow their inputs. For models and
 * model groups, evaluation also re-evaluates each parent, rewriting the parents' status fields as
 * a side effect. The stored values then select localized conflict and status messages, and
 * hasConflict reports which conflict values count as conflicts for each type.
 */
package com.ralnoro.risk.modimp.services.exportimport;

import com.ralnoro.risk.modimp.services.exportimport.comparators.RepComparisonRep;
import com.ralnoro.risk.modimp.util.Messages;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Data import validation object
 *
 */
public class ImportDataValidation {

	/**
	 * Joins the first comparison's existing comment with the localized content-check text; for
	 * example a comment "size differs" becomes "size differs: " followed by that text.
	 */
	private static String COMPARE_FAIL_FORMAT = "%s: %s";

	/**
	 * The constructor parameters are annotated non-null, but the setters carry no such annotation;
	 * a null dataType makes both message methods throw when they switch on it.
	 */
	@Nonnull
	private String identifier;

	@Nonnull
	private ExportDataType dataType;

	@Nonnull
	private Object entityToImport;

	// true if the validated entity duplicates an existing entity
	private boolean hasExistingEntity;

	/**
	 * Starts as noConflict and is overwritten on each canImport pass; serialized under the name
	 * conflictType.
	 */
	@JsonProperty("conflictType")
	private ImportDataStatusType conflictType = ImportDataStatusType.noConflict;

	/**
	 * Null until canImport or setStatusType runs, so before then getStatusTypeName returns an
	 * empty string and getImportStatusMessage matches no status branch; serialized as
	 * importStatusType.
	 */
	@JsonProperty("importStatusType")
	private ImportDataStatusType statusType;

	/**
	 * Stays null until the first addParentValidation; for an existing model or model group,
	 * canImport treats a null list differently from a filled one.
	 */
	private List<ImportDataValidation> parents;
	private List<ImportDataValidation> children; // For Model Groups

	/**
	 * canImport uses only emptiness and the first element: a non-empty list turns an otherwise
	 * reassociable duplicate into a content-check failure.
	 */
	private List<RepComparisonRep> comparisons;

	/**
	 * Defaults to false and changes only through its setter; the getter is left out of JSON
	 * output.
	 */
	private boolean couldBeReassociated = false;

	public ImportDataValidation(@Nonnull ExportDataType dataType, @Nonnull Object entityToImport,
			@Nonnull String identifier) {
		this.dataType = dataType;
		this.entityToImport = entityToImport;
		this.identifier = identifier;
		// Only model groups get a child list; for every other type children stays null, and
		// addChildValidation then drops additions without error.
		if (dataType == ExportDataType.modelGroup) {
			children = new ArrayList<ImportDataValidation>();
		}
	}

	public void setHasExistingEntity() {
		this.hasExistingEntity = true;
		// Recomputes conflictType and statusType right away so they reflect the new flag; the
		// boolean result is discarded.
		canImport();
	}

	public ExportDataType getDataType() {
		return dataType;
	}

	public void setType(ExportDataType dataType) {
		this.dataType = dataType;
	}
	
	public String getDataTypeName() {	
		String name = "";
		// A null dataType yields an empty string instead of a message lookup.
		if (dataType != null) {
			name = Messages.getDbString(dataType);	
		}		
		return name;
	}

	public boolean isConflictType() {
		// Fixed values: every instance reports false here and true from isImportDataType.
		return false;
	}

	public boolean isImportDataType() {
		return true;
	}

	public Object getEntityToImport() {
		return entityToImport;
	}

	public void setEntityToImport(Object entityToImport) {
		this.entityToImport = entityToImport;
	}

	/**
	 * A created entity replaces entityToImport before re-evaluation. When only a replacing entity
	 * is given, the entity is marked as existing, which for the six simple types yields
	 * duplicateIdNoReassociate and notImported. With both arguments null nothing changes.
	 */
	public void setImportResults(@Nullable Object entityCreated, @Nullable Object entityThatReplaced) {
		if (entityCreated != null) {
			// if entity was created during import use that for
			// validation results
			entityToImport = entityCreated;
			canImport();
		} else if (entityThatReplaced != null) {
			this.hasExistingEntity = true;
			canImport();
		}
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	@JsonIgnore
	public boolean isCouldBeReassociated() {
		return couldBeReassociated;
	}

	public void setCouldBeReassociated(boolean couldBeReassociated) {
		this.couldBeReassociated = couldBeReassociated;
	}

	public List<RepComparisonRep> getComparisons() {
		return comparisons;
	}

	public void setComparisons(List<RepComparisonRep> comparisons) {
		this.comparisons = comparisons;
	}

	@JsonIgnore
	public boolean hasComparisons() {
		// CollectionUtils treats a null list like an empty one, so both give false.
		return CollectionUtils.isNotEmpty(comparisons);
	}

	public String getConflictMessage() {
		// The six simple types always return their message. Model group and model return one only
		// for the two duplicateId conflict values. Otherwise the model group case falls through
		// into the model case, whose identical checks also miss, and control ends at the null
		// return.
		switch (dataType) {
		case preExecutionProgram:
			return MessageFormat.format(Messages.getString("DataImportValidation.Conflict.PreExecProgram.NameAlreadyExists.fmt"), identifier);
		case postExecutionProgram:
			return MessageFormat.format(Messages.getString("DataImportValidation.Conflict.PostExecProgram.NameAlreadyExists.fmt"), identifier);
		case postProcessMethod:
			return MessageFormat.format(Messages.getString("DataImportValidation.Conflict.PostprocessMethod.IdAlreadyExists.fmt"), identifier);
		case mitigationMap:
			return MessageFormat.format(Messages.getString("DataImportValidation.Conflict.MitigationMap.IdAlreadyExists.fmt"), identifier);
		case mitigationMethod:
			return MessageFormat.format(Messages.getString("DataImportValidation.Conflict.MitigationMethod.IdAlreadyExists.fmt"), identifier);
		case modelGroupMap:
			return MessageFormat.format(Messages.getString("DataImportValidation.Conflict.ModelGroupMapping.IdAlreadyExists.fmt"), identifier);
		case modelGroup:
			if (conflictType == ImportDataStatusType.duplicateIdNoReassociate) {
				return MessageFormat.format(Messages.getString("DataImportValidation.Conflict.ModelGroup.IdAlreadyExists.fmt"), identifier);
			} else if (conflictType == ImportDataStatusType.duplicateIdReassociate) {
				return MessageFormat.format(Messages.getString("DataImportValidation.Conflict.ModelGroup.IdAlreadyExists.Reassociate.fmt"), identifier);
			}
		case model:
			if (conflictType == ImportDataStatusType.duplicateIdNoReassociate) {
				return MessageFormat.format(Messages.getString("DataImportValidation.Conflict.Model.IdAlreadyExists.fmt"), identifier);
			} else if (conflictType == ImportDataStatusType.duplicateIdReassociate) {
				return MessageFormat.format(Messages.getString("DataImportValidation.Conflict.Model.IdAlreadyExists.Reassociate.fmt"), identifier);
			}
		default:
			break;
		}

		// Reached for any combination without a message, such as a model with noConflict.
		return null;
	}

	public String getImportStatusMessage() {

		// Cases have no break: when all of a case's status checks miss, execution runs on into the
		// following case labels until one of their checks returns or default is reached. For a
		// null statusType nothing matches and the method returns null.
		switch (dataType) {
		case preExecutionProgram:
			if (statusType == ImportDataStatusType.imported) {
				return MessageFormat.format(Messages.getString("ImportDataValidation.ImportStatusImported.PreExecProgram.fmt"), identifier);
			} else if (statusType == ImportDataStatusType.notImported) {
				return MessageFormat.format(Messages.getString("ImportDataValidation.ImportStatusNotImportedDuplicateName.PreExecProgram.fmt"),
						identifier);
			}
		case postExecutionProgram:
			if (statusType == ImportDataStatusType.imported) {
				return MessageFormat.format(Messages.getString("ImportDataValidation.ImportStatusImported.PostExecProgram.fmt"), identifier);
			} else if (statusType == ImportDataStatusType.notImported) {
				return MessageFormat.format(Messages.getString("ImportDataValidation.ImportStatusNotImportedDuplicateName.PostExecProgram.fmt"),
						identifier);
			}
		case postProcessMethod:
			if (statusType == ImportDataStatusType.imported) {
				return MessageFormat.format(Messages.getString("ImportDataValidation.ImportStatusImported.PostprocessMethod.fmt"), identifier);
			} else if (statusType == ImportDataStatusType.notImported) {
				return MessageFormat.format(Messages.getString("ImportDataValidation.ImportStatusNotImportedDuplicateID.PostprocessMethod.fmt"),
						identifier);
			}
		case mitigationMap:
			if (statusType == ImportDataStatusType.imported) {
				return MessageFormat.format(Messages.getString("ImportDataValidation.ImportStatusImported.MitigationMap.fmt"), identifier);
			} else if (statusType == ImportDataStatusType.notImported) {
				return MessageFormat.format(Messages.getString("ImportDataValidation.ImportStatusNotImportedDuplicateID.MitigationMap.fmt"),
						identifier);
			}
		case mitigationMethod:
			if (statusType == ImportDataStatusType.imported) {
				return MessageFormat.format(Messages.getString("ImportDataValidation.ImportStatusImported.MitigationMethod.fmt"), identifier);
			} else if (statusType == ImportDataStatusType.notImported) {
				return MessageFormat.format(Messages.getString("ImportDataValidation.ImportStatusNotImportedDuplicateID.MitigationMethod.fmt"),
						identifier);
			}
		case modelGroupMap:
			if (statusType == ImportDataStatusType.imported) {
				return MessageFormat.format(Messages.getString("ImportDataValidation.ImportStatusImported.ModelGroupMap.fmt"), identifier);
			} else if (statusType == ImportDataStatusType.notImported) {
				return MessageFormat.format(Messages.getString("ImportDataValidation.ImportStatusNotImportedDuplicateID.ModelGroupMap.fmt"),
						identifier);
			}
		case modelGroup:
			if (statusType == ImportDataStatusType.imported) {
				return MessageFormat.format(Messages.getString("ImportDataValidation.ImportStatusImported.ModelGroup.fmt"), identifier);
			} else if (statusType == ImportDataStatusType.notImported) {
				// As canImport sets it, notImported with noConflict arises only for a new entity
				// whose parents could not be imported. The content-check-fail value has no message
				// of its own in this case.
				if (conflictType == ImportDataStatusType.noConflict) {
					return MessageFormat.format(Messages.getString("ImportDataValidation.ImportStatusNotImportedParentNotImported.ModelGroup.fmt"),
							identifier);
				} else if (conflictType == ImportDataStatusType.duplicateIdNoReassociate) {
					return MessageFormat.format(Messages.getString("ImportDataValidation.ImportStatusNotImportedDuplicateID.ModelGroup.fmt"),
							identifier);
				}
			} else if (statusType == ImportDataStatusType.importedReassociated) {
				return MessageFormat.format(Messages.getString("ImportDataValidation.ImportStatusReplaced.ModelGroup.fmt"), identifier);
			}
		case model:
			if (statusType == ImportDataStatusType.imported) {
				return MessageFormat.format(Messages.getString("ImportDataValidation.ImportStatusImported.Model.fmt"), identifier);
			} else if (statusType == ImportDataStatusType.notImported) {
				if (conflictType == ImportDataStatusType.noConflict) {
					return MessageFormat.format(Messages.getString("ImportDataValidation.ImportStatusNotImportedParentNotImported.Model.fmt"), identifier);
				} else if (conflictType == ImportDataStatusType.duplicateIdNoReassociate) {
					return MessageFormat.format(Messages.getString("ImportDataValidation.ImportStatusNotImportedDuplicateID.Model.fmt"), identifier);
				}
			} else if (statusType == ImportDataStatusType.importedReassociated) {
				return MessageFormat.format(Messages.getString("ImportDataValidation.ImportStatusReplaced.Model.fmt"), identifier);
			}
		default:
			break;
		}

		return null;
	}

	public ImportDataStatusType getConflictType() {
		return conflictType;
	}

	public String getConflictTypeName() {	
		String name = "";
		// Same empty-string fallback as getDataTypeName when no conflict type is set.
		if (conflictType != null) {
			name = Messages.getDbString(conflictType);	
		}		
		return name;
	}
	
	public void setConflictType(ImportDataStatusType conflictType) {
		this.conflictType = conflictType;
	}

	public ImportDataStatusType getStatusType() {
		return statusType;
	}

	public String getStatusTypeName() {	
		String name = "";
		if (statusType != null) {
			name = Messages.getDbString(statusType);	
		}		
		return name;
	}
	
	public void setStatusType(ImportDataStatusType statusType) {
		this.statusType = statusType;
	}

	/**
	 * Creates the list lazily. contains relies on equals, which this class does not override, so
	 * only the identical object is skipped as a duplicate.
	 */
	public void addParentValidation(ImportDataValidation parentValidation) {
		if (parents == null) {
			parents = new ArrayList<ImportDataValidation>();
		}
		if (!parents.contains(parentValidation)) {
			parents.add(parentValidation);
		}
	}

	public void addChildValidation(ImportDataValidation childValidation) {
		if (children != null) {
			if (!children.contains(childValidation)) {
				children.add(childValidation);
			}
		}
	}

	/**
	 * Determines if the data import validation has a conflict
	 * 
	 * @return true if the validation has a conflict
	 */
	public boolean hasConflict() {
		// The six simple types count only a plain duplicate ID as a conflict. Models and model
		// groups count only the content-check failure, so a duplicate model without an importable
		// parent is not reported here.
		if (dataType == ExportDataType.postProcessMethod || dataType == ExportDataType.modelGroupMap
                || dataType == ExportDataType.preExecutionProgram  || dataType == ExportDataType.postExecutionProgram
                || dataType == ExportDataType.mitigationMap || dataType == ExportDataType.mitigationMethod) {
			return conflictType == ImportDataStatusType.duplicateIdNoReassociate;
		}
		return conflictType == ImportDataStatusType.duplicateIdNoReassociateContentCheckFail;
	}

	public boolean canImport() {
		// Each branch writes conflictType and statusType as a pair and returns whether the entity
		// imports. Any other data type, including null, leaves both fields untouched and returns
		// false. Example: an existing mitigation map gets duplicateIdNoReassociate and
		// notImported, and the method returns false.
		if (dataType == ExportDataType.postProcessMethod || dataType == ExportDataType.modelGroupMap
                || dataType == ExportDataType.preExecutionProgram || dataType == ExportDataType.postExecutionProgram
                || dataType == ExportDataType.mitigationMap || dataType == ExportDataType.mitigationMethod) {
			if (!hasExistingEntity) {
				conflictType = ImportDataStatusType.noConflict;
				statusType = ImportDataStatusType.imported;
				return true;
			} else {
				conflictType = ImportDataStatusType.duplicateIdNoReassociate;
				statusType = ImportDataStatusType.notImported;
				return false;
			}
		} else if (dataType == ExportDataType.modelGroup) {
			if (!hasExistingEntity) {
				// A new model group is imported when it has no parents or some parent can be
				// imported outright; otherwise it is not imported but still carries no conflict.
				if (hasParentOkToImport()) {
					conflictType = ImportDataStatusType.noConflict;
					statusType = ImportDataStatusType.imported;
					return true;
				} else {
					conflictType = ImportDataStatusType.noConflict;
					statusType = ImportDataStatusType.notImported;
					return false;
				}
			} else {
				// A null parents list sends an existing group to the plain duplicate outcome, even
				// though hasParentOkToImport alone would return true for it.
				if (parents != null && hasParentOkToImport()) {
					// if any parent can be imported without reassociation,
					// set status to reassociate.
					if (!hasComparisons()) {
						conflictType = ImportDataStatusType.duplicateIdReassociate;
						statusType = ImportDataStatusType.importedReassociated;
						return !hasExistingEntity;
					} else {

						// adjust the comment to show that the content check
						// failed.
						String existingComment = getComparisons().get(0).getComment();
						// Only the first comparison's comment changes, and only when it is
						// non-null; the rest of the list is left as is.
						if (existingComment != null) {
							String newComment = String.format(COMPARE_FAIL_FORMAT, existingComment,
									Messages.getString("ImportDataValidation.ContentCheckFailed.txt"));
							getComparisons().get(0).modifyComment(newComment);
						}

						// Content differences block reassociation: the entity is not imported, and
						// hasConflict reports true for this value.
						conflictType = ImportDataStatusType.duplicateIdNoReassociateContentCheckFail;
						statusType = ImportDataStatusType.notImported;
						return false;
					}

				} else {
					conflictType = ImportDataStatusType.duplicateIdNoReassociate;
					statusType = ImportDataStatusType.notImported;
					return false;
				}
			}
		} else if (dataType == ExportDataType.model) {
			// Applies the same parent and comparison rules as the model group branch above, with
			// the same resulting conflict and status pairs.
			if (!hasExistingEntity) {
				if (hasParentOkToImport()) {
					conflictType = ImportDataStatusType.noConflict;
					statusType = ImportDataStatusType.imported;
					return true;
				} else {
					conflictType = ImportDataStatusType.noConflict;
					statusType = ImportDataStatusType.notImported;
					return false;
				}
			} else {
				if (parents != null && hasParentOkToImport()) {
					// if any parent can be imported without reassociation,
					// set status to reassociate.
					if (!hasComparisons()) {
						conflictType = ImportDataStatusType.duplicateIdReassociate;
						statusType = ImportDataStatusType.importedReassociated;
						return true;
					} else {

						// adjust the comment to show that the content check
						// failed.
						String existingComment = getComparisons().get(0).getComment();
						if (existingComment != null) {
							String newComment = String.format(COMPARE_FAIL_FORMAT, existingComment,
									Messages.getString("ImportDataValidation.ContentCheckFailed.txt"));
							getComparisons().get(0).modifyComment(newComment);
						}

						conflictType = ImportDataStatusType.duplicateIdNoReassociateContentCheckFail;
						statusType = ImportDataStatusType.notImported;
						return false;
					}

				} else {
					conflictType = ImportDataStatusType.duplicateIdNoReassociate;
					statusType = ImportDataStatusType.notImported;
					return false;
				}
			}
		}
		return false;
	}

	// true if there are no parents or at least one parent can be imported without reassociation
	private boolean hasParentOkToImport() {
		// Calling canImport on each parent re-evaluates it and overwrites its fields, recursing
		// through that parent's own parents. A parent counts only if it imports and is not itself
		// a reassociation: a model parent that reassociates returns true from canImport but fails
		// the second test. The loop stops at the first qualifying parent, so later parents are not
		// re-evaluated.
		if (CollectionUtils.isNotEmpty(parents)) {
			for (ImportDataValidation parentValidation : parents) {
				if (parentValidation.canImport()
						&& parentValidation.getConflictType() != ImportDataStatusType.duplicateIdReassociate) {
					return true;
				}
			}
			return false;
		}
		// Null or empty parents leave nothing to block the import.
		return true;
	}

	@Override
	public String toString() {
		return "ImportDataValidation [identifier=" + identifier + ", dataType=" + dataType + ", validationName="
				+ ", hasExistingEntity=" + hasExistingEntity + ", conflictType=" + conflictType + ", statusType="
				+ statusType + "]";
	}
}
