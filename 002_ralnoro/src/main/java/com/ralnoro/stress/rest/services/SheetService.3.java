package com.ralnoro.stress.rest.services;
import com.ralnoro.solutions.odcs.representations.CPSQueryResult;
import com.ralnoro.stress.config.bean.CellValue;
import com.ralnoro.stress.config.bean.DataPointValue;
import com.ralnoro.stress.config.bean.Dimension;
import com.ralnoro.stress.config.bean.DimensionCrossing;
import com.ralnoro.stress.config.bean.Hierarchy;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.config.bean.ProjectSheetData;
import com.ralnoro.stress.config.bean.Sheet;
import com.ralnoro.stress.config.bean.SheetData;
import com.ralnoro.stress.config.bean.SheetRowColumn;
import com.ralnoro.stress.config.bean.SheetTemplate;
import com.ralnoro.stress.config.bean.SheetTemplateAxis;
import com.ralnoro.stress.exception.SheetNotLoadedException;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.jdbc.mapper.CellDataMapper;
import com.ralnoro.stress.process.bean.AccessPermissionValue;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.SheetFilter;
import com.ralnoro.stress.rest.reps.SheetHeaderNode;
import com.ralnoro.stress.util.AppSettings;
import com.ralnoro.stress.util.BaseResultSet;
import com.ralnoro.stress.util.DataKeyBuilder;
import com.ralnoro.stress.util.TimePeriodFinder;
import com.ralnoro.stress.util.Utils;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SheetService extends BaseService implements ISheetService, ISheetDataService {

    private JdbcTemplate jdbcTemplate;

    public static class SheetInfo {
        public int key;

        public String name;

        public int taxPackOwner;
        public boolean aggregateMissingValues;
        public int sheetTemplateKey;

        public SheetData sheetData;

        public List<Integer> filterHierarchies;

        private String cpsScopeCode;

        public SheetInfo(int key, String name, int taxPackOwner, boolean aggregateMissingValues, int templateKey, String cpsScopeCode) {
            this.key = key;
            this.name = name;
            this.taxPackOwner = taxPackOwner;
            this.aggregateMissingValues = aggregateMissingValues;
            this.sheetTemplateKey = templateKey;
            this.cpsScopeCode = cpsScopeCode;
        }

        public int getKey() {
            return key;
        }

        public String getCPSScopeCode() {
            return this.cpsScopeCode;
        }

        public String toString() {
            return "SheetInfo: (" + key + ") " + name;
        }
    }

	@Override
	@Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
	public ProjectSheetData getProjectSheetData(Project project, List<SheetFilter> filters, boolean fillInMissingFilters, int iterationKey, boolean loadData, int... sheetKeys) {

        ProjectSheetData projSheetData = new ProjectSheetData(project, filters, iterationKey, HierarchyService.hierarchyService.listPeriodIds());

        Stack<AccessPermissionValue> permissions = new Stack<AccessPermissionValue> ();
        AccessPermissionValue projPerm = AccessControlService.accessControlService.getWriteDataPermission(project.getProjectKey(), ObjectType.Project, Utils.toList(new Integer[]{project.getProjectKey()})).get(project.getProjectKey());

        String whereClause;
        // A narrow key filter is used only when data is not loaded. When loading data, every sheet
        // of the project is read, since rollups and external references may need values from
        // sheets that were not requested.
        if (sheetKeys.length > 0 && !loadData) {
            whereClause = Utils.toLists("sd.sheet_definition_sk", sheetKeys);
        } else {
            whereClause = "sd.project_definition_sk = " + project.getProjectKey();
        }
        whereClause = AccessControlService.accessControlService.getVisibilityWhereClause(whereClause, "st.sheet_template_sk", ObjectType.SheetTemplate);

        SheetInfoMapper mapper = new SheetInfoMapper();

        List<SheetInfo> sheetInfos = jdbcTemplate.query(mapper.getSql(whereClause), mapper);
        projSheetData.setSheetInfos(sheetInfos);

        Set<Integer> sheetKeysRequested = new HashSet<Integer>();
        for (int sheetKey : sheetKeys) {
            sheetKeysRequested.add(sheetKey);
        }

        for (SheetInfo sheetInfo : sheetInfos) {
            // An empty key set means every visible sheet is loaded.
            if (!sheetKeysRequested.isEmpty() && !sheetKeysRequested.contains(sheetInfo.key)) {
                continue;
            }
            projSheetData.ensureSheetInfoToLoad(sheetInfo.key, new boolean[]{true});
        }

        // Fill in missing filters or apply time period filter override
        filters = completeFilters(project, fillInMissingFilters, projSheetData.getFilters(), loadData ? sheetInfos : projSheetData.getSheetInfosToLoad());

        Map<Integer, AccessPermissionValue> sheetPerms =
            AccessControlService.accessControlService.getWriteDataPermission(project.getProjectKey(), ObjectType.Sheet, projSheetData.getSheetKeys());
        projSheetData.setPermissionResolver(AccessControlService.accessControlService.getPermissionResolver(projSheetData.getProject()));

        List<SheetInfo> sheetInfosToLoad = projSheetData.getSheetInfosToLoad();

        TimePeriodFinder tpf = new TimePeriodFinder();
		Map<Integer, List<String>> dataKeysWithNoValuesMap = new HashMap<>();
	    // data point keys for loading rollup values: keys without scenario and time, time keys, keys without time
	    List<Set<String>> childDataPointKeys = new ArrayList<>();

	    if (project.getDimensionCrossingKey() > 0) {
	    	DimensionCrossing dimCrossing = DimensionCrossingService.dimensionCrossingService.getDimensionCrossing(project.getDimensionCrossingKey());
	    	projSheetData.setDimensionCrossing(dimCrossing);
	    }

        for (SheetInfo sheetInfo : sheetInfos) {
            AccessPermissionValue sheetPerm = sheetPerms.get(sheetInfo.key);
            // A sheet-level permission takes precedence, and the project write permission is used
            // when the sheet has none.
            getSheetDataCommon(projSheetData, sheetInfo, permissions, (sheetPerm != null) ? sheetPerm : projPerm);
        }

        if (loadData) {
            int loadIdx = 0;
            int collectIdx = 0;
            int rollupIdx = 0;
            // Each pass resumes from loadIdx, collectIdx and rollupIdx, so a
            // SheetNotLoadedException skips only the remaining work of that pass. Sheets already
            // handled are not loaded, collected or rolled up again. The loop ends once every sheet
            // to load has passed the rollup step.
            do {
                try {
                    // process hierarchy and aggregation formulas for sheets
                    // again to determine time period and formula traversal for value aggregation/rollup
                    for (; loadIdx < sheetInfosToLoad.size(); loadIdx++) {
                        SheetData sheetData = sheetInfosToLoad.get(loadIdx).sheetData;
                        if (sheetData.getNoVisibilityReasons() != null) {
                            // skip if no visibility at the sheet level
                            continue;
                        }
                        processHierarchyAndAggregationFormulas(sheetData, tpf);
                        loadData(projSheetData, sheetData);
                    }

                    // roll up values at a rollup data point if all of its children at the lowest level are null
                    // if children have higher rollup values, their aggregated values will be used
                    for (int i = 3; i > 0; i--) {
                    	childDataPointKeys.add(new HashSet<>());
                    }

                    for (; collectIdx < sheetInfosToLoad.size(); collectIdx++) {
                        SheetInfo sheetInfo = sheetInfosToLoad.get(collectIdx);
                        if (sheetInfo.sheetData.getNoVisibilityReasons() != null) {
                            // skip if no visibility at the sheet level
                            continue;
                        }

                        rollupCollectEmptyDataKeys(sheetInfo.sheetData, projSheetData, sheetInfo, dataKeysWithNoValuesMap, childDataPointKeys);
                    }

                    rollupLoadLowerLevelData(projSheetData, childDataPointKeys);

                    // retrieve cell values and perform the actual roll up
                    for (; rollupIdx < sheetInfosToLoad.size(); rollupIdx++) {
                        SheetData sheetData = sheetInfosToLoad.get(rollupIdx).sheetData;
                        if (sheetData.getNoVisibilityReasons() != null) {
                            // skip if no visibility at the sheet level
                            continue;
                        }

                        List<String> dataKeysWithNoValues = dataKeysWithNoValuesMap.get(sheetData.getSheetKey());
                        if (dataKeysWithNoValues != null)
                            rollupValues(projSheetData, sheetData, dataKeysWithNoValues);
                    }
                // We can skip the current iteration of the loop
                } catch (SheetNotLoadedException e) {
                    continue;
                }
            } while (rollupIdx < sheetInfosToLoad.size());
        }

        // Pruning comes last because the rollup steps above still read data from sheets that may
        // later be pruned.
        projSheetData.pruneSheetData();
        return projSheetData;
	}

	@Override
	public SheetData loadData(ProjectSheetData projectSheetData, SheetData sheetData) {

		// The data point keys are presumably laid out in the same three-set order that queryData
		// expects, the same order used for childDataPointKeys.
		List<Set<String>> dataPointKeys =  sheetData.getDataPointKeys();

		CellDataMapper cellDataMapper = new CellDataMapper(projectSheetData, sheetData, false);

		// query the data
		queryData(projectSheetData, dataPointKeys, cellDataMapper);

		// also load the values from CPS when it is enabled and the project has dimensions
		if (AppSettings.isCPSEnabled() && !projectSheetData.getProject().getDimensions().isEmpty()) {
			SheetTemplate st = ConfigService.configService.getSheetTemplate(sheetData.getSheetTemplateKey());

			Map<Integer, Hierarchy> hierKeyToHier = new HashMap<>();
			// Only the keys of visible axes are recorded first. Their Hierarchy objects are then
			// filled in by one batch lookup.
			for (SheetTemplateAxis sta : st.getAxes()) {
				if (sta.getAxis() != SheetTemplateAxis.Axis.Hidden) {
					hierKeyToHier.put(sta.getHierarchyKey(), null);
				}
			}
			for (Hierarchy hier : HierarchyService.hierarchyService.listHierarchies(hierKeyToHier.keySet())) {
				hierKeyToHier.put(hier.getHierarchyKey(), hier);
			}

			// MDX query over the column and row members of the sheet, restricted by the sheet filters
			String cube = sheetData.getCPSScopeCode();

			List<KeyAndCode> colLiKeys = new ArrayList<>();
			String columns = getMDXKeys(sheetData.getColumnHierarchy(), "", hierKeyToHier, colLiKeys);

			List<KeyAndCode> rowLiKeys = new ArrayList<>();
			String rows = getMDXKeys(sheetData.getRowHierarchy(), "", hierKeyToHier, rowLiKeys);

			String where = "";

			List<SheetFilter> filters = sheetData.getProjectSheetData().getFilters(sheetData.getSheetKey());

			Map<Integer, Dimension> dimIdToDimension = new HashMap<>();
			for (Dimension dim : HierarchyService.hierarchyService.listDimensions()) {
				dimIdToDimension.put(dim.getId(), dim);
			}

			// The capacity covers one push per filter plus one column key and one row key pushed
			// below.
			DataKeyBuilder dkb = new DataKeyBuilder(filters.size() + 2);
			for (SheetFilter filter : filters) {
				if (!where.isEmpty()) {
					where += ", ";
				}

				String filterCPSCode = filter.getCPSMemberCode();
				// This throws NullPointerException if a filter's hierarchy is not on a visible
				// axis of the template, or if its dimension is not listed.
				String cpsDimCode = dimIdToDimension.get(hierKeyToHier.get(filter.getHierarchyKey()).getDimensionKey()).getCPSDimensionCode();

				where += cpsDimCode + ".[" + filterCPSCode + "]";

				Dimension.DimensionType catCode = filter.getDimensionType();
				// Time filters contribute their period id, and the other filters contribute their
				// line-item key. This is how the data key receives its time part.
				dkb.push(catCode == Dimension.DimensionType.TIME ? filter.getPeriodId() : filter.getLiKey(), catCode);
			}

			String mdx = "SELECT {" + columns + "} on columns," +
					" {" + rows + "} ON rows" +
					" FROM " + cube +
					(!where.isEmpty() ? " WHERE (" + where + ")" : "");

			CPSQueryResult response = PlanningService.planningService.aggregationsMDXQuery(mdx);

			// idx starts at 1 for the first mapped row, following the one-based row numbering of
			// ResultSet.
			int idx = 0;
			CPSResultSet rs = new CPSResultSet();
			// For each column and row pair, the filter keys stay on the builder while the column
			// key and row key are pushed and popped around them. This keeps the builder's depth at
			// filters + 2.
			for (KeyAndCode colLiKey : colLiKeys) {
				dkb.push(colLiKey.liKey, colLiKey.code);
				for (KeyAndCode rowLiKey : rowLiKeys) {
					try {
						dkb.push(rowLiKey.liKey, rowLiKey.code);
						Double val = new Double(0);
						// Every pair takes the first returned value, or 0 when CPS returns no
						// values at all.
						if (response.getValues().length > 0) {
							val = response.getValues()[0];
						}
						rs.set(dkb, val);
						idx++;
						cellDataMapper.mapRow(rs, idx);
						dkb.pop();
					} catch (SQLException e) {
						throw new StressException(e);
					}
				}
				dkb.pop();
			}
		}

		// replace external data key references
		Map<String, List<String>> externalDataKeyReferences = projectSheetData.getExternalDataKeyReferences();
		if (externalDataKeyReferences != null) {
			for (String dataKey : externalDataKeyReferences.keySet()) {
				CellValue cv = projectSheetData.getCellValue(dataKey);
				// Only system-generated values have their formula text rewritten. Each reference
				// is replaced by the referenced cell's value.
				if (cv != null && cv.getValue() != null && cv.getValue().getSystemGenerated() != null) {
					for (String formulaDataKey : externalDataKeyReferences.get(dataKey)) {
						CellValue formulaCv = projectSheetData.getCellValue(formulaDataKey);
						if ((formulaCv != null) && (formulaCv.getValue() != null)) {
							String formula = cv.getValue().getValue();
							formula = formula.replace(formulaDataKey, formulaCv.getValue().getValue());
							cv.getValue().setValue(formula);
						} else {
							// If a referenced cell has no value, the system-generated value is
							// popped instead. If that leaves the cell empty, the cell is removed
							// from the project data.
							cv.popValue();
							if (cv.isEmpty()) {
								projectSheetData.removeCellValue(dataKey);
							}
						}
					}
				}
			}
		}

		return sheetData;
	}

	private static class KeyAndCode {
		public String liKey;
		public Dimension.DimensionType code;

		public KeyAndCode(String liKey, Dimension.DimensionType code) {
			this.liKey = liKey;
			this.code = code;
		}

		public String toString() {
			return liKey + " : " + code;
		}
	}

	/**
	 * This is a single-row ResultSet adapter that lets CellDataMapper consume CPS values as if
	 * they were database rows. Reading any column not listed here throws
	 * UnsupportedOperationException.
	 */
	private static class CPSResultSet extends BaseResultSet {
		private Double dataPointVal;
		private DataKeyBuilder dkb;

		public void set(DataKeyBuilder dkb, Double dataPointVal) {
			this.dkb = dkb;
			this.dataPointVal = dataPointVal;
		}

		/**
		 * One timestamp is shared by every row mapped through this instance.
		 */
		private Timestamp timestamp = new Timestamp(System.currentTimeMillis());

		@Override
		public String getString(String columnLabel) throws SQLException {
			if (columnLabel.equals("data_point_val")) {
				return (dataPointVal == null) ? null : dataPointVal.toString();
			} else if (columnLabel.equals("period_id")) {
				return dkb.getTimeKey();
			} else if (columnLabel.equals("data_point_key")) {
				// The time part is left out of data_point_key because it is returned separately as
				// period_id.
				String value = dkb.generate(DataKeyBuilder.ALL_BUT_TIME_HIER_CODES);
				return value;
			} else if (columnLabel.equals("data_point_value_cd")){
				return DataPointValue.DataPointType.numeric.getCode();
			} else if (columnLabel.equals("created_user_id")){
				return "unknown";
			} else if (columnLabel.equals("scope_cd")){
				return "P";
			}
			throw new UnsupportedOperationException("The column: '" + columnLabel + "' is not in the CPSResultSet.");
		}

		@Override
		public Timestamp getTimestamp(String columnLabel) throws SQLException {
			if (columnLabel.equals("created_dttm")) {
				return timestamp;
			}
			throw new UnsupportedOperationException();
		}

		@Override
		public int getInt(String columnLabel) throws SQLException {
			if (columnLabel.equals("property_def_sk")) {
				return 0;  // column value will be {0(zero)}
			}
			throw new UnsupportedOperationException();
		}

		@Override
		public void setFetchSize(int rows) throws SQLException {}
	}

	/**
	 * This walks the header tree depth-first. The MDX member order and the order of liKeys
	 * therefore match, and the value loop relies on that order.
	 */
	private String getMDXKeys(List<SheetHeaderNode> nodes, String mdxKeys, Map<Integer, Hierarchy> hierKeyToHier, List<KeyAndCode> liKeys) {
		for (SheetHeaderNode node : nodes) {
			// Only dimension leaves with a non-empty line-item key become MDX members. Their
			// children are still visited.
			if (node.isDimLeaf() && node.getLiKey() != null && !node.getLiKey().isEmpty()) {
				if (!mdxKeys.isEmpty()) {
					mdxKeys += ", ";
				}
				mdxKeys += hierKeyToHier.get(node.getHierarchyKey()).getCPSDimensionCode() + ".[" + node.getCPSMemberCode() + "]";

				liKeys.add(new KeyAndCode(node.getLiKey(), node.getDimensionType()));
			}
			mdxKeys = getMDXKeys(node.getChildren(), mdxKeys, hierKeyToHier, liKeys);
		}
		return mdxKeys;
	}

    private void rollupCollectEmptyDataKeys(SheetData sheetData, ProjectSheetData projSheetData, SheetInfo sheetInfo, Map<Integer, List<String>> dataKeysWithNoValuesMap,
            List<Set<String>> childDataPointKeys) {
        Map<String, CellValue> cellValues = projSheetData.getCellValuesMap();
        Map<String, CellValue> hiddenCellValues = projSheetData.getHiddenCellValuesMap();

        DataKeyBuilder dkb = new DataKeyBuilder();
        // Missing values are collected only for sheets that aggregate missing values and are
        // visible.
        if (sheetInfo.aggregateMissingValues && sheetData.getNoVisibilityReasons() == null) {
            HiddenDataKeyBuilder hdkb = sheetData.getHiddenDataKeyBuilder();
            for (String[] rowDataKeys : sheetData.getData()) {
                for (final String dataKey : rowDataKeys) {
                    CellValue cv = cellValues.get(dataKey);
                    // Cells that already hold a value need no rollup.
                    if (cv != null && cv.getValue() != null)
                        continue;

                    hdkb.reset(dataKey);

                    // A blank value exists at 'dataKey'.  Note it for aggregation.
                    List<String> dataKeysWithNoValues;
                    // The list is created lazily, so sheets with no blank cells have no entry in
                    // the map, and the rollup step skips them.
                    if ((dataKeysWithNoValues = dataKeysWithNoValuesMap.get(sheetData.getSheetKey())) == null) {
                        dataKeysWithNoValuesMap.put(sheetData.getSheetKey(), dataKeysWithNoValues = new ArrayList<>());
                    }
                    dataKeysWithNoValues.add(dataKey);

                    // Create all of the rollup data keys based on incoming data key
                    while (hdkb.hasNext()) {
                        String[] cellLiKeys = hdkb.next();

                        dkb.clear();
                        // Deep dive into rollup tree to examine value for each rollup level
                        new Rollup() {
                            boolean first = true;

                            public boolean apply(DataKeyBuilder dkb) {
                                String fullDataKey = dkb.generate(DataKeyBuilder.ALL_HIER_CODES);

                                // Add data keys to arrays for retrieving from the database.  The first data key offered is the
                                // data key for the rollup, which we don't need to do.
                                if (first) {
                                    if (dataKey.equals(fullDataKey)) {
                                        return false;
                                    }
                                    first = false;
                                }

                                boolean hasExactDefinition = (projSheetData.getSheetRowColumnForDataKey(fullDataKey) != null);
                                boolean hasCellValue = cellValues.containsKey(fullDataKey);
                                boolean hasHiddenCellValue = hiddenCellValues.containsKey(fullDataKey);
                                // A key is queried from the database only when it is not defined
                                // on a sheet and no shown or hidden value is loaded for it. This
                                // avoids fetching values that are already available.
                                if (!hasExactDefinition && !hasCellValue && !hasHiddenCellValue) {
                                    // Add data key for database retrieval.  If this rollup value has already been derived
                                    // (non-null), this value will have been populated and is used instead.
                                    childDataPointKeys.get(1).add(dkb.getTimeKey());
                                    childDataPointKeys.get(0).add(dkb.generate(DataKeyBuilder.ALL_BUT_SCENARIO_TIME_HIER_CODES));
                                    childDataPointKeys.get(2).add(dkb.generate(DataKeyBuilder.ALL_BUT_TIME_HIER_CODES));
                                }
                                // Returning false keeps the traversal going, so every rollup level
                                // is examined.
                                return false;
                            }

                        }.recurse(cellLiKeys, 0, dkb, projSheetData.getPermissionResolver(), sheetData.getAllHierarchyKeys());
                    }
                }
            }
        }
    }

    private void rollupLoadLowerLevelData(ProjectSheetData projSheetData, List<Set<String>> childDataPointKeys) {
        // load the cell value data
        if (!childDataPointKeys.get(0).isEmpty() || !childDataPointKeys.get(2).isEmpty()) {
            // The null sheet and the true flag mark this as a load of lower-level rollup data that
            // is not tied to any one sheet.
            CellDataMapper cellDataMapper = new CellDataMapper(projSheetData, null, true);
            queryData(projSheetData, childDataPointKeys, cellDataMapper);
        }
    }

}
