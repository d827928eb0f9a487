/*
 * Generates reports from project sheet data, stores each output as an attachment of a history row,
 * publishes a chosen output to a server directory, copies cell values into a table in a second
 * data source, and runs a scripted drill-down for one cell. Synchronous generation creates the
 * configured generator and data classes by name, and runs a dependent report first when the config
 * names one. Batch generation inserts a history row per config, then hands every config to one
 * background thread that runs each in its own transaction and records status, messages and
 * attachment. The export walks each sheet's row and column header trees depth-first, keeping a map
 * from hierarchy column to current line item key, so each leaf cell becomes one batched insert.
 */
package com.ralnoro.stress.rest.services;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.ralnoro.commons.rest.links.ApplicationBaseUrl;
import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.output.DynamicExcelRenderer;
import com.ralnoro.risk.output.Renderer;
import com.ralnoro.risk.output.SheetIterator;
import com.ralnoro.risk.output.data.IOutputGeneratorData;
import com.ralnoro.risk.output.data.SheetDataCache;
import com.ralnoro.risk.output.generators.OutputGenerator;
import com.ralnoro.risk.output.generators.SasGenerator;
import com.ralnoro.stress.config.bean.Attachment;
import com.ralnoro.stress.config.bean.Cell;
import com.ralnoro.stress.config.bean.CellValue;
import com.ralnoro.stress.config.bean.DataPointValue;
import com.ralnoro.stress.config.bean.Dimension;
import com.ralnoro.stress.config.bean.Level;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.config.bean.ReportConfig;
import com.ralnoro.stress.config.bean.ReportHistory;
import com.ralnoro.stress.config.bean.Sheet;
import com.ralnoro.stress.config.bean.SheetData;
import com.ralnoro.stress.config.bean.TimePeriod;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.exception.StressValidationException;
import com.ralnoro.stress.jdbc.JdbcUtil;
import com.ralnoro.stress.jdbc.mapper.DimensionMemberMapper;
import com.ralnoro.stress.jdbc.mapper.LikeyLevelMapper;
import com.ralnoro.stress.jdbc.mapper.ReportHistoryMapper;
import com.ralnoro.stress.nls.I18NMessage;
import com.ralnoro.stress.nls.I18NResolver;
import com.ralnoro.stress.process.bean.AccessCapability;
import com.ralnoro.stress.process.bean.AccessPermission;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.process.parm.bean.BaseParm;
import com.ralnoro.stress.process.parm.bean.IPublish;
import com.ralnoro.stress.rest.reps.CreateScriptRunRequest;
import com.ralnoro.stress.rest.reps.DrilldownRequest;
import com.ralnoro.stress.rest.reps.JobStatus;
import com.ralnoro.stress.rest.reps.ModelGroup;
import com.ralnoro.stress.rest.reps.RunScriptRequest;
import com.ralnoro.stress.rest.reps.ScriptRun;
import com.ralnoro.stress.rest.reps.SheetFilter;
import com.ralnoro.stress.rest.reps.SheetHeaderNode;
import com.ralnoro.stress.runnable.TransactionalRunnable;
import com.ralnoro.stress.util.AppSettings;
import com.ralnoro.stress.util.BeanGetter;
import com.ralnoro.stress.util.DataKeyBuilder;
import com.ralnoro.stress.util.MessageLoggingArrayList;
import com.ralnoro.stress.util.MidtierLocker;
import com.ralnoro.stress.util.SASCodeExecutorCapture;
import com.ralnoro.stress.util.Utils;
import com.ralnoro.svcs.identity.client.IdentityInformationService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.POIXMLProperties;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implements IReportService with JDBC templates over the main data source; the constructor also
 * stores the instance in a static field so the static nested runnable can call generateReport
 * without an enclosing instance.
 */
public class ReportService extends BaseService implements IReportService {
	private static final Log log = LogFactory.getLog(ReportService.class);
	/**
	 * Placeholder inside an output name; after a batch-run report is written, each occurrence is
	 * replaced by the current time formatted as yyyyMMddHHmmssSSS, a 17-digit string.
	 */
	public static String TIMESTAMP_PARAM = "_TimeStamp_";
	/**
	 * Assigned by the constructor, so it holds the last constructed instance;
	 * ReportGenerationRunnable calls generateReport through it.
	 */
	public static IReportService reportService;

	private JdbcTemplate jdbcTemplate;
	private NamedParameterJdbcTemplate namedParameterJdbcTemplate;
	/**
	 * Handed to each report config before its generator is initialized.
	 */
	private IdentityInformationService idInfoService;
	/**
	 * Provides the named lock that publish holds while it creates directories and copies the file.
	 */
	private MidtierLocker locker;

	/**
	 * Both templates run against the same data source, one for positional and one for
	 * named-parameter SQL.
	 */
	@Autowired
	public ReportService(AtomikosNonXADataSourceBean dataSource, IdentityInformationService idInfoService, MidtierLocker locker) {
		this.jdbcTemplate = new JdbcTemplate(dataSource);
		this.namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
		this.idInfoService = idInfoService;
		this.locker = locker;
		reportService = this;
	}
	
	/**
	 * Receives each pairing of sheet name and Excel sheet name from SheetIterator while rendering
	 * runs, keyed by the Excel name, so getExcel can record the original sheet names in the
	 * workbook afterwards; a later pair with the same Excel name replaces the earlier one.
	 */
	public class SheetNameMap implements SheetIterator.SheetNameListener {
		private Map<String, String> excelSheetNameToSheetName = new HashMap<String, String>();
		
		public void newSheetNameAdded(String sheetName, String excelSheetName) {
			this.excelSheetNameToSheetName.put(excelSheetName, sheetName);
		}
		
		public Map<String, String> getSheetNameMap() {
			return this.excelSheetNameToSheetName;
		}		
	}

	/**
	 * Builds an XSSF workbook from the cache: custom properties record the project key, the
	 * iteration number and one Filter_<hierarchy key> entry per filter, core properties take the
	 * creator from the session user and the title from the project name, and DynamicExcelRenderer
	 * then renders the sheets. Sheet:<excel name> properties are added only after rendering,
	 * because the listener fills its map during it. The method throws when no sheet was rendered,
	 * writes and flushes to out only when out is given, wraps any write failure, and returns the
	 * workbook in both cases.
	 */
	@Override
	public XSSFWorkbook getExcel(SheetDataCache cache, OutputStream out) {
		XSSFWorkbook excelWorkbook = new XSSFWorkbook();
		POIXMLProperties props = excelWorkbook.getProperties();
		POIXMLProperties.CustomProperties custProp = props.getCustomProperties();
		
		SheetNameMap sheetNameMap = new SheetNameMap();
		// The iterator reports each Excel sheet name to sheetNameMap as sheets are produced during
		// render.
		SheetIterator sheetIterator = new SheetIterator(sheetNameMap, cache);
		
		custProp.addProperty("Project", cache.getProject().getProjectKey()); 
		custProp.addProperty("Iteration", cache.getIterationNumber());
		for (SheetFilter filter : cache.getFilters()) {
			custProp.addProperty("Filter_" + filter.getHierarchyKey(), filter.getLiKey());
		}
		
		POIXMLProperties xmlProps = excelWorkbook.getProperties();
		POIXMLProperties.CoreProperties coreProps = xmlProps.getCoreProperties();
		// The creator comes from the current session's user, so a RiskSession must be set on the
		// calling thread.
		coreProps.setCreator(RiskSessionHolder.getSession().getUser().getDisplayName());
		coreProps.setTitle(cache.getProject().getProjectName());
		
		Renderer renderer = new DynamicExcelRenderer(sheetIterator, excelWorkbook);
		renderer.render(sheetIterator);
		
		Map<String, String> excelToSheetNameMap = sheetNameMap.getSheetNameMap();
		if (excelToSheetNameMap != null) {
			for (String excelSheetName : excelToSheetNameMap.keySet()) {
				custProp.addProperty("Sheet:" + excelSheetName, excelToSheetNameMap.get(excelSheetName));
			}
		}
		
		// No rendered sheet raises the error before anything is written to out.
		if (excelWorkbook.getNumberOfSheets() < 1) {
			throw new StressException("services.excel.export.no.visibility.txt");
		}
		
		if (out != null) {
			try {
				excelWorkbook.write(out);
				out.flush();
			} 
			catch (Exception e) {
				throw new StressException(e);
			}
		}

		return excelWorkbook;
	}

	/**
	 * Runs one report. With an output stream, the cache filters are first completed through
	 * SheetService. The generator class named by the config is then created by reflection and
	 * initialized. Its data comes from a new instance of the class named by getDataName or, when a
	 * dependent config key is set, from running the dependent config with no stream and asking its
	 * generator for the named data. Any failure is logged with the report name and rethrown as a
	 * StressException.
	 */
	@Override
	@Transactional
	public OutputGenerator generateReport(ReportConfig outgenConfig, OutputStream out) {
		OutputGenerator outgen = null;

		try {
			// Only a call with a stream completes the filters; the dependent run below passes null
			// and reuses the filters already completed on the shared cache.
			if (out != null) {
				List<SheetFilter> filters = SheetService.sheetService.completeFilters(outgenConfig.getProject(), true,
						outgenConfig.getDataCache().getFilters(), null);
				outgenConfig.getDataCache().setFilters(filters);
			}

			outgenConfig.setIIS(this.idInfoService);

			String generatorName = outgenConfig.getGeneratorName();
			// Reflective creation needs a public no-argument constructor; a missing class or a
			// failed instantiation is wrapped by the catch below.
			Class<?> clazz = Class.forName(generatorName);
			outgen = (OutputGenerator) clazz.newInstance();
			outgen.initialize(outgenConfig);

			IOutputGeneratorData outgenData;

			// A dependent key of 0 means no dependency. Otherwise the dependent config gets this
			// config's project and cache, so both reports read the same sheet data; a chain of
			// dependencies recurses once per link.
			if (outgenConfig.getDependentConfigKey() == 0) {
				String dataName = outgenConfig.getDataName();
				clazz = Class.forName(dataName);
				outgenData = (IOutputGeneratorData) clazz.newInstance();
			} else {
				ReportConfig dependentConfig = ReportConfigService.reportConfigService
						.getReportConfig(outgenConfig.getDependentConfigKey());
				dependentConfig.setProject(outgenConfig.getProject());
				dependentConfig.setDataCache(outgenConfig.getDataCache());
				OutputGenerator dependentOutgen = generateReport(dependentConfig, null);
				outgenData = dependentOutgen.getData(outgenConfig.getDataName());
			}

			// The data object is initialized with this config even when it was obtained from the
			// dependent generator.
			outgenData.initialize(outgenConfig);

			outgen.generate(outgenData, out);
			return outgen;
		} catch (Exception e) {
			log.error("Exception while running report: " + outgenConfig.getReportName(), e);
			throw new StressException(e);
		}
	}

	/**
	 * Inserts an out_gen_history row for each config, with Executing status, the current user, the
	 * iteration and the comment, and attaches it to the config. It then returns at once while a
	 * background thread generates the reports in list order. Export to the other data source
	 * accepts a single config only, which must be exportable, and the caller must hold the Admin
	 * capability. Because those checks run before that config's insert, a rejected export leaves
	 * no history row.
	 */
	@Override
	public List<ReportConfig> generateReports(Project project, List<ReportConfig> reportConfigs,
			List<SheetFilter> filters, String comment, boolean exportToRDM) {
		if (reportConfigs.size() > 1 && exportToRDM) {
			throw new StressException("services.report.export.rdm.one.only.txt");
		}
		
		List<ReportGenerationRunnable> runnables = new ArrayList<ReportGenerationRunnable>(); 
		
		for (ReportConfig rc : reportConfigs) {
			if (exportToRDM) {
				if (!rc.isExportable()) {
					throw new StressException("services.report.not.exportable.fmt.txt", new Object[] {rc.getReportName()});
				}
				
				if (!AccessControlService.accessControlService.hasCapability(AccessCapability.Admin.getCode())) {
					throw new StressException("services.must.be.admin.txt");
				}
			}
			
			ReportHistory reportHistory = new ReportHistory();
			reportHistory.setReportConfigKey(rc.getKey());
			reportHistory.setUserName(RiskSessionHolder.getSession().getUser().getName());
			reportHistory.setIterationNum(project.getCurrentIterationNum());
			reportHistory.setReportStatus(JobStatus.Executing);
			reportHistory.setCreatedDTTM(new Date());
			reportHistory.setComment(comment);
			reportHistory.setExportedToRDMFlag(exportToRDM);

			String sql = "insert into out_gen_history (out_gen_cfg_sk, user_id, comment_txt, created_dttm, iteration_no, report_status_cd) values (:reportConfigKey, :userName, :comment, :createdDTTM, :iterationNum, :reportStatusCode)";
			SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(reportHistory);
			KeyHolder keyHolder = new GeneratedKeyHolder();
			// The database generates history_sk; it is read back from the key holder by column
			// name and becomes the key the runnable later updates.
			namedParameterJdbcTemplate.update(sql, fileParameters, keyHolder, new String[] { "history_sk" });
			reportHistory.setKey(((Number) keyHolder.getKeys().get("history_sk")).intValue());

			// ReportGenerationRunnable treats the history at index 0 of the config as the one it
			// updates.
			rc.addHistory(reportHistory);
			
			runnables.add(new ReportGenerationRunnable(project, rc, filters, exportToRDM));
		}
		
		(new ReportLauncherThread(runnables)).start();
		return reportConfigs;
	}
	
	/**
	 * Runs the runnables one after another on its own thread. The constructor runs on the request
	 * thread and captures the base URL and the risk session there, because run() executes on a
	 * thread where those thread-bound values must be set again before any report runs.
	 */
	class ReportLauncherThread extends Thread {
		List<ReportGenerationRunnable> runnables;
		String baseUrl;
		RiskSession session;
		
		ReportLauncherThread(List<ReportGenerationRunnable> runnables) {
			this.runnables = runnables;
			baseUrl = ApplicationBaseUrl.getUrl();
			session = RiskSessionHolder.getSession();
		}
		
		@Override
		public void run() {
			// Reinstalls the captured session on this thread and registers the thread as headless
			// work on it; the finally below removes the registration even when a runnable throws.
			RiskSessionHolder.setSession(session);
			session.addHeadlessWork(this);

			// A malformed base URL is only logged; the reports still run.
			try {
				ApplicationBaseUrl.setUrl(baseUrl);
			} catch (MalformedURLException e) {
				log.error(e.getMessage(), e);
			}
			try {
				for (ReportGenerationRunnable run : runnables) {
					log.debug("Ready to run report config: " + run.getReportConfig());
					run.run();
				}
			} finally {
				session.removeHeadlessWork(this);
			}
		}
	}
	
	/**
	 * Generates one report inside a transaction supplied by TransactionalRunnable. It can first
	 * export the cache to the other data source. It then stores the output as an attachment of the
	 * history row and grants the history to those of the user's workgroups that can read the used
	 * line items. Finally it writes the status and attachment key to out_gen_history. liKeyToName
	 * and batchCount are per-instance state used only by the export.
	 */
	private static class ReportGenerationRunnable extends TransactionalRunnable {

		private final Project project;
		private final ReportConfig reportConfig;
		private final List<SheetFilter> filters;
		private boolean exportToRDM;
		/**
		 * Maps line item key to display name; filled only on export, and the column writer
		 * substitutes the name for any key found here.
		 */
		private Map<String, String> liKeyToName;
		/**
		 * Rows added to the insert batch but not yet sent; reset at the start of each export and
		 * flushed at 1000.
		 */
		private int batchCount;

		public ReportGenerationRunnable(Project project, ReportConfig reportConfig, List<SheetFilter> filters, boolean exportToRDM) {
			super(log);
			this.project = project;
			this.reportConfig = reportConfig;
			this.filters = filters;
			this.exportToRDM = exportToRDM;
		}

		protected ReportConfig getReportConfig() {
			return reportConfig;
		}

		/**
		 * The status starts as Success, and every caught failure turns it to Error. The finally
		 * block always writes the final status and attachment key, so even the early return after
		 * a failed cache build or export leaves the row as Error. Failures at each stage become
		 * object_message rows through addErrorMessages. A Throwable that is not an Exception is
		 * wrapped in a StressException first.
		 */
		@Override
		protected void runInTransaction() {
			JobStatus reportStatus = JobStatus.Success;
			// The history that generateReports added is the row every update below targets.
			ReportHistory reportHistory = reportConfig.getHistory().get(0);
			
			try {
				SheetDataCache cache;
				try {
					// The cache is built for the project's current iteration with the filters
					// given to generateReports.
					cache = new SheetDataCache(SheetService.sheetService, project, project.getCurrentIterationKey(),
							project.getCurrentIterationNum(), filters);

					// The export runs before the report is generated and reads the same cache.
					if (exportToRDM) {
						liKeyToName = new HashMap<String, String>();
						// Maps each scenario line item key to its name, and each time line item on
						// this project's sheet axes, within the axis level range, to its period
						// id. Time rows select null as the version, which the handler detects. The
						// single bind argument, the project's resolved last lock date, can only
						// belong to the prefix produced by withDimensionMemberResolved, since the
						// rest of the query has no placeholder.
						String sql = new StringBuilder()
							.append(DimensionMemberMapper.withDimensionMemberResolved(Dimension.DimensionType.TIME))
							.append(" select li_key, scenario_nm, scenario_version_txt")
							.append(" from scenario_definition")
							.append(" where project_definition_sk = ").append(project.getProjectKey())
							.append(" union all")
							.append(" select distinct hli.li_key, dm.period_id, null as scenario_version_txt")
							.append(" from sheet_definition sd")
							.append(" join sheet_template_axis sta on sta.sheet_template_sk = sd.sheet_template_sk")
							.append(" join hierarchy_line_item hli on hli.hierarchy_definition_sk = sta.hierarchy_definition_sk and hli.level_no >= sta.start_level_no and hli.level_no <= sta.end_level_no")
							.append(" join dimension_member_resolved dm on dm.li_key = hli.li_key")
							.append(" join hierarchy_definition hd on hd.hierarchy_definition_sk = hli.hierarchy_definition_sk")
							.append(" join dimension_definition dd on dd.dimension_definition_sk = hd.dimension_definition_sk and dd.dimension_cd = ").append(Dimension.DimensionType.TIME.getCode())
							.append(" where sd.project_definition_sk = ").append(project.getProjectKey()).toString();
						
						RDMExportRowCallbackHandler handler = new RDMExportRowCallbackHandler(liKeyToName);
						jdbcTemplate.query(sql, handler, project.getResolvedLastLockDate());
						
						exportToRDM(reportConfig.getReportName(),
								project,
								reportConfig.getHistory().get(0).getComment(),
								cache);						
						
						// The history row is marked as exported only after exportToRDM returned
						// without throwing.
						Set<Integer> historyKeys = new HashSet<Integer>();
						historyKeys.add(reportHistory.getKey());
						jdbcTemplate.update("update out_gen_history set rdm_exported_flg = 1 where " + 
								Utils.toLists("history_sk", historyKeys));
					}
				} catch (Exception e) {
					log.error(e.getMessage(), e);
					reportStatus = JobStatus.Error;
					jdbcTemplate.update("UPDATE out_gen_history SET report_status_cd = ? where history_sk = ?", 
							new Object[] { JobStatus.Error.getCode(), reportHistory.getKey() });
					addErrorMessages(e, reportHistory.getKey());
					return;
				}

				try {
					// Generation reads the project and cache from the config, so both are set
					// before generateReport is called.
					reportConfig.setProject(project);
					reportConfig.setDataCache(cache);

					// Make sure the prefix at least three characters long, otherwise
					// an exception will be thrown when creating the temp file.
					String[] filenameParts = getReportNameParts(reportConfig);
					while (filenameParts[0].length() < 3) {
						filenameParts[0] += "x";
					}

					// The suffix has no leading dot, so the temp file name ends without one; only
					// the attachment name built below carries the extension.
					File tempFile = File.createTempFile(filenameParts[0], filenameParts[1]);
					try {
						OutputStream os = new FileOutputStream(tempFile);
						// Generation writes into the temp file. The catch below records any
						// failure, and the finally deletes the file either way.
						reportService.generateReport(reportConfig, os);
						os.close();

						String reportName;
						// An explicit output name is used as is; otherwise the name is the report
						// name plus the extension taken from the template. For example, report Q1
						// with template base.xlsx gives Q1.xlsx.
						if (StringUtils.isNotEmpty(reportConfig.getOutputName())) {
							reportName = reportConfig.getOutputName();
						} else {
							reportName = reportConfig.getReportName() + "." + filenameParts[1];
						}
						
						SimpleDateFormat dtFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
						// Every occurrence of the placeholder in the final name becomes the
						// current time as 17 digits, so repeated runs produce distinct names.
						reportName = reportName.replace(ReportService.TIMESTAMP_PARAM, dtFormat.format(new Date(System.currentTimeMillis())));
						
						// The attachment belongs to the history row; its id is stored on the
						// history and written to the row by the finally block.
						Attachment att = AttachmentService.attachmentService.createAttachment(
								project,
								ObjectType.ReportHistory,
								reportHistory.getKey(),
								reportName, 
								I18NResolver.getText("services.report.config.attach.desc.fmt.txt",
										reportConfig.getName()),
								tempFile);
						reportHistory.setAttachmentKey(att.getId());
					} catch (Exception e) {
						log.error(e.getMessage(), e);
						reportStatus = JobStatus.Error;
						addErrorMessages(e, reportHistory.getKey());
					} finally {
						try {
							tempFile.delete();
						} catch (Exception e) {
						}
					}

					// Runs only when the report used line items. It finds the workgroups with READ
					// permission on the dimension members behind those keys, limited to
					// hierarchies on this project's sheet axes. It keeps the workgroups the
					// current user belongs to and grants them to the history row. A query with no
					// result leaves the history's workgroups untouched, but if the user filter
					// drops every workgroup, an empty array is still passed.
					if (! reportConfig.getUsedLiKeys().isEmpty()) {
						String sql = new StringBuilder()
							.append("select distinct workgroup_nm from workgroup_membership wm join hierarchy_line_item hli on hli.dimension_member_sk = wm.object_sk ")
							.append(" and wm.object_type_cd = '").append(ObjectType.DimensionMember.getCode()).append("'")
							.append(" and wm.permission_cd = '").append(AccessPermission.READ.getCode()).append("'")
							.append(" and ").append(Utils.toLists("hli.li_key", reportConfig.getUsedLiKeys(), Utils.VM.Quote))
							.append(" join sheet_template_axis sta on sta.hierarchy_definition_sk = hli.hierarchy_definition_sk")
							.append(" join sheet_definition sd on sd.project_definition_sk = ").append(project.getProjectKey())
							.append(" and sd.sheet_template_sk = sta.sheet_template_sk").toString();
						
						List<String> workgroups = jdbcTemplate.queryForList(sql, String.class);
						if (!workgroups.isEmpty()) {
							Collection<String> userWorkgroups = AccessControlService.accessControlService
									.getUserWorkgroups();
							for (Iterator<String> it = workgroups.iterator(); it.hasNext();) {
								String wg = it.next();
								if (!userWorkgroups.contains(wg)) {
									it.remove();
								}
							}

							AccessControlService.accessControlService.setWorkgroupNames(ObjectType.ReportHistory,
									reportHistory.getKey(), workgroups.toArray(new String[workgroups.size()]));
						}
					}

				} catch (Exception e) {
					log.error(e.getMessage(), e);
					reportStatus = JobStatus.Error;
					addErrorMessages(e, reportHistory.getKey());
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				reportStatus = JobStatus.Error;
				addErrorMessages(e, reportHistory.getKey());
			} catch (Throwable t) {
				log.error(t.getMessage(), t);
				reportStatus = JobStatus.Error;
				addErrorMessages(new StressException("Unrecoverable problem: " + t.getMessage()), reportHistory.getKey());
			} finally {
				// Runs for every outcome of the outer try, writing the last status and whatever
				// attachment key the history holds; that key was never set when attachment
				// creation did not complete.
				jdbcTemplate.update("UPDATE out_gen_history SET report_status_cd = ?, attachment_definition_sk = ? where history_sk = ?",
						new Object[] { reportStatus.getCode(), reportHistory.getAttachmentKey(), reportHistory.getKey() });
				log.debug("END run() for ReportGenerationRunnable()");
			}
		}
		
		/**
		 * Fills the key-to-name map from the three-column query; later rows with the same key
		 * replace earlier ones.
		 */
		private static class RDMExportRowCallbackHandler implements RowCallbackHandler {

			Map<String, String> liKeyToName;
			
			public RDMExportRowCallbackHandler(Map<String, String> liKeyToName) {
				this.liKeyToName = liKeyToName;
			}
			
			@Override
			public void processRow(ResultSet rs) throws SQLException {
				String liKey = rs.getString(1);
				String scenName = rs.getString(2);
				String scenVersion = rs.getString(3);
				
				// wasNull reports on the last column read, the version. A present version is
				// appended, so scenario Base with version 2 gives "Base - 2", while time rows keep
				// their period id.
				if (!rs.wasNull()) {
					scenName = scenName + " - " + scenVersion;
				}
				
				liKeyToName.put(liKey, scenName);
			}
			
		}
		
		/**
		 * Add exception messages as object_message records of the report history.
		 * 
		 * @param e
		 *            The exception to be parsed.
		 * @param historyKey
		 *            The history_sk for the out_gen_history record.
		 */
		private void addErrorMessages(Exception e, int historyKey) {
			boolean msgFound = false;
			Set<String> msgs = new HashSet<String>();
			Timestamp dttm = new Timestamp(System.currentTimeMillis());
			// Walks the cause chain and inserts one object_message per cause, skipping causes
			// whose message is null, empty or already seen.
			for (Throwable t = e; t != null; t = t.getCause()) {
				if (t.getMessage() == null || t.getMessage().isEmpty() || msgs.contains(t.getMessage())) {
					continue;
				}

				String msg = t.getLocalizedMessage();
				// Messages are cut to 4000 characters before they are inserted.
				String dbMsg = msg.length() > 4000 ? msg.substring(0, 4000) : msg;
				this.jdbcTemplate.update(
						"insert into object_message (object_sk, object_type_cd, message_txt, created_dttm) values (? ,? , ?, ?)",
						historyKey, ObjectType.ReportHistory.getCode(), dbMsg, dttm);
				log.error(t.getMessage());
				msgFound = true;
				msgs.add(msg);
			}

			// When no cause had a usable message, one fallback row is written instead, listing the
			// exception and each cause by toString, one per line.
			if (!msgFound) {
				String msg = "Internal error rendering report : " + e.toString();
				for (Throwable t = e.getCause(); t != null; t = t.getCause()) {
					msg += "\nCaused by: " + t.toString();
				}

				this.jdbcTemplate.update(
						"insert into object_message (object_sk, object_type_cd, message_txt, created_dttm) values (? ,? , ?, ?)",
						historyKey, ObjectType.ReportHistory.getCode(), msg, dttm);
				log.error(msg);
			}
		}
		
		/**
		 * Follows one path down a header tree, adding each node's hierarchy key. It starts at the
		 * first root, then at each level takes the first child, or the second child when the first
		 * is a subtotal, and stops at a node with no usable child. For example, a root whose
		 * children are a subtotal and a node B continues to B.
		 */
		private void collectHierarchyKeys(List<SheetHeaderNode> nodes, Set<Integer> hierKeys) {
			SheetHeaderNode node = nodes.isEmpty() ? null : nodes.get(0);
			
			while (node != null) {
				hierKeys.add(node.getHierarchyKey());
				if (node.getChildren().size() > 0 && !node.getChildren().get(0).isSubtotal()) {
					node = node.getChildren().get(0);
				} else if (node.getChildren().size() > 1) {
					node = node.getChildren().get(1);
				} else {
					break;
				}
			}
		}
			
		
		/**
		 * Copies every cell of every sheet in the cache into a table named after the report, in
		 * the data source bean stressRDMDataSource. Hierarchy keys are gathered from the filters
		 * and from both header trees, and each hierarchy name is turned into a column name. The
		 * export is registered in report_definition, the report table is dropped and recreated
		 * with one varchar column per hierarchy, and one batched row is inserted per leaf cell.
		 * Nothing is written when no hierarchy key is found. The statements and the connection are
		 * released in the finally block.
		 */
		private void exportToRDM(String reportName, Project project, String comment, SheetDataCache cache) throws Exception {
			AtomikosNonXADataSourceBean rdmDS = (AtomikosNonXADataSourceBean) BeanGetter
					.getBean("stressRDMDataSource");

			// DataSourceUtils returns the connection bound to the current Spring transaction for
			// this data source if one exists, and releaseConnection in the finally block closes it
			// only when it is not so bound.
			Connection connection = DataSourceUtils.getConnection(rdmDS);
			PreparedStatement pstmt = null;
			PreparedStatement pstmt2 = null;
			Statement stmt = null;

			try {
				Set<Integer> hierKeys = new HashSet<Integer>();
				for (SheetFilter filter : cache.getFilters()) {
					hierKeys.add(filter.getHierarchyKey());
				}
				
				for (Sheet sheet : cache.getSheetMap().values()) {
					SheetData sheetData = cache.getSheetData(sheet);
					
					if (sheetData != null) {
						collectHierarchyKeys(sheetData.getColumnHierarchy(), hierKeys);
						collectHierarchyKeys(sheetData.getRowHierarchy(), hierKeys);
					}
				}
				
				if (hierKeys.isEmpty()) {
					return;
				}
				
				final Map<Integer, String> hierKeysToHierNames = new HashMap<Integer, String>();
				// Hierarchy names are read from the main data source through jdbcTemplate, while
				// the export tables live in the other one.
				String sql = "select hierarchy_definition_sk, hierarchy_nm from hierarchy_definition where " + Utils.toLists("hierarchy_definition_sk", hierKeys);
				jdbcTemplate.query(sql, new RowCallbackHandler() {

					@Override
					public void processRow(ResultSet rs) throws SQLException {
						int hierKey = rs.getInt(1);
						// Dots, single quotes and double quotes become underscores as well.
						String hierName = rs.getString(2).replace(" ", "_").replace(".", "_").replace("'", "_").replace("\"", "_");
						// A name that does not start with a letter gets an x prefix; for example,
						// "1st Line" becomes x1st_Line.
						if (!StringUtils.isAlpha(hierName.substring(0, 1))) {
							hierName = "x" + hierName;
						}
						// Other characters outside [A-Za-z0-9_] are kept in a quoted identifier.
						if (!hierName.matches("[a-zA-Z0-9_]*")) {
							hierName = "\"" + hierName + "\"";
						}
						
						hierKeysToHierNames.put(hierKey, hierName);
					}
					
				});
				
				stmt = connection.createStatement();

				// The report name becomes the table name. Spaces become underscores, and any other
				// character outside [A-Za-z0-9_] causes the whole name to be double-quoted with
				// inner quotes doubled, so "Loss Rate%" becomes "Loss_Rate%" in quotes. A leading
				// digit then gets an x prefix; a quoted name starts with a quote and so is never
				// prefixed.
				reportName = reportName.trim().replace(" ", "_");
				Pattern r = Pattern.compile("[^a-zA-Z0-9_]");
				Matcher m = r.matcher(reportName);
				if (m.find()) {
					reportName = "\"" + reportName.replace("\"", "\"\"") + "\"";
				}
				if (NumberUtils.isNumber(reportName.substring(0,1))) {
					reportName = "x" + reportName;
				}
				
				// The key comes from the named sequence in the export data source and is also
				// written as report_definition_sk on every data row.
				int reportSk = JdbcUtil.jdbcUtil.getNextVal(rdmDS, "report_definition_sk_seq");
				
				pstmt = connection
						.prepareStatement("insert into report_definition (report_definition_sk, app_nm, table_nm, created_dttm, user_id, comment_txt, iteration_num, project_nm, as_of_dt) values (?,?,?,?,?,?,?,?,?)");
				pstmt.setInt(1, reportSk);
				// A fixed application name is stored in app_nm.
				pstmt.setString(2, "Risk and Finance Workbench");
				pstmt.setString(3, reportName);
				pstmt.setTimestamp(4, new Timestamp(new Date().getTime()));
				pstmt.setString(5, RiskSessionHolder.getSession().getUser().getName());
				pstmt.setString(6, comment);
				pstmt.setInt(7, project.getCurrentIterationNum());
				pstmt.setString(8, project.getProjectName());
				// The project's as-of date must be set, since its time is read here.
				pstmt.setDate(9, new java.sql.Date(project.getAsOfDate().getTime()));
				pstmt.executeUpdate();
				
				StringBuilder sb = new StringBuilder();
				// Drops any earlier table of the same name; a failure, such as the table not
				// existing, is ignored so the create can proceed.
				try {
					stmt.executeUpdate("drop table " + reportName);
				} catch (Exception e) {
				}

				sb.append("create table " + reportName + " (");
				sb.append(" report_definition_sk integer,");
				sb.append(" sheet_nm varchar(64),");
				// The value column type depends on the database: clob on Oracle, text elsewhere.
				sb.append(" value " + (JdbcUtil.jdbcUtil.isOracle(rdmDS) ? "clob" : "text") + ",");
				sb.append(" contra_flg integer,");
				
				// The table definition, the insert column list and the per-row bind loop all come
				// from this one array, so their column orders match.
				final String[] rdmColNames = hierKeysToHierNames.values().toArray(new String[hierKeysToHierNames.size()]);
				final String colNames = Utils.toLists(rdmColNames);
				// Each comma of the joined list becomes a type plus a comma, and the last name
				// gets the type appended; for example, A,B becomes "A varchar(128),B
				// varchar(128)".
				sb.append(colNames.replace(",", " varchar(128),") + " varchar(128)");
				sb.append(")");
				stmt.executeUpdate(sb.toString());
				
				sb = new StringBuilder();
				
				sb.append("insert into ");
				sb.append(reportName);
				sb.append(" (report_definition_sk, sheet_nm, value, contra_flg, ");
				sb.append(colNames);
				sb.append(") values (");
				// The loop runs four more times than there are hierarchy columns, one placeholder
				// per fixed column; for example, two hierarchy columns give six comma-separated
				// question marks.
				for (int i = -4; i < rdmColNames.length; i++) {
					sb.append("?");
					if (i < rdmColNames.length - 1) {
						sb.append(",");
					}
				}
				sb.append(")");
				pstmt2 = connection.prepareStatement(sb.toString());
				
				// Filter line items seed their hierarchy columns; the row and column walks then
				// set and remove entries as they enter and leave header leaves.
				Map<String, String> colNameToLiKey = new HashMap<String, String>();
				for (SheetFilter filter : cache.getFilters()) {
					colNameToLiKey.put(hierKeysToHierNames.get(filter.getHierarchyKey()), filter.getLiKey());
				}
				
				// batchCount is shared by all sheets; executeColUpdate sends the batch every 1000
				// rows, and the executeBatch after the loop sends the remainder.
				batchCount = 0;
				
				for (Sheet sheet : cache.listSheets()) {
					SheetData sheetData = cache.getSheetData(sheet);
					executeRowUpdate(sheetData.getRowHierarchy(), reportSk, sheetData, colNameToLiKey, rdmColNames, hierKeysToHierNames, pstmt2);
				}
								
				pstmt2.executeBatch();
				
			} finally {
				if (stmt != null) {
					try { stmt.close(); } catch (SQLException e) { log.warn(e); }
				}
				if (pstmt != null) {
					try { pstmt.close(); } catch (SQLException e) { log.warn(e); }
				}
				if (pstmt2 != null) {
					try { pstmt2.close(); } catch (SQLException e) { log.warn(e); }
				}
				if (connection != null) {
					DataSourceUtils.releaseConnection(connection, rdmDS);
				}
			}

		}
		
		/**
		 * Walks the row headers depth-first, skipping subtotal rows together with their subtrees.
		 * A dimension-leaf row sets its hierarchy column to its line item key for everything
		 * beneath it. A row without children is a data row, and its cells are written by walking
		 * the full column tree. The entry is removed once the row's subtree is done, so siblings
		 * do not inherit it.
		 */
		private void executeRowUpdate(List<SheetHeaderNode> rows, int reportSk, SheetData sheetData, Map<String,String> colNameToLiKey, 
				String[] rdmColNames, Map<Integer, String> hierKeysToHierNames, PreparedStatement pstmt) throws SQLException {
			for (SheetHeaderNode row : rows) {
				if (row.isSubtotal())
					continue;
				
				String rdmColName = null;
				if (row.isDimLeaf()) {
					rdmColName = hierKeysToHierNames.get(row.getHierarchyKey());
					colNameToLiKey.put(rdmColName, row.getLiKey());
				}
				
				if (row.getChildren().size() == 0) {
					executeColUpdate(row, sheetData.getColumnHierarchy(), reportSk, sheetData, colNameToLiKey, rdmColNames, hierKeysToHierNames, pstmt);
				} else {
					executeRowUpdate(row.getChildren(), reportSk, sheetData, colNameToLiKey, rdmColNames, hierKeysToHierNames, pstmt);
				}
				
				if (rdmColName != null) {
					colNameToLiKey.remove(hierKeysToHierNames.get(row.getHierarchyKey()));
				}
			}
		}
		
		/**
		 * Walks the column tree for one data row. Dimension-leaf columns set their hierarchy
		 * column, using the subtotal key for subtotal columns. Each childless column adds one
		 * batched insert: the report key, the sheet name, the cell value, the row's contra flag,
		 * and then one value per hierarchy column, replaced by its name when liKeyToName holds the
		 * key, or null when the column has no key.
		 */
		private void executeColUpdate(SheetHeaderNode row, List<SheetHeaderNode> cols, int reportSk, SheetData sheetData, Map<String,String> colNameToLiKey, 
				String[] rdmColNames, Map<Integer, String> hierKeysToHierNames, PreparedStatement pstmt) throws SQLException {

			for (SheetHeaderNode col : cols) {
				String rdmColName = null;
				if (col.isDimLeaf()) {
					rdmColName = hierKeysToHierNames.get(col.getHierarchyKey());
					colNameToLiKey.put(rdmColName, col.isSubtotal() ? col.getSubtotalLiKey() :
							col.getLiKey());
				}
				
				if (col.getChildren().size() == 0) {
					int idx = 1;
					pstmt.setInt(idx++, reportSk);
					pstmt.setString(idx++, sheetData.getSheetName());

					// The row and column nodes index into the sheet's data grid, and the project
					// sheet data resolves that grid entry to a CellValue.
					CellValue value = sheetData.getProjectSheetData().getCellValue(sheetData.getData()
							[row.getCellValueIndex()][col.getCellValueIndex()]);
					String valueStr = value != null && value.getValue() != null ? value.getValue().getValue().trim() : null;
					// A blank value becomes null. Text beginning with = is kept only when it ends
					// with a single quote, dropping the first two characters and the last; for
					// example, ='12.5' gives 12.5. Any other formula becomes null, and other text
					// is stored trimmed.
					if (valueStr != null) {
						if (valueStr.isEmpty()) {
							valueStr = null;
						} else if (valueStr.startsWith("=")) {
							if (valueStr.startsWith("=") && valueStr.endsWith("'")) {
								valueStr = valueStr.substring(2, valueStr.length() - 1);
							} else {
								valueStr = null;
							}
						}
					}
					if (valueStr != null) {
						pstmt.setString(idx++, valueStr);
					} else {
						// A null value is bound with the CLOB type code, matching the clob or text
						// value column.
						pstmt.setNull(idx++, Types.CLOB);
					}
					
					pstmt.setInt(idx++, row.getContra());
					for (String colName : rdmColNames) {
						String liKey = colNameToLiKey.get(colName);
						if (liKey != null) {
							if (liKeyToName.containsKey(liKey)) {
								liKey = liKeyToName.get(liKey);
							}
							pstmt.setString(idx++, liKey);
						} else {
							pstmt.setNull(idx++, Types.VARCHAR);
						}
					}
					pstmt.addBatch();
					
					// Every 1000 rows the batch is sent and the counter reset, which bounds the
					// rows held by the statement.
					if (++batchCount>=1000) {
						pstmt.executeBatch();
						batchCount = 0;
					}
						
				} else {
					executeColUpdate(row, col.getChildren(), reportSk, sheetData, colNameToLiKey, rdmColNames, hierKeysToHierNames, pstmt);
				}
				
				if (rdmColName != null) {
					colNameToLiKey.remove(rdmColName);
				}
				
			}
		}
	}

	/**
	 * Splits the output name, or the template name when the output name is null or empty, at its
	 * last dot into a name and an extension without the dot. With no dot the extension is empty.
	 * For example, summary.v2.xlsx gives summary.v2 and xlsx.
	 */
	private static String[] getReportNameParts(ReportConfig reportConfig) {
		String templateName = reportConfig.getOutputName() != null && (reportConfig.getOutputName().length() > 0) ? reportConfig
				.getOutputName() : reportConfig.getTemplate();
		
		int suffixIdx = templateName.lastIndexOf('.');

		String name = (suffixIdx != -1) ? templateName.substring(0, suffixIdx) : templateName;
		String suffix = (suffixIdx != -1) ? templateName.substring(suffixIdx + 1) : "";

		return new String[] { name, suffix };
	}

	/**
	 * Copies a history's attachment into its project's publish directory, or into a subdirectory
	 * of it when the config's parameters deserialize to an IPublish, and marks that history as the
	 * only published one of its config. It refuses when the config's project is locked or the
	 * config belongs to a project other than projectKey. Directory creation and the copy run under
	 * a named midtier lock, which the finally block releases.
	 */
	@Override
	public ReportHistory publish(int projectKey, int reportHistoryKey) {
		String lockedProjects = ConfigService.configService.getLockedProjects(
				"select project_definition_sk from out_gen_config where out_gen_cfg_sk in (select out_gen_cfg_sk from out_gen_history where history_sk = ?)", reportHistoryKey);
		// getLockedProjects receives a query that resolves the history to its project; a non-empty
		// result means that project is locked.
		if (!lockedProjects.isEmpty()) {
			throw new StressException("services.report.cannot.publish.locked.project.txt");
		}
		
		ReportHistory history = jdbcTemplate.queryForObject("select * from out_gen_history where history_sk = ?",
				new ReportHistoryMapper(), reportHistoryKey);
		ReportConfig reportConfig = ReportConfigService.reportConfigService.getReportConfig(history.getReportConfigKey());

		if (reportConfig.getProjectKey() != projectKey) {
			log.error("Tried to publish a report with a reportHistoryKey: " + reportHistoryKey
					+ " that is not in the project: " + projectKey);
			throw new StressException("rest.report.configuration.not.found.txt");
		}

		// Holding this named lock serializes the directory creation and the copy with any other
		// holder of the same name.
		locker.lock("com.ralnoro.risk.stress.new.attachment.filename");

		try {
			String projectDir = Integer.toString(reportConfig.getProjectKey());
			String publishDir = ServerFileService.getPath(AppSettings.AppDir.publish, null) + File.separator + projectDir;

			if (! ServerFileService.serverFileService.exists(publishDir)) {
				ServerFileService.serverFileService.createDirectory(ServerFileService.getPath(AppSettings.AppDir.publish, null), projectDir);
			}
			
			// build the directory where the file will finally sit by looking up its Set Parameters
			if (! reportConfig.getParms().isEmpty()) {
				// Malformed parameter JSON or a failed subdirectory creation is rethrown as a
				// StressException while the lock is still released by the finally block.
				ObjectMapper objectMapper = new ObjectMapper();
				try {
					BaseParm parm = objectMapper.readValue(reportConfig.getParms(), BaseParm.class);
					if (parm instanceof IPublish) {
						String entityDir = ((IPublish) parm).getPublishSubDir();
						if (! ServerFileService.serverFileService.exists(publishDir + File.separator + entityDir)) {
							ServerFileService.serverFileService.createDirectory(publishDir, entityDir);
						}
						publishDir += File.separator + entityDir;
					}
				} catch (Exception e) {
					throw new StressException(e);
				}
			}
			
			// The first attachment listed for the history is copied under its attachment name. A
			// history without an attachment makes get(0) fail, so only histories whose generation
			// produced an attachment can be published.
			Attachment att = AttachmentService.attachmentService.listAttachments(ObjectType.ReportHistory,
					history.getKey()).get(0);
			ServerFileService.serverFileService.copyServerTierFileToServer(
					ServerFileService.getPath(AppSettings.AppDir.attachments, null) + File.separator + att.getPath(), publishDir + File.separator + att.getName());
		} finally {
			locker.unlock("com.ralnoro.risk.stress.new.attachment.filename");
		}

		// Only one can be published at a time. First clear any existing published.
		jdbcTemplate.update("update out_gen_history set published_flg = 0 where out_gen_cfg_sk = "
				+ reportConfig.getKey());

		// Because every history of the config was cleared just before, this history becomes the
		// only published one.
		jdbcTemplate.update("update out_gen_history set published_flg = 1 where history_sk = " + reportHistoryKey);
		history.setPublishedFlag(true);

		return history;
	}

	/**
	 * Holds the hierarchy name, member name and variable name of one model group output variable;
	 * ModelGroupVarMapper fills it, and Jackson serializes it inside the drill-down selection.
	 */
	static class Mapping {
		private String hierarchy;
		private String level;
		private String variable;
		
		public Mapping(String hierarchy, String level, String variable) {
			this.hierarchy = hierarchy;
			this.level = level;
			this.variable = variable;
		}
		
		public String getHierarchy() {
			return hierarchy;
		}
		
		public void setHierarchy(String hierarchy) {
			this.hierarchy = hierarchy;
		}
		
		public String getLevel() {
			return level;
		}
		
		public void setLevel(String level) {
			this.level = level;
		}
		
		public String getVariable() {
			return variable;
		}
		
		public void setVariable(String variable) {
			this.variable = variable;
		}
	}
	
	/**
	 * Bean that Jackson writes into the sst_selection assumption. The period getters read from the
	 * TimePeriod and format dates as yyyy-MM-dd, while the matching period setters ignore their
	 * argument.
	 */
	static class Selection {
		private Collection<Cell> cells;
		private List<Mapping> mappings;
		private String scenarioName;
		
		private TimePeriod timePeriod;
		
		private SimpleDateFormat dtFormat = new SimpleDateFormat("yyyy-MM-dd");
		
		public Selection(Collection<Cell> cells, List<Mapping> mappings, String scenarioName, TimePeriod timePeriod) {
			this.cells = cells;
			this.mappings = mappings;
			this.scenarioName = scenarioName;
			this.timePeriod = timePeriod;
		}

		public Collection<Cell> getCells() {
			return cells;
		}

		public void setCells(List<Cell> cells) {
			this.cells = cells;
		}

		public List<Mapping> getMappings() {
			return mappings;
		}

		public void setMappings(List<Mapping> mappings) {
			this.mappings = mappings;
		}

		public String getScenarioName() {
			return scenarioName;
		}

		public void setScenarioName(String scenarioName) {
			this.scenarioName = scenarioName;
		}
		
		public String getPeriodType() {
			return timePeriod.getType();
		}

		public void setPeriodType(String periodType) {
		}
		
		public String getPeriodId() {
			return timePeriod.getId();
		}

		public void setPeriodId(String periodId) {
		}
		
		public String getPeriodStartDate() {
			return dtFormat.format(timePeriod.getStartDate());
		}

		public void setPeriodStartDate(String startDate) {
		}
		
		public String getPeriodEndDate() {
			return dtFormat.format(timePeriod.getEndDate());
		}

		public void setPeriodEndDate(String periodEndDate) {
		}
	}
	
	/**
	 * Runs the script registered as drilldown for the cell identified by the first data key, and
	 * streams its output file. The key is split into time, scenario and other line items, and the
	 * others are resolved to Cells and checked against the key. The newest matching numeric data
	 * point value supplies a model group key and a property def key. These, with the sheet
	 * template name and a JSON selection, become overridden parameters of a temporary script run.
	 * Errors reported by the executor become a StressValidationException listing each one, and the
	 * run, the executor and the temp log are cleaned up in the finally block.
	 */
	@Override
	public String getDrilldownReport(int projectKey, int iterationNum, DrilldownRequest drilldown, OutputStream out, String urlBase, HttpServletResponse response) {
		int scriptKey = ScriptService.scriptService.getScriptKey("drilldown", null);
		// A key of 0 means no script named drilldown was found.
		if (scriptKey == 0) {
			throw new StressException("services.report.drilldown.not.defined.txt");
		}

		// Cannot support multiple dataKeys so just get first one.
		String dataKey = drilldown.getDataKeys().get(0);

		// Parse out the liKeys of interest and determine which uniquely identify the dimension level.
		DataKeyBuilder dataKeyBuilder = new DataKeyBuilder();
		dataKeyBuilder.push(dataKey);

		String timePeriodId = dataKeyBuilder.getTimeKey();
		TimePeriod timePeriod = ConfigService.configService.getTimePeriodById(timePeriodId);

		String scenLiKey = dataKeyBuilder.getScenarioKey();
		// Without a scenario key the scenario name stays empty in the selection.
		String scenName = "";
		if (scenLiKey != null) {
			scenName = ScenarioService.scenarioService.getScenario(projectKey, scenLiKey).getName();
		}

		// Remove time and scenario keys as they are already known.
		Collection<String> otherLiKeys = dataKeyBuilder.getKeys();
		// For example, a key holding a time, a scenario and two other line items leaves two keys
		// to resolve.
		for (Iterator<String> it = otherLiKeys.iterator(); it.hasNext();) {
			String liKey = it.next();
			if (liKey.equals(timePeriodId) || (scenLiKey != null && liKey.equals(scenLiKey))) {
				it.remove();
			}
		}

		// The mapper builds Cells for the remaining keys; its query takes the project's resolved
		// last lock date as its argument.
		LikeyLevelMapper mapper = new LikeyLevelMapper(otherLiKeys);
		Project project = ConfigService.configService.getProject(projectKey);
		jdbcTemplate.query(mapper.getSql(project), mapper, project.getResolvedLastLockDate());
		Collection<String> liKeys = dataKeyBuilder.getKeys();

		// Ensure all the otherLiKeys were converted into "Cells" and that each LiKey was specified in the dataKey
		// (e.g. make sure to have the same liKeys contained in the dataKey). Also check that the Cells uniquely 
		// identify the dimension level.
		Collection<Cell> cells = mapper.getCells();
		// Any difference between the number of cells and the number of keys rejects the whole data
		// key.
		if (cells.size() != otherLiKeys.size()) {
			throw new StressException("services.report.cannot.access.datakey.fmt.txt",
					new Object[] { dataKey });
		}

		for (Cell cell : mapper.getCells()) {
			// The deepest level of each cell must carry one of the data key's line items; only the
			// level's key is upper-cased before the comparison.
			Level level = cell.getLevels().get(cell.getLevels().size()-1);
			if (! liKeys.contains(level.liKey.toUpperCase())) {
				throw new StressException("services.report.cannot.access.likey.fmt.txt",
						new Object[] { level.liKey });
			}
		}

		// Lookup the model and propertyDefKey from the data to run the drill down, use the latest data point generate
		// from a model execution or an override.
		final int[] keys = new int[] { -1, -1 };
		// Selects data point values for the key built from the custom, entity and scenario parts,
		// at the requested period and project scope, from iterations up to iterationNum, from the
		// four listed sources and numeric only, newest first.
		String sql = new StringBuilder()
			.append("select dpv.source_key, dpv.property_def_sk from ")
			.append("data_point_value dpv")
			.append(" join project_iteration pi on pi.project_definition_sk = ").append(projectKey)
			.append(" and pi.iteration_sk = dpv.iteration_sk")
			.append(" join project_definition pd on pd.project_definition_sk = pi.project_definition_sk")
			.append(" and pi.iteration_no <= ").append(iterationNum)
			.append(" where dpv.data_point_key = ?")
			.append(" and dpv.source_cd in ('").append(DataPointValue.DataPointSource.modelExecution.getCode()).append("', '").append(DataPointValue.DataPointSource.externalOverride.getCode()).append("', '")
			.append(DataPointValue.DataPointSource.dataLoad.getCode()).append("','").append(DataPointValue.DataPointSource.allocationOverride.getCode()).append("')")
			.append(" and dpv.data_point_value_cd = '").append(DataPointValue.DataPointType.numeric.getCode()).append("'")
			.append(" and dpv.period_id = ?")
			.append(" and dpv.scope_cd = ?")
			.append(" order by dpv.created_dttm desc").toString();
		// keys stays {-1, -1} when no row matches; the callback keeps only the first row, which
		// the ordering makes the newest.
		jdbcTemplate.query(sql, new RowCallbackHandler() {
			@Override
			public void processRow(ResultSet rs) throws SQLException {
				// Only process the first one.
				if (keys[1] == -1) {
					keys[0] = rs.getInt("source_key");
					keys[1] = rs.getInt("property_def_sk");
				}
			}
		}, dataKeyBuilder.generate(Dimension.DimensionType.CUSTOM, Dimension.DimensionType.ENTITY, Dimension.DimensionType.SCENARIO),
				dataKeyBuilder.getTimeKey(), DataPointValue.DataPointScope.project.getCode());

		// The model group might not exist for this hierarchy member. Use an empty one in that case.
		List<Mapping> mappings; 
		// The chosen value's source key is used as the model group key; a value of 0 or less,
		// including the -1 default, gives an empty mapping list.
		if (keys[0] > 0) {
			ModelGroupVarMapper mgvMapper = new ModelGroupVarMapper();
			mappings = jdbcTemplate.query(mgvMapper.getSql(keys[0]), mgvMapper);
		} else {
			mappings = new ArrayList<Mapping>(); 
		}

		// Lookup the sheet name of the template so drill down knows what page of template to drill into.
		sql = "select sheet_template_nm from sheet_template st join sheet_definition sd on sd.sheet_template_sk = st.sheet_template_sk where sd.sheet_definition_sk = "
				+ drilldown.getSheetKey();
		// queryForObject expects exactly one template row for the sheet key and throws otherwise.
		String sheetName = jdbcTemplate.queryForObject(sql, String.class);

		final String SST_SHEET = "sst_sheet";
		final String SST_PROPERTY_ID = "sst_property_id";
		final String SST_SELECTION = "sst_selection";

		List<ModelGroup.BusinessAssumption> busAssumps = new ArrayList<ModelGroup.BusinessAssumption>();
		// The sheet name and the selection are always passed; the property id is added only when a
		// positive one was found.
		busAssumps.add(new ModelGroup.BusinessAssumption(SST_SHEET, sheetName, true));

		try {
			busAssumps.add(new ModelGroup.BusinessAssumption(SST_SELECTION, new ObjectMapper().writeValueAsString(
					new Selection(mapper.getCells(), mappings, scenName, timePeriod)), true));
		} catch (Exception e) {
			throw new StressException(e);
		}

		if (keys[1] > 0) {
			busAssumps.add(new ModelGroup.BusinessAssumption(SST_PROPERTY_ID, Integer.toString(keys[1]), true));
		}

		SASCodeExecutorCapture exec;
		try {
			String usedBy = "Running drillDownReport";
			// The capture executor is created before the run so that its errors and output can be
			// inspected after the run returns; it is cleaned up in the finally block.
			exec = new SASCodeExecutorCapture(usedBy);
		} catch (Exception e) {
			throw new StressException(e);
		}

		ScriptRun scriptServiceRun = null;
		File sasLog = null;

		try {
			CreateScriptRunRequest createScriptRunRequest = new CreateScriptRunRequest();
			createScriptRunRequest.setName("drilldown");
			createScriptRunRequest.setOverriddenParameters(busAssumps);
			createScriptRunRequest.setProjectId(projectKey);
			createScriptRunRequest.setScriptId(scriptKey);

			// The run is created first to obtain an id, then executed with the same overridden
			// parameters and the executor; a non-zero id marks a run to delete in the finally
			// block.
			scriptServiceRun = ScriptService.scriptService.createScriptRun(createScriptRunRequest);

			RunScriptRequest runRequest = new RunScriptRequest();
			runRequest.setOverriddenParameters(busAssumps);
			runRequest.setScriptRunId(scriptServiceRun.getId());
			runRequest.setExec(exec);
			runRequest.setUrlBase(urlBase);

			scriptServiceRun = ScriptService.scriptService.run(runRequest);

			try {
				// Get runtime log if any.
				sasLog = ScriptService.scriptService.getTempSasLogFile(scriptServiceRun.getRunKey(), null);

				// The whole log is read as text only when debug logging is enabled.
				if (log.isDebugEnabled()) {
					log.debug(Utils.readTextFile(sasLog));
				}

				if (exec.hasErrors()) {
					List<I18NMessage> errors = new MessageLoggingArrayList<I18NMessage>();
					List<String> errorStrs = exec.getErrorsList();
					for (String error : errorStrs) {
						errors.add(new I18NMessage("services.system.text.fmt.txt", new Object[] { error }));
					}
					throw new StressValidationException("services.report.drilldown.output.errors.fmt.txt",
							new Object[] { errorStrs.size() }, errors);
				}

				// parseFilePath locates the output from the executor and the log, and null means
				// the script produced none. The second element is URL-encoded into the
				// Content-disposition header, and processOutputFile receives the executor, the
				// path and the stream, its return value becoming this method's result.
				response.setContentType("application/octet-stream");
				String[] filePath = SasGenerator.parseFilePath(exec, sasLog);
				if (filePath == null) {
					throw new StressException("services.report.drilldown.no.output.txt");
				}

				response.setHeader("Content-disposition",
						"inline;filename=\"" + Utils.encodeUrlDownloadFileName(filePath[1]) + "\"");
				return SasGenerator.processOutputFile(exec, filePath, out);

			} catch (IOException e) {
				throw new StressException(e);
			}
		} finally {
			// Cleanup runs in order: the executor, then the script run record, then the temp log.
			// A failed log delete is only logged at info level.
			exec.cleanup();
			if (scriptServiceRun != null && scriptServiceRun.getId() != 0) {
				ScriptService.scriptService.deleteScriptRun(scriptServiceRun.getId());
			}

			if (sasLog != null) {
				try {
					sasLog.delete();
				} catch (Exception e) {
					log.info("failed to cleanup deletion of temp sas log file " + sasLog.getAbsolutePath(), e);
				}
			}
		}
	}

	/**
	 * Reads the hierarchy, member and variable names of one model group's output variables,
	 * joining hierarchy_definition for the hierarchy name; the group key is placed into the SQL as
	 * an int.
	 */
	private static class ModelGroupVarMapper implements RowMapper<Mapping> {
		public String getSql(int modelGroupKey) {
			return "select hierarchy_nm, member_nm, variable_nm"
					+ " from model_group_load_output_var mglov join hierarchy_definition hd on hd.hierarchy_definition_sk = mglov.hierarchy_definition_sk"
					+ " where model_group_definition_sk = " + modelGroupKey;
		}

		@Override
		public Mapping mapRow(ResultSet rs, int row) throws SQLException {
			return new Mapping(rs.getString("hierarchy_nm"), rs.getString("member_nm"), rs
					.getString("variable_nm"));
		}
	}

}
