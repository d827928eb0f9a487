package com.ralnoro.stress.rest.services;

import com.ralnoro.cps.representations.CPSPlanningArea;
import com.ralnoro.cps.representations.CPSScope;
import com.ralnoro.cps.representations.CPSWritebackSupport;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.solutions.odcs.representations.CPSBaseCubeWriteback;
import com.ralnoro.solutions.odcs.representations.CPSCubeWriteback;
import com.ralnoro.solutions.odcs.representations.CPSDimension;
import com.ralnoro.solutions.odcs.representations.CPSMember;
import com.ralnoro.stress.config.bean.CellValue;
import com.ralnoro.stress.config.bean.CellValueDetail;
import com.ralnoro.stress.config.bean.DataPointValue;
import com.ralnoro.stress.config.bean.Dimension;
import com.ralnoro.stress.config.bean.DimensionMember;
import com.ralnoro.stress.config.bean.HierarchyFormula;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.config.bean.ProjectSheetData;
import com.ralnoro.stress.config.bean.SheetCellValueOverride;
import com.ralnoro.stress.config.bean.SheetData;
import com.ralnoro.stress.config.bean.SheetRowColumn;
import com.ralnoro.stress.config.bean.TimePeriod;
import com.ralnoro.stress.engine.ExpressionCalculator;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.exception.StressUpToDateException;
import com.ralnoro.stress.exception.StressValidationException;
import com.ralnoro.stress.nls.I18NMessage;
import com.ralnoro.stress.process.bean.AccessDenyWriteReason;
import com.ralnoro.stress.rest.reps.SheetFilter;
import com.ralnoro.stress.rest.reps.SheetHeaderNode;
import com.ralnoro.stress.rest.services.planning.PlanningCache;
import com.ralnoro.stress.util.AppSettings;
import com.ralnoro.stress.util.DataKeyBuilder;
import com.ralnoro.stress.util.MeasureValue;
import com.ralnoro.stress.util.MessageLoggingArrayList;
import com.ralnoro.stress.util.TimePeriodFinder;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SheetService extends BaseService implements ISheetService, ISheetDataService {
	
	private static final Log log = LogFactory.getLog(SheetService.class);
	private JdbcTemplate jdbcTemplate;

	
	private enum FormulaDirection {
		COLUMN, ROW;
	}
	
	/*
	 * This method is used on rows and columns.
	 * When aggregating columns, the formulas of the row hierarchy are expanded across the column leaf nodes.
	 * When aggregating rows, the formulas of the column hierarchy are expanded across the row leaf nodes.
	 */
	private void getAggregationFormulaValues(SheetData sheetData, FormulaDirection expansionDirection) {
		ProjectSheetData projSheetData = sheetData.getProjectSheetData();
		List<HierarchyFormula> formulas = HierarchyService.hierarchyService.listAggregationFormulas(expansionDirection == FormulaDirection.COLUMN ? sheetData.getRowHierarchy() : sheetData.getColumnHierarchy());
		DataKeyBuilder dataKeyBuilder = new DataKeyBuilder(10);
		
		//get the filter codes
		for (SheetFilter filter : projSheetData.getFilters(sheetData.getSheetKey())) {
			dataKeyBuilder.push(filter.getDataLiKey(), filter.getDimensionType());
		}
		// Builder size after only the filter keys are pushed; popping to this count discards
		// everything a formula added.
		int filtersOnlyPopToCount = dataKeyBuilder.getKeys().size();
		List<SheetHeaderNode> expansionDirectionNodes = expansionDirection == FormulaDirection.COLUMN ? sheetData.getColumnLeafNodes() : sheetData.getRowLeafNodes();
		List<String> timeKeys = projSheetData.getPeriodIds();
		for (HierarchyFormula formula: formulas) {
			String newFormula = formula.getFormula();
			String fixedAxisDataKey = formula.getAxisDataKey();
			dataKeyBuilder.push(fixedAxisDataKey, timeKeys);
			// Builder size after the formula's fixed axis key and time keys are pushed; each
			// expansion node is popped back to this level.
			int fixedAxisPopToCount = dataKeyBuilder.getKeys().size();
			for(SheetHeaderNode expansionAxisNode : expansionDirectionNodes) {
				String expansionAxisDataKey = expansionAxisNode.getAxisDataKey();
				dataKeyBuilder.push(expansionAxisDataKey, timeKeys);
				
				// Every $-prefixed axis key in the formula is rewritten into a full sheet
				// reference for the current expansion node, so one hierarchy formula yields one
				// cell formula per leaf node.
				Matcher m = ExpressionCalculator.dollarAxisDatakeyPattern.matcher(newFormula);
				StringBuffer sb = new StringBuffer(newFormula.length());
				while (m.find()) {
					String patternGroup = m.group();
					String dollarAxisDataKey = patternGroup;
					String axisDataKey = dollarAxisDataKey.substring(1);
					SheetRowColumn src;
					// The formula's own axis key is the row when expanding across columns and the
					// column when expanding across rows; the expansion node fills the other
					// position.
					if(expansionDirection==FormulaDirection.COLUMN) {
						src = new SheetRowColumn(sheetData.getSheetName(), sheetData.getSheetKey(), axisDataKey, expansionAxisDataKey);
					} else {
						src = new SheetRowColumn(sheetData.getSheetName(), sheetData.getSheetKey(), expansionAxisDataKey, axisDataKey);
					}
					String sheetRef = buildSheetRef(src);
					// quoteReplacement keeps any '$' or '\' in the sheet reference from being read
					// as a group reference by appendReplacement.
					m.appendReplacement(sb, Matcher.quoteReplacement(sheetRef));
				}
				m.appendTail(sb);
				String expandedFormula = sb.toString();
				
				CellValue newCell = new CellValue();
				// The cell key combines the filter keys, the formula's axis key, the expansion
				// node's key and the time keys.
				newCell.setDataKey(dataKeyBuilder.generate(DataKeyBuilder.ALL_HIER_CODES));
				CellValueDetail formulaValue = new CellValueDetail();
				formulaValue.setTimestamp(formula.getTimestamp());
				formulaValue.setUser(formula.getUser());
				// Marked as a system-generated subtotal so the cell is known to be derived from a
				// hierarchy formula rather than entered by a user.
				formulaValue.setSystemGenerated(CellValueDetail.SystemGenerated.Subtotal);
				
				if (expandedFormula != null) {
					formulaValue.setFormula(expandedFormula);
					newCell.setValue(formulaValue);
					projSheetData.putCellValue(newCell);
				}
				// Restores the builder to the formula's fixed-axis and time keys only, so the next
				// expansion node starts from the same prefix instead of stacking on the previous
				// node's keys.
				dataKeyBuilder.pop(fixedAxisPopToCount);
			}
			// Drops back to the filter keys alone before the next formula pushes its own axis key;
			// the filter prefix is reused by every formula.
			dataKeyBuilder.pop(filtersOnlyPopToCount);
		}
	}
	
	/*
	 * Get entire set of quarter/month data
	 * 
	 */
	private Map<String, List<String>> loadQuarterToMonthsMap(int sheetKey) {
		// p0 limits quarters to those overlapping the sheet range; p2 selects months whose start
		// date falls within p1's quarter, so a month is attached to at most the quarter holding
		// its start date.
		String sql = 
				"select p1.period_id as p1, p2.period_id as p2" +
						" from sheet_definition sd, time_period p0, time_period p1, time_period p2" +
						" where sd.sheet_definition_sk = ?" +
						" and p0.start_dt <= sd.end_dt" +
						" and p0.end_dt >= sd.start_dt" + 
						" and p0.period_type_cd = ?" +
						" and p0.period_id = p1.period_id" +
						" and p2.period_type_cd=?" +									 
						" and p2.start_dt >= p1.start_dt" +
						" and p2.start_dt <= p1.end_dt" +
						" order by p2.start_dt";
		Map<String, List<String>> quarterToMonthsMap = jdbcTemplate.query(sql, new ResultSetExtractor<Map<String, List<String>>>() {
			@Override
			public Map<String, List<String>> extractData(ResultSet rs) throws SQLException {
				Map<String, List<String>> map = new HashMap<String, List<String>>();
				while (rs.next()) {
                    String period1 = rs.getString("p1");
                    String period2 = rs.getString("p2");
                    // Months arrive ordered by start date, so each quarter's list keeps
                    // chronological order; a quarter with no months never appears as a key.
                    List<String> months = map.get(period1);
                    if (months == null) {
                             months = new ArrayList<String>();
                             map.put(period1, months);
                    }
                    months.add(period2);
				}
				return map;
			}
		}, sheetKey, "QUARTER", "MONTH");
		return quarterToMonthsMap;
	}
	
	@Transactional(rollbackFor = Throwable.class, readOnly = false, propagation = Propagation.REQUIRED)
	@Override
	public Project saveCellValuesAndComments(int projectId, int iterationId, List<SheetCellValueOverride> values, DataPointValue.DataPointSource defaultDps, long lastUpdate) {
		Project project = ConfigService.configService.getProject(projectId);
		// Optimistic concurrency check: the caller must send the project's last update time it
		// loaded, otherwise someone else saved in between and the save is refused.
		if (lastUpdate != project.getUpdatedTimeMillis()) {
			log.error("The incoming update time=" + lastUpdate + " does not match the expected time=" + project.getUpdatedTimestamp().getTime() + ".  The project was updated by user: " + project.getUpdatedByUser());
			throw new StressUpToDateException(project.getUpdatedByUser());
		}
		// Saving the project bumps its update time; that new timestamp is stamped on every data
		// point written below and is returned to the caller for its next save.
		project = ConfigService.configService.saveProject(project);	//increment the updatetime.
		
        // Only created when comments are required; every use of it is guarded by the same
        // isRequireComments check.
        Set<String> cellValuesKeysWithComments = null;
        if (project.isRequireComments()) {
        	cellValuesKeysWithComments = new HashSet<String>();
        }
        Timestamp updateDTTM = project.getUpdatedTimestamp();
        String user = RiskSessionHolder.getSession().getUser().getName();
        TimePeriodFinder tpFinder = new TimePeriodFinder();
        List<DataPointValue> dataPointValues = new ArrayList<DataPointValue>();
        String lockedProjects = null;
        Set<Integer> sheetKeys = new HashSet<Integer>();
        
        //Step 1: create data point values to store in the database.
        boolean cellValueDataChanged = false;
        Set<Integer> foundFilters = new HashSet<>();
        List<SheetFilter> filters = new ArrayList<SheetFilter>();
        for (SheetCellValueOverride value : values) {
        	sheetKeys.add(value.getSheetId());
        	if (value.getFilters() != null) {
        		for (SheetFilter filter : value.getFilters()) {
        			// Keeps the first filter seen per hierarchy key; later filters on the same
        			// hierarchy from other overrides are ignored.
        			if (! foundFilters.contains(filter.getHierarchyKey())) {
                		foundFilters.add(filter.getHierarchyKey());
                		filters.add(filter);
        			}
        		}
        	}
        	for (CellValue cellValue : value.getValues()) {
        		Collection<String> liKeys = new ArrayList<String>();
        		TimePeriod timePeriod = null;
        		DataPointValue dataPointValue = null;
        		DataPointValue.DataPointSource dps = defaultDps;

        		if (cellValue.getDataKey() == null) {
        			throw new StressException("services.sheet.datakey.not.provided.txt");
        		}

        		dps = (cellValue.getDataPointSource() != null) ? cellValue.getDataPointSource() : defaultDps;


        		// A data key is '@'-separated; the single part that resolves to a time period
        		// becomes the period, and all other parts are line item keys. If several parts are
        		// periods, the last one wins.
        		for (String liKey : cellValue.getDataKey().split("@")) {
        			TimePeriod tp = tpFinder.getTimePeriodById(liKey);
        			if (tp == null) {
        				liKeys.add(liKey);
        			} else {
        				timePeriod = tp;
        			}
        		}
        		if (timePeriod == null) {
        			throw new StressException("services.sheet.time.likey.not.found.fmt.txt", new String[] { cellValue.getDataKey() });
        		}
        		
        		if (cellValue.getValue() != null && cellValue.getValue().getValue() != null) {
        			// Locked-project lookup runs at most once per save, and only when a value (not
        			// just a comment) is being written.
        			if (lockedProjects == null) {
        				lockedProjects = ConfigService.configService.getLockedProjects(String.valueOf(projectId));
        				if (! lockedProjects.isEmpty()) {
        					throw new StressException("services.project.not.allow.updates.on.locked.txt", new Object[] { lockedProjects } );
        				}
        			}
        			MeasureValue measureValue = new MeasureValue(cellValue.getValue().getValue());
        			// Values whose type MeasureValue cannot determine are skipped silently rather
        			// than rejected.
        			if (measureValue.getType() != null) {
        				dataPointValue = new DataPointValue(dps, 0, measureValue.getType(), 
        						liKeys, timePeriod.getId(), measureValue.getValue(), 
        						projectId, iterationId, 
        						DataPointValue.DataPointScope.project, 
        						user, updateDTTM,
        						null, cellValue.getSource());
        				dataPointValues.add(dataPointValue);
        				cellValueDataChanged = true;
        			}
        		}

        		CellValueDetail comment = cellValue.getComment();
        		if (comment != null) {
        			String commentValue = comment.getValue(); 

        			// An empty comment is treated as no comment: it is neither stored nor counts
        			// toward the required-comment rule.
        			if (commentValue != null && ! commentValue.isEmpty()) {
        				if (project.isRequireComments()) {
        					cellValuesKeysWithComments.add(cellValue.getDataKey());
        				}
        				dataPointValue = new DataPointValue(dps, 0, DataPointValue.DataPointType.comment, 
        						liKeys, timePeriod.getId(), commentValue, 
        						projectId, iterationId, 
        						DataPointValue.DataPointScope.project, 
        						user, updateDTTM, 
        						null, cellValue.getSource());
        				dataPointValues.add(dataPointValue);
        			}
        		}
        	}
        }
        //Step 2: get all sheet data for the sheets being updated and validate the incoming cell values
        if (cellValueDataChanged) {
        	List<I18NMessage> errors = null;
	        int[] allSheetKeys = new int[sheetKeys.size()];
	        Iterator<Integer> it = sheetKeys.iterator();
	        for (int i = 0; i < sheetKeys.size(); i++) {
	            allSheetKeys[i] = it.next();
	        }
	        // Sheet data is loaded once for all affected sheets, using the merged filter list
	        // collected in step 1.
	        ProjectSheetData projSheetData = getProjectSheetData(project, filters, false, project.getCurrentIterationKey(), false, allSheetKeys);
	        Map<Integer, Map<String,SheetHeaderNode[]>> sheetKeyToNodesMap = new HashMap<Integer, Map<String,SheetHeaderNode[]>>();
	        DataKeyBuilder dkb = new DataKeyBuilder();
	        
	        for (SheetCellValueOverride value : values) {
	        	for (CellValue cellValue : value.getValues()) {
	        		if (cellValue.getValue() != null && cellValue.getValue().getValue() !=null) {
	        			if (project.isRequireComments()) {
        					if (! cellValuesKeysWithComments.contains(cellValue.getDataKey())) {
        						if (errors == null) {
        							errors = new MessageLoggingArrayList<I18NMessage>();
        						}
	            				errors.add(new I18NMessage("services.sheet.no.required.comment.fmt.txt", new Object [] { cellValue.getSource() }));
        					}
	        			}
		        		
	        			// For each sheet, a lookup from full data key to its row and column leaf
	        			// node is built lazily on first use and reused for later cells on that
	        			// sheet.
	        			Map<String,SheetHeaderNode[]> nodesMap = sheetKeyToNodesMap.get(value.getSheetId());
		        		if (nodesMap == null) {
		        			sheetKeyToNodesMap.put(value.getSheetId(), nodesMap = new HashMap<String,SheetHeaderNode[]>());
		        			// Cleared because the builder is shared across sheets and still holds
		        			// the previous sheet's keys.
		        			dkb.clear();
		                	for (SheetFilter filter : projSheetData.getFilters(value.getSheetId())) {
		        				dkb.push(filter.getDataLiKey(), filter.getDimensionType());
		            		}
		                	SheetData sheetData = projSheetData.getSheetData(value.getSheetId());
		                	for (SheetHeaderNode row : sheetData.getRowLeafNodes()) {
		                		int rowPopLevel = row.push(dkb);
		                		for (SheetHeaderNode col : sheetData.getColumnLeafNodes()) {
		                			int colPopLevel = col.push(dkb);
		                			nodesMap.put(dkb.generate(DataKeyBuilder.ALL_HIER_CODES), new SheetHeaderNode[] { row, col });
		                			dkb.pop(colPopLevel);
		                		}
		                		dkb.pop(rowPopLevel);
		                	}
		        		}
		        		
		        		// A key not matching any row and column crossing of the sheet is reported
		        		// as a bad data key.
		        		SheetHeaderNode nodes[] = nodesMap.get(cellValue.getDataKey());
		        		if (nodes != null) {
		        			CellValue cv = projSheetData.getCellValue(cellValue.getDataKey());
		        			// Read-only reasons other than HISTORY and DENY_WRITE create the error
		        			// list but add no message, which still fails the save.
		        			if (cv.getReadOnlyReason() != AccessDenyWriteReason.WRITEABLE) {
		        				if (errors == null) {
		        					errors = new MessageLoggingArrayList<I18NMessage>();
		        				}
		        				if (cv.getReadOnlyReason() == AccessDenyWriteReason.HISTORY) {
		        					errors.add(new I18NMessage("services.sheet.no.write.history.fmt.txt", new Object [] { cellValue.getSource() }));
		        				} else if (cv.getReadOnlyReason() == AccessDenyWriteReason.DENY_WRITE) {
		        					errors.add(new I18NMessage("services.sheet.no.write.data.fmt.txt", new Object [] { cellValue.getSource() }));
		        				}
		        			}
		        		} else {
		        			if (errors == null) {
		        				errors = new MessageLoggingArrayList<I18NMessage>();
		        			}
		        			errors.add(new I18NMessage("services.sheet.bad.datakey.fmt.txt", new Object [] { cellValue.getSource() }));
		        		}
	        		}
	        	}
	        }
	        // All validation errors are gathered first so the caller gets every bad cell in one
	        // response.
	        if (errors != null) {	//issuing an exception will cause a rollback.
	        	throw new StressValidationException("services.sheet.save.failure.txt", errors);
	        }
        }
		//Step 3: store the data point values and write through to cps.
        DataLoadService.dataLoadService.createDataPointValues(dataPointValues);
        
        // Write-through only applies when CPS is enabled, the project has dimensions, and there is
        // something to write.
        if (AppSettings.isCPSEnabled() && !project.getDimensions().isEmpty() && ! dataPointValues.isEmpty()) {
        	PlanningCache planningCache = PlanningService.planningService.getPlanningCache();
            // The scope is always looked up with the fixed id "1".
            CPSScope scope = PlanningService.planningService.getScope(project.getCPSPlanningAreaId(), "1");            	
            CPSWritebackSupport writebackSupport = PlanningService.planningService.createWritebackSupport(project.getCPSPlanningAreaId(), scope.getId());
            Map<String, Dimension> cpsIdToDim = new HashMap<String, Dimension>();
        	for (Dimension dimension : HierarchyService.hierarchyService.listDimensions()) {
        		cpsIdToDim.put(dimension.getCPSDimensionId(), dimension);
        	}
            // Filled with the same currency member for every data point value.
            String[] currencyIds = new String[dataPointValues.size()];
            for (int i = 0; i < currencyIds.length; i++) {
            	currencyIds[i] = planningCache.getCurrencyMemberId();
            }
            List<CPSBaseCubeWriteback> cubeWritebacks = new ArrayList<CPSBaseCubeWriteback>();
        	for (DataPointValue dpv : dataPointValues) {
        		String periodId = dpv.getTimePeriodId();
        		List<String> liKeys = dpv.getLiKeys();
        		List<DimensionMember> dimMembersForLiKeys = HierarchyService.hierarchyService.listDimensionMembersByLikeys(liKeys.toArray(new String[liKeys.size()]));
        		List<DimensionMember> dimMembersForPeriodId = HierarchyService.hierarchyService.listDimensionMembersByPeriodIds(periodId);
        		Map<Integer, DimensionMember> dimIdToDimensionMember = new HashMap<Integer, DimensionMember>();
        		for (DimensionMember dm : dimMembersForLiKeys) {
        			dimIdToDimensionMember.put(dm.getDimensionKey(), dm);
        		}
        		for (DimensionMember dm : dimMembersForPeriodId) {
        			// Period members are put in after line item members, so for a shared dimension
        			// key the period member wins.
        			dimIdToDimensionMember.put(dm.getDimensionKey(), dm);
        		}
        		List<String> orderedCpsMemberIds = new ArrayList<String>();
        		List<String> orderedCpsDimIds = new ArrayList<String>();
        		CPSPlanningArea planningArea = PlanningService.planningService.getPlanningArea(project.getCPSPlanningAreaId());
        		// Member ids must follow the planning area's dimension order, since the writeback
        		// matches them to orderedCpsDimIds by position.
        		orderedCpsDimIds = planningArea.getDimensions();
        		for (String cpsDimId : orderedCpsDimIds) {
        			Dimension dim = cpsIdToDim.get(cpsDimId);
        			// CPS dimensions without a local counterpart get fixed members from the
        			// planning cache; any other such dimension uses its member coded "EXT", or
        			// null if none exists.
        			if (dim == null) {
        				if (cpsDimId.equals(planningCache.getAccountDim().getDimensionId())) {
        					orderedCpsMemberIds.add(planningCache.getAccountMemberId());
        				} else if (cpsDimId.equals(planningCache.getAnalysisDim().getDimensionId())) {
        					orderedCpsMemberIds.add(planningCache.getAnalysisMemberId());
        				} else if (cpsDimId.equals(planningCache.getCurrencyDim().getDimensionId())) {
        					orderedCpsMemberIds.add(planningCache.getCurrencyMemberId());
        				} else if (cpsDimId.equals(planningCache.getSourceDim().getDimensionId())) {
        					orderedCpsMemberIds.add(planningCache.getSourceMemberId());
        				} else {
        					String traderMemberId = null;
	                		CPSDimension trader = PlanningService.planningService.getDimension(cpsDimId);
	                		List<CPSMember> traderMembers = PlanningService.planningService.listDimensionMembers(trader.getDimensionTypeId(), trader.getDimensionId());
	                		for (CPSMember tMember : traderMembers) {
	                			if (tMember.getCode().equals("EXT")) {
	                				traderMemberId = tMember.getMemberId();
	                				break;
	                			}
	                		}
	                		orderedCpsMemberIds.add(traderMemberId);
        				}
        			} else {
        				DimensionMember memberInCrossing = dimIdToDimensionMember.get(dim.getId());
        				orderedCpsMemberIds.add(memberInCrossing.getCPSMemberId());
        			}
        		}
        		// Each column repeats the same member id for every data point value, one column
        		// per value in the list.
        		String[][] members = new String[orderedCpsMemberIds.size()][dataPointValues.size()];
        		for (int row = 0; row < orderedCpsMemberIds.size(); row++) {
        			for (int col = 0; col < dataPointValues.size(); col++) {
        				members[row][col] = orderedCpsMemberIds.get(row);
        			}
        		}
        		// Each data point value becomes its own cube writeback with a single numeric
        		// value; all writebacks are sent together in one request below.
        		CPSBaseCubeWriteback writeback = new CPSBaseCubeWriteback(scope.getId(), null, "1", "1", 
            			String.valueOf(writebackSupport.getTableIds()[0]), orderedCpsDimIds.toArray(new String[0]), new String[0], members, members, new String[][] {new String[0]}, currencyIds, new double[] {Double.parseDouble(dpv.getDataValue())});
        		cubeWritebacks.add(writeback);
        	}
            CPSCubeWriteback writebackRequest = new CPSCubeWriteback("simpleCubeWriteback", String.valueOf(writebackSupport.getApplicationId()), writebackSupport.getToken(), false, false, false, 
            		cubeWritebacks.toArray(new CPSBaseCubeWriteback[cubeWritebacks.size()]), null, null, null, null, 1);
            PlanningService.planningService.writeback(writebackRequest);		
        }
        
        log.debug("Updated project time=" + project.getUpdatedTimestamp().getTime());
        	
        return project;
	}

}
