package com.ralnoro.risk.modimp.services.exportimport.common;

import com.ralnoro.risk.modimp.services.MimDataExportException;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;
import com.ralnoro.risk.modimp.util.Messages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.http.HttpStatus;

/**
 * Keeps the function set names used by exported items apart: unversioned names, and versioned
 * names grouped by modeling-system package directory. Each list holds a name at most once.
 */
public class FunctionSetContainer {
	private List<String> nonVersionedFunctionSetNames = new ArrayList<String>();
	private Map<String, List<String>> versionedFunctionSetNameMap = new HashMap<String, List<String>>();

	/*
	 * Add a model group's function sets to either the nonVersioned or
	 * versioned list of function set names based on whether this model group
	 * was a part of a modeling system 
	 */
	public void addModelGroupFunctionSets(ModelGroupRep modelGroupRep) {
		List<String> functionSetNames = modelGroupRep.getFunctionSetNames();
		if (modelGroupRep.isPartOfModelingSystem()) {
			// The key is the package content directory name built from the system name and
			// version, so different versions of one system keep separate lists.
			String msName = DataExportImportUtil.composePackageContentDirName(modelGroupRep.getModelingSystemName(), modelGroupRep.getModelingSystemVersion());
			if (!versionedFunctionSetNameMap.containsKey(msName)) {
				versionedFunctionSetNameMap.put(msName, new ArrayList<String>());
			}
			for (String functionSetName : functionSetNames) {
				if (!versionedFunctionSetNameMap.get(msName).contains(functionSetName)) {
					versionedFunctionSetNameMap.get(msName).add(functionSetName);
				}
			}
		} else {
			for (String functionSetName : functionSetNames) {
				if (!nonVersionedFunctionSetNames.contains(functionSetName)) {
					nonVersionedFunctionSetNames.add(functionSetName);
				}
			}
		}
	}

	/*
	 * Add a program's function sets to either the nonVersioned or
	 * versioned list of function set names based on whether this program
	 * was a part of a modeling system 
	 */
	public void addProgramFunctionSets(MipProgramRep programRep) {
		List<String> functionSetNames = programRep.getFunctionSetNames();
		if (programRep.isPartOfModelingSystem()) {
			//specific to modeling system package
			String msName = DataExportImportUtil.composePackageContentDirName(programRep.getModelingSystemName(), programRep.getModelingSystemVersion());
			if (!versionedFunctionSetNameMap.containsKey(msName)) {
				versionedFunctionSetNameMap.put(msName, new ArrayList<String>());
			}
			for (String functionSetName : functionSetNames) {
				if (!versionedFunctionSetNameMap.get(msName).contains(functionSetName)) {
					versionedFunctionSetNameMap.get(msName).add(functionSetName);
				}
			}
		} else {
			//not part of a modeling system, nonVersioned list
			for (String functionSetName : functionSetNames) {
				if (!nonVersionedFunctionSetNames.contains(functionSetName)) {
					nonVersionedFunctionSetNames.add(functionSetName);
				}
			}
		}
	}
	
	/**
	 * collect the function set names to be exported.
	 * In case a function set name in the versioned function set lists
	 * also appears in the nonVersioned function set list, throw an Exception
	 * listing the conflicting names.
	 */
	public List<String> getFunctionSetNamesInternal() {
		// Each conflicting name is reported once, even if it appears in several modeling systems.
		List<String> conflictingNames = new ArrayList<String>();
		// First add all the non-versioned functionset names
		List<String> functionSetNames = new ArrayList<String>();
		functionSetNames.addAll(nonVersionedFunctionSetNames);

		// Second add all non-conflicting versioned functionset names
		for (Map.Entry<String, List<String>> entry : versionedFunctionSetNameMap.entrySet()) {
			for (String functionSetName : entry.getValue()) {
				if (nonVersionedFunctionSetNames.contains(functionSetName)) {
					if (!conflictingNames.contains(functionSetName)) {
						conflictingNames.add(functionSetName);
					}
				}
				else {
					functionSetNames.add(functionSetName);
				}
			}
		}
		
		// Any overlap between unversioned and versioned names fails the whole export with
		// BAD_REQUEST, after all conflicts have been collected.
		if (CollectionUtils.isNotEmpty(conflictingNames)) {
			throw new MimDataExportException(HttpStatus.BAD_REQUEST, MimErrorType.FUNCTION_SET_NAME_CONFLICT,
					Messages.getString("MipDataExportHelper.Error.DuplcateFunctionSetNames.txt"), null, conflictingNames);
		}

		return functionSetNames;
	}

	/**
	 * Returns the internal list, not a copy.
	 */
	public List<String> getNonVersionedFunctionSetNames() {
		return nonVersionedFunctionSetNames;
	}

	public Map<String, List<String>> getVersionedFunctionSetNameMap() {
		return versionedFunctionSetNameMap;
	}
}
