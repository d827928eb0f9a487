package com.ralnoro.risk.modimp.services.exportimport.common;

import com.ralnoro.risk.modimp.services.contentpackage.ContentPackageType;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.util.Messages;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.springframework.util.StringUtils;

/**
 *  This type holds a collection of entities that have been detected to be duplicates. 
 *  Duplicates of 3 or more instances are possible.
 * 
 *  NOTE: class naming conventions as follows:
 *  - checkedNames = entity names encountered
 *  - duplicateNames = entity names that are duplicates
 *  - duplicatesMap = map of unique ids that are duplicate of a given entity name
 */
public class DuplicateExportEntityContainer 
        {
    /**
     * Formats one report line as "label: names"; MessageFormat fills {0} with the data type label
     * and {1} with the comma-joined names.
     */
    public static final String DUPLICATES_FORMAT = "{0}: {1}";
    // container that holds duplicate id keys for any given entity type
    private Map<ExportDataType, Map<String, List<Integer>>> duplicatesMap;
    
    // contains a collections of checked names per data type, and their equivalent naming keys
    private Map<ExportDataType, Map<String, List<String>>> checkedNamesMap;
    
    // contains a collections of detected duplicates
    private Map<ExportDataType, Map<String, List<String>>> duplicateNamesMap;

    // contains container for package context to check for like-named model groups
    private Map<ExportDataType, Map<String, List<String>>> duplicateBlackBoxNamesMap;
        
    /**
     * Constructor for DuplicateExportEntityContainer
     */
    public DuplicateExportEntityContainer() {
        super();
        
        // Keyed by data type, then by lower-cased entity name; each list holds the distinct id
        // keys seen for that name, in arrival order.
        duplicatesMap = new HashMap<>();
        checkedNamesMap = new HashMap<>();
        duplicateNamesMap = new HashMap<>();
        
        // Keyed by data type, then by package name; a package whose list grows past one entry is
        // reported as duplicated.
        duplicateBlackBoxNamesMap = new HashMap<>();

    }
    
           
    /**
     * @param dataType - the data type being checked for duplication.
     * @param entityName - the entity name
     * @param idKey - the unique identification key
     * @param contentType - the content type to check ON
     * @return true if a like-named entity with a different identification key
     *              has already been registered
     */
    public boolean checkForDuplicate(ExportDataType dataType, String entityName, Integer idKey, ImportDataContentType contentType) {
        
        // we assume no duplication exists in context
        boolean isDuplicate = false;

        // duplicate checking is only done for a la carte and modeling system content
        if (contentType!= ImportDataContentType.alaCarte  && contentType != ImportDataContentType.modelingSystem) {
            // Other content types are neither recorded nor reported, so later calls see no trace
            // of them.
            return isDuplicate;
        }        
        isDuplicate = checkForDuplicateEntity(dataType, entityName, idKey);
        
        return isDuplicate;
    }

    /**
     * @return a formatted list of Strings of all duplicate entity names.
     * @param dataTypes - a list of ExportDataType objects used to format the entries according to data type.
     */
    
    public List<String> getDuplicateNames(List<ExportDataType> dataTypes) {

        List<String> formattedNames = new ArrayList<>();
        
        // Types with no recorded names are skipped, so the result can be empty but is never null.
        for (ExportDataType dataType : dataTypes) {
            //get the map of duplicate names for the give data type
            Map<String, List<String>> typeNamesMap  = duplicateNamesMap.get(dataType);
            
            if (MapUtils.isNotEmpty(typeNamesMap)) {
                // for each given list of duplicate names, turn them into a delimited string
                for (Entry<String, List<String>> entry : typeNamesMap.entrySet()) {
                    // Every lower-cased name seen gets a list in duplicateNamesMap, so empty lists
                    // mark names that never clashed and are skipped here.
                    if (CollectionUtils.isNotEmpty(entry.getValue())) {
                        // Two ids for "Loss" and "LOSS" give the line "label: Loss, LOSS"; one
                        // spelling seen twice under different ids appears once.
                        String namesList = StringUtils.arrayToDelimitedString(entry.getValue().toArray(), ", ");
                        // and format the entry according to data type
                        formattedNames.add(MessageFormat.format(DUPLICATES_FORMAT, Messages.getDbString(dataType), namesList));
                    }
                }
            }
        }
                
        return formattedNames;    
    }

    /**
     * Adds the passed in model group CPs to the duplicates map 
     * 
     * @param hiddenModelGroupReps - list of hiddenModelGroupReps to add
     * @return boolean true if duplicate hidden model groups were detected
     */
    public boolean checkForDuplicateModelGroupContentPackages(List<ModelGroupRep> hiddenModelGroupReps) {
        boolean duplicateHiddenModelGroupsDetected = false;
        // Every model group is added, so the loop does not stop at the first duplicate; all
        // colliding packages are recorded for reporting.
        for (ModelGroupRep modelGroup: hiddenModelGroupReps) {
           // The package name is the key, so two model groups from one package count as a
           // duplicate even when their own names differ.
           boolean hasDuplicatedEntity = addDuplicatePackageEntity(ExportDataType.modelGroup, modelGroup.getPackageName(), modelGroup.getName());
           if (hasDuplicatedEntity) {
               duplicateHiddenModelGroupsDetected = true;
           }
        }
        
        return duplicateHiddenModelGroupsDetected;
    }    

    /**
     * @param dataType
     * @param packageName
     * @param entityName
     * @return true if the package name was already registered for the data type
     */
    private boolean addDuplicatePackageEntity(ExportDataType dataType, String packageName,
                                             String entityName) {
        
        boolean duplicatedEntityDetected = false;
        
        if (!duplicateBlackBoxNamesMap.containsKey(dataType)) {
            Map<String, List<String>> checkedNames = new HashMap<>();
            duplicateBlackBoxNamesMap.put(dataType, checkedNames);
        }

        // The first entity for a package creates its list and is not a duplicate; every later one
        // for that package is.
        if (!duplicateBlackBoxNamesMap.get(dataType).containsKey(packageName)) {
            List<String> checkedNamesList= new ArrayList<>();
            duplicateBlackBoxNamesMap.get(dataType).put(packageName, checkedNamesList);
        } else {
            duplicatedEntityDetected = true;
        }
        duplicateBlackBoxNamesMap.get(dataType).get(packageName).add(entityName);
        
        return duplicatedEntityDetected;
    }

    /**
     * @return a formatted list of Strings of all duplicate package names.
     * @param dataTypes - a list of ExportDataType objects used to format the entries according to data type.
     */
    
    public List<String> getDuplicatePackageNames(List<ExportDataType> dataTypes) {

        List<String> formattedNames = new ArrayList<>();
        // This list is created once, outside the data type loop, so packages found for an earlier
        // type are repeated in the lines of later types.
        List<String> duplicatePackages = new ArrayList<>();
        
        for (ExportDataType dataType : dataTypes) {
            //get the map of duplicate names for the give data type
            Map<String, List<String>> typeNamesMap  = duplicateBlackBoxNamesMap.get(dataType);
            
            // A line is added only when at least one package holds more than one entity.
            if (MapUtils.isNotEmpty(typeNamesMap)) {
                // collect the packages that hold more than one entity, then turn them into a delimited string
                for (Entry<String, List<String>> entry : typeNamesMap.entrySet()) {
                    // Only packages seen more than once are listed; a single registration is not a
                    // duplicate.
                    if (CollectionUtils.isNotEmpty(entry.getValue()) && entry.getValue().size() > 1) {
                        duplicatePackages.add(entry.getKey());
                    }
                }
                if (CollectionUtils.isNotEmpty(duplicatePackages)) {
                    String namesList = StringUtils.arrayToDelimitedString(duplicatePackages.toArray(), ", ");
                    // and format the entry according to data type
                    formattedNames.add(MessageFormat.format(DUPLICATES_FORMAT, getPackageTypeNameForDataType(dataType), namesList));
                }
            }
        }
                
        return formattedNames;    
    }

    /**
     * Adds the given entity to the checked names collection.
     * @param dataType
     * @param lowerCaseName
     * @param entityName
     */
    private void addCheckedName(ExportDataType dataType, String lowerCaseName,
                                             String entityName) {
        // duplicateNamesMap is filled alongside checkedNamesMap so that checkForDuplicateEntity
        // can use its inner maps and lists without null checks.
        if (!checkedNamesMap.containsKey(dataType)) {
            Map<String, List<String>> checkedNames = new HashMap<>();
            checkedNamesMap.put(dataType, checkedNames);
            
            checkedNames = new HashMap<>();
            duplicateNamesMap.put(dataType, checkedNames);
        }

        // Names are grouped by lower-cased key, while each list keeps every spelling as given, one
        // entry per call, repeats included.
        if (!checkedNamesMap.get(dataType).containsKey(lowerCaseName)) {
            List<String> checkedNamesList= new ArrayList<>();
            checkedNamesMap.get(dataType).put(lowerCaseName, checkedNamesList);
            
            checkedNamesList= new ArrayList<>();
            duplicateNamesMap.get(dataType).put(lowerCaseName, checkedNamesList);
        }
        // The name is added on every call, whether or not the id is new, so the list can hold the
        // same spelling more than once.
        checkedNamesMap.get(dataType).get(lowerCaseName).add(entityName);
    }

    /**
     * @param dataType
     * @param lowerCaseName
     * @return true if the name has been registered for that data type
     */
    private boolean containsNameKey(ExportDataType dataType, String lowerCaseName) {
        if (duplicatesMap.containsKey(dataType) && duplicatesMap.get(dataType).containsKey(lowerCaseName)) 
            return true;
        else 
            return false;
    }

    /**
     * @param dataType
     * @param lowerCaseName
     * @param idKey
     * @return true if idKey has been registered before 
     */
    private boolean containsIdKey(ExportDataType dataType, String lowerCaseName, Integer idKey) {
        // Callable only after containsNameKey has returned true; otherwise the chained lookups
        // throw NullPointerException.
        return (duplicatesMap.get(dataType).get(lowerCaseName).contains(idKey));
    }
    
    /**
     * @param dataType the data type for to look up the package type for
     * @return the package data type name for use in error messages
     */
    private String getPackageTypeNameForDataType(ExportDataType dataType) {
        // Package duplicates of model groups are labelled with the black-box model group package
        // type instead of the model group type.
        if (dataType == ExportDataType.modelGroup) {
            return Messages.getDbString(ContentPackageType.blackBoxModelGroup);
        } else {
            return Messages.getDbString(dataType);
        }
    }
    
    /**
     * @param dataType
     * @param entityName
     * @param idKey
     * @return true if we detect that the given entity is a duplicate
     */
    private boolean checkForDuplicateEntity(ExportDataType dataType, String entityName, Integer idKey) {
        boolean detectedDuplicate = false;
        // Lower-casing makes "Loss" and "LOSS" the same name; toLowerCase uses the default locale,
        // and a null entityName throws NullPointerException.
        String lowerCaseName = entityName.toLowerCase();
        
        // Must run before the duplicate check so that the copy loop below already includes the
        // current spelling.
        addCheckedName(dataType , lowerCaseName, entityName);
                
        // The first id seen for a name is never a duplicate; only a second or later distinct id
        // for that name is flagged.
        if (containsNameKey(dataType, lowerCaseName)) {
            
            // registered name
            if (!containsIdKey(dataType, lowerCaseName, idKey)) {

                // a different id exists === a duplicate
                detectedDuplicate = true;

                // Recording the new id means a repeat call with the same id and name returns false
                // and adds no new report entry.
                duplicatesMap.get(dataType).get(lowerCaseName).add(idKey);
                
                // copy checked names into duplicate names for this entity
                List<String> checkedEntityNames = checkedNamesMap.get(dataType).get(lowerCaseName);
                
                // All spellings seen so far under this name are copied, removing repeats, so the
                // report includes the entity that was first seen alone.
                for (String name : checkedEntityNames) {
                    if(!duplicateNamesMap.get(dataType).get(lowerCaseName).contains(name)) {
                        duplicateNamesMap.get(dataType).get(lowerCaseName).add(name);
                    }
                }
                
                // add this entity to the list of duplicate name if not already there
                if (!duplicateNamesMap.get(dataType).get(lowerCaseName).contains(entityName)) {
                    duplicateNamesMap.get(dataType).get(lowerCaseName).add(entityName);
                }
            }

        } else {
            // new name
            List<Integer> idKeys = new ArrayList<>();
            // The first id registered for a name starts its id list.
            idKeys.add(idKey);
            if (!duplicatesMap.containsKey(dataType)) {
                HashMap<String, List<Integer>> duplicateIdsForNameMap = new HashMap<>();
                duplicatesMap.put(dataType, duplicateIdsForNameMap);
            }
            duplicatesMap.get(dataType).put(lowerCaseName,idKeys);
        }

        return detectedDuplicate;
    }

    }
