package com.ralnoro.stress.rest.services;
import com.ralnoro.stress.config.bean.CellValue;
import com.ralnoro.stress.config.bean.CellValueDetail;
import com.ralnoro.stress.config.bean.Dimension.DimensionType;
import com.ralnoro.stress.config.bean.HierarchyFormula;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.config.bean.ProjectSheetData;
import com.ralnoro.stress.config.bean.SheetData;
import com.ralnoro.stress.config.bean.SheetRowColumn;
import com.ralnoro.stress.engine.ExpressionCalculator;
import com.ralnoro.stress.process.bean.AccessDenyWriteReason;
import com.ralnoro.stress.rest.reps.SheetFilter;
import com.ralnoro.stress.rest.reps.SheetHeaderNode;
import com.ralnoro.stress.util.DataKeyBuilder;
import com.ralnoro.stress.util.TimePeriodFinder;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class SheetService extends BaseService implements ISheetService, ISheetDataService {
	private static final Log log = LogFactory.getLog(SheetService.class);
	private enum FormulaDirection {
		COLUMN,
		ROW
	}

	
	public static String HIER_FORMULA_SCEN_VAR="_SCEN_";//placeholder for hierarchy formulas instead of LI Keys

	private JdbcTemplate jdbcTemplate;

	/**
	 * expand the hierarchy formulas along the given direction and put the resulting formulas into the sheet's cell values
	 * @param sheetData
	 * @param tpf
	 * @param project
	 * @param expansionDirection
	 * @param ifMakesHistorical
	 */
	private void getHierarchyFormulaValues(SheetData sheetData, TimePeriodFinder tpf, Project project, FormulaDirection expansionDirection, boolean ifMakesHistorical) {
		ProjectSheetData projSheetData = sheetData.getProjectSheetData();
		List<HierarchyFormula> formulas = HierarchyService.hierarchyService.listHierarchyFormulas((expansionDirection==FormulaDirection.COLUMN) ? sheetData.getRowHierarchy() : sheetData.getColumnHierarchy(), sheetData.getLiKeyMap(), project);
		ExpressionCalculator calculator = new ExpressionCalculator();
		Map<String,SheetHeaderNode> axisDataKeyMap = sheetData.getAxisDataKeyMap();
		Map<String,List<String>> quarterToMonthsMap = null;
		String[] expansionDirectionDataKeys = (expansionDirection==FormulaDirection.COLUMN) ? sheetData.getColumnDataKeys() : sheetData.getRowDataKeys();

		DataKeyBuilder dataKeyBuilder = new DataKeyBuilder(10);
		List<SheetFilter> filters = projSheetData.getFilters(sheetData.getSheetKey());
		for (SheetFilter filter : filters) {
			dataKeyBuilder.push(filter.getDataLiKey(), filter.getDimensionType());
		}
		// The filters are pushed once, before any loop. This count marks how far the builder is
		// popped back after each cell, so the filter keys stay in place while the per-cell axis
		// keys are discarded.
		int filterOnlyPopToCount = dataKeyBuilder.getKeys().size();
		List<String> timeKeys = projSheetData.getPeriodIds();

		DataKeyBuilder expansionAxisDataKeyBuilder = new DataKeyBuilder();
		DataKeyBuilder fixedAxisDataKeyBuilder = new DataKeyBuilder();
		DataKeyBuilder specificKeyBuilder = new DataKeyBuilder();

		// Each formula is expanded once per key on the expansion axis, and the result is stored as
		// a cell value at the crossing of that key and the formula's own axis key. The _SCEN_ key
		// found from a filter and the previous expansion key are reset for each formula and are
		// never carried across formulas.
		for (HierarchyFormula formula : formulas) {
			String _SCEN_filterLiKey=null;//LI Key to replace _SCEN_ in a hierarchy formula with
			String previousExpansionAxisDataKey = null;

			fixedAxisDataKeyBuilder.init(formula.getAxisDataKey(), projSheetData.getPeriodIds());
			// Only the formula's own LI key is removed from the fixed axis key, not its ancestors.
			// Each token then refers to a sibling on the same axis, with the rest of the formula's
			// axis context unchanged.
			fixedAxisDataKeyBuilder.remove(formula.getLiKey()); //note, this is only one layer, ignoring ancestors

			for (int i=0; i<expansionDirectionDataKeys.length; i++) {
				expansionAxisDataKeyBuilder.init(expansionDirectionDataKeys[i], timeKeys);
				String expansionAxisDataKey = expansionAxisDataKeyBuilder.generate(DataKeyBuilder.ALL_HIER_CODES);
				dataKeyBuilder.push(expansionAxisDataKeyBuilder);
				dataKeyBuilder.push(formula.getAxisDataKey(), timeKeys);

				String dataKey = dataKeyBuilder.generate(DataKeyBuilder.ALL_HIER_CODES);

				String newFormula = formula.getFormula();
				boolean isBlankFormula = false;
				//here we are looking for AVERAGE, SUM, SPOT, PREVCOL or plain data key tokens

				java.util.regex.Matcher m = ExpressionCalculator.prefixedWordIncludingAtPattern.matcher(newFormula);
		        StringBuffer sb = new StringBuffer(newFormula.length());
		        while (m.find()) {
		        	String patternGroup = m.group(1);
	        		// The per-token builder is cleared for every match, so no keys from an earlier
	        		// token leak into the next one.
	        		specificKeyBuilder.clear();
	        		if (patternGroup.startsWith("{AVERAGE}$")) {
	        			/**
	        			 * this is in the sand token syntax
	        			 *	take the form
	        			 *	{AVERAGE}$td$DATE:2015Q1
	        			 *	convert to looking up "DATE:2015M1", "DATE:2015M2" and manually append as:
	        			 *	=AVERAGE('Sheet1'!$B$2,'Sheet1'!$B$3,"Sheet1'!$B$4")
	        			 */
	        			if (quarterToMonthsMap==null) {
	        				// The quarter-to-months map is loaded lazily, at most once per call,
	        				// and only if a quarterly token appears.
	        				quarterToMonthsMap = loadQuarterToMonthsMap(sheetData.getSheetKey());
	        			}
	        			List<String> dataKeys = calculator.extractAxisDataKeysFromExpression(patternGroup);
	        			for (String key : dataKeys) {
	        				specificKeyBuilder.push(key, timeKeys);
	        			}
	        			specificKeyBuilder.push(expansionAxisDataKeyBuilder);
	        			for (SheetFilter filter : filters) {
	        				specificKeyBuilder.push(filter.getDataLiKey(), filter.getDimensionType());
	        			}
	        			specificKeyBuilder.push(fixedAxisDataKeyBuilder);
	        			List<String> months = quarterToMonthsMap.get(specificKeyBuilder.getTimeKey());
	        			// The quarter time key is dropped so that each month can be pushed in its
	        			// place. This gives one key per month, for example 2015Q1 becoming 2015M1,
	        			// 2015M2 and 2015M3.
	        			specificKeyBuilder.remove(specificKeyBuilder.getTimeKey());
	        			// AVERAGE needs exactly three months. Any other count, or a quarter
	        			// missing from the map, blanks the whole formula.
	        			if (months!=null && months.size()==3) {
		        			String month1 = months.get(0), month2 = months.get(1), month3 = months.get(2);

		        			specificKeyBuilder.push(month1, DimensionType.TIME);
		        			String formulaMonth1DataKey = specificKeyBuilder.generate(DataKeyBuilder.ALL_HIER_CODES);
		        			// Each month key is popped before the next one is pushed, so only one
		        			// time key is present at a time. The third month is not popped,
		        			// because the builder is cleared at the next token.
		        			specificKeyBuilder.pop();

		        			specificKeyBuilder.push(month2, DimensionType.TIME);
		        			String formulaMonth2DataKey = specificKeyBuilder.generate(DataKeyBuilder.ALL_HIER_CODES);
		        			specificKeyBuilder.pop();

		        			specificKeyBuilder.push(month3, DimensionType.TIME);
		        			String formulaMonth3DataKey = specificKeyBuilder.generate(DataKeyBuilder.ALL_HIER_CODES);

		        			SheetRowColumn src1 = projSheetData.getSheetRowColumnForDataKey(formulaMonth1DataKey);
		        			SheetRowColumn src2 = projSheetData.getSheetRowColumnForDataKey(formulaMonth2DataKey);
		        			SheetRowColumn src3 = projSheetData.getSheetRowColumnForDataKey(formulaMonth3DataKey);
		        			if (src1!=null && src2!=null && src3!=null) {
			        			String updatedFormula = "AVERAGE(" + buildSheetRef(src1) + "," + buildSheetRef(src2) + "," + buildSheetRef(src3) + ")";
			        			m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(updatedFormula));
		        			} else {
		        				log.debug("Couldn't find monthly data for the the quarterly formula snippit: "+patternGroup);
		        				if (src1==null) {
		        					log.debug("Couldn't find a sheet/col/row reference for datakey: "+formulaMonth1DataKey+" in sheet: "+sheetData.getSheetName());
		        				}
		        				if (src2==null) {
		        					log.debug("Couldn't find a sheet/col/row reference for datakey: "+formulaMonth2DataKey+" in sheet: "+sheetData.getSheetName());
		        				}
		        				if (src3==null) {
		        					log.debug("Couldn't find a sheet/col/row reference for datakey: "+formulaMonth3DataKey+" in sheet: "+sheetData.getSheetName());
		        				}
		        				isBlankFormula=true;

		        			}
	        			} else {
	        				log.debug("Couldn't find monthly data for the the quarterly formula snippit: "+patternGroup);
	        				isBlankFormula=true;
	        			}
		        	} else if (patternGroup.startsWith("{SUM}$")) {
	        			/**
	        			 * this is in the sand token syntax
	        			 *	take the form
	        			 *	{SUM}$td$DATE:2015Q1
	        			 *	convert to looking up "DATE:2015M1", "DATE:2015M2" and manually append as:
	        			 *	=SUM('Sheet1'!$B$2,'Sheet1'!$B$3,"Sheet1'!$B$4")
	        			 */
	        			if (quarterToMonthsMap==null) {
	        				quarterToMonthsMap = loadQuarterToMonthsMap(sheetData.getSheetKey());
	        			}
	        			List<String> dataKeys = calculator.extractAxisDataKeysFromExpression(patternGroup);
	        			for (String key : dataKeys) {
	        				specificKeyBuilder.push(key, timeKeys);
	        			}
	        			specificKeyBuilder.push(expansionAxisDataKeyBuilder);
	        			for (SheetFilter filter : filters) {
	        				specificKeyBuilder.push(filter.getDataLiKey(), filter.getDimensionType());
	        			}
	        			specificKeyBuilder.push(fixedAxisDataKeyBuilder);
	        			List<String> months = quarterToMonthsMap.get(specificKeyBuilder.getTimeKey());
	        			specificKeyBuilder.remove(specificKeyBuilder.getTimeKey());
	        			// This uses the same three-month rule as AVERAGE, here producing a SUM of
	        			// the three monthly cells.
	        			if (months!=null && months.size()==3) {
		        			String month1 = months.get(0), month2 = months.get(1), month3 = months.get(2);

		        			specificKeyBuilder.push(month1, DimensionType.TIME);
		        			String formulaMonth1DataKey = specificKeyBuilder.generate(DataKeyBuilder.ALL_HIER_CODES);
		        			specificKeyBuilder.pop();

		        			specificKeyBuilder.push(month2, DimensionType.TIME);
		        			String formulaMonth2DataKey = specificKeyBuilder.generate(DataKeyBuilder.ALL_HIER_CODES);
		        			specificKeyBuilder.pop();

		        			specificKeyBuilder.push(month3, DimensionType.TIME);
		        			String formulaMonth3DataKey = specificKeyBuilder.generate(DataKeyBuilder.ALL_HIER_CODES);

		        			SheetRowColumn src1 = projSheetData.getSheetRowColumnForDataKey(formulaMonth1DataKey);
		        			SheetRowColumn src2 = projSheetData.getSheetRowColumnForDataKey(formulaMonth2DataKey);
		        			SheetRowColumn src3 = projSheetData.getSheetRowColumnForDataKey(formulaMonth3DataKey);
		        			if (src1!=null && src2!=null && src3!=null) {
			        			String updatedFormula = "SUM(" + buildSheetRef(src1) + "," + buildSheetRef(src2) + "," + buildSheetRef(src3) + ")";
			        			m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(updatedFormula));
		        			} else {
		        				log.debug("Couldn't find monthly data for the the quarterly formula snippit: "+patternGroup);
		        				if (src1==null) {
		        					log.debug("Couldn't find a sheet/col/row reference for datakey: "+formulaMonth1DataKey+" in sheet: "+sheetData.getSheetName());
		        				}
		        				if (src2==null) {
		        					log.debug("Couldn't find a sheet/col/row reference for datakey: "+formulaMonth2DataKey+" in sheet: "+sheetData.getSheetName());
		        				}
		        				if (src3==null) {
		        					log.debug("Couldn't find a sheet/col/row reference for datakey: "+formulaMonth3DataKey+" in sheet: "+sheetData.getSheetName());
		        				}
		        				isBlankFormula=true;

		        			}
	        			} else {
	        				log.debug("Couldn't find monthly data for the the quarterly formula snippit: "+patternGroup);
	        				isBlankFormula=true;
	        			}
		        	} else if (patternGroup.startsWith("{SPOT}$")) {
	        			/**
	        			 * this is in the sand token syntax
	        			 *	take the form
	        			 *	{SPOT}$td$DATE:2015Q1
	        			 *	convert to looking up the last month: "DATE:2015M3" and manually append as:
	        			 *	='Sheet1'!$B$4
	        			 */
	        			if (quarterToMonthsMap==null) {
	        				quarterToMonthsMap = loadQuarterToMonthsMap(sheetData.getSheetKey());
	        			}
	        			List<String> dataKeys = calculator.extractAxisDataKeysFromExpression(patternGroup);
	        			for (String key : dataKeys) {
	        				specificKeyBuilder.push(key, timeKeys);
	        			}
	        			specificKeyBuilder.push(expansionAxisDataKeyBuilder);
	        			for (SheetFilter filter : filters) {
	        				specificKeyBuilder.push(filter.getDataLiKey(), filter.getDimensionType());
	        			}
	        			specificKeyBuilder.push(fixedAxisDataKeyBuilder);
	        			List<String> months = quarterToMonthsMap.get(specificKeyBuilder.getTimeKey());
	        			// SPOT accepts any non-empty month list and always takes the last entry,
	        			// so a partial quarter still resolves to its latest month.
	        			if (months!=null && months.size()>0) {
	        				specificKeyBuilder.remove(specificKeyBuilder.getTimeKey());
		        			int mostRecentMonthIndex = months.size() - 1;
		        			String mostRecentTime = months.get(mostRecentMonthIndex);
		        			specificKeyBuilder.push(mostRecentTime, DimensionType.TIME);
		        			String formulaDataKey = specificKeyBuilder.generate(DataKeyBuilder.ALL_HIER_CODES);
		        			SheetRowColumn src = projSheetData.getSheetRowColumnForDataKey(formulaDataKey);
	        				if (src!=null) {
		        				String updatedFormula = buildSheetRef(src);
			        			m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(updatedFormula));
		        			} else {
		        				log.debug("Couldn't find monthly data for the the quarterly formula: "+newFormula);
		        				log.debug("Couldn't find a sheet/col/row reference for datakey: "+formulaDataKey+" in formula: "+newFormula+" in sheet: "+sheetData.getSheetName());
		        				isBlankFormula=true;

		        			}
	        			} else {
	        				isBlankFormula=true;
	        			}
		        	} else if (patternGroup.startsWith("{PREVCOL}$")) {
		        		// PREVCOL has no previous key at the first expansion key of each formula.
		        		// The first cell along the axis therefore never gets a formula.
		        		if (previousExpansionAxisDataKey==null){
		        			isBlankFormula=true;
		        		} else {
			        		List<String> dataKeys = calculator.extractAxisDataKeysFromExpression(patternGroup);
			        		for (String key : dataKeys) {
		        				specificKeyBuilder.push(key, timeKeys);
		        			}
		        			// The previous expansion key is pushed in place of the current one.
		        			// This makes the reference point at the neighbouring cell along the
		        			// expansion axis.
		        			specificKeyBuilder.push(previousExpansionAxisDataKey, timeKeys);
		        			for (SheetFilter filter : filters) {
		        				specificKeyBuilder.push(filter.getDataLiKey(), filter.getDimensionType());
		        			}
		        			specificKeyBuilder.push(fixedAxisDataKeyBuilder);
		        			String formulaDataKey = specificKeyBuilder.generate(DataKeyBuilder.ALL_HIER_CODES);
		        			SheetRowColumn src = projSheetData.getSheetRowColumnForDataKey(formulaDataKey);
		        			if (src!=null) {
		        				m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(buildSheetRef(src)));
		        			} else {
		        				log.debug("Couldn't find a sheet/col/row reference for datakey: "+formulaDataKey+" in formula: "+newFormula+" in sheet: "+sheetData.getSheetName());
		        				isBlankFormula=true;
		        			}
		        		}
		        	} else {
		        		List<String> dataKeys = calculator.extractAxisDataKeysFromExpression(patternGroup);
	        			for (String key : dataKeys) {//iterate dataKey tokens in the formula
	        				//do special _SCEN_ lookup if the key is the _SCEN_ placeholder
        					boolean scenNodeFound=false;
	        				if (key.startsWith(HIER_FORMULA_SCEN_VAR)) {
	        					/*
	        					 * look for the scenario along the expansion axis lineage first,
	        					 * then along the formula axis lineage.
	        					 */
	        					SheetHeaderNode[] candidates=new SheetHeaderNode[]{
	        							axisDataKeyMap.get(expansionAxisDataKey.toUpperCase()),//checking expansion axis dimension first.
		        						axisDataKeyMap.get(formula.getAxisDataKey().toUpperCase())//then the rest of the axis keys, (because we need some to calc the value in the cell)
		        					};
        						for (SheetHeaderNode candidate : candidates) {
	        						SheetHeaderNode n = candidate; 
		        					
	        						while (n!=null && !scenNodeFound){
			        					if(n.getDimensionType()==DimensionType.SCENARIO) {
				        					if(KeyService.KeyPrefix.Scenario.is(n.getLiKey())) {
				        						key = n.getLiKey();
				        						specificKeyBuilder.push(key, DimensionType.SCENARIO);
				        						scenNodeFound=true;
				        					}else if(KeyService.KeyPrefix.VariableShock.is(n.getLiKey())) {
			        							// Removing a variable shock key from the fixed axis
			        							// changes that builder for every later token and
			        							// every later expansion key of this formula. It is
			        							// only re-initialised when the next formula starts.
			        							fixedAxisDataKeyBuilder.remove(n.getLiKey()); 
				        					}
			        					}
		        						n=n.getParent();
			        				}
		        					if (scenNodeFound) {
		        						break;
		        					}
	        					}
	        					// A scenario filter ends the search even when it is a variable
	        					// shock whose scenario was already resolved, because scenNodeFound
	        					// is set either way.
	        					if (!scenNodeFound) {//_SCEN_ was not found along the hierarchy lineage. Apply filter scenario
		        					for (SheetFilter filter : filters) {
		        						if (filter.getDimensionType() == DimensionType.SCENARIO) {
		        							if (KeyService.KeyPrefix.Scenario.is(filter.getLiKey())){
		        								_SCEN_filterLiKey=filter.getLiKey();
		        							} else {
		        								if (_SCEN_filterLiKey==null) {
		        									// The lookup for a variable shock filter runs only
		        									// while no scenario key has been found yet. It
		        									// expects exactly one scenario, because
		        									// queryForObject throws on zero rows or more than
		        									// one row.
		        									_SCEN_filterLiKey=jdbcTemplate.queryForObject("select distinct sd.li_key from scenario_definition sd join variable_shock vs on vs.li_key = ? and vs.scenario_definition_sk = sd.scenario_definition_sk", String.class, filter.getLiKey());
		        								}
		        							}
		        							scenNodeFound = true;
		        							break;
		        						}
		        					}
	        					}
	        				}
		        			// A key that was resolved to a scenario has already been pushed with
		        			// the scenario type. Pushing it again here as a plain key would
		        			// duplicate it.
		        			if (!scenNodeFound){
			        			specificKeyBuilder.push(key, timeKeys);
		        			}
		        		}

		        		specificKeyBuilder.push(expansionAxisDataKeyBuilder);

		        		for (SheetFilter filter : filters) {
		        			// Once _SCEN_ has been resolved from a filter, that scenario key is
		        			// pushed in place of every scenario filter. The filter's own data key
		        			// is then not used.
		        			if (filter.getDimensionType() == DimensionType.SCENARIO && _SCEN_filterLiKey != null) {
			        			specificKeyBuilder.push(_SCEN_filterLiKey, DimensionType.SCENARIO);
		        			} else {
		        				specificKeyBuilder.push(filter.getDataLiKey(), filter.getDimensionType());
		        			}
		        		}

	        			specificKeyBuilder.push(fixedAxisDataKeyBuilder);
	        			String formulaDataKey = specificKeyBuilder.generate(DataKeyBuilder.ALL_HIER_CODES);
	        			SheetRowColumn src = projSheetData.getSheetRowColumnForDataKey(formulaDataKey);
	        			if (src!=null) {
	        				m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(buildSheetRef(src)));
	        			} else {
		        			/**
		        			 * no sheet reference was found, so the built data key stays in the formula:
		        			 * 1. register it as an external data key reference of this cell
		        			 * 2. add its keys to the sheet's data point keys for data lookup
		        			 */
		        			projSheetData.putExternalDataKeyReference(dataKey, formulaDataKey);
		        			m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(formulaDataKey));
		        			// Unresolved keys are recorded in the data point key sets by index.
		        			// Index 2 holds keys that have a scenario and index 0 keys that do
		        			// not, both without the time code. Index 1 holds the time part only.
		        			Set<String> dataKeySet = sheetData.getDataPointKeys().get((specificKeyBuilder.getScenarioKey()!=null) ? 2 : 0);
	        				dataKeySet.add(specificKeyBuilder.generate(DataKeyBuilder.ALL_BUT_TIME_HIER_CODES));
	        				dataKeySet = sheetData.getDataPointKeys().get(1);
	        				dataKeySet.add(specificKeyBuilder.generate(DimensionType.TIME));

	        			}
		        	}
		        	//a blank formula needs no further tokens
		        	if (isBlankFormula) {
		        		break;
		        	}
	        	}


		        m.appendTail(sb);
		        if (isBlankFormula) {
		        	newFormula = null;
		        } else {
		        	newFormula = sb.toString();
		        }

		        if (newFormula!=null) {
		        	//save hier formula
		        	SheetHeaderNode col = axisDataKeyMap.get((expansionDirection==FormulaDirection.COLUMN) ? expansionAxisDataKey.toUpperCase() : formula.getAxisDataKey().toUpperCase());
		        	SheetHeaderNode row = axisDataKeyMap.get((expansionDirection==FormulaDirection.COLUMN) ? formula.getAxisDataKey().toUpperCase() : expansionAxisDataKey.toUpperCase());
		        	boolean redactFormula = false;
		        	// A cell is redacted only when at least one axis has formula code 1, the cell
		        	// is historical, and the result begins with "=".
		        	if ( (row.getFormulaCode()==1 || col.getFormulaCode()==1)
		        		 && (
		        				 ifMakesHistorical
		        				 || row.isReadOnly(AccessDenyWriteReason.HISTORY)
		        				 || col.isReadOnly(AccessDenyWriteReason.HISTORY)
		        		 ) && newFormula.startsWith("=")) {
		        		//if a cell is history, it doesn't make sense for it to have a formula. We are only allowed to have a formula in forecast time filter
		        		redactFormula=true;
		        		log.debug("Redacting formula: "+newFormula+" for datakey: "+dataKey);
		        	}
		        	if (!redactFormula) {
			        	//jam cell value and instantiate formula value
			        	SheetHeaderNode rowSubtotal = row.getSubtotalChild();
						if (rowSubtotal!=null) {
							row = rowSubtotal;
						}
						SheetHeaderNode colSubtotal = col.getSubtotalChild();
						if (colSubtotal!=null) {
							col = colSubtotal;
						}
						// A cell value index of -1 on either axis means the cell has no slot, so
						// no value is stored.
						if (row.getCellValueIndex()!=-1 && col.getCellValueIndex()!=-1) {//only jam cell value if explicitly given a cell value index
				        	CellValueDetail formulaValue = new CellValueDetail();
				        	formulaValue.setTimestamp(formula.getTimestamp());
				        	formulaValue.setUser(formula.getUser());
				        	formulaValue.setFormula(newFormula);
				        	formulaValue.setSystemGenerated(CellValueDetail.SystemGenerated.HierarchyFormula);

				        	CellValue cv = new CellValue();
				        	cv.setDataKey(dataKey);
				        	cv.setValue(formulaValue);
				        	projSheetData.putCellValue(cv);
						}

		        	}
		        }

		        // This is set after the cell is processed, so PREVCOL in the next iteration refers
		        // to this key.
		        previousExpansionAxisDataKey = expansionAxisDataKey;

				//reset the dataKey builder
				dataKeyBuilder.pop(filterOnlyPopToCount);
			}
		}
	}


	private String buildSheetRef(SheetRowColumn src) {
		// This builds an absolute spreadsheet reference, for example 'Sheet1'!$B$2, from the sheet
		// name, column and row. The sheet name is wrapped in single quotes but is not escaped.
		return "'"+src.getSheetName()+"'!$"+src.getColumn()+"$"+src.getRow();
	}

}
