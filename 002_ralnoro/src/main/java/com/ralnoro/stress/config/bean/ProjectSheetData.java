package com.ralnoro.stress.config.bean;

import com.ralnoro.stress.exception.SheetNotLoadedException;
import com.ralnoro.stress.rest.reps.SheetFilter;
import com.ralnoro.stress.rest.services.AccessControlService;
import com.ralnoro.stress.rest.services.SheetService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * Holds the sheets, cell values and data key references of one project for one iteration key.
 * Sheet names are always matched trimmed and lower cased.
 */
public class ProjectSheetData implements Serializable
{
	private static final long serialVersionUID = -8571719485922693423L;

	private Project project;
	
	private List<SheetFilter> filters;
	
	// maps of all available sheet keys (pointing to sheet info's)
	private Map<Integer, SheetService.SheetInfo> sheetKeyToInfo = new HashMap<Integer, SheetService.SheetInfo>();
	
	// maps of all available sheets (pointing to sheet info's), keys are lower case
	private Map<String, SheetService.SheetInfo> sheetNameToInfo = new HashMap<String, SheetService.SheetInfo>();
		
	// list of sheets from above that were requested at getProjectSheetData call
	@JsonIgnore
	private List<SheetService.SheetInfo> sheetInfosToLoad = new ArrayList<SheetService.SheetInfo>();
	
	// for quick look up of what sheets are being loaded
	// these names should represent what are in sheetInfosToLoad
	@JsonIgnore
	private Set<String> sheetNamesToLoad = new HashSet<String>(); // lower case names
	
	// @see SheetData
	// map to sheets with definitions, those data exclude grid data
	private Map<Integer, SheetData> sheetDataMap = new HashMap<Integer, SheetData>();
	
	// key is data key
	private Map<String, CellValue> cellValuesMap = new HashMap<String, CellValue>();

	// key is data key
	private Map<String, CellValue> hiddenCellValuesMap = new HashMap<String, CellValue>();

	// points to one and only 'designated' row of data, doesn't track every single reference
	private Map<String, SheetRowColumn> dataKeyToSheetRowCol = new HashMap<String, SheetRowColumn>();
	
	// list of periods for this project - these are the periods that are expected to be in the data
	@JsonIgnore
	private List<String> periodIds;
	
	// the iteration key of sheets in this object, the same sheets can be loaded in different iteration keys
	@JsonIgnore
	private int iterationKey;

	/**
	 * Captures the quoted sheet name in a formula reference such as 'Balance Sheet'!A1; the lazy
	 * group stops at the first quote followed by '!'.
	 */
	@JsonIgnore
	private Pattern sheetNamePattern = Pattern.compile("'(.*?)'!");
	
	@JsonIgnore
	private AccessControlService.PermissionResolver permissionResolver;

	@JsonIgnore
	// key=formulaDataKey, value=referenced data key (global, project)
	private Map<String, List<String>> externalDataKeyReferences;
	
	@JsonIgnore
	private DimensionCrossing dimCrossing;
	
	public ProjectSheetData()
	{
		
	}
	
	public ProjectSheetData(final Project project, final List<SheetFilter> filters, int iterationKey, List<String> periodIds)
	{
		this.project = project;
		this.filters = filters;
		this.iterationKey = iterationKey;
		this.periodIds = periodIds;
	}
		
	/**
	 * @return the project
	 */
	public Project getProject() {
		return project;
	}

	/**
	 * @param project the project to set
	 */
	public void setProject(Project project) {
		this.project = project;
	}

	/**
	 * @return the filters
	 */
	public List<SheetFilter> getFilters() {
		return filters;
	}

	/**
	 * @param filters the filters to set
	 */
	public void setFilters(List<SheetFilter> filters) {
		this.filters = filters;
	}

	/**
	 * Returns every filter whose sheet keys include the given key, or an empty list if none do.
	 * Throws if filters was never set.
	 */
	@JsonIgnore
	public List<SheetFilter> getFilters(int sheetKey)
	{
		List<SheetFilter> sheetFilters = new ArrayList<SheetFilter>();
		for(SheetFilter filter : filters)
		{
			List<Integer> sheetFilterKeys = filter.getSheetKeys();
			if(sheetFilterKeys.contains(sheetKey))
			{
				sheetFilters.add(filter);
			}
		}
		return sheetFilters;
		
	}
	
	
	/**
	 * @param sheetDatas the sheet data to set
	 */
	public void setSheetData(List<SheetData> sheetDatas) {
		// Replaces rather than merges, so sheet data from an earlier call does not survive.
		sheetDataMap.clear();
		for(SheetData sheetData : sheetDatas)
		{
			sheetDataMap.put(sheetData.getSheetKey(), sheetData);
		}
	}

	public Collection<SheetData> getSheetData() {
		return sheetDataMap.values();
	}

	@JsonIgnore
	public void pruneSheetData()
	{
		// When every known sheet was requested there is nothing to prune. Sizes are compared, not
		// contents.
		if(sheetInfosToLoad.size() < sheetKeyToInfo.size())
		{
			for(Integer sheetKey : sheetKeyToInfo.keySet())
			{
				SheetService.SheetInfo sheetInfo = sheetKeyToInfo.get(sheetKey);
				
				// not going to be loaded (or it was although we weren't supposed to),
				// so remove its definition
				if(!sheetNamesToLoad.contains(sheetInfo.name.trim().toLowerCase()))
				{
					sheetDataMap.remove(sheetKey);
				}
			}
		}
	}
	
	@JsonIgnore
	public void setSheetInfos(List<SheetService.SheetInfo> sheetInfos) {
		for(SheetService.SheetInfo sheetInfo : sheetInfos)
		{
			sheetKeyToInfo.put(sheetInfo.key, sheetInfo);
			// The same info is kept under its key and under its normalised name; two names that
			// differ only in case or outer spaces share one entry, and the later one wins.
			sheetNameToInfo.put(sheetInfo.name.trim().toLowerCase(), sheetInfo);
		}
	}
	
	/**
	 * Lets project sheet data know of a sheet name.
	 * 
	 * @param sheetName
	 * @param suppressException means allow sheet to be loaded
	 */
	@JsonIgnore
	public void ensureSheetInfoToLoad(String sheetName, boolean...suppressException)
	{
		// lower case + trim
		sheetName = sheetName.trim().toLowerCase();

		// Only the first request for a name has any effect, so it can throw at most once per name.
		if(!sheetNamesToLoad.contains(sheetName))
		{
			SheetService.SheetInfo sheetInfo = sheetNameToInfo.get(sheetName);
			// The name is recorded even when it is unknown, so later requests for it do nothing.
			sheetNamesToLoad.add(sheetName);
			if(sheetInfo != null)
			{
				sheetInfosToLoad.add(sheetInfo);				
				// With no flag or a false flag, a sheet not yet loaded aborts the caller with
				// SheetNotLoadedException after being queued, so the caller can load it and retry.
				// Passing true only queues it.
				if(suppressException.length == 0 || !suppressException[0])
				{
					throw new SheetNotLoadedException();
				}
			}
		}
	}

	@JsonIgnore
	public void ensureSheetInfoToLoad(int sheetKey, boolean...suppressException)
	{
		// Unknown keys are ignored without error.
		SheetService.SheetInfo sheetInfo = sheetKeyToInfo.get(sheetKey);
		if(sheetInfo != null)
		{
			ensureSheetInfoToLoad(sheetInfo.name, suppressException);
		}
	}
	
	@JsonIgnore
	public Collection<Integer> getSheetKeys()
	{
		return sheetKeyToInfo.keySet();
	}
	
	@JsonIgnore
	public List<SheetService.SheetInfo> getSheetInfosToLoad()
	{
		return sheetInfosToLoad;
	}
	
	/**
	 * Gets the sheet data for given sheet key.
	 * 
	 * @param sheetKey
	 * @return
	 */
	@JsonIgnore
	public SheetData getSheetData(int sheetKey)
	{
		return sheetDataMap.get(sheetKey);
	}

	@JsonIgnore
	public SheetData getSheetData(String sheetName)
	{
		// lowercase + trim
		sheetName = sheetName.trim().toLowerCase();
		SheetService.SheetInfo sheetInfo = sheetNameToInfo.get(sheetName);
		
		// Reads the info's sheetData, which only putSheetData sets, not setSheetData; a sheet is
		// found by name only after putSheetData.
		return (sheetInfo != null) ? sheetInfo.sheetData : null;
	}

	/**
	 * Puts sheet data.  Also sets project sheet data reference in sheetData.
	 * 
	 * @param sheetData
	 */
	@JsonIgnore
	public void putSheetData(SheetData sheetData)
	{
		sheetDataMap.put(sheetData.getSheetKey(), sheetData);
		sheetData.setProjectSheetData(this);
		
		// set it on the sheet info too
		sheetKeyToInfo.get(sheetData.getSheetKey()).sheetData = sheetData;
	}
	
	@JsonIgnore
	public Map<String, CellValue> getCellValuesMap()
	{
		return cellValuesMap;
	}
	
	@JsonIgnore
	public Map<String, CellValue> getHiddenCellValuesMap()
	{
		return hiddenCellValuesMap;
	}
	
	public void setCellValues(List<CellValue> cellValues) {
		cellValuesMap.clear();		
		for(CellValue cv : cellValues)
		{
			cellValuesMap.put(cv.getDataKey(), cv);
		}
	}
	
	/**
	 * @return the cellValues
	 */
	public Collection<CellValue> getCellValues() {
		return cellValuesMap.values();
	}
	
	/**
	 * Puts cell value.  If CellValue already exists, cell value(s) get pushed.
	 * 
	 * @param cellValue
	 */
	@JsonIgnore
	public void putCellValue(CellValue cellValue)
	{
		putCellValue(cellValue, cellValuesMap);
	}

	@JsonIgnore
	public void putHiddenCellValue(CellValue cellValue)
	{
		putCellValue(cellValue, hiddenCellValuesMap);
	}
	
	@JsonIgnore
	private void putCellValue(CellValue cellValue, Map<String, CellValue> cellValuesMap)
	{		
		String dataKey = cellValue.getDataKey();
		
		// figure out formula references
		if(cellValue.getValue() != null)
		{
			String dataValue = cellValue.getValue().getValue();
			// Only values starting with '=' are treated as formulas. Every quoted sheet they name
			// is queued, and an unloaded one throws before the cell value is stored.
			if(dataValue != null && dataValue.startsWith("="))
			{
				Matcher matcher = sheetNamePattern.matcher(dataValue);
				
				while(matcher.find())
				{
					// make sure this sheet is loaded
					ensureSheetInfoToLoad(matcher.group(1));
				}
			}
		}
		
		CellValue existingCellValue = cellValuesMap.get(dataKey);
		if(existingCellValue == null)
		{
			cellValuesMap.put(dataKey, cellValue);
		}
		else
		{
			CellValueDetail existingValue;
			
			// Comments and validation errors are merged separately: the newer timestamp wins and a
			// missing one is filled in.
			if(cellValue.getComment() != null)
			{
				existingValue = existingCellValue.getComment();
				if(existingValue != null)
				{
					if(existingValue.getTimestamp().getTime() < cellValue.getComment().getTimestamp().getTime())
					{
						existingCellValue.setComment(cellValue.getComment());
					}
				}
				else
				{
					existingCellValue.setComment(cellValue.getComment());
				}			
			}
			
			if(cellValue.getValidationError() != null)
			{				
				existingValue = existingCellValue.getValidationError();
				if(existingValue != null)
				{
					if(existingValue.getTimestamp().getTime() < cellValue.getValidationError().getTimestamp().getTime())
					{
						existingCellValue.setValidationError(cellValue.getValidationError());
					}
				}
				else
				{
					existingCellValue.setValidationError(cellValue.getValidationError());
				}
			}
			
			if(cellValue.getValue() != null)
			{
				existingValue = existingCellValue.getValue();
				if(existingValue != null)
				{	
					// has precedence, doesn't matter what timestamp is
					if(cellValue.getValue().getDataPointScope() == DataPointValue.DataPointScope.project && 
						existingValue.getDataPointScope() == DataPointValue.DataPointScope.global ||
						cellValue.getValue().getSystemGenerated() != null ||
						existingValue.getSystemGenerated() != null ||
						existingValue.getTimestamp().getTime() < cellValue.getValue().getTimestamp().getTime())
					{
						existingCellValue.pushValue(cellValue.getValue());
					}
				}
				else
				{
					existingCellValue.setValue(cellValue.getValue());
				}			
			}	
			
			// put it back again (in case it was new)
			cellValuesMap.put(dataKey, existingCellValue);
		}
	}
	
	/**
	 * Gets the cell value
	 * @param dataKey
	 * @return
	 */
	@JsonIgnore
	public CellValue getCellValue(String dataKey)
	{
		return cellValuesMap.get(dataKey);
	}

	/**
	 * Removes cell value
	 * @param dataKey
	 */
	public void removeCellValue(String dataKey)
	{
		cellValuesMap.remove(dataKey);
	}

	@JsonIgnore
	public CellValue getHiddenCellValue(String dataKey)
	{
		return hiddenCellValuesMap.get(dataKey);
	}

	/**
	 * Rule for putting a data key to sheet row column:
	 * the sheet with the fewest number of filters wins,
	 * on a tie the lowest sheet key wins.
	 * 
	 * @param dataKey
	 * @param reference
	 * @param filters
	 */
	@JsonIgnore
	public void putDataKeyToSheetRowColumn(String dataKey, SheetRowColumn reference, List<Integer> filters)
	{
		// Only one reference per data key is kept. A missing reference or one whose sheet is no
		// longer in sheetDataMap is always replaced.
		SheetRowColumn existingReference = dataKeyToSheetRowCol.get(dataKey);
		
		boolean shouldReplace = false;
		if(existingReference == null)
		{
			shouldReplace = true;
		}
		else
		{
			SheetData existingSheetData = getSheetData(existingReference.getSheetKey());
			if(existingSheetData == null)
			{
				shouldReplace = true;
			}
			else
			{
				List<Integer> existingFilters = existingSheetData.getFilterHierarchies();
				// An unfiltered existing sheet is only displaced by another unfiltered sheet with
				// a lower key, for example key 3 replaces key 7.
				if(existingFilters == null || existingFilters.isEmpty())
				{
					if(filters == null || filters.isEmpty())
					{
						if(reference.getSheetKey() < existingReference.getSheetKey())
						{
							shouldReplace = true;
						}
					}
				}
				else
				{
					// An unfiltered sheet beats any filtered one; otherwise fewer filters win, for
					// example 1 beats 2, and equal counts fall back to the lower sheet key.
					if(filters == null || filters.isEmpty())
					{
						shouldReplace = true;
					}
					else if(existingFilters.size() == filters.size())
					{
						if(reference.getSheetKey() < existingReference.getSheetKey())
						{
							shouldReplace = true;								
						}						
					}
					else if(filters.size() < existingFilters.size())
					{
						shouldReplace = true;
					}
				}
			}
		}
		
		if(shouldReplace)
		{
			dataKeyToSheetRowCol.put(dataKey, reference);
		}
	}

	/**
	 * Gets the one and only designated sheet row and column of a data key.
	 *  
	 * @return the designated sheet row column, or null
	 */
	@JsonIgnore
	public SheetRowColumn getSheetRowColumnForDataKey(String dataKey)
	{
		SheetRowColumn reference = dataKeyToSheetRowCol.get(dataKey);
		return reference;
	}
		
	/**
	 * @return the periodIds
	 */
	@JsonIgnore
	public List<String> getPeriodIds() {
		return periodIds;
	}

	
	/**
	 * @return the iterationKey
	 */
	@JsonIgnore
	public int getIterationKey() {
		return iterationKey;
	}


	/**
	 * @param permissionResolver the permissionResolver to set
	 */
	@JsonIgnore
	public void setPermissionResolver(AccessControlService.PermissionResolver permissionResolver) {
		this.permissionResolver = permissionResolver;
	}

	/**
	 * @return the permissionResolver
	 */
	@JsonIgnore
	public AccessControlService.PermissionResolver getPermissionResolver() {
		return permissionResolver;
	}

	
	/**
	 * @param dimCrossing the dimCrossing to set
	 */
	public void setDimensionCrossing(DimensionCrossing dimCrossing) {
		this.dimCrossing = dimCrossing;
	}

	/**
	 * @return the dimCrossing
	 */
	public DimensionCrossing getDimensionCrossing() {
		return dimCrossing;
	}

	public void putExternalDataKeyReference(String dataKey, String referencedDataKey)
	{
		// Created lazily and reset to null by clearExternalDataKeyReferences, so the getter may
		// return null.
		if(externalDataKeyReferences == null)
		{
			externalDataKeyReferences = new HashMap<String, List<String>>();
		}
		
		List<String> referencedDataKeys = externalDataKeyReferences.get(dataKey);
		if(referencedDataKeys == null)
		{
			externalDataKeyReferences.put(dataKey, referencedDataKeys = new ArrayList<String>());
		}
		
		// Duplicates are kept, so the same reference added twice appears twice.
		referencedDataKeys.add(referencedDataKey);
	}
	
	/**
	 * @return the externalDataKeyReferences
	 */
	public Map<String, List<String>> getExternalDataKeyReferences() {
		return externalDataKeyReferences;
	}

	public void clearExternalDataKeyReferences()
	{
		externalDataKeyReferences = null;
	}
}
