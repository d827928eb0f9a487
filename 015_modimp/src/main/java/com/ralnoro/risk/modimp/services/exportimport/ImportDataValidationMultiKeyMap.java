package com.ralnoro.risk.modimp.services.exportimport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.collections4.map.MultiKeyMap;

/**
 * Validations keyed by a two-part MultiKey: key 0 is the ExportDataType and key 1 is the
 * identifier. Every value must be an ImportDataValidation, because the lookups cast it without
 * checking.
 */
public class ImportDataValidationMultiKeyMap extends MultiKeyMap {

	private static final long serialVersionUID = 2022124769328594844L;

	/**
	 * Get all data import validations with conflicts based on the validation status order
	 * and entity order.
	 * 
	 * @param validationOrder the order to look at the validations
	 * @param entityOrder		the order to look at the entity types
	 * @return the list of data import validations with conflicts
	 */
	public List<ImportDataValidation> getImportConflictValidationsList(List<ImportDataStatusType> validationOrder, List<ExportDataType> entityOrder) {
		List<ImportDataValidation> validations = new ArrayList<ImportDataValidation>();
		for(ImportDataStatusType statusType : validationOrder) {
			for(ExportDataType dataType : entityOrder) {
				List<ImportDataValidation> checkValidations = getConflictValidationsForStatusType(statusType, dataType);
				for(ImportDataValidation checkValidation : checkValidations) {
					if(checkValidation.hasConflict()) {
						validations.add(checkValidation);
					}
				}
			}
		}
		return validations;
	}

	/**
	 * Get data import validations grouped by conflict type.
	 * 
	 * @param validationOrder the order to look at the validations
	 * @param entityOrder		the order to look at the entity types
	 * @return	the map of data import validations by conflict type.
	 */
	public Map<ImportDataStatusType, Collection<ImportDataValidation>> getImportConflictValidationsMap(List<ImportDataStatusType> validationOrder, List<ExportDataType> entityOrder) {
		Map<ImportDataStatusType, Collection<ImportDataValidation>> importConflictValidations = new HashMap<ImportDataStatusType, Collection<ImportDataValidation>>();
		for(ImportDataStatusType statusType : validationOrder) {
			Collection<ImportDataValidation> validations = new ArrayList<ImportDataValidation>();
			for(ExportDataType dataType : entityOrder) {
				validations.addAll(getConflictValidationsForStatusType(statusType, dataType));
			}
			if (CollectionUtils.isNotEmpty(validations)) {
				importConflictValidations.put(statusType, validations);
			}
		}
		return importConflictValidations;
	}

	/**
	 * Determine if import conflicts exist.
	 * 
	 * @param validationOrder the order to look at the validations
	 * @param entityOrder		the order to look at the entity types
	 * @return true if any conflicts are found.
	 */
	public boolean doImportConflictsExist(List<ImportDataStatusType> validationOrder, List<ExportDataType> entityOrder) {
		for(ImportDataStatusType statusType : validationOrder) {
			for(ExportDataType dataType : entityOrder) {
				Collection<ImportDataValidation> validations = getConflictValidationsForStatusType(statusType, dataType);
				if (CollectionUtils.isNotEmpty(validations)) {
					for(ImportDataValidation validation : validations) {
						if(validation.hasConflict()) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Get a list of import statuses based on the specified validation order and entity order.
	 * 
	 * @param validationOrder the order to look at the validations
	 * @param entityOrder		the order to look at the entity types
	 * @return	a list of import statuses
	 */
	public List<ImportDataValidation> getImportStatusValidationsList(List<ImportDataStatusType> validationOrder, List<ExportDataType> entityOrder) {
		List<ImportDataValidation> validations = new ArrayList<ImportDataValidation>();

		for (ImportDataStatusType statusType : validationOrder) {
			for (ExportDataType dataType : entityOrder) {
				validations.addAll(getImportValidationsForStatusType(statusType, dataType));
			}
		}
		return validations;
	}

	/**
	 * Get a map of import statuses based on the specified validation order and entity order.
	 * 
	 * @param validationOrder the order to look at the validations
	 * @param entityOrder		the order to look at the entity types
	 * @return	a map of import statuses.
	 */
	public Map<ImportDataStatusType, Collection<ImportDataValidation>> getImportStatusValidationsMap(List<ImportDataStatusType> validationOrder, List<ExportDataType> entityOrder) {
		Map<ImportDataStatusType, Collection<ImportDataValidation>> importStatusValidations = new HashMap<ImportDataStatusType, Collection<ImportDataValidation>>();
		for (ImportDataStatusType statusType : validationOrder) {
			Collection<ImportDataValidation> validations = new ArrayList<ImportDataValidation>();
			for (ExportDataType dataType : entityOrder) {
				validations.addAll(getImportValidationsForStatusType(statusType, dataType));
			}
			if (CollectionUtils.isNotEmpty(validations)) {
				importStatusValidations.put(statusType, validations);
			}
		}
		return importStatusValidations;
	}
	
	/**
	 * Gets a list of data import validations for the specified data type
	 * 
	 * @param dataType  the data type of the validations to get
	 * @return the list of data import validations
	 */
	public List<ImportDataValidation> getValidationsForType(ExportDataType dataType) {
		List<ImportDataValidation> validations = new ArrayList<ImportDataValidation>();
		for(Object objectKey : keySet()) {
			MultiKey mKey = (MultiKey)objectKey;
			// Data types are enum values, so comparing by identity is correct.
			if(mKey.getKey(0) == dataType) {
				// Looks the value up again by its two key parts, rather than through an entry
				// iterator.
				ImportDataValidation validation = (ImportDataValidation) get(dataType, mKey.getKey(1));
				validations.add(validation);
			}
		}
		return validations;
	}

	/**
	 * The match uses conflictType only, with no hasConflict() filter. Callers that need real
	 * conflicts apply that check themselves.
	 */
	private List<ImportDataValidation> getConflictValidationsForStatusType(ImportDataStatusType statusType, ExportDataType dataType) {
		List<ImportDataValidation> conflictValidations = new ArrayList<ImportDataValidation>();
		Set<MultiKey> keys = keySet();
		for (MultiKey mKey : keys) {
			if (mKey.getKey(0) == dataType) {
				ImportDataValidation validation = (ImportDataValidation) get(dataType, mKey.getKey(1));
				if (validation.getConflictType() == statusType)
					conflictValidations.add(validation);
			}
		}
		return conflictValidations;
	}
	
	/**
	 * Matches on statusType with identity comparison. Passing a null statusType returns the
	 * validations that have not been evaluated yet.
	 */
	public List<ImportDataValidation> getImportValidationsForStatusType(ImportDataStatusType statusType, ExportDataType dataType) {
		List<ImportDataValidation> importValidations = new ArrayList<ImportDataValidation>();
		Set<MultiKey> keys = keySet();
		for (MultiKey mKey : keys) {
			if (mKey.getKey(0) == dataType) {
				ImportDataValidation validation = (ImportDataValidation) get(dataType, mKey.getKey(1));
				if (validation.getStatusType() == statusType)
					importValidations.add(validation);
			}
		}
		return importValidations;
	}
}
