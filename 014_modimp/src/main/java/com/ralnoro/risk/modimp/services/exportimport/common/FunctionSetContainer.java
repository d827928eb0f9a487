/*
 * Collects function set names from model groups and programs, filing each name either under a
 * modeling system key or in one non-versioned list, with no repeats inside any one list. The two
 * add methods share the same filing rules. An entity that belongs to a modeling system files all
 * its sets under that system. Otherwise each set goes under the system it references itself, or
 * into the non-versioned list if it references none. getFunctionSetNamesInternal reads whatever
 * has been added so far, merges both collections and throws when a name appears both versioned and
 * non-versioned.
 */
package com.ralnoro.risk.modimp.services.exportimport.common;

import com.ralnoro.risk.modimp.services.MimDataExportException;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.directory.reps.FunctionSetRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;
import com.ralnoro.risk.modimp.util.Messages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.http.HttpStatus;

/**
 * Collects function set names, split into non-versioned names and names
 * grouped by modeling system.
 */
public class FunctionSetContainer {

    /**
     * Names keep the order they were first added in; the contains check before each add keeps
     * every name once.
     */
    private List<String> nonVersionedFunctionSetNames;
    /**
     * Keys are built by DataExportImportUtil.composeContentDirName from a system name and version;
     * each list holds distinct names for that key.
     */
    private Map<String, List<String>> versionedFunctionSetNameMap; 
    /**
     * Constructor for FunctionSetContainer
     */
    public FunctionSetContainer() {
        super();
        nonVersionedFunctionSetNames = new ArrayList<>();
        versionedFunctionSetNameMap = new HashMap<>();
    }

    
    /**
     * @param modelGroupRep
     */
    public void addModelGroupFunctionSets(ModelGroupRep modelGroupRep) {
        List<FunctionSetRep> functionSets = modelGroupRep.getFunctionSets();
        
        // The entity's own modeling system takes precedence over any system recorded on the
        // individual function sets.
        if (modelGroupRep.isPartOfModelingSystem()) {
            String msName = DataExportImportUtil.composeContentDirName(modelGroupRep.getModelingSystemName(), modelGroupRep.getModelingSystemVersion()); 
            // Creates the list the first time a key is seen, so the get calls below never return
            // null.
            if (!versionedFunctionSetNameMap.containsKey(msName)) {
                versionedFunctionSetNameMap.put(msName, new ArrayList<String>());
            } 
            for (FunctionSetRep functionSet : functionSets) {
                if (!versionedFunctionSetNameMap.get(msName).contains(functionSet.getName())) {
                    versionedFunctionSetNameMap.get(msName).add(functionSet.getName());
                }
            }
        } else {
            for (FunctionSetRep functionSet : functionSets) {
                // A function set that carries its own modeling system is filed as versioned under
                // that system's name and entity version.
                if (functionSet.getModelingSystem() != null) {
                    String msName = DataExportImportUtil.composeContentDirName(functionSet.getModelingSystem().getName(), functionSet.getModelingSystem().getEntityVersion());
                    if (!versionedFunctionSetNameMap.containsKey(msName)) {
                        versionedFunctionSetNameMap.put(msName, new ArrayList<String>());
                    } 
                    if (!versionedFunctionSetNameMap.get(msName).contains(functionSet.getName())) {
                        versionedFunctionSetNameMap.get(msName).add(functionSet.getName());
                    }
                } else {
                    // ala carte
                    if (!nonVersionedFunctionSetNames.contains(functionSet.getName())) {
                        nonVersionedFunctionSetNames.add(functionSet.getName());
                    }
                }
            }
            
        }
    } 
    
    /**
     * @param programRep
     */
    public void addProgramFunctionSets(MipProgramRep programRep) {
        // Applies the same filing rules as addModelGroupFunctionSets, taking the modeling system
        // name and version from the program.
        List<FunctionSetRep> functionSets = programRep.getFunctionSets();
        
        if (programRep.isPartOfModelingSystem()) {
            String msName = DataExportImportUtil.composeContentDirName(programRep.getModelingSystemName(), programRep.getModelingSystemVersion()); 
            if (!versionedFunctionSetNameMap.containsKey(msName)) {
                versionedFunctionSetNameMap.put(msName, new ArrayList<String>());
            } 
            for (FunctionSetRep functionSet : functionSets) {
                if (!versionedFunctionSetNameMap.get(msName).contains(functionSet.getName())) {
                    versionedFunctionSetNameMap.get(msName).add(functionSet.getName());
                }
            }
        } else {
            for (FunctionSetRep functionSet : functionSets) {
                if (functionSet.getModelingSystem() != null) {
                    String msName = DataExportImportUtil.composeContentDirName(functionSet.getModelingSystem().getName(), functionSet.getModelingSystem().getEntityVersion());
                    if (!versionedFunctionSetNameMap.containsKey(msName)) {
                        versionedFunctionSetNameMap.put(msName, new ArrayList<String>());
                    } 
                    if (!versionedFunctionSetNameMap.get(msName).contains(functionSet.getName())) {
                        versionedFunctionSetNameMap.get(msName).add(functionSet.getName());
                    }
                } else {
                    // ala carte
                    if (!nonVersionedFunctionSetNames.contains(functionSet.getName())) {
                        nonVersionedFunctionSetNames.add(functionSet.getName());
                    }
                }
            }
            
        }
    } 
 
    
    /**
     * @return all function set names; throws if a versioned name conflicts with a non-versioned one
     */
    public List<String> getFunctionSetNamesInternal() {
        List<String> conflictingNames = new ArrayList<>();
        List<String> functionSetNames = new ArrayList<>();
        // Non-versioned names come first in the result, then versioned names in the map's
        // iteration order, which HashMap leaves unspecified.
        functionSetNames.addAll(nonVersionedFunctionSetNames);
        
        for (Entry<String, List<String>> entry : versionedFunctionSetNameMap.entrySet()) {
            for (String functionSetName : entry.getValue()) {
                // Example: non-versioned ["fx"] and map {A: ["fx", "fy"]} make "fx" a conflict and
                // add "fy"; the throw below then fires. A name filed under two systems but not
                // non-versioned is added once per system, so it appears twice in the result.
                if (nonVersionedFunctionSetNames.contains(functionSetName)) {
                    // Keeps each conflicting name once even when several systems share it.
                    if (!conflictingNames.contains(functionSetName)) {
                        conflictingNames.add(functionSetName);
                    }
                } else {
                    functionSetNames.add(functionSetName);
                }
            }
        }
        
        // Nothing is returned if any conflict exists; the exception carries the full list of
        // conflicting names as a bad request.
        if (CollectionUtils.isNotEmpty(conflictingNames)) {
            throw new MimDataExportException(HttpStatus.BAD_REQUEST, MimErrorType.FUNCTION_SET_NAME_CONFLICT,
                    Messages.getString("MipDataExportHelper.Error.DuplcateFunctionSetNames.txt"), null, conflictingNames);
        }
        
        return functionSetNames;
    }


    /**
     * @return the nonVersionedFunctionSetNames
     */
    public List<String> getNonVersionedFunctionSetNames() {
        // Returns the live field, so changes made by a caller alter this container's state.
        return nonVersionedFunctionSetNames;
    }


    /**
     * @return the versionedFunctionSetNameMap
     */
    public Map<String, List<String>> getVersionedFunctionSetNameMap() {
        // Returns the live map, so changes made by a caller show up in later calls to
        // getFunctionSetNamesInternal.
        return versionedFunctionSetNameMap;
    }

}
