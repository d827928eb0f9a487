package com.ralnoro.risk.modimp.services.exportimport;

import com.ralnoro.risk.modimp.util.Messages;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.springframework.util.StringUtils;

/**
 * Tracks entity names per data type, ignoring case, to find different ids that share a name, and
 * keeps the original spellings for reporting.
 */
public class DuplicateExportEntityContainer
{
    public static final String DUPLICATES_FORMAT = "{0}: {1}"; //$NON-NLS-1$
    
    private Map<ExportDataType, Map<String, List<Integer>>> duplicatesMap = 
            new HashMap<ExportDataType, Map<String, List<Integer>>> ();
    private Map<ExportDataType, Map<String, List<String>>> checkedNamesMap = 
            new HashMap<ExportDataType, Map<String, List<String>>> ();
    private Map<ExportDataType, Map<String, List<String>>> duplicateNamesMap = 
            new HashMap<ExportDataType, Map<String, List<String>>> ();

    /**
     * Returns true when another id was already recorded under the same lower-cased name; a repeat
     * of the same id is not a duplicate. The name must not be null.
     */
    public boolean checkForDuplicate(ExportDataType dataType, String entityName, Integer idKey)
    {
        boolean hasDuplicate = false;
        
        // Names match without regard to case, so "Risk" and "risk" collide.
        String lowerCaseName = entityName.toLowerCase();
        
        // add checked name for later reporting purposes
        addCheckedName(dataType, lowerCaseName, entityName);
        
        // check to see if name key exists
        if (containsNameKey(dataType, lowerCaseName))
        {
            // key exists. Add if id key does not exist
            if (!containsIdKey(dataType, lowerCaseName, idKey))
            {
                // add entry into duplicatesMap for later reporting purposes
                duplicatesMap.get(dataType).get(lowerCaseName).add(idKey);
                
                hasDuplicate = true;
                
                // add into duplicatesNamesMap for later reporting purposes
                List<String> existingCheckedNames = checkedNamesMap.get(dataType).get(lowerCaseName);
                // Copies every spelling seen so far for this name, so the report names the first
                // entity as well as the later ones.
                for (String checkedName : existingCheckedNames) 
                    if (!duplicateNamesMap.get(dataType).get(lowerCaseName).contains(checkedName))
                        duplicateNamesMap.get(dataType).get(lowerCaseName).add(checkedName);
                
                if (!duplicateNamesMap.get(dataType).get(lowerCaseName).contains(entityName))
                    duplicateNamesMap.get(dataType).get(lowerCaseName).add(entityName);
            }
        }
        else
        {
            // name key does not exist, add id key to the list that is the value of the name key
            List<Integer> idList = new ArrayList<Integer>();
            idList.add(idKey);
            
            // check to see if dataTypeList exists
            if (!duplicatesMap.containsKey(dataType))
            {
                HashMap<String, List<Integer>> newMap = new HashMap<String, List<Integer>>();
                duplicatesMap.put(dataType, newMap);
            }
            
            // The first id seen for a name starts its list; later different ids are added in the
            // branch above.
            duplicatesMap.get(dataType).put(lowerCaseName, idList);
        }
        
        return hasDuplicate;
    }
    
    /**
     * 
     * @param dataTypeOrder List of dataTypes to return names in in the desired order. Any duplicates in
     * other dataTypes not included in this list are not returned.
     * @return a list of duplicate names that were found
     */
    public List<String> getDuplicateNames(List<ExportDataType> dataTypeOrder)
    {
        // this list will only include names of duplicated imports, not any names that duplicated an existing name
        // in the database that was not imported.
        List<String> duplicateNames = new ArrayList<String>();
        
        for (ExportDataType dataType : dataTypeOrder)
        {
            Map<String, List<String>> duplicateTypeNames = duplicateNamesMap.get(dataType);
            
            if (MapUtils.isNotEmpty(duplicateTypeNames))
            {
                // include only duplicate import names. If there is more than one duplicate, they
                // are separated by a comma
                for (Map.Entry<String, List<String>> entry : duplicateTypeNames.entrySet())
                    if (CollectionUtils.isNotEmpty(entry.getValue()))
                    {
                        String commaDelimitedNames = StringUtils.arrayToDelimitedString(entry.getValue().toArray(), ", ");  //$NON-NLS-1$

                        duplicateNames.add(MessageFormat.format(DUPLICATES_FORMAT, Messages.getDbString(dataType), commaDelimitedNames));
                    }
            }
        }

        return duplicateNames;
    }
    

	/**
	 * Creates the per-type and per-name containers in checkedNamesMap and duplicateNamesMap
	 * together, so later lookups in either map never find them missing.
	 */
	private void addCheckedName(ExportDataType dataType, String lowerCaseName, String entityName) 
    {
        if (!checkedNamesMap.containsKey(dataType))
        {
            // neither checkedNamesMap nor duplicateNamesMap has a map for this dataType
            Map<String, List<String>>checkedNames = new HashMap<String, List<String>>();
            checkedNamesMap.put(dataType, checkedNames);
            checkedNames =  new HashMap<String, List<String>>();
            duplicateNamesMap.put(dataType, checkedNames);
        }

        if (!checkedNamesMap.get(dataType).containsKey(lowerCaseName))
        {
            // neither checkedNamesMap nor duplicateNamesMap has a list for this dataType and name combination
            List<String> checkedNamesList = new ArrayList<String>();
            checkedNamesMap.get(dataType).put(lowerCaseName, checkedNamesList);
            checkedNamesList =  new ArrayList<String>();
            duplicateNamesMap.get(dataType).put(lowerCaseName, checkedNamesList);
        }
        
        // finally, add the entity name to the list
        checkedNamesMap.get(dataType).get(lowerCaseName).add(entityName);
    }

    private boolean containsIdKey(ExportDataType dataType, String lowerCaseName,
            Integer idKey) 
    {
        // Valid only after containsNameKey has returned true; otherwise the lookup yields null.
        return duplicatesMap.get(dataType).get(lowerCaseName).contains(idKey);
    }

    private boolean containsNameKey(ExportDataType dataType,
            String lowerCaseName) 
    {
        return duplicatesMap.containsKey(dataType) && duplicatesMap.get(dataType).containsKey(lowerCaseName);
    }
}
