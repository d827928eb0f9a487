/*
 * Declares reading of sheet data for a project: listing sheets, fetching filter values, and
 * assembling ProjectSheetData with filters, a row limit and index flags.
 */
package com.ralnoro.stress.rest.services;

import com.ralnoro.stress.config.bean.FilterHierarchyDetail;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.config.bean.ProjectSheetData;
import com.ralnoro.stress.config.bean.Sheet;
import com.ralnoro.stress.config.bean.SheetData;
import com.ralnoro.stress.rest.reps.SheetFilter;

import java.util.List;

public interface ISheetDataService {
	/**
	 * sheetIds is varargs and must stay last; callers may pass none, several ints, or an int
	 * array.
	 */
	public ProjectSheetData getProjectSheetData(Project project, List<SheetFilter> filters, boolean cellsOnly, int maxRows, boolean calcIndexes, int ... sheetIds);
	
	public List<Sheet> listSheets(int id);
	
	public List<FilterHierarchyDetail> getSheetFilterValues(Project project, int sheetId);
	
	public SheetData loadData(ProjectSheetData data, SheetData sheetData);
}
