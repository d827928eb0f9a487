/*
 * Builds regulatory reports from a project's cached sheet data, as XBRL, validation results and
 * Excel. The static loadReportInfo queries the taxonomy tables to group report parts under report
 * IDs, marks reports as merged and attaches the project's sheets; generateXBRL turns those
 * ReportInfo objects into data sources for a RegulatoryReport and writes XBRL to a stream.
 * validate reads that XBRL back, runs the assertions and stores each error as a data point value,
 * while generateExcel renders through the same report object. generateXBRL must run first, since
 * it sets obj, os, jurisdictionCode, reportPartIdToSheet and mergedPartNames, which the other
 * instance methods read; failures in generation or validation are logged against the sheets
 * involved and then rethrown.
 */
package com.ralnoro.risk.output.generators;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.ralnoro.risk.common.regrpt.rptrend.ErrorDetail;
import com.ralnoro.risk.common.regrpt.rptrend.RegulatoryReport;
import com.ralnoro.risk.common.regrpt.rptrend.content.MultiReportDataUtil;
import com.ralnoro.risk.common.regrpt.rptrend.content.StreamProvider;
import com.ralnoro.risk.common.regrpt.rptrend.elements.CellLocator;
import com.ralnoro.risk.common.regrpt.xbrlrend.XBRLProperties;
import com.ralnoro.risk.common.regrpt.xbrlval.ValidationResultList;
import com.ralnoro.risk.common.regrpt.xbrlval.XbrlValidationProcessor;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.output.data.SheetDataCache;
import com.ralnoro.stress.config.bean.DataPointValue;
import com.ralnoro.stress.config.bean.HierarchyCategory;
import com.ralnoro.stress.config.bean.HierarchyDetail;
import com.ralnoro.stress.config.bean.HierarchyLineItem;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.config.bean.Sheet;
import com.ralnoro.stress.config.bean.SheetData;
import com.ralnoro.stress.config.bean.TimePeriod;
import com.ralnoro.stress.jdbc.JdbcUtil;
import com.ralnoro.stress.jdbc.LandingAreaUtil;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.JobStatus;
import com.ralnoro.stress.rest.reps.SheetFilter;
import com.ralnoro.stress.rest.services.IDataLoadService;
import com.ralnoro.stress.rest.services.IHierarchyService;
import com.ralnoro.stress.rest.services.ISheetService;
import com.ralnoro.stress.taxonomy.DpmUtil;
import com.ralnoro.stress.util.BeanGetter;
import com.ralnoro.stress.util.ObjectMessageHelper;
import com.ralnoro.stress.util.TimePeriodFinder;
import com.ralnoro.stress.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;

/**
 * Helper class to generate Excel or Excel/XBRL for model LCR
 */
public class TaxonomyReportHelper {
	
	/**
	 * Supplies the project key, current iteration key and as-of date used for the XBRL properties
	 * and for the saved validation errors.
	 */
	private final Project project;
	private final SheetDataCache dataCache;
	/**
	 * Report renderer created anew by each generateXBRL call; validate and generateExcel use it,
	 * so calling them before generateXBRL fails on a null field.
	 */
	private RegulatoryReport obj;
	/**
	 * Maps a DPM report part ID to the sheet holding its data; validate uses it to find the sheet
	 * for each error and skips errors whose part is absent.
	 */
	private Map<String, Sheet> reportPartIdToSheet;
	/**
	 * Kept upper-cased by generateXBRL and reused by validate to build the validation processor.
	 */
	private String jurisdictionCode;
	/**
	 * Target of the XBRL output; validate reads it back as an in-memory buffer.
	 */
	private OutputStream os;
	/** collection of ReportInfo for generating report */
	private Collection<ReportInfo> reportInfos;
	/**
	 * Merged part names that had sheet data; validate compares the upper-cased report ID of an
	 * error against this set to choose the key prefix.
	 */
	private Set<String> mergedPartNames = new HashSet<String>();
	
	/** Allows changing the report rendering class dynamically */
	public static Class<? extends RegulatoryReport> RegulatoryReportClass = RegulatoryReport.class;
	
	/**
	 * Constructor that takes project and ready sheet data collection
	 * @param project
	 * @param dataCache
	 */
	public TaxonomyReportHelper(Project project, SheetDataCache dataCache) {
		this.project = project;
		this.dataCache = dataCache;
	}

	/**
	 * Generate XBRL data into the output stream
	 * @param reportInfos ReportInfo collection
	 * @param jurisdictionCode
	 * @param taxonomyCode
	 * @param moduleCode
	 * @param entityId
	 * @param timeHierarchy
	 * @param timeHierarchyLevel
	 * @param ssrJdbcTemplate
	 * @param xbrlOut
	 * @throws Exception
	 */
	public void generateXBRL(Collection<ReportInfo> reportInfos,
			String jurisdictionCode,
			String taxonomyCode, String moduleCode, String entityId, 
			Integer timeHierarchy,
			Integer timeHierarchyLevel,
			JdbcTemplate ssrJdbcTemplate, OutputStream...xbrlOut) throws Exception {
		// Stored before the try block so that addMessages, called from the catch, can reach every
		// sheet even if generation fails early.
		this.reportInfos = reportInfos;
		try  {
			this.jurisdictionCode = jurisdictionCode.toUpperCase();
			// The class in RegulatoryReportClass must have a public constructor taking the
			// jurisdiction code as a String; if it does not, the reflection error goes through
			// addMessages like any other failure.
			obj = RegulatoryReportClass.getConstructor(String.class).newInstance(this.jurisdictionCode);
			obj.setSheetCodes(LandingAreaUtil.getReportMaps());
			obj.setTaxonomyRoot(LandingAreaUtil.getTaxonomyDir());
			
			MultiReportDataUtil dataSrc = new MultiReportDataUtil();
	
			// Rebuilt on every call, so validate sees only the parts from the latest generation.
			reportPartIdToSheet = new HashMap<String, Sheet>();
			for (ReportInfo info : reportInfos) {
				String reportId = DpmUtil.getReportId(info.reportId);
				String[] reportPartsIds = new String[info.reportPartsSheets.size()];
				// A report whose only part has the same code as the report itself is treated as
				// unpartitioned; its part ID comes from the sheet name, and without a sheet the
				// report is skipped after its ID has been set.
				if (info.reportPartsSheets.size() == 1 && info.reportId.equals(info.reportPartsSheets.get(0).reportPart)) {
					obj.setReportId(reportId);
					Sheet sheet = info.reportPartsSheets.get(0).sheet;
					if (sheet == null) continue;
					reportPartsIds[0] = DpmUtil.getReportId(sheet.getSheetName());
					reportPartIdToSheet.put(reportPartsIds[0],  sheet);
					SheetData sheetData = dataCache.getSheetData(info.reportPartsSheets.get(0).sheet);
					if (sheetData != null) {
						dataSrc.addDataSource(reportPartsIds[0], new PackageReportGenerator.StressReportData(sheetData, dataCache));
						// The merged name is recorded only when sheet data exists, so validate
						// uses the report ID as key prefix only for merged reports that produced
						// data.
						if (info.mergedPartName != null) {
							mergedPartNames.add(info.mergedPartName);
						}
					}
				} else {
					// Slots for parts without a sheet stay null in reportPartsIds, which is passed
					// as is to setReportIdWithParts.
					for (int i = 0; i < info.reportPartsSheets.size(); i++) {
						Sheet sheet = info.reportPartsSheets.get(i).sheet;
						if (sheet != null) {
							reportPartsIds[i] = DpmUtil.getReportId(info.reportPartsSheets.get(i).reportPart);
							reportPartIdToSheet.put(reportPartsIds[i],  sheet);
							// For merged reports the parts are registered for error lookup but get
							// no data source of their own; the data is added once below under the
							// merged name.
							if (info.mergedPartName == null) {
								SheetData sheetData = dataCache.getSheetData(info.reportPartsSheets.get(i).sheet);
								if (sheetData != null) {
									dataSrc.addDataSource(reportPartsIds[i], new PackageReportGenerator.StressReportData(sheetData, dataCache));
								}
							} else {
								mergedPartNames.add(info.mergedPartName);
							}
						}
					}
					obj.setReportIdWithParts(reportId, reportPartsIds);
					if (info.mergedPartName != null) {
						obj.setMergeReportParts(reportId, true);
						// loadReportInfo gives every part of a merged report the same sheet, so
						// the first part's sheet stands for all of them.
						Sheet sheet = info.reportPartsSheets.get(0).sheet;
						if (sheet != null) {
							SheetData sheetData = dataCache.getSheetData(sheet);
							if (sheetData != null) {
								dataSrc.addDataSource(DpmUtil.getReportId(info.mergedPartName),
										new PackageReportGenerator.StressReportData(sheetData, dataCache));
							}
						}
					}
				}
			}
			obj.setMultiReportsData(dataSrc);
	
			// The first given stream is used if present and non-null; otherwise an in-memory
			// buffer is created, and validate needs that buffer to read the XBRL back.
			os = (xbrlOut != null && xbrlOut.length > 0 && xbrlOut[0] != null) ? xbrlOut[0] : new ByteArrayOutputStream();  
			obj.setOutputStreamForXBRL(os);
			
			// Building the properties queries the schema reference, the entity's LEI and the
			// report date, so database or hierarchy failures also surface here.
			obj.generateXBRL(new XBRLPropertiesDataSourceForLCR(project, 
					taxonomyCode, moduleCode, entityId, timeHierarchy, timeHierarchyLevel, ssrJdbcTemplate), 
					moduleCode);
		} catch (Exception e) {
			// addMessages always rethrows, so callers still receive the exception after it has
			// been recorded.
			addMessages(e);
		}
	}

	/**
	 * Records the exception as a message on the sheets of every report: for a merged report only
	 * the first part's sheet, which all its parts share, otherwise each part sheet that is
	 * present. It then rethrows e unchanged.
	 */
	private void addMessages(Exception e) throws Exception {
		AtomikosNonXADataSourceBean dataSource = (AtomikosNonXADataSourceBean) BeanGetter.getBean("stressDataSource");
		JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
		for (ReportInfo info : reportInfos) {
			if (info.mergedPartName != null) {
				Sheet sheet = info.reportPartsSheets.get(0).sheet;
				if (sheet != null) {
					ObjectMessageHelper.addMessages(e, null, jdbcTemplate, sheet.getSheetKey(), ObjectType.Sheet);
				}
			} else {
				for (PartSheet reportPart : info.reportPartsSheets) {
					Sheet sheet = reportPart.sheet;
					if (sheet != null) {
						ObjectMessageHelper.addMessages(e, null, jdbcTemplate, sheet.getSheetKey(), ObjectType.Sheet);
					}
				}
			}
		}
		throw e;
	}
	
	/**
	 * Run XBRL validation engine on the generated XBRL output.
	 * @param saveErrors true if we need to save to DB
	 * @param out
	 * @throws Exception
	 */
	public void validate(boolean saveErrors, OutputStream...out) throws Exception {	
		try {
			// Uses the jurisdiction code upper-cased by generateXBRL.
			XbrlValidationProcessor valRule  = new XbrlValidationProcessor(jurisdictionCode);
			valRule.setTaxonomyRoot(LandingAreaUtil.getTaxonomyDir());
			// Requires os to be the ByteArrayOutputStream created by generateXBRL when it was
			// given no output stream; any other stream fails this cast and goes through
			// addMessages.
			ByteArrayInputStream is = new ByteArrayInputStream(((ByteArrayOutputStream)os).toByteArray());
			valRule.setReportStream(is);
			ValidationResultList result = valRule.performAllAssertions();
			// The CSV form of the results goes to the first output stream only when one is given
			// and non-null.
			if (out != null && out.length > 0 && out[0] != null) {
				out[0].write(result.getCsvString().getBytes());
			}
			obj.setValidationResultList(result);
			AtomikosNonXADataSourceBean dataSource = (AtomikosNonXADataSourceBean) BeanGetter.getBean("stressDataSource");
			JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
	
			// Removes earlier validation-error data points for every iteration of the project.
			// This runs even when saveErrors is false, so such a call still clears old errors.
			jdbcTemplate.update("delete from DATA_POINT_VALUE where DATA_POINT_VALUE_CD = '" + 
						DataPointValue.DataPointType.validationError.getCode() + "'"
					+ " and ITERATION_SK in (select iteration_sk from project_iteration where project_definition_sk = "
					+ project.getProjectKey() + ")");
			// get errors and save them as data point values
			List<ErrorDetail> errorList = obj.getErrorList();
			// New errors are saved only when requested and when the report produced any.
			if (saveErrors && !errorList.isEmpty()) {
				List<DataPointValue> dataPointValues = new ArrayList<DataPointValue>();
				Collection<String> keys = new ArrayList<String>();
				String user = RiskSessionHolder.getSession().getUser().getName();
				Timestamp updateDTTM = new Timestamp(System.currentTimeMillis());
				String timePeriod = null;
				String entityLiKey = null;
				// The time period and entity come from the cache's filters; if several filters
				// share a category the last one wins, and a missing filter leaves the value null.
				for (SheetFilter filter : this.dataCache.getFilters()) {
					if (filter.getHierarchyCategoryCode() == HierarchyCategory.HierarchyCategoryCode.TIME) {
						timePeriod = filter.getPeriodId();
					} else if (filter.getHierarchyCategoryCode() == HierarchyCategory.HierarchyCategoryCode.ENTITY) {
						entityLiKey = filter.getLiKey();
					}
				}
				for (ErrorDetail err : errorList) {
					Sheet errSheet = reportPartIdToSheet.get(err.getReportPart());
					if (errSheet == null) {
						continue;
					}
					CellLocator cell = err.getErrorLocator();
					// Example: for report part "A.1" that is not merged, with column "010" and row
					// "020", the prefix is "A_1_" and the keys are "A_1_X_010" and "A_1_Y_020".
					// Merged reports use the report ID as prefix instead.
					String reportName = mergedPartNames.contains(err.getReportId().toUpperCase()) ? err.getReportId() : err.getReportPart(); 
					String reportPart = reportName.replaceAll("\\.", "_") + "_";
					keys.clear();
					keys.add(reportPart + "X_" + cell.getCol());
					keys.add(reportPart + "Y_" + cell.getRow());
					// A Z key is added only when the cell's sheet code differs from "000".
					if (!cell.getSheet().equals("000")) {
						keys.add(reportPart + "Z_" + cell.getSheet());
					}
					// The entity line-item key is always added last, even when no entity filter
					// set it and it is null.
					keys.add(entityLiKey);
					DataPointValue dataPointValue = new DataPointValue(DataPointValue.DataPointSource.sheetOverride, 
									errSheet.getSheetKey(), DataPointValue.DataPointType.validationError,
									keys, timePeriod, err.getErrorMessage(), 
									Integer.valueOf(project.getProjectKey()), 
									Integer.valueOf(project.getCurrentIterationKey()), DataPointValue.DataPointScope.project,
									user, updateDTTM, null, null);
					dataPointValues.add(dataPointValue);
				}
				// All collected errors are saved in a single service call.
				IDataLoadService dataLoadService = (IDataLoadService)BeanGetter.getBean("dataLoadService");
				dataLoadService.createDataPointValues(dataPointValues);
			}
		} catch (Exception e) {
			addMessages(e);
		}
	}
	
	/**
	 * Generate Excel output
	 * @param streamProvider Stream provider for different forms of the report
	 * @throws Exception
	 */
	public void generateExcel(StreamProvider streamProvider) throws Exception {
		// Requires a prior generateXBRL, which sets obj and its data; failures here are not passed
		// through addMessages.
		obj.setStreamProvider(streamProvider);
		obj.generateExcel();
	}

	/**
	 * Report part structure
	 */
	public static class PartSheet {
		/** report part ID*/
		public String reportPart;
		/** sheet object */
		public Sheet sheet;
		
		/**
		 * Constructor that takes only reportPart
		 * @param reportPart
		 */
		public PartSheet(String reportPart) {
			// The sheet stays null until loadReportInfo finds a project sheet for this part.
			this.reportPart = reportPart;
		}
	}
	
	/**
	 * Structure to store report parts
	 */
	public static class ReportInfo implements Comparable<ReportInfo> {
		/** report ID*/
		public String reportId;

		/** merged report part name */
		public String mergedPartName;
		
		/** report parts and sheets */
		public List<PartSheet> reportPartsSheets;

		/**
		 * Compare by merged part name, or by report ID if not merged
		 */
		@Override
		public int compareTo(ReportInfo o) {
			// Merged reports sort by merged name, others by report ID. The TreeSet in
			// loadReportInfo relies on this, so two infos with an equal key are kept as one.
			String thisString = (this.mergedPartName != null) ? this.mergedPartName : this.reportId;
			String thatString = (o.mergedPartName != null) ? o.mergedPartName : o.reportId;
			return thisString.compareTo(thatString);
		}
	}
	
	/**
	 * Takes the period type from the first hierarchy line item at the requested level, defaulting
	 * to "QUARTER" when no item matches. It then asks TimePeriodFinder for the period of that type
	 * for the project's as-of date and formats its end date as yyyy-MM-dd.
	 */
	private static String getReportDateStr(Project project, int timeHierKey, int timeLevelNum, IHierarchyService hierarchyService) {
		String reportDateStr = null;
		TimePeriodFinder tpf = new TimePeriodFinder();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		String periodType = "QUARTER";
		HierarchyDetail hd = hierarchyService.getHierarchyDetail(timeHierKey);

		for(HierarchyLineItem hli : hd.getLineItems()) {
			if(hli.getLevelNum() == timeLevelNum) {
				String periodId = hli.getTimePeriodId();
				periodType = tpf.getTimePeriodById(periodId).getType();
				break;
			}
		}

		TimePeriod reportTimePeriod = tpf.findTimePeriod(periodType, project.getAsOfDate());
		reportDateStr = formatter.format(reportTimePeriod.getEndDate());
		
		return reportDateStr;
	}

	/*
	 * Utility function to get all report info for a given project and taxonomy
	 * Load the report information to get report id, report part ids, sheet IDs and merged status
	 */
	public static Collection<ReportInfo> loadReportInfo(int projectKey, String taxonomyCODE, String moduleCODE,
			JdbcTemplate ssrJdbcTemplate, List<Integer> sheetKeys) throws Exception {
		// Upper-cased to match the upper() comparisons in the queries.
		taxonomyCODE = taxonomyCODE.toUpperCase();
		moduleCODE = moduleCODE.toUpperCase();

		final Map<String, ReportInfo> reportIdsToInfo = new HashMap<String, ReportInfo>();
		final Map<String, ReportInfo> reportPartsToInfo = new HashMap<String, ReportInfo>();

		// First, we group several report parts into report ids.
		String sql = "select tem.template_cd, ttb.table_version_cd from dpm_taxonomy tax" 
					+ " join dpm_module mod on mod.taxonomy_id = tax.taxonomy_id and upper(mod.module_cd) = ?"
					+ " join dpm_template_table ttb on ttb.module_id = mod.module_id"
					+ " join dpm_template tem on tem.template_id = ttb.template_id"
					+ " where upper(tax.taxonomy_cd) = ?";
		
		// Each row adds one PartSheet for a table version under its template code;
		// reportPartsToInfo indexes the same info by part so the next query can reach it.
		ssrJdbcTemplate.query(sql, new RowCallbackHandler() {
			public void processRow(ResultSet rs) throws SQLException {
				String reportId = rs.getString(1);
				String reportPart = rs.getString(2);
				ReportInfo info = reportIdsToInfo.get(reportId);
				if (info == null) {
					info = new ReportInfo();
					info.reportId = reportId;
					info.reportPartsSheets = new ArrayList<PartSheet>();
					reportIdsToInfo.put(reportId, info);
				}
				info.reportPartsSheets.add(new PartSheet(reportPart));
				reportPartsToInfo.put(reportPart, info);
			}
		}, moduleCODE, taxonomyCODE);
		
		// check LCR report merged status
		sql = "select distinct r.table_version_cd, r.xbrl_filing_ind_cd from dpm_template_table r"
			+ " join dpm_taxonomy t on r.taxonomy_id = t.taxonomy_id and upper(t.taxonomy_cd) = ?"
			+ " join dpm_module m on r.module_id = m.module_id and upper(m.module_cd) = ?"
			+ (JdbcUtil.isOracle(ssrJdbcTemplate) ? " MINUS" : " EXCEPT") 
			+ " select distinct r.table_version_cd, r.xbrl_filing_ind_cd from multipart_report_data r"
			+ " join dpm_taxonomy t on r.taxonomy_id = t.taxonomy_id and upper(t.taxonomy_cd) = ?"
			+ " join dpm_module m on r.module_id = m.module_id and upper(m.module_cd) = ?";
		ssrJdbcTemplate.query(sql, new RowCallbackHandler() {
			public void processRow(ResultSet rs) throws SQLException {
				// Each table version returned must also have appeared in the first query;
				// otherwise info is null here and the row fails.
				ReportInfo info = reportPartsToInfo.get(rs.getString(1));
				info.mergedPartName = rs.getString(2);
			}
		}, taxonomyCODE, moduleCODE, taxonomyCODE, moduleCODE);
		
		// Sheet template names to look up: merged reports are found by their merged name, while
		// other reports are found by each of their part codes.
		final Map<String, ReportInfo> sheetNameToInfo = new HashMap<String, ReportInfo>();
		for (ReportInfo info : reportIdsToInfo.values()) {
			if (info.mergedPartName != null) {
				sheetNameToInfo.put(info.mergedPartName, info);
			} else {
				for (PartSheet partSheet : info.reportPartsSheets) {
					sheetNameToInfo.put(partSheet.reportPart, info);
				}
			}
		}
		
		// get sheets for report parts
		ISheetService sheetService = (ISheetService)BeanGetter.getBean("sheetService");
		Map<String, Sheet> sheetsMap = new HashMap<String, Sheet>();
		// Selects the project's sheets that are not currently executing validation, whose template
		// name is one of the keys, and, when sheetKeys is given, only those keys.
		for (Sheet sheet : sheetService.getSheets("and s.project_definition_sk = " + projectKey
				+ " and (s.validation_status_cd is null or s.validation_status_cd <> '" 
					+ JobStatus.Executing + "')"
				+ " and " + Utils.toLists("st.sheet_template_nm", sheetNameToInfo.keySet(), Utils.VM.Quote)
				+ (sheetKeys == null ? "" : " and " + Utils.toLists("s.sheet_definition_sk", sheetKeys)), false)) {
			// Keyed by sheet name, which must equal a template name key for the lookup below to
			// succeed.
			sheetsMap.put(sheet.getSheetName(), sheet);
		}
		for (String sheetName : sheetsMap.keySet()) {
			ReportInfo info = sheetNameToInfo.get(sheetName);
			//get sheet information for report parts
			for (PartSheet partSheet : info.reportPartsSheets) {
				// A merged report gives its one sheet to every part; otherwise only the part whose
				// code equals the sheet name gets it.
				if (info.mergedPartName != null || partSheet.reportPart.equals(sheetName))
					partSheet.sheet = sheetsMap.get(sheetName);
			}
		}

		Collection<ReportInfo> reportInfosToReturn = new TreeSet<ReportInfo>();
		// With sheetKeys, only reports that have a selected sheet are returned, and their parts
		// without a sheet are dropped. Without sheetKeys every report is returned, including those
		// without sheets.
		if (sheetKeys != null) {
			// remove nulls
			for (String sheetName : sheetsMap.keySet()) {
				ReportInfo info = sheetNameToInfo.get(sheetName);
				reportInfosToReturn.add(info);
				for (Iterator<PartSheet> it = info.reportPartsSheets.iterator(); it.hasNext(); ) {
					PartSheet partSheet = it.next();
					if (partSheet.sheet == null)
						it.remove();
				}
			}
		} else 	{
			// An unmerged report appears once per part in sheetNameToInfo; the TreeSet keeps it
			// once.
			reportInfosToReturn.addAll(sheetNameToInfo.values());
		}
		
		return reportInfosToReturn;
	}
	/**
	 *
	 * Parse more project-specific values for XBRL output 
	 */
	private static class XBRLPropertiesDataSourceForLCR implements XBRLProperties {
		/** property map */
		private Map<String, String> propertyMap;
		
		/**
		 * Parse more project-specific values for XBRL output
		 */
		public XBRLPropertiesDataSourceForLCR(final Project project, String taxonomy, String module, 
				final String entityId, 
				Integer timeHierarchy,
				Integer timeHierarchyLevel,
				JdbcTemplate ssrJdbcTemplate) {
			String sql = "select m.xbrl_schema_ref_txt from dpm_module m"
					+ " join dpm_taxonomy t on upper(t.taxonomy_cd) = ? and t.taxonomy_id = m.taxonomy_id"
					+ " where upper(m.module_cd) = ?";
			// Spring's queryForObject throws unless exactly one schema reference row matches the
			// taxonomy and module.
			String xbrlSchemaRef = ssrJdbcTemplate.queryForObject(sql, String.class, taxonomy.toUpperCase(), module.toUpperCase());
			
			// now get LEI
			IHierarchyService hierService = (IHierarchyService) BeanGetter.getBean("hierarchyService");
			// The line item may be null; ENTITY_VALUE then falls back to the given entityId.
			HierarchyLineItem lineItem = hierService.getHierarchyLineItemForProject(project.getProjectKey(), entityId);
			String reportDateStr = getReportDateStr(project, timeHierarchy, timeHierarchyLevel, hierService);

			propertyMap = new HashMap<String, String>();
			propertyMap.put("XBRL_SCHEMA_REF", xbrlSchemaRef);
			// Unit and decimal settings are fixed constants here and are the same for every
			// project.
			propertyMap.put("XBRL_DECIMALNO", "2");
			propertyMap.put("XBRL_PREFIX_ISO4217", "http://www.xbrl.org/2003/iso4217"); 
			propertyMap.put("UNIT_PURE_ID", "U-PURE");
			propertyMap.put("UNIT_PURE_MEASURE", "xbrli:pure");
			propertyMap.put("UNIT_ID", "U-EUR");
			propertyMap.put("UNIT_MEASURE", "iso4217:EUR");
			propertyMap.put("XBRL_LEI_IND", "http://standards.iso.org/iso/17442:2012");
			propertyMap.put("XBRL_DECIMAL_M", "-3");
			propertyMap.put("XBRL_DECIMAL_P", "4");
			// The legal entity identifier is preferred; entityId is used only when the line item
			// or its identifier is missing.
			propertyMap.put("ENTITY_VALUE", (lineItem != null && lineItem.getLegalEntityIdentifier() != null) ? lineItem.getLegalEntityIdentifier() : entityId);
			propertyMap.put("REPORT_DATE", reportDateStr);
		}
	
		/**
		 * Get property value
		 */
		@Override
		public String getPropertyValue(String propertyName) {
			// Returns null for any property name not set in the constructor.
			return propertyMap.get(propertyName);
		}
	}
}
