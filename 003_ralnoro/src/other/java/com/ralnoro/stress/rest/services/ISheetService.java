/*
 * Extends the sheet data contract with sheet lookup by key or by name, project-level filter
 * values, filter completion against sheet infos, saving cell overrides with comments under a
 * version number, and a filtered sheet history.
 */
package com.ralnoro.stress.rest.services;

import com.ralnoro.stress.config.bean.DataPointValue;
import com.ralnoro.stress.config.bean.HierarchyDetail;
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
	 * Redeclared from ISheetDataService with the same signature; the override adds no new
	 * contract.
	 */
	@Override
	public List<Sheet> listSheets(int projectKey);
	public Sheet getSheet(int sheetKey);
	public List<Sheet> getSheets(String name, boolean searchCommonPath);
	@Override
	public List<HierarchyDetail> getSheetFilterValues(int projectKey);
	public List<HierarchyDetail> getProjectFilterValues(int projectKey);
	/**
	 * Uses a type nested in SheetService, tying this interface to that class.
	 */
	public List<SheetFilter> completeFilters(int projectKey, boolean allowCustomDimensions, List<SheetFilter> filters, Collection<SheetService.SheetInfo> sheetInfos);
	public Project saveCellValuesAndComments(int projectKey, int sheetKey, List<SheetCellValueOverride> cellAttrs, DataPointValue.DataPointSource source, long version);
	public SheetHistory getSheetHistory(Project p, int sheetKey, SheetHistoryFilter filter);
}
