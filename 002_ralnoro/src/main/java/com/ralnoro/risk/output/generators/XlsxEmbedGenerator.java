/*
 * Fills an XLSX template by finding text cells that start with _OG( and turning each one into a
 * ReportMap before handing the workbook to the parent XlsxGenerator. generate loads period ids,
 * scans every sheet for these markers, wraps the resulting maps in a ReportMapIterator and only
 * then calls the parent's generate. A marker with three or four arguments names a source sheet,
 * row ids, column ids and optional filters, and its "*" row form can insert rows into the
 * template. A marker with one argument records a fixed value for its own cell. Ids containing
 * _TP(...) expand to time period ids, which are looked up per sheet and cached.
 */
package com.ralnoro.risk.output.generators;

import com.ralnoro.risk.output.data.IOutputGeneratorData;
import com.ralnoro.stress.config.bean.Dimension;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.config.bean.ReportMap;
import com.ralnoro.stress.config.bean.ReportMapCellValue;
import com.ralnoro.stress.config.bean.ReportMapRecord;
import com.ralnoro.stress.config.bean.TimePeriod;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.jdbc.JdbcUtil;
import com.ralnoro.stress.jdbc.mapper.DimensionMemberMapper;
import com.ralnoro.stress.rest.services.HierarchyService;
import com.ralnoro.stress.util.DataKeyBuilder;
import com.ralnoro.stress.util.Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.jdbc.core.JdbcTemplate;

public class XlsxEmbedGenerator extends XlsxGenerator {

	/**
	 * Used by normalizeDataAxisKey and replaced at the start of each generate call, so it has to
	 * be loaded before generateReportMap runs.
	 */
	private List<String> periodIds = new ArrayList<String>();
	
	@Override
	public void generate(IOutputGeneratorData data, OutputStream out) throws IOException {
		// Loaded first because generateReportMap normalizes every row and column key against these
		// ids.
		periodIds = HierarchyService.hierarchyService.listPeriodIds();

		List<ReportMap> reportMaps = generateReportMap( data );
		setReportMapIterator( new ReportMapIterator( reportMaps ) );
		super.generate(data, out);
	}

	/**
	 * Scans sheets top to bottom and cells left to right, and builds one ReportMap per _OG cell
	 * unless an empty id list abandons that marker. Blank and non-string cells are ignored.
	 */
	private List<ReportMap> generateReportMap( IOutputGeneratorData data ) throws IOException {
		List<ReportMap> reportMaps = new ArrayList<>();
		XSSFWorkbook excelWorkbook = getWorkbook();

		int sheetNums = excelWorkbook.getNumberOfSheets();
		for ( int sheetIdx = 0; sheetIdx < sheetNums; sheetIdx++ ) {
			XSSFSheet excelSheet = excelWorkbook.getSheetAt( sheetIdx );

			// This value is updated after row insertion so that the outer loop still reaches rows
			// that were pushed down.
			int rowNums = excelSheet.getLastRowNum();
			for ( int rowIdx = excelSheet.getFirstRowNum(); rowIdx <= rowNums; rowIdx++ ) {
				XSSFRow excelRow = excelSheet.getRow( rowIdx );
				if ( excelRow != null ) {
					int colNums = excelRow.getLastCellNum();
					for ( int colIdx = excelRow.getFirstCellNum(); colIdx < colNums; colIdx++ ) {
						XSSFCell excelCell = excelRow.getCell( colIdx, Row.MissingCellPolicy.RETURN_BLANK_AS_NULL );
						if ( excelCell != null && excelCell.getCellType() == XSSFCell.CELL_TYPE_STRING ) {
							String strValue = excelCell.getStringCellValue();
							if ( strValue.trim().toUpperCase().startsWith( "_OG(" ) ) {
								String sheetName = null;
								List<ReportMapRecord> cols = new ArrayList<>();
								List<ReportMapRecord> rows = new ArrayList<>();
								List<String> filters = new ArrayList<>();
								List<ReportMapCellValue> cellValues = new ArrayList<>();
								
								// Expected format: _OG("sheet name","rows","cols",["filter"]) or _OG("cell value")
								// *                                 0   1 2    3   4    5 6          or    0   1  2
								String[] subStrings = strValue.split( "\"" );

								// Splitting on quotes gives 7 pieces for three arguments and 9
								// with a filter: piece 1 is the source sheet, 3 the rows, 5 the
								// columns and 7 the filters.
								if ( subStrings.length >= 7 ) {
									sheetName = subStrings[1].trim();
									List<String> rowIds = parseIds( sheetName, subStrings[3] );
									// This continue moves on to the next cell in the row, so no
									// ReportMap is added for this marker.
									if ( rowIds.isEmpty() ) {
										continue;
									}
									int targetRowId = excelRow.getRowNum();
									boolean allRows = false;
									// "*" replaces the literal row list with one row per unique
									// tuple that the data holds for this sheet.
									if ( rowIds.size() == 1 && "*".equals(rowIds.get( 0 ).trim()) ) {
										allRows = true;
										rowIds = Utils.toList( data.listUniqueTuple3s( sheetName ) );
										// The template reserves three rows: the marker row and the
										// two below it. Example: with the marker at zero-based row
										// 10 and 5 tuples, 2 rows are added; rows 12 to the end
										// shift down 2, new rows 12 and 13 copy row 11's styles,
										// and the records label Excel rows 11 to 15.
										int newRowCount = rowIds.size() - 3;
										if ( newRowCount > 0 ) {
											// Prepare to insert rows as necessary based on the count of reportmap rows
											int startShift = targetRowId + 2;
											int endShift = rowNums;
											if ( startShift <= endShift ) {
												// Nothing is shifted when the marker sits in one of
												// the last two rows, because the range would be
												// empty.
												excelSheet.shiftRows( startShift, endShift, newRowCount);
											}
											// Mimic the next row's formatting for the newly inserted rows
											XSSFRow mimicRow = excelSheet.getRow( rowIdx+1 );
											if ( mimicRow != null ) {
												for ( int i = 1; i <= newRowCount; i++ ) {
													XSSFRow newRow = excelSheet.createRow( targetRowId+1+i );
													// New cells are created only up to the marker row's
													// last cell, taking styles from the matching cells
													// of the row below the marker.
													for ( int newColIdx = mimicRow.getFirstCellNum(); newColIdx < colNums; newColIdx++ ) {
														XSSFCell newCell = newRow.createCell( newColIdx );
														XSSFCell mimicCell = mimicRow.getCell( newColIdx, Row.MissingCellPolicy.RETURN_NULL_AND_BLANK );
														if ( mimicCell != null ) {
															newCell.setCellStyle( mimicCell.getCellStyle() );
														}
													}
												}
												rowNums = excelSheet.getLastRowNum();
											}
										}
									}

									for ( String sourceRowId : rowIds ) {
										// The pre-increment turns the zero-based marker row into
										// its one-based Excel number, so the first id targets the
										// marker's own row and each later id the row below it.
										ReportMapRecord row = new ReportMapRecord( normalizeDataAxisKey(sourceRowId), Integer.toString(++targetRowId) );
										rows.add( row );
									}

									if ( allRows ) {
										// Only the "*" form passes the column argument through the
										// data's migration before its ids are parsed.
										subStrings[5] = data.migrate21TimePeriodsTo22Dates( subStrings[5] );
									}
									
									List<String> colIds = parseIds( sheetName, subStrings[5] );
									if ( colIds.isEmpty() ) {
										continue;
									}
									// Columns start at the marker's own column and advance one
									// letter per id, for example C, D and E for three ids.
									int targetColId = excelCell.getColumnIndex();
									for ( String sourceColId : colIds ) {
										ReportMapRecord col = new ReportMapRecord( normalizeDataAxisKey(sourceColId), CellReference.convertNumToColString( targetColId++ ) );
										cols.add( col );
									}
									
									if ( subStrings.length >= 8 ) {
										List<String> filterIds = parseIds( sheetName, subStrings[7] );
										if ( filterIds.isEmpty() ) {
											continue;
										}
	
										for ( String filterId : filterIds ) {
											filters.add( filterId.trim() );
										}
									}
								} else if ( subStrings.length == 3 ) {
									String value = subStrings[1].trim();
									// POI rows are zero-based, so one is added to get the Excel
									// row label.
									String targetRowId = Integer.toString( excelRow.getRowNum()+1 );
									String targetColumnId = CellReference.convertNumToColString( excelCell.getColumnIndex() );
									ReportMapCellValue cellValue = new ReportMapCellValue( excelSheet.getSheetName(), targetRowId, targetColumnId, value );
									cellValues.add( cellValue );
								}
								// A marker with any other piece count still adds a map, with a
								// null source sheet and empty lists.
								ReportMap reportMap = new ReportMap( sheetName, excelSheet.getSheetName(), rows, cols, filters, cellValues );
								reportMaps.add( reportMap );
							}
						}
					}
				}
			}
		}
		return reportMaps;
	}

	/**
	 * Splits a comma list and trims each id. An id containing _TP(n) or _TP(a:b) expands into time
	 * period ids counted from the period that holds the project's as-of date, and the text before
	 * and after the _TP(...) part is kept.
	 */
	private List<String> parseIds( String sheetName, String subString ) {
		List<String> ids = new ArrayList<>();
		for ( String id : subString.split(",") ) {
			id = id.trim();
			int tpStartIdx = id.toUpperCase().indexOf("_TP(");
			if (tpStartIdx != -1) {
				try {
					// expecting "(-3:3)" ...
					int tpEndIdx = id.indexOf(")", tpStartIdx);
					if (tpEndIdx == -1) {
						throw new IllegalArgumentException();
					}
					// Adding four to the start index skips "_TP(", leaving the text up to the
					// closing parenthesis.
					String tpParams = id.substring(tpStartIdx + 4, tpEndIdx);
					int startIdx, endIdx, incr, count;
					String[] range = tpParams.split(":");
					if (range.length == 1) {
						startIdx = endIdx = Integer.parseInt(range[0]);
						incr = 1;
						count = 1;
					} else if (range.length == 2) {
						startIdx = Integer.parseInt(range[0]);
						endIdx = Integer.parseInt(range[1]);
						// Ranges can run either way: "3:1" gives offsets 3, 2 and 1, while "2:2"
						// gives a single offset.
						if (startIdx < endIdx) {
							incr = 1;
							count = endIdx - startIdx + 1;
						} else {
							incr = -1;
							count = startIdx - endIdx + 1;
						}
					} else {
						throw new IllegalArgumentException();
					}
					List<TimePeriod> timePeriods = getTimePeriods( getConfig().getProject(), sheetName );
					if (!timePeriods.isEmpty()) {
						Date asOfDate = getConfig().getProject().getAsOfDate();
						int period0Idx;
						// An as-of date before the first period places period 0 just ahead of the
						// list, so offset 1 maps to the first period.
						if (asOfDate.before(timePeriods.get(0).getStartDate())) {
							period0Idx = -1;
						} else {
							// Otherwise period 0 is the first period whose end date is not before
							// the as-of date, since the query returns periods in start-date order.
							for (period0Idx = 0; timePeriods.get(period0Idx).getEndDate().before(asOfDate); period0Idx++);
						}
						String prefix = tpStartIdx == 0 ? "" : id.substring(0, tpStartIdx);
						String suffix = tpEndIdx+1 == id.length() ? "" : id.substring(tpEndIdx+1);
						// Example: with periods P0 to P4 and the as-of date in P2, "A_TP(-1:1)B"
						// gives AP1B, AP2B and AP3B. Offsets that fall outside the list are
						// dropped silently.
						do {
							int timePeriodIdx = startIdx + period0Idx;
							if (timePeriodIdx < 0 || timePeriodIdx >= timePeriods.size()) {
								// skip period
							} else {
								ids.add(prefix + timePeriods.get(timePeriodIdx).getId() + suffix);
							}
							startIdx += incr;
						} while (--count > 0);
					} else {
						// no time periods ...
						return Utils.toList(subString);
					}
				} catch (Exception e) {
					// Any parse failure, such as a missing ")", more than one colon or a bound
					// that is not a number, becomes a StressException that carries the whole
					// argument text.
					throw new StressException("services.report.tp.error.fmt.txt", subString);
				}
			} else {
				ids.add(id);
			}
		}
		return ids;
	}

	/**
	 * Caches time periods by trimmed, upper-cased template name. It is created on first use and
	 * kept for the life of this instance.
	 */
	private Map<String, List<TimePeriod>> sheetNameToTimePeriods;
	
	private List<TimePeriod> getTimePeriods( Project project, String sheetName ) {
		sheetName = sheetName.trim().toUpperCase();
		if (sheetNameToTimePeriods == null) {
			sheetNameToTimePeriods = new HashMap<String, List<TimePeriod>>();
		}
		if (!sheetNameToTimePeriods.containsKey(sheetName)) {
			// Selects the periods on the sheet template's time axis (the end level, or leaf items
			// between the start and end levels) that overlap the project's sheet definition dates,
			// ordered by start date.
			String sql = new StringBuilder()
				.append( DimensionMemberMapper.withDimensionMemberResolved( Dimension.DimensionType.TIME) )
				.append(" select tp.*")
				.append(" from sheet_template st")
				.append(" join sheet_template_axis sta on sta.sheet_template_sk = st.sheet_template_sk")
				.append(" join hierarchy_definition hd on hd.hierarchy_definition_sk = sta.hierarchy_definition_sk")
				.append(" join dimension_definition dd on dd.dimension_definition_sk = hd.dimension_definition_sk and dd.dimension_cd = ").append( Dimension.DimensionType.TIME.getCode() )
				.append(" join hierarchy_line_item hli on hli.hierarchy_definition_sk = hd.hierarchy_definition_sk and (hli.level_no = sta.end_level_no or (hli.level_no >= sta.start_level_no and hli.level_no <= sta.end_level_no and hli.leaf_flg = 1))")
				.append(" join dimension_member_resolved dm on dm.li_key = hli.li_key")
				.append(" join time_period tp on tp.period_id = dm.period_id")
				.append(" join sheet_definition sd on sd.sheet_template_sk = st.sheet_template_sk and sd.project_definition_sk = ").append(project.getId()).append(" and tp.start_dt <= sd.end_dt and tp.end_dt >= sd.start_dt")
				.append(" where upper(st.sheet_template_nm) = ?")
				.append(" order by tp.start_dt")
				.toString();
			JdbcTemplate jdbcTemplate = new JdbcTemplate( JdbcUtil.jdbcUtil.getDataSource() );
			// Values bind in order: the last lock date fills the placeholder that comes before the
			// where clause, and the upper-cased name fills the template name match.
			List<TimePeriod> timePeriods = jdbcTemplate.query( sql, new TimePeriod.TimePeriodMapper(), project.getResolvedLastLockDate(), sheetName );
			sheetNameToTimePeriods.put(sheetName, timePeriods);
		}
		return sheetNameToTimePeriods.get(sheetName);
	}

	private String normalizeDataAxisKey( String origKey ) {
		// Rewrites a raw axis key using the period ids loaded in generate together with all
		// hierarchy codes.
		String normalizedDataKey = DataKeyBuilder.generate( origKey, periodIds, DataKeyBuilder.ALL_HIER_CODES );
		return normalizedDataKey;
	}

}
