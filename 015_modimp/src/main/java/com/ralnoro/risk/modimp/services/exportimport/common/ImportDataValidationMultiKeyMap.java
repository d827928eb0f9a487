/*
 * Holds import validation results in a two-part key map, where the first key part is an
 * ExportDataType, and queries them by status. Each query walks the status list in its given order
 * and, for each status, the entity list in its order, so results are grouped status-first. Within
 * one status and type, results follow the map's key-set order. Two helpers do the filtering: one
 * matches a validation's conflict type and the other its import state type. Each query scans the
 * whole key set once per status and type pair.
 */
package com.ralnoro.risk.modimp.services.exportimport.common;


import com.ralnoro.risk.modimp.services.exportimport.ImportDataStatusType;
import com.ralnoro.risk.modimp.services.exportimport.reps.ImportDataValidationRep;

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
 * Raw MultiKeyMap, so keys and values come back as Object and each query casts them to MultiKey
 * and ImportDataValidationRep.
 */
public class ImportDataValidationMultiKeyMap extends MultiKeyMap {
	private static final long serialVersionUID = 2022124769328594844L;

	/**
	 * Keeps only validations whose conflict type matches and that also report hasConflict(). With
	 * validationOrder [A, B] and entityOrder [X, Y], matches come from (A, X), (A, Y), (B, X), (B,
	 * Y) in that order. A status repeated in validationOrder adds its matches again.
	 */
	public List<ImportDataValidationRep> getImportConflictValidationsList(List<ImportDataStatusType> validationOrder, List<ExportDataType> entityOrder) {
		List<ImportDataValidationRep> validations = new ArrayList<>();
		for (final ImportDataStatusType statusType : validationOrder) {
			for (ExportDataType dataType : entityOrder) {
				List<ImportDataValidationRep> checkValidations = getConflictValidationsForStatusType(statusType, dataType);
				for (ImportDataValidationRep checkValidation : checkValidations) {
					if (checkValidation.hasConflict()) {
						validations.add(checkValidation);
					}
				}
			}
		}
		return validations;
	}

	/**
	 * Unlike the list form, this does not check hasConflict(): every validation whose conflict
	 * type equals the status is kept. A status with no matches gets no map entry.
	 */
	public Map<ImportDataStatusType, Collection<ImportDataValidationRep>> getImportConflictValidationsMap(List<ImportDataStatusType> validationOrder, List<ExportDataType> entityOrder) {
		Map<ImportDataStatusType, Collection<ImportDataValidationRep>> importConflictValidations = new HashMap<>();
		for (final ImportDataStatusType statusType : validationOrder) {
			Collection<ImportDataValidationRep> validations = new ArrayList<>();
			for (ExportDataType dataType : entityOrder) {
				validations.addAll(getConflictValidationsForStatusType(statusType, dataType));
			}
			if (CollectionUtils.isNotEmpty(validations)) {
				importConflictValidations.put(statusType, validations);
			}
		}
		return importConflictValidations;
	}

	/**
	 * Returns true at the first validation that matches a status and type pair and reports
	 * hasConflict(). It therefore returns true exactly when getImportConflictValidationsList would
	 * return a non-empty list, and empty order lists give false.
	 */
	public boolean doImportConflictsExist(List<ImportDataStatusType> validationOrder, List<ExportDataType> entityOrder) {
		for (final ImportDataStatusType statusType : validationOrder) {
			for (ExportDataType dataType : entityOrder) {
				Collection<ImportDataValidationRep> validations = getConflictValidationsForStatusType(statusType, dataType);
				if (CollectionUtils.isNotEmpty(validations)) {
					for (ImportDataValidationRep validation : validations) {
						if (validation.hasConflict()) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Filters on the import state type, not the conflict type, and applies no hasConflict() check.
	 */
	public List<ImportDataValidationRep> getImportStatusValidationsList(List<ImportDataStatusType> validationOrder, List<ExportDataType> entityOrder) {
		List<ImportDataValidationRep> validations = new ArrayList<>();
		for (final ImportDataStatusType statusType : validationOrder) {
			for (ExportDataType dataType : entityOrder) {
				validations.addAll(getImportValidationsForStatusType(statusType, dataType));
			}
		}
		return validations;
	}

	/**
	 * Keyed by import state type; statuses with no matching validations are left out, so every
	 * value present is non-empty.
	 */
	public Map<ImportDataStatusType, Collection<ImportDataValidationRep>> getImportStatusValidationsMap(List<ImportDataStatusType> validationOrder, List<ExportDataType> entityOrder) {
		Map<ImportDataStatusType, Collection<ImportDataValidationRep>> importStatusValidations = new HashMap<>();
		for (final ImportDataStatusType statusType : validationOrder) {
			Collection<ImportDataValidationRep> validations = new ArrayList<>();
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
	 * Returns every validation stored under dataType, whatever its status. Key parts are compared
	 * by identity, so dataType must be the same instance that was used when the entry was put.
	 */
	public List<ImportDataValidationRep> getValidationsForType(ExportDataType dataType) {
		List<ImportDataValidationRep> validations = new ArrayList<>();
		for (Object key : keySet()) {
			MultiKey mKey = (MultiKey)key;
			if (mKey.getKey(0) == dataType) {
				ImportDataValidationRep validation = (ImportDataValidationRep)get(dataType, mKey.getKey(1));
				validations.add(validation);
			}
		}
		return validations;
	}
	
	/**
	 * Scans all keys on each call, so a query's cost is the map size times the number of status
	 * and type pairs it walks.
	 */
	private List<ImportDataValidationRep> getConflictValidationsForStatusType(ImportDataStatusType statusType, ExportDataType dataType) {
		List<ImportDataValidationRep> conflictValidations = new ArrayList<>();
		@SuppressWarnings("unchecked")
		Set<MultiKey> keys = keySet();
		for (MultiKey mKey : keys) {
			if (mKey.getKey(0) == dataType) {
				ImportDataValidationRep validation = (ImportDataValidationRep)get(dataType, mKey.getKey(1));
				// Identity comparison, so a validation whose conflict type is null never matches a
				// non-null status.
				if (validation.getConflictType() == statusType) {
					conflictValidations.add(validation);
				}
			}
		}
		return conflictValidations;
	}

	/**
	 * Public counterpart that filters on the import state type; the status list and map queries
	 * are built on it.
	 */
	public List<ImportDataValidationRep> getImportValidationsForStatusType(ImportDataStatusType statusType, ExportDataType dataType) {
		List<ImportDataValidationRep> importValidations = new ArrayList<>();
		@SuppressWarnings("unchecked")
		Set<MultiKey> keys = keySet();
		for (MultiKey mKey : keys) {
			if (mKey.getKey(0) == dataType) {
				ImportDataValidationRep validation = (ImportDataValidationRep)get(dataType, mKey.getKey(1));
				if (validation.getImportStateType() == statusType) {
					importValidations.add(validation);
				}
			}
		}
		return importValidations;
	}
}
