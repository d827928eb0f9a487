/*
 * Reads report sheet data from a landing-area dataset through SAS rather than from the usual sheet
 * storage. initialize deserializes the run parameters from the config's JSON and installs a
 * LandingAreaSheetDataCache before super.initialize runs. The cache's loadProjectSheetData opens a
 * result set filtered by time period, entity and currency, and expands a lone "999" placeholder
 * row into one row per Y key found in the data. getFilterValues and loadData rewind and rescan
 * that same result set, so loadProjectSheetData has to run before either of them. The outer
 * class's tuple and range methods all return null.
 */
package com.ralnoro.risk.output.data;

import com.ralnoro.stress.config.bean.Dimension;
import com.ralnoro.stress.config.bean.ReportConfig;
import com.ralnoro.stress.config.bean.ServerFile;
import com.ralnoro.stress.config.bean.SheetData;
import com.ralnoro.stress.config.bean.TimePeriod;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.jdbc.LandingAreaUtil;
import com.ralnoro.stress.jdbc.LandingDataPreviewResultSet;
import com.ralnoro.stress.jdbc.mapper.CellDataMapper;
import com.ralnoro.stress.process.parm.bean.PackagesReportsRun;
import com.ralnoro.stress.rest.reps.SheetFilter;
import com.ralnoro.stress.rest.reps.SheetHeaderNode;
import com.ralnoro.stress.taxonomy.DpmUtil;
import com.ralnoro.stress.util.SASCodeExecutorCapture;
import com.ralnoro.stress.util.TimePeriodFinder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.dao.DataRetrievalFailureException;

public class PackageLandingAreaData extends BaseData {

	@Override
	public void initialize(ReportConfig config) {
		ObjectMapper objectMapper = new org.codehaus.jackson.map.ObjectMapper();
		PackagesReportsRun parm = null;
		try {
			parm = objectMapper.<PackagesReportsRun>readValue(config.getParms(), PackagesReportsRun.class);
		} catch (Exception ex) {
			// The cause is dropped, so only this message reaches the caller.
			throw new StressException("Unexpected execution error deserializing parameters");
		}

		// The new cache is built from the config's current cache and its filters, so it must be
		// installed before the base initialization.
		config.setDataCache(new LandingAreaSheetDataCache(config, parm));
		super.initialize(config);
	}

	@Override
	public TupleValue<?> get(Tuple tuple) {
		return null;
	}

	@Override
	public String[] listUniqueTuple3s(String sourceId) {
		return null;
	}

	@Override
	public List<String> getRowRange(String sheetName, String fromRowId, String toRowId) {
		return null;
	}

	@Override
	public List<String> getColumnRange(String sheetName, String fromColId, String toColId) {
		return null;
	}

	public static class LandingAreaSheetDataCache extends SheetDataCache {
        private static final long serialVersionUID = 3904905373712828373L;
        private ReportConfig config;
		private TimePeriod timePeriod;
		private String legalEntityIdFilter;
		private String currencyCdFilter;
		private PackagesReportsRun parm;
		private Map<Integer, List<String>> filterHierToValues = new HashMap<Integer, List<String>>();
		private LandingDataPreviewResultSet resultSet;
		private Map<String,String> sheetNameToTemplateCodes;

		public LandingAreaSheetDataCache(ReportConfig config, PackagesReportsRun parm) {
			super(config.getDataCache());
			this.config = config;
			this.parm = parm;

			this.legalEntityIdFilter = parm.getEntityLikey();
			this.currencyCdFilter = parm.getCurrencyLikey();

			TimePeriodFinder timePeriodFinder = new TimePeriodFinder();
			// A TIME filter sets the period, and the last one seen wins; every ENTITY filter has
			// its LI key overwritten with the entity value from the run parameters.
			for (SheetFilter filter : config.getDataCache().getFilters()) {
				if (filter.getDimensionType() == Dimension.DimensionType.TIME) {
					this.timePeriod = timePeriodFinder.getTimePeriodById(filter.getPeriodId());
				} else if (filter.getDimensionType() == Dimension.DimensionType.ENTITY) {
					filter.setLiKey(legalEntityIdFilter);
				}
			}

		}

		/**
		 * getFilterValues looks sheet names up in this map, so it should be set before filter
		 * values are requested.
		 */
		public void setTaxonomyCodes(Map<String,String> sheetNameToTemplateCodes) {
			this.sheetNameToTemplateCodes = sheetNameToTemplateCodes;
		}

		@Override
		public void loadProjectSheetData(boolean fillInMissingFilters, int... sheetKeys) {
			SASCodeExecutorCapture sas = null;
			try {

				// Stays empty when the config has no file id or no server file is found for it.
				String filePath = "";
				String fileId = config.getFileId();
				if (fileId != null) {
					ServerFile file = LandingAreaUtil.getServerFile(fileId);
					if (file != null) {
						filePath = file.getPath();
					}
				}

				// For a template "abc.def.ghi" the dataset name is "abc".
				String dsName = config.getTemplate().split("\\.")[0]; // -- keep the template name up to the first "."
				String usedBy = "Reading landing area data using dsName=" + dsName;
				sas = new SASCodeExecutorCapture(usedBy);
				String dsPath = LandingAreaUtil.getDsLibMem(sas, dsName, filePath);

				resultSet = new LandingDataPreviewResultSet(sas, dsPath, parm.isUser());
				resultSet.setFilters(timePeriod, legalEntityIdFilter, currencyCdFilter);

			    _projSheetData = _sheetDataService.getProjectSheetData(_project, _filters, true, _iterationKey, false, sheetKeys);

			    for (SheetData sheetData : _projSheetData.getSheetData()) {
			    	List<SheetHeaderNode> rows = sheetData.getRowHierarchy();
			    	List<String[]> dataList = new ArrayList<String[]>();
			    	// Expansion applies only to a sheet whose row hierarchy is a single childless
			    	// header with "999" in its LI key.
			    	if (rows.size() == 1) {
			    		List<SheetHeaderNode> newRows = new ArrayList<SheetHeaderNode>();
			    		SheetHeaderNode row = rows.get(0);
			    		if (row.getChildren().isEmpty()) {
			    			if (row.getLiKey().contains("999")) {
			    				// expand the single "999" placeholder row into one row per Y key found in the data
			    				String yDataKeyPrefix = DpmUtil.getLiKey(sheetData.getSheetName(), DpmUtil.Dim.Y, null, false);
			    				resultSet.first();
			    				int order = 0;
			    				Set<String> liKeys = new HashSet<String>();
			    				// Each result row adds at most one new row, from the first of its
			    				// "@"-separated keys that starts with the sheet's Y prefix and is
			    				// not yet seen; the break ends the scan of that row.
			    				while (resultSet.next()) {
			    					String dpk = resultSet.getString("data_point_key");
			    					for (String liKey : dpk.split("@")) {
					    				if (liKey.startsWith(yDataKeyPrefix) && !liKeys.contains(liKey)) {
					    					liKeys.add(liKey);
					    					SheetHeaderNode newRow = new SheetHeaderNode();
					    					String code = DpmUtil.getCode(liKey);
					    					newRow.setName(code);
					    					newRow.setLiKey(liKey);
					    					newRow.setAxisDataKey(liKey);
					    					newRow.setDimensionType(row.getDimensionType());
					    					newRow.setHierarchyKey(row.getHierarchyKey());
					    					// The cell value index is zero-based and the order
					    					// one-based, so the first new row gets index 0 and
					    					// order 1.
					    					newRow.setCellValueIndex(order);
					    					order++;
					    					newRow.setOrder(order);
					    					newRows.add(newRow);
					    					String[] rowData = sheetData.getData()[0];
					    					String[] newRowData = new String[rowData.length];
					    					for (int i = 0; i < rowData.length; i++) {
					    						// Every new row copies the first data row, with
					    						// "999" replaced by the row's code.
					    						newRowData[i] = rowData[i].replace("999", code);
					    					}
					    					dataList.add(newRowData);
					    					break;
					    				}
					    			}
			    				}
			    				// When no Y keys are found, the original placeholder row and data
			    				// stay in place.
			    				if (!newRows.isEmpty()) {
			    					sheetData.setRowHierarchy(newRows);
			    					String[][] data = new String[dataList.size()][];
			    					for (int rowIdx = 0; rowIdx < data.length; rowIdx++) {
			    						data[rowIdx] = dataList.get(rowIdx);
			    						for (int colIdx = 0; colIdx < data[rowIdx].length; colIdx++) {
			    							// Records each cell key's row and column positions;
			    							// int arrays hash by identity, so each pair is added
			    							// as a separate entry.
			    							Set<int[]> indices = sheetData.getKeysToIndices().get(data[rowIdx][colIdx]);
			    							if (indices == null) {
			    								indices = new HashSet<int[]>();
			    							}
			    							indices.add(new int[]{rowIdx,colIdx});
			    						    sheetData.getKeysToIndices().put(data[rowIdx][colIdx], indices);
			    						}
			    					}
			    					sheetData.setData(data);
			    				}
			    			}
			    		}
			    	}

			    }

			} catch (Exception ex) {
				// Any failure is rethrown with an empty message, and the finally block cleans up
				// the SAS executor whether loading succeeds or fails.
				throw new DataRetrievalFailureException("", ex);
			} finally {
				if (sas != null) {
					sas.cleanup();
				}
			}
		}

		@Override
		public List<String> getFilterValues(SheetData sheetData, int hierKey) {
			// Cached by hierarchy key alone, so the first sheet to request a key fixes the values
			// for every later sheet using the same key.
			List<String> filterValues = filterHierToValues.get(hierKey);
			if (filterValues == null) {
				filterValues = super.getFilterValues(sheetData, hierKey);
				// A single default ending in "999" is replaced by the distinct Z keys of data rows
				// whose TEMPLATE_CD equals the mapped code or the sheet name, skipping sheet code
				// "000".
				if (filterValues.size() == 1) {
					if (filterValues.get(0).endsWith("999")) {
				   		List<String> dataFilterValues = new ArrayList<String>();
			    		try {
							resultSet.first();
			    			Set<String> liKeys = new HashSet<String>();
					    	while (resultSet.next()) {
					    		String templateCd = resultSet.getString("TEMPLATE_CD");
					    		// match either the mapped template code or the sheet name itself
					    		if (templateCd.equalsIgnoreCase(sheetNameToTemplateCodes.get(sheetData.getSheetName())) ||
					    				templateCd.equalsIgnoreCase(sheetData.getSheetName())) {
			    					String sheetCd = resultSet.getString("SHEET_CD");
			    					if (sheetCd != null && !sheetCd.trim().equals("000")) {
			    						String liKey = DpmUtil.getLiKey(sheetData.getSheetName(), DpmUtil.Dim.Z, sheetCd, false);
			    						if (!liKeys.contains(liKey)) {
			    							dataFilterValues.add(liKey);
			    							liKeys.add(liKey);
			    						}
			    					}
					    		}
					    	}
						} catch (SQLException e) {
						}
			    		// If no matching data rows are found, the default list from the base cache
			    		// is kept.
			    		if (!dataFilterValues.isEmpty()) {
			    			filterValues = dataFilterValues;
			    		}
					}
				}
				filterHierToValues.put(hierKey, filterValues);
			}
			return filterValues;
		}

		@Override
		public SheetData loadData(SheetData sheetData) {

	    	try {
				resultSet.first();
				int rowNum = 0;
				String expectedSheetCd = null;
				String expectedTemplateCd = DpmUtil.getTemplateCode(sheetData.getSheetName()) + "_";
	    		// The first CUSTOM filter fixes the expected sheet code as "_Z_" followed by its
	    		// upper-cased code.
	    		for (SheetFilter filter : sheetData.getProjectSheetData().getFilters(sheetData.getSheetKey())) {
	    			if (filter.getDimensionType() == Dimension.DimensionType.CUSTOM) {
	    				expectedSheetCd = "_Z_" + DpmUtil.getCode(filter.getLiKey()).toUpperCase();
	    				break;
	    			}
	    		}
				CellDataMapper cellDataMapper = new CellDataMapper(sheetData.getProjectSheetData(), null, false);
		    	while (resultSet.next()) {
	    			String dataKey = resultSet.getString("data_point_key");
	    			// With no CUSTOM filter, rows match when they have no Z part or Z 000; with
	    			// one, they must contain that Z code; both cases need the sheet's template
	    			// code followed by "_".
	    			if (dataKey.contains(expectedTemplateCd) && ((expectedSheetCd == null && (!dataKey.contains("_Z_") || dataKey.contains("_Z_000"))) ||
	    					(expectedSheetCd != null && dataKey.contains(expectedSheetCd)))) {
	    				// Matching rows are numbered from 1 in the order they are read.
	    				cellDataMapper.mapRow(resultSet, ++rowNum);
	    			}
		    	}
	    	} catch (SQLException e) {
				throw new DataRetrievalFailureException("Error reading landing area data", e);
			}
			return sheetData;
		}
	}
}
