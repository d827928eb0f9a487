/*
 * Extends ISheetDataService with sheet lookup, project filter values, filter completion, saving
 * cell values and comments, and sheet history.
 */
package com.ralnoro.stress.rest.services;

import com.ralnoro.stress.config.bean.DataPointValue;
import com.ralnoro.stress.config.bean.FilterHierarchyDetail;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.config.bean.Sheet;
import com.ralnoro.stress.config.bean.SheetCellValueOverride;
import com.ralnoro.stress.rest.reps.SheetFilter;
import com.ralnoro.stress.rest.reps.SheetHistory;
import com.ralnoro.stress.rest.reps.SheetHistoryFilter;

import java.util.Collection;
import java.util.List;

public interface ISheetService extends ISheetDataService {
	/**
	 * Overrides listSheets(int); parameter names are not part of a signature, so width here and id
	 * in the parent name the same argument.
	 */
	@Override
	public List<Sheet> listSheets(int width);

	public Sheet getSheet(int sheetId);
	
	public List<Sheet> getSheets(String namePattern, boolean activeOnly);
	
	@Override
	public List<FilterHierarchyDetail> getSheetFilterValues(Project project, int sheetId);

	public List<FilterHierarchyDetail> getProjectFilterValues(int projectId);
		
	/**
	 * sheetInfos holds SheetService.SheetInfo values, a nested type of a class in this package.
	 */
	public List<SheetFilter> completeFilters(Project project,
			boolean addDefensiveDefaults, List<SheetFilter> filters,
			Collection<SheetService.SheetInfo> sheetInfos);

	public Project saveCellValuesAndComments(int projectId, int variationId, List<SheetCellValueOverride> data, DataPointValue.DataPointSource source, long historicalDate);

	public SheetHistory getSheetHistory(Project project, int sheetId,
			SheetHistoryFilter filter);
	
}
