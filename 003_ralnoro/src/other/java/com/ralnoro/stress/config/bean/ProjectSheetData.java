/*
 * Per-project working set of sheet data, cell values and data-key locations that callers fill and
 * then read back by sheet key, sheet name or data key. Sheets are indexed twice, by key and by
 * trimmed lower-case name, and lookups and puts link each SheetData back to this container.
 * putCellValue and putHiddenCellValue merge repeated data keys by timestamp and collect the sheet
 * names referenced in value text. putDataKeyToSheetRowColumn keeps one preferred location per data
 * key, judged against sheets already registered.
 */
package com.ralnoro.stress.config.bean;

import com.ralnoro.stress.rest.reps.SheetFilter;
import com.ralnoro.stress.rest.services.AccessControlService;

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

public class ProjectSheetData implements Serializable {
	
	private static final long serialVersionUID = -8571719485922693423L;
	private Project project;
	private List<SheetFilter> filters;
	private Map<Integer,SheetData> sheetKeyToSheetData = new HashMap<Integer,SheetData>();
	private Map<String,SheetData> sheetNameToSheetData = new HashMap<String,SheetData>();
	private Map<String,CellValue> cellValuesMap = new HashMap<String,CellValue>();
	private Map<String,CellValue> hiddenCellValuesMap = new HashMap<String,CellValue>();
	private Map<String,SheetRowColumn> dataKeyToSheetRowCol = new HashMap<String,SheetRowColumn>();
	@JsonIgnore private List<String> periodIds;
	@JsonIgnore private int iterationKey;
	@JsonIgnore private Set<String> referencedSheetNames = new HashSet<String>();
	/**
	 * Matches a quoted sheet name followed by '!', such as 'Loan Book'!, and captures only
	 * letters, digits, underscores and spaces, so a name with any other character between the
	 * quotes is not captured.
	 */
	@JsonIgnore private Pattern sheetNamePattern = Pattern.compile("'([a-zA-Z0-9_ ]+)'!");
	@JsonIgnore private AccessControlService.PermissionResolver permissionResolver;
	
	public ProjectSheetData() {

	}
	
	public ProjectSheetData(Project project, List<SheetFilter> filters, int iterationKey, List<String> periodIds) {
		this.project = project;
		this.filters = filters;
		this.iterationKey = iterationKey;
		this.periodIds = periodIds;
	}

	public Project getProject() {
		return project;
	}

	public void setProject(Project project) {
		this.project = project;
	}

	public List<SheetFilter> getFilters() {
		return filters;
	}

	public void setFilters(List<SheetFilter> filters) {
		this.filters = filters;
	}
	
	@JsonIgnore
	public List<SheetFilter> getFilters(int sheetKey) {
		List<SheetFilter> sheetFilters = new ArrayList<SheetFilter>();
		for ( SheetFilter filter : filters ) {
			if ( filter.getSheetKeys().contains(sheetKey)) {
				sheetFilters.add(filter);
			}
		}
		return sheetFilters;
	}
	
	/**
	 * Adds to both indexes without clearing them, so earlier sheets remain and a sheet with an
	 * existing key or normalized name replaces the old entry. The back-reference is set later, on
	 * lookup, not here.
	 */
	public void setSheetData( List<SheetData> sheetData ) {
		for ( SheetData sd : sheetData ) {
			this.sheetKeyToSheetData.put(sd.getSheetKey(), sd);
			this.sheetNameToSheetData.put(sd.getSheetName().trim().toLowerCase(), sd);
		}
	}
	
	public Collection<SheetData> getSheetData() {
		return this.sheetKeyToSheetData.values();
	}

	@JsonIgnore
	public SheetData getSheetData(int sheetKey) {
		SheetData sheetData = this.sheetKeyToSheetData.get(sheetKey);
		if ( sheetData != null ) {
			sheetData.setProjectSheetData(this);
		}
		return sheetData;
	}
	
	@JsonIgnore
	public SheetData getSheetData(String sheetName) {
		// The argument is trimmed and lower-cased to match the stored keys, so " Balance " finds a
		// sheet named "balance"; sheetName must not be null.
		SheetData sheetData = this.sheetNameToSheetData.get(sheetName.trim().toLowerCase());
		if ( sheetData != null ) {
			sheetData.setProjectSheetData(this);
		}
		return sheetData;
	}

	@JsonIgnore
	public void putSheetData(SheetData sheetData) {
		sheetData.setProjectSheetData(this);
		this.sheetKeyToSheetData.put(sheetData.getSheetKey(), sheetData);
		this.sheetNameToSheetData.put(sheetData.getSheetName().trim().toLowerCase(), sheetData);
	}
	
	@JsonIgnore
	public void removeSheetData(SheetData sheetData) {
		sheetData.setProjectSheetData(null);
		this.sheetKeyToSheetData.remove(sheetData.getSheetKey());
		this.sheetNameToSheetData.remove(sheetData.getSheetName().trim().toLowerCase());
	}
	
	@JsonIgnore
	public Map<String,CellValue> getCellValuesMap() {
		return cellValuesMap;
	}
	
	@JsonIgnore
	public Map<String,CellValue> getHiddenCellValuesMap() {
		return hiddenCellValuesMap;
	}
	
	/**
	 * Replaces the visible map wholesale. Entries are put directly, so a later duplicate data key
	 * wins without the timestamp merge and no referenced sheet names are collected. The hidden map
	 * is left untouched.
	 */
	public void setCellValues( List<CellValue> cellValues ) {
		this.cellValuesMap.clear();
		for ( CellValue cv : cellValues ) {
			cellValuesMap.put(cv.getDataKey(), cv);
		}
	}
	
	public Collection<CellValue> getCellValues() {
		return this.cellValuesMap.values();
	}
	
	@JsonIgnore
	public void putCellValue(CellValue cellValue) {
		putCellValue(cellValue,cellValuesMap);
	}
	
	@JsonIgnore
	public void putHiddenCellValue(CellValue cellValue) {
		putCellValue(cellValue,hiddenCellValuesMap);
	}

	@JsonIgnore
	private void putCellValue(CellValue cellValue, Map<String,CellValue> cellValuesMap) {
		String dataKey = cellValue.getDataKey();
		if ( cellValue.getValue() != null )
		{
			String dataValue = cellValue.getValue().getValue();
			if ( dataValue != null ) {
				Matcher matcher = sheetNamePattern.matcher(dataValue);
				while (matcher.find()) {
					String name = matcher.group(1).trim().toLowerCase();
					if ( !referencedSheetNames.contains(name) ) {
						referencedSheetNames.add(name);
					}
				}	
			}
		}
		// A new data key is stored as is. Otherwise the incoming comment, validation error and
		// value are merged one by one into the existing object, so the first CellValue instance
		// stored for a key stays in the map.
		CellValue existingCellValue = cellValuesMap.get(dataKey);
		if ( existingCellValue == null ) {
			cellValuesMap.put(cellValue.getDataKey(), cellValue);
		} else {
			// Process comment
			if ( cellValue.getComment() != null ) {
				CellValueDetail existingComment = existingCellValue.getComment();
				if ( existingComment != null ) {
					// Replacement needs a strictly later timestamp, so on equal times the existing
					// detail stays; both timestamps must be non-null here.
					if ( existingComment.getTimestamp().getTime() < cellValue.getComment().getTimestamp().getTime() ) {
						existingCellValue.setComment(cellValue.getComment());
					}
				} else {
					existingCellValue.setComment(cellValue.getComment());
				}
				
			}
			// Process validation error 
			if ( cellValue.getValidationError() != null ) {
				CellValueDetail existingValidationError = existingCellValue.getValidationError();
				if ( existingValidationError != null ) {
					if ( existingValidationError.getTimestamp().getTime() < cellValue.getValidationError().getTimestamp().getTime() ) {
						existingCellValue.setValidationError(cellValue.getValidationError());
					}
				} else {
						existingCellValue.setValidationError(cellValue.getValidationError());

				}				
			}
			// Process value
			if ( cellValue.getValue() != null ) {
				CellValueDetail existingValue = existingCellValue.getValue();
				if ( existingValue != null ) {
					// The incoming value wins if either side carries a system-generated marker or
					// if it is strictly newer. For example, existing time 100 against incoming 200
					// replaces, while 100 against 100 keeps the existing value unless one side is
					// system-generated.
					if (( cellValue.getValue().getSystemGenerated() != null ) ||
						( existingValue.getSystemGenerated() != null ) ||
						( existingValue.getTimestamp().getTime() < cellValue.getValue().getTimestamp().getTime() )) {
						existingCellValue.setValue(cellValue.getValue());
					}
				} else {
					existingCellValue.setValue(cellValue.getValue());
				}		
			}
			cellValuesMap.put(dataKey, existingCellValue);
		}
		
	}
	
	@JsonIgnore
	public CellValue getCellValue(String dataKey) {
		return this.cellValuesMap.get(dataKey);
	}

	@JsonIgnore
	public CellValue getHiddenCellValue(String dataKey) {
		return this.hiddenCellValuesMap.get(dataKey);
	}

	/**
	 * Ranks candidate locations for a data key: an unfiltered sheet beats a filtered one, fewer
	 * filter hierarchies beat more, and ties go to the lower sheet key. The existing side's
	 * filters come from its SheetData and the new side's from the filters argument. For example,
	 * existing sheet 7 with two filters is replaced by sheet 4 with two or by any sheet with one,
	 * but kept against sheet 4 with three.
	 */
	@JsonIgnore
	public void putDataKeyToSheetRowColumn(String dataKey, SheetRowColumn reference, List<Integer> filters) {
		SheetRowColumn existingReference = this.dataKeyToSheetRowCol.get(dataKey);
		boolean shouldReplace = false;
		if ( existingReference == null ) {
			shouldReplace = true;
		} else {
			// A location whose sheet is no longer registered is replaced; this lookup also links
			// that sheet back to this container.
			SheetData existingSheetData = this.getSheetData(existingReference.getSheetKey().intValue());
			if ( existingSheetData == null ) {
				shouldReplace = true;
			} else {
				List<Integer> existingFilters = existingSheetData.getFilterHierarchies();
				if ( existingFilters == null || existingFilters.isEmpty()) {
					// Existing sheet data has no filter hierarchies
					if ( filters == null || filters.isEmpty() ) {
						// New sheet data has none either
						// Select lower numbered sheet
						if ( reference.getSheetKey() < existingReference.getSheetKey() ) {
							shouldReplace = true;
						}
					} else {
						// New sheet has filters - keep the unfiltered one
						shouldReplace = false;
					}
				} else {
					// Existing sheet data has filter hierarchies
					if ( filters == null || filters.isEmpty() ) {
						// New sheet has no filters - prefer it
						shouldReplace = true;
					} else {
						// New sheet has filters too
						if ( existingFilters.size() == filters.size() ) {
							// If there is tie, select lower numbered sheet
							if ( reference.getSheetKey() < existingReference.getSheetKey() ) {
								shouldReplace = true;
							}							
						} else if ( filters.size() < existingFilters.size() ) {
							// Prefer fewer filters
							shouldReplace = true;
						}
					}
				}
			}
		}
		if (shouldReplace) {
			this.dataKeyToSheetRowCol.put(dataKey, reference);
		}
	}
	
	@JsonIgnore
	public SheetRowColumn getSheetRowColumnForDataKey(String dataKey) {
		SheetRowColumn reference = this.dataKeyToSheetRowCol.get(dataKey);
		return reference;
	}
	
	@JsonIgnore
	public List<String> getPeriodIds() {
		return periodIds;
	}
	
	@JsonIgnore
	public int getIterationKey() {
		return this.iterationKey;
	}

	/**
	 * Live set that grows with every cell-value put until clearReferencedSheetNames is called;
	 * names are trimmed and lower-cased like the sheet-name index.
	 */
	@JsonIgnore
	public Set<String> getReferencedSheetNames() {
		return referencedSheetNames;
	}

	@JsonIgnore
	public void clearReferencedSheetNames() {
		referencedSheetNames.clear();
	}

	@JsonIgnore
	public void setPermissionResolver(AccessControlService.PermissionResolver permissionResolver) {
		this.permissionResolver = permissionResolver;
	}

	@JsonIgnore
	public AccessControlService.PermissionResolver getPermissionResolver() {
		return this.permissionResolver;
	}

}
