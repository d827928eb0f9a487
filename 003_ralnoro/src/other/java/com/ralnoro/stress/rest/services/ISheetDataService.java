/*
 * Declares sheet data access: building a project's sheet data from filters with options for root
 * nodes, a maximum hierarchy level, lookback and selected data point keys, listing sheets and
 * filter values, and loading data into a sheet.
 */
package com.ralnoro.stress.rest.services;

import com.ralnoro.stress.config.bean.HierarchyDetail;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.config.bean.ProjectSheetData;
import com.ralnoro.stress.config.bean.Sheet;
import com.ralnoro.stress.config.bean.SheetData;
import com.ralnoro.stress.rest.reps.SheetFilter;

import java.util.List;

public interface ISheetDataService {
	public ProjectSheetData getProjectSheetData(Project project, List<SheetFilter> filters, boolean appendRootNodes,
			int maxHierarchyLevel, boolean isLookback, int... dataPointKeys);
	public List<Sheet> listSheets(int projectKey);
	public List<HierarchyDetail> getSheetFilterValues(int projectKey);
	public SheetData loadData(ProjectSheetData data, SheetData sheetData);
}
