/*
 * Tracks entities seen during an export, both to spot name clashes and to group hidden model
 * groups by content package, then turns what it found into message lines. Name checks compare
 * lowercase names per ExportDataType: a name counts as duplicated when it comes back with a
 * different id key, and every spelling met under that name is kept for the report. Package checks
 * record entity names per package name and flag a package once it holds a second entity. All state
 * sits in instance maps that grow across calls, so the get methods reflect every call made on the
 * instance so far.
 */
package com.ralnoro.risk.modimp.services.exportimport.common;

import com.ralnoro.risk.modimp.services.contentpackage.ContentPackageType;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.util.Messages;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.springframework.util.StringUtils;

public class DuplicateExportEntityContainer {
	public static final String DUPLICATES_FORMAT = "{0}: {1}";
	/**
	 * Per type, maps a lowercase name to the distinct id keys seen under it. The first id for a
	 * name creates the list.
	 */
	private Map<ExportDataType, Map<String, List<Integer>>> duplicatesMap = new HashMap<ExportDataType, Map<String, List<Integer>>>();
	/**
	 * Per type, maps a lowercase name to every original spelling passed in, repeats included.
	 */
	private Map<ExportDataType, Map<String, List<String>>> checkedNamesMap = new HashMap<ExportDataType, Map<String, List<String>>>();
	/**
	 * Has the same keys as checkedNamesMap. A list fills only once its name turns up with a second
	 * id.
	 */
	private Map<ExportDataType, Map<String, List<String>>> duplicateNamesMap = new HashMap<ExportDataType, Map<String, List<String>>>();
	/**
	 * Per type, maps a package name to the entity names recorded under it.
	 */
	private Map<ExportDataType, Map<String, List<String>>> duplicateBlackBoxNamesMap = new HashMap<ExportDataType, Map<String, List<String>>>();

	public boolean checkForDuplicate(ExportDataType dataType, String entityName, Integer idKey,
			@Nullable Integer contentPackageKey) {
		// A null package key selects the name-and-id check.
		if (contentPackageKey == null) {
			return checkForDuplicateEntity(dataType, entityName, idKey);
		} else {
			return checkForDuplicateEntityForContentPackage(dataType, entityName, idKey, contentPackageKey);
		}
	}

	private boolean checkForDuplicateEntity(ExportDataType dataType, String entityName, Integer idKey) {
		boolean hasDuplicate = false;
		String lowerCaseName = entityName.toLowerCase();
		// This must run first, because it also creates the duplicateNamesMap entries that the
		// duplicate branch below looks up.
		addCheckedName(dataType, lowerCaseName, entityName);

		if (containsNameKey(dataType, lowerCaseName)) {
			// Example, for one type: ("Foo", 1) and then ("FOO", 2). The second call finds key
			// "foo" with a new id 2, so the ids become [1, 2], both spellings are copied and the
			// call returns true. A later ("foo", 1) returns false because id 1 is already known,
			// but "foo" is still added to the checked spellings.
			if (!containsIdKey(dataType, lowerCaseName, idKey)) {
				duplicatesMap.get(dataType).get(lowerCaseName).add(idKey);
				hasDuplicate = true;

				List<String> existingCheckedNames = checkedNamesMap.get(dataType).get(lowerCaseName);
				for (String checkedName : existingCheckedNames) {
					if (!duplicateNamesMap.get(dataType).get(lowerCaseName).contains(checkedName)) {
						duplicateNamesMap.get(dataType).get(lowerCaseName).add(checkedName);
					}
				}
				if (!duplicateNamesMap.get(dataType).get(lowerCaseName).contains(entityName)) {
					duplicateNamesMap.get(dataType).get(lowerCaseName).add(entityName);
				}
			}
		} else {
			List<Integer> idList = new ArrayList<Integer>();
			idList.add(idKey);
			if (!duplicatesMap.containsKey(dataType)) {
				HashMap<String, List<Integer>> newMap = new HashMap<String, List<Integer>>();
				duplicatesMap.put(dataType, newMap);
			}
			duplicatesMap.get(dataType).put(lowerCaseName, idList);
		}
		return hasDuplicate;
	}

	private boolean checkForDuplicateEntityForContentPackage(ExportDataType dataType, String entityName,
			Integer idKey, Integer contentPackageKey) {
		boolean hasDuplicate = false;

		return hasDuplicate;
	}

	/**
	 * Emits one "label: name, name" line per duplicated name, walking the types in the caller's
	 * order. Types left out of dataTypeOrder are skipped, and names within a type follow HashMap
	 * order.
	 */
	public List<String> getDuplicateNames(List<ExportDataType> dataTypeOrder) {
		List<String> duplicateNames = new ArrayList<String>();
		for (ExportDataType dataType : dataTypeOrder) {
			Map<String, List<String>> duplicateTypeNames = duplicateNamesMap.get(dataType);
			if (MapUtils.isNotEmpty(duplicateTypeNames)) {
				for (Map.Entry<String, List<String>> entry : duplicateTypeNames.entrySet()) {
					// A list exists for every checked name but stays empty until a duplicate is
					// found, so this test skips names with no clash.
					if (CollectionUtils.isNotEmpty(entry.getValue())) {
						String commaDelimitedNames = StringUtils.arrayToDelimitedString(entry.getValue().toArray(),
								", ");
						duplicateNames.add(MessageFormat.format(DUPLICATES_FORMAT, Messages.getDbString(dataType),
								commaDelimitedNames));
					}
				}
			}
		}
		return duplicateNames;
	}

	public boolean checkForDuplicateModelGroupContentPackages(List<ModelGroupRep> hiddenModelGroupReps) {
		boolean duplicateHiddenModelGroupsDetected = false;
		// Loops over every group without stopping early, so each one is recorded for
		// getDuplicatePackageNames. The result is true if any package name was already present,
		// including from earlier calls.
		for (ModelGroupRep modelGroup : hiddenModelGroupReps) {
			boolean hasDuplicate = addDuplicatePackageEntity(ExportDataType.modelGroup, modelGroup.getPackageName(),
					modelGroup.getName());
			if (hasDuplicate) {
				duplicateHiddenModelGroupsDetected = true;
			}
		}
		return duplicateHiddenModelGroupsDetected;
	}

	private boolean addDuplicatePackageEntity(ExportDataType dataType, String packageName, String entityName) {
		boolean hasDuplicate = false;

		if (!duplicateBlackBoxNamesMap.containsKey(dataType)) {
			Map<String, List<String>> checkedNames = new HashMap<String, List<String>>();
			duplicateBlackBoxNamesMap.put(dataType, checkedNames);
		}
		// The first entity for a package creates its list and is not a duplicate, while each later
		// one returns true. Example: groups A and B in package P give false and then true, leaving
		// [A, B].
		if (!duplicateBlackBoxNamesMap.get(dataType).containsKey(packageName)) {
			List<String> checkedNamesList = new ArrayList<String>();
			duplicateBlackBoxNamesMap.get(dataType).put(packageName, checkedNamesList);
		} else {
			hasDuplicate = true;
		}
		duplicateBlackBoxNamesMap.get(dataType).get(packageName).add(entityName);
		return hasDuplicate;
	}

	/**
	 * duplicatePackages is not cleared between types, so each type's line also repeats the
	 * packages found for earlier types. A line is added only when at least one package holds more
	 * than one entity.
	 */
	public List<String> getDuplicatePackageNames(List<ExportDataType> dataTypeOrder) {
		List<String> duplicateNames = new ArrayList<String>();
		List<String> duplicatePackages = new ArrayList<String>();
		for (ExportDataType dataType : dataTypeOrder) {
			Map<String, List<String>> duplicateTypeNames = duplicateBlackBoxNamesMap.get(dataType);
			if (MapUtils.isNotEmpty(duplicateTypeNames)) {
				for (Map.Entry<String, List<String>> entry : duplicateTypeNames.entrySet()) {
					if (CollectionUtils.isNotEmpty(entry.getValue()) && entry.getValue().size() > 1) {
						duplicatePackages.add(entry.getKey());
					}
				}
				if (CollectionUtils.isNotEmpty(duplicatePackages)) {
					String commaDelimitedNames = StringUtils.arrayToDelimitedString(duplicatePackages.toArray(), ", ");
					duplicateNames.add(MessageFormat.format(DUPLICATES_FORMAT, getPackageTypeNameForDataType(dataType),
							commaDelimitedNames));
				}
			}
		}
		return duplicateNames;
	}

	private void addCheckedName(ExportDataType dataType, String lowerCaseName, String entityName) {
		if (!checkedNamesMap.containsKey(dataType)) {
			Map<String, List<String>> checkedNames = new HashMap<String, List<String>>();
			checkedNamesMap.put(dataType, checkedNames);
			checkedNames = new HashMap<String, List<String>>();
			duplicateNamesMap.put(dataType, checkedNames);
		}
		if (!checkedNamesMap.get(dataType).containsKey(lowerCaseName)) {
			List<String> checkedNamesList = new ArrayList<String>();
			checkedNamesMap.get(dataType).put(lowerCaseName, checkedNamesList);
			checkedNamesList = new ArrayList<String>();
			duplicateNamesMap.get(dataType).put(lowerCaseName, checkedNamesList);
		}
		checkedNamesMap.get(dataType).get(lowerCaseName).add(entityName);
	}

	private boolean containsNameKey(ExportDataType dataType, String lowerCaseName) {
		return (duplicatesMap.containsKey(dataType) && duplicatesMap.get(dataType).containsKey(lowerCaseName));
	}

	private boolean containsIdKey(ExportDataType dataType, String lowerCaseName, Integer idKey) {
		// Assumes containsNameKey returned true; otherwise the inner lookup yields null.
		return duplicatesMap.get(dataType).get(lowerCaseName).contains(idKey);
	}
	
	private String getPackageTypeNameForDataType(ExportDataType dataType) {
		// Model groups are labelled with the black-box model group content package text instead of
		// their own label.
		if (dataType == ExportDataType.modelGroup) {
			return Messages.getDbString(ContentPackageType.blackBoxModelGroup);
		} else {
			return Messages.getDbString(dataType);
		}
	}
}
