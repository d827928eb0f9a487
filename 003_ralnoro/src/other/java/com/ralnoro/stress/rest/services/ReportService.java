/*
 * Builds report output for stress-test projects and publishes or drills into it. getExcel renders
 * a SheetDataCache into a POI workbook and tags it with custom properties, using this service as
 * the sheet-name listener. generateReport creates generator and data classes by reflection, and
 * recurses into a dependent config when the data comes from another report. generateReports writes
 * one history row per config and starts a background worker that writes the file, attaches it,
 * sets workgroups and records the final status; when exporting, the worker also copies cell values
 * into a table in a second data source. publish copies a history's attachment into a publish
 * directory under a midtier lock, and getDrilldownReport turns a data key into parameters for the
 * "drilldown" script and streams its output file.
 */
package com.ralnoro.stress.rest.services;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.ralnoro.risk.common.MidtierLocker;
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
import com.ralnoro.stress.config.bean.HierarchyCategory;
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
import com.ralnoro.stress.jdbc.LandingAreaUtil;
import com.ralnoro.stress.jdbc.mapper.LikeyLevelMapper;
import com.ralnoro.stress.jdbc.mapper.ReportHistoryMapper;
import com.ralnoro.stress.nls.I18NMessage;
import com.ralnoro.stress.nls.I18NResolver;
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
import com.ralnoro.stress.util.AppSettings;
import com.ralnoro.stress.util.BeanGetter;
import com.ralnoro.stress.util.DataKeyBuilder;
import com.ralnoro.stress.util.MessageLoggingArrayList;
import com.ralnoro.stress.util.SASCodeExecutorCapture;
import com.ralnoro.stress.util.Utils;
import com.ralnoro.svcs.identity.client.IdentityInformationService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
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
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implements SheetNameListener so that the SheetIterator created in getExcel can call back into
 * newSheetNameAdded while the workbook is rendered.
 */
public class ReportService extends BaseService implements
		IReportService, SheetIterator.SheetNameListener {
	private static final Log log = LogFactory.getLog(ReportService.class);

	/**
	 * Both templates wrap the data source given to the constructor; the named-parameter one is
	 * used only for the history insert, which needs generated keys.
	 */
	private JdbcTemplate jdbcTemplate;
	private NamedParameterJdbcTemplate namedParameterJdbcTemplate;
	private ISheetService sheetService;
	private IAttachmentService attachmentService;
	private IReportConfigService reportConfigService;
	private IAccessControlService accessControlService;
	/**
	 * Holds the custom properties of the workbook getExcel is currently building; it is assigned
	 * at the start of getExcel and then written by newSheetNameAdded during rendering.
	 */
	POIXMLProperties.CustomProperties custProp;
	private IdentityInformationService idInfoService;
	private IServerFileService serverFileService;
    /**
     * Used only by publish, with the key "stress.new.attachment.filename", around the creation of
     * the publish directory and the file copy.
     */
    private MidtierLocker locker;
	
	/**
	 * The data source itself is not kept; only the two templates built on it are stored, and the
	 * other collaborators are stored as given.
	 */
	@Autowired
	public ReportService(AtomikosNonXADataSourceBean dataSource, IAttachmentService attachmentService,
			IReportConfigService reportConfigService, IAccessControlService accessControlService,
			ISheetService sheetService,
			IdentityInformationService idInfoService, IServerFileService serverFileService, MidtierLocker locker) {
		
		jdbcTemplate = new JdbcTemplate(dataSource);
		namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
		this.sheetService = sheetService;
		this.reportConfigService = reportConfigService;
		this.idInfoService = idInfoService;
		this.attachmentService = attachmentService;
		this.accessControlService = accessControlService;
		this.serverFileService = serverFileService;
		this.locker = locker;
	}
	
	@Override
	public synchronized XSSFWorkbook getExcel(SheetDataCache cache, OutputStream out) {
		XSSFWorkbook excelWorkbook = new XSSFWorkbook();

		POIXMLProperties props = excelWorkbook.getProperties();
		// custProp is an instance field that newSheetNameAdded also writes into, so getExcel
		// calls on this service are serialized.
		custProp = props.getCustomProperties();

		// The iterator receives this service as its listener, and rendering below fires
		// newSheetNameAdded, so custProp must already be assigned, as it is just above.
		SheetIterator sheetIterator = new SheetIterator(this, cache);
		
		// Add other custom properties
		custProp.addProperty("Project", cache.getProject().getProjectKey());
		custProp.addProperty("Iteration", cache.getProject().getCurrentIterationNum());

		// Add selected members in the header
		for (SheetFilter filter : cache.getFilters()) {
			// Adds one property per filter, named after its hierarchy key; for example, a filter
			// with hierarchy key 7 adds the property "Filter_7" holding that filter's line-item
			// key.
			custProp.addProperty("Filter_" + filter.getHierarchyKey(), filter.getLiKey());
		}
		
		// Returns the same properties object as above; the core properties take the creator from
		// the session user and the title from the project name.
		POIXMLProperties xmlProps = excelWorkbook.getProperties();
		POIXMLProperties.CoreProperties coreProps = xmlProps.getCoreProperties();

		// Requires a RiskSession bound to the calling thread; the background worker installs one
		// before it calls into generateReport.
		coreProps.setCreator(RiskSessionHolder.getSession().getUser().getDisplayName());
		coreProps.setTitle(cache.getProject().getProjectName());

		Renderer renderer = new DynamicExcelRenderer(sheetIterator, excelWorkbook);
		renderer.render(sheetIterator);
		
		// With a null stream the workbook is only built and returned. Write failures are wrapped
		// in StressException, and the stream is flushed but not closed, so the caller keeps
		// ownership of it.
		if (out != null) {
			try {
				excelWorkbook.write(out);
				out.flush();
			} catch (Exception e) {
				throw new StressException(e);
			}
		}
		
		return excelWorkbook;
	}
	
	//Listening for sheet names
	@Override
	public void newSheetNameAdded(String sheetName, String excelSheetName) {
		custProp.addProperty("Sheet:" + excelSheetName, sheetName);
	}

	/**
	 * Given a report configuration bean, generate the report
	 * @param outgenConfig the configuration/template info
	 * @param out the stream to write to (may be null)
	 * @return the output generator object used to generate the report
	 */
	@Override
	@Transactional
	public OutputGenerator generateReport(ReportConfig outgenConfig, OutputStream out) {
		OutputGenerator outgen = null;
		try {
			// A dependent config is generated through the recursive call below with a null stream,
			// so it skips this step and reuses the filters the outer call has already completed on
			// the shared cache.
			if (out != null) { // If we're actually going to output the report, then complete all of the filters.
				// Complete the filters so that we can do drilldowns
				List<SheetFilter> filters = sheetService.completeFilters(
						outgenConfig.getProjectKey(), true,
						outgenConfig.getDataCache().getFilters(), null);
				outgenConfig.getDataCache().setFilters(filters);
			}
			
			// The identity service is attached before the generator is initialized, so initialize
			// can already use it.
			outgenConfig.setIIS(idInfoService);

			String generatorName = outgenConfig.getGeneratorName();
			// The class named in the config needs a public no-argument constructor and must
			// implement OutputGenerator; a missing class or a wrong type ends up wrapped in
			// StressException by the catch below.
			Class<?> clazz = Class.forName(generatorName);
			outgen = (OutputGenerator)clazz.newInstance();
			outgen.initialize(outgenConfig);

			IOutputGeneratorData outgenData;
			// A dependent key of 0 means the data is built directly from the class named by
			// getDataName.
			if (outgenConfig.getDependentConfigKey() == 0) {
				// if the report doesn't depend on another report config to generate the data, just create a new data instance
				String dataName = outgenConfig.getDataName();
				clazz = Class.forName(dataName);
				outgenData = (IOutputGeneratorData)clazz.newInstance();
			} else {
				// If the report depends on another report config to generate the data, than call out to the other report config
				ReportConfig dependentConfig = reportConfigService.getReportConfig(outgenConfig.getDependentConfigKey());
				// The dependent config shares the outer project and data cache and is generated
				// without output; the outer config's data name then picks which data object to
				// take from that generator.
				dependentConfig.setProject(outgenConfig.getProject());
				dependentConfig.setDataCache(outgenConfig.getDataCache());
				OutputGenerator dependentOutgen = generateReport(dependentConfig, null);
				outgenData = dependentOutgen.getData(outgenConfig.getDataName());
			}
			
			// The data object is initialized with the outer config even when it came from the
			// dependent generator.
			outgenData.initialize(outgenConfig);
			outgen.generate(outgenData, out);
      // return the generator so the caller can do what they want with it
			return outgen;
		} catch (Exception e) {
			// Every exception, including a StressException thrown inside, is wrapped again here.
			throw new StressException(e);
		}
	}
	
	/**
	 * Generates multiple reports asynchronously.
	 * 
	 * @param project the project the reports belong to
	 * @param reportConfigs list of report configuration to generate
	 * @param filters sheet filters applied to the report data
	 * @param comment user comment
	 * @param exportToRDM if true, export the report to RDM as well
	 * @return a list of configurations used to generate the reports
	 */
	@Override
	public List<ReportConfig> generateReports(Project project,
			List<ReportConfig> reportConfigs, List<SheetFilter> filters,
			String comment, boolean exportToRDM) {
		
		// Export is limited to one config, so the exportable and admin checks in the loop run
		// before any worker thread starts.
		if (reportConfigs.size() > 1 && exportToRDM) {
			throw new StressException("services.report.export.rdm.one.only.txt");
		}
		for (ReportConfig rc : reportConfigs) {
			if (exportToRDM) {
				if (!rc.isExportable()) {
					throw new StressException("services.report.not.exportable.fmt.txt", new Object[] {rc.getReportName()});
				} else if (!accessControlService.hasCapability("StressTestingAdmin")) {
					throw new StressException("services.must.be.admin.txt");
				}
			}
			// rdm_exported_flg is not part of the insert below; the worker sets it to 1 only after
			// the export succeeds.
			final ReportHistory reportHistory = new ReportHistory();

			reportHistory.setReportConfigKey(rc.getKey());
			reportHistory.setUserName(RiskSessionHolder.getSession().getUser().getName());
			reportHistory.setIterationNum(project.getCurrentIterationNum());
			reportHistory.setReportStatus(JobStatus.Executing);
			reportHistory.setCreatedDTTM(new Date());
			reportHistory.setComment(comment);
			reportHistory.setExportedToRDMFlag(exportToRDM);
			
			String sql = "insert into out_gen_history (out_gen_cfg_sk, user_id, comment_txt, created_dttm, iteration_no, report_status_cd) " +
					"values (:reportConfigKey, :userName, :comment, :createdDTTM, :iterationNum, :reportStatusCode)";
	
			SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(reportHistory);
			KeyHolder keyHolder = new GeneratedKeyHolder();
	
			// Asks the driver for the generated history_sk column, which is then read by name from
			// the key map.
			namedParameterJdbcTemplate.update(sql, fileParameters, keyHolder, new String[] {"history_sk"});
			
			reportHistory.setKey(((Number)keyHolder.getKeys().get("history_sk")).intValue());
			// The worker treats getHistory().get(0) as the entry to update, so it relies on this
			// history being first in the config's list.
			rc.addHistory(reportHistory);
			// The runnable is built on the request thread, so it captures the requesting user's
			// session and authentication here.
			ReportGenerationRunnable run = new ReportGenerationRunnable(project, rc, filters, exportToRDM, jdbcTemplate, 
					this, attachmentService, sheetService, accessControlService);

			// Starts one plain thread per config. The method returns at once, and the returned
			// histories still show Executing until each worker updates its row.
			new Thread(run).start(); // Start thread to generate report in background.
		}
		// Return the updated report configs to the web browser.
		return reportConfigs;
	}

	/*
	 * Generates report in a separate thread. The generation status is recorded in out_gen_history.
	 */
	private static class ReportGenerationRunnable implements Runnable {
		/**
		 * The session and authentication are read on the request thread in the constructor and
		 * installed on the worker thread in run, because a new Thread does not inherit them from
		 * the thread-bound holders.
		 */
		private final RiskSession session;
		private final Authentication auth;
		private final Project project;
		private final ReportConfig reportConfig;
		private final List<SheetFilter> filters;
		private final JdbcTemplate jdbcTemplate;
		private final IReportService reportService;
		private final IAttachmentService attachmentService;
		private final ISheetService sheetService;
		private final IAccessControlService accessControlService;
		private boolean exportToRDM;
		/**
		 * Filled only when exporting; executeColUpdate uses it to replace line-item keys with
		 * scenario names or period ids.
		 */
		private Map<String, String> liKeyToName;
		/**
		 * Counts rows added to the batch since the last executeBatch; it is shared across the
		 * recursive executeColUpdate calls.
		 */
		private int batchCount;
	
		public ReportGenerationRunnable(Project project, ReportConfig reportConfig, List<SheetFilter> filters, boolean exportToRDM,
				JdbcTemplate jdbcTemplate, IReportService reportService, IAttachmentService attachmentService,
				ISheetService sheetService, IAccessControlService accessControlService) {
			
			this.session = RiskSessionHolder.getSession();
			this.auth = SecurityContextHolder.getContext().getAuthentication();
			this.project = project;
			this.reportConfig = reportConfig;
			this.filters = filters;
			this.jdbcTemplate = jdbcTemplate;
			this.reportService = reportService;
			this.attachmentService = attachmentService;
			this.accessControlService = accessControlService;
			this.sheetService = sheetService;
			this.exportToRDM = exportToRDM;
		}

		@Override
		public void run() {
			log.debug("BEGIN run() for ReportGenerationRunnable()");
			// The status starts as Success and is switched to Error by either catch; the outer
			// finally writes whatever value it ends with.
			JobStatus reportStatus = JobStatus.Success;
			ReportHistory reportHistory = reportConfig.getHistory().get(0);
			SheetDataCache cache;
			RiskSessionHolder.setSession(session);
			// Registers this job with the session; the outer finally removes it, including after
			// the early return.
			session.addHeadlessWork(this);
			SecurityContextHolder.getContext().setAuthentication(auth);
	
			try {
				try {
					// The cache uses the project's current iteration and the filters from the
					// request.
					cache = new SheetDataCache(sheetService, project, project.getCurrentIterationKey(), filters);
					
					if (exportToRDM) {
						liKeyToName = new HashMap<String, String>();
						// Union of scenario names with their versions and of time-hierarchy line
						// items from the project's sheets; time rows use period_id as the name and
						// null as the version.
						String sql = new StringBuilder()
							.append("select li_key, scenario_nm, scenario_version_txt from scenario_definition where project_definition_sk = ").append(project.getProjectKey())
							.append(" union all")
							.append(" select distinct hli.li_key, hli.period_id, null as scenario_version_txt")
							.append(" from sheet_definition sd")
							.append(" join sheet_template_axis sta on sta.sheet_template_sk = sd.sheet_template_sk")
							.append(" join hierarchy_line_item hli on hli.hierarchy_definition_sk = sta.hierarchy_definition_sk and hli.level_no >= sta.start_level_no and hli.level_no <= sta.end_level_no")
							.append(" join hierarchy_definition hd on hd.hierarchy_definition_sk = hli.hierarchy_definition_sk")
							.append(" join category_definition hc on hc.category_definition_sk = hd.category_definition_sk")
							.append(" and hc.category_cd = ").append(HierarchyCategory.HierarchyCategoryCode.TIME.getCode())
							.append(" where sd.project_definition_sk = ").append(project.getProjectKey()).toString();
						
						jdbcTemplate.query(sql, new RowCallbackHandler() {
							@Override
							public void processRow(ResultSet rs) throws SQLException {
								String liKey = rs.getString(1);
								String scenName = rs.getString(2);
								String scenVersion = rs.getString(3);
								// wasNull refers to the last column read, the version, so a
								// scenario "Base" with version "2" becomes "Base - 2", while time
								// rows keep their period id.
								if (!rs.wasNull()) {
									scenName = scenName + " - " + scenVersion;
								}
								liKeyToName.put(liKey, scenName);
							}
						});
						
						// The export runs before the report file is built, so any failure here
						// marks Error and skips file generation entirely.
						exportToRDM(reportConfig.getReportName(), project, reportConfig.getHistory().get(0).getComment(), cache);
						Set<Integer> historyKeys = new HashSet<Integer>();
						historyKeys.add(reportHistory.getKey());
						jdbcTemplate.update("update out_gen_history set rdm_exported_flg = 1 where " + Utils.toLists("history_sk", historyKeys));
					}
				} catch (Exception e) {
					reportStatus = JobStatus.Error;

					// Sets the Error status right away; the outer finally then writes the status
					// again, together with the attachment key.
					jdbcTemplate.update("UPDATE out_gen_history SET report_status_cd = ? where history_sk = ?", 
							new Object[] {JobStatus.Error.getCode(), reportHistory.getKey()});
					
					addErrorMessages(e, reportHistory.getKey());
					
					// Returning inside the outer try still runs its finally block.
					return;
				}

				try {
					reportConfig.setProject(project);
					reportConfig.setDataCache(cache);

					// File.createTempFile rejects prefixes shorter than three characters; for
					// example, an output name "ab.xlsx" gives the prefix "abx" and the suffix
					// "xlsx".
					String[] filenameParts = getReportNameParts(reportConfig);
					while (filenameParts[0].length() < 3) { // Temp file must be at least 3 characters long
						filenameParts[0] = filenameParts[0] + "x";
					}
					File tempFile = File.createTempFile(filenameParts[0], filenameParts[1]);
					
					try {
						OutputStream os = new FileOutputStream(tempFile);
						
						// The stream is non-null, so generateReport completes the filters before
						// it renders.
						reportService.generateReport(reportConfig, os);
						
						os.close();
						
						// The output name overrides the report name plus template suffix when it
						// is set and non-empty.
						String reportName = (reportConfig.getOutputName() != null && !reportConfig.getOutputName().isEmpty()) ? reportConfig.getOutputName() : reportConfig.getReportName() + "." + filenameParts[1];
	
						// The attachment is linked to this history row; its id is kept so the
						// finally block can store it in attachment_definition_sk.
						Attachment att = attachmentService.createAttachment(project, ObjectType.ReportHistory, reportHistory.getKey(), 
								reportName, I18NResolver.getText("services.report.config.attach.desc.fmt.txt", reportConfig.getName()), tempFile);
	
						reportHistory.setAttachmentKey(att.getId());
					} finally {
						try {
							tempFile.delete();
						} catch (Exception e) {
							// Ignore failure to delete the temp file.
						}
					}

					// If the report was restricted to certain line items, set the workgroup permissions so that only users who have read access
					// to at least one of the line items can view it.
					if (!reportConfig.getUsedLiKeys().isEmpty()) {
						// Finds the workgroups that have READ permission on any used line item,
						// limited to hierarchies that lie on the axes of this project's sheet
						// templates.
						String sql = new StringBuilder()
								.append("select distinct workgroup_nm from workgroup_membership wm join hierarchy_line_item hli on hli.hierarchy_line_item_sk = wm.object_sk ")
								.append(" and wm.object_type = '").append(ObjectType.HierarchyLineItem.getCode()).append("'")
								.append(" and wm.permission_cd = '").append(AccessPermission.READ.getCode()).append("'")
								.append(" and ").append(Utils.toLists("hli.li_key", reportConfig.getUsedLiKeys(), Utils.VM.Quote))
								.append(" join sheet_template_axis sta on sta.hierarchy_definition_sk = hli.hierarchy_definition_sk")
								.append(" join sheet_definition sd on sd.project_definition_sk = ").append(project.getProjectKey())
								.append(" and sd.sheet_template_sk = sta.sheet_template_sk").toString();
					
						List<String> workgroups = jdbcTemplate.queryForList(sql, String.class);
						if (!workgroups.isEmpty()) {
							Collection<String> userWorkgroups = accessControlService.getUserWorkgroups();
							// Drops every group the running user is not a member of, so only the
							// user's own groups are assigned to the history.
							for (Iterator<String> it = workgroups.iterator(); it.hasNext();) {
								String wg = it.next();
								if (!userWorkgroups.contains(wg)) {
									it.remove();
								}
							}
							accessControlService.setWorkgroupNames(ObjectType.ReportHistory, reportHistory.getKey(), workgroups.toArray(new String[workgroups.size()]));
						}
					}
				} catch (Exception e) {
					reportStatus = JobStatus.Error;
					addErrorMessages(e, reportHistory.getKey());
				}
			} finally {
				// Writes the final status and the attachment key; when no attachment was created,
				// the key held on the history is written unchanged.
				jdbcTemplate.update("UPDATE out_gen_history SET report_status_cd = ?, attachment_definition_sk = ? where history_sk = ?", 
						new Object[] {reportStatus.getCode(), Integer.valueOf(reportHistory.getAttachmentKey()), Integer.valueOf(reportHistory.getKey())});
				log.debug("END run() for ReportGenerationRunnable()");
				session.removeHeadlessWork(this);
			}
		}
		/**
		 * Walks the cause chain and inserts one object_message row per distinct non-empty message,
		 * all with one timestamp. If no throwable has a message, it writes a single row built from
		 * the toString of each link. For example, a chain "load failed" → "load failed" → (no
		 * message) writes one row.
		 */
		private void addErrorMessages(Exception e, int historyKey) {
			boolean msgFound = false;
			Set<String> msgs = new HashSet<String>();
			Timestamp dttm = new Timestamp(System.currentTimeMillis());
			for (Throwable t = e; t != null; t = t.getCause()) {
				if (t.getMessage() != null && !t.getMessage().isEmpty() && !msgs.contains(t.getMessage())) {
					String msg = t.getLocalizedMessage();
					// Messages are cut to their first 4000 characters before insert.
					String dbMsg = msg.length() > 4000 ? msg.substring(0, 4000) : msg; 
					jdbcTemplate.update("insert into object_message (object_sk, object_cd, message_txt, created_dttm) values (? ,? , ?, ?)",
						new Object[] {historyKey, ObjectType.ReportHistory.getCode(), dbMsg, dttm});
					log.error(t.getMessage());
					msgFound = true;
					msgs.add(msg);
				}
			}
			if (!msgFound) {
				String msg = "Internal error rendering report : " + e.toString();
				for (Throwable t = e.getCause(); t != null; t = t.getCause()) {
					msg += "\nCaused by: " + t.toString();
				}
				jdbcTemplate.update("insert into object_message (object_sk, object_cd, message_txt, created_dttm) values (? ,? , ?, ?)",
						new Object[] {historyKey, ObjectType.ReportHistory.getCode(), msg, dttm});
				log.error(msg);
			}
		}
		/**
		 * Follows a single path down the header tree from the first top-level node and adds each
		 * node's hierarchy key. At each node it takes the first child unless that child is a
		 * subtotal, and then the second child; it stops at a leaf, or at a node whose only child
		 * is a subtotal. For example, a root with children [subtotal, A] continues at A.
		 */
		private void collectHierarchyKeys(List<SheetHeaderNode> nodes, Set<Integer> hierKeys) {
			SheetHeaderNode node = !nodes.isEmpty() ? nodes.get(0) : null;
			while (node != null) {
				hierKeys.add(node.getHierarchyKey());
				if (node.getChildren().size() > 0 &&
						!node.getChildren().get(0).isSubtotal()) {
					node = node.getChildren().get(0);
				} else if (node.getChildren().size() > 1) {
					node = node.getChildren().get(1);
				} else {
					return;
				} 
			}
		}
		private void exportToRDM(String reportName, Project project, String comment, SheetDataCache cache) throws Exception {
			// The export target is a separate data source looked up by bean name, while the
			// hierarchy names below are read through the main jdbcTemplate.
			AtomikosNonXADataSourceBean rdmDS = (AtomikosNonXADataSourceBean)BeanGetter.getBean("stressRDMDataSource");
			Connection connection = DataSourceUtils.getConnection(rdmDS);  
			PreparedStatement pstmt = null;
			Statement stmt = null;
			// Everything up to the batch is inside this try, so the statements and the connection
			// are released even on the early return when no hierarchies are found.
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
				return; // No dimension members to store in RDM!
			}
			// Figure out mapping of hierarchyKeys to the names of the columns in the report table
			final Map<Integer, String> hierKeysToHierNames = new HashMap<Integer, String>();
			String sql = "select hierarchy_definition_sk, hierarchy_nm from hierarchy_definition where " + Utils.toLists("hierarchy_definition_sk", hierKeys);

			jdbcTemplate.query(sql,  new RowCallbackHandler() {
				@Override
				public void processRow(ResultSet rs) throws SQLException {
					int hierKey = rs.getInt(1);
					// For example, "Legal Entity" becomes "Legal_Entity", "9 Line" becomes
					// "x9_Line", and "Cost-Center" fails the pattern and becomes the quoted
					// identifier "\"Cost-Center\"".
					String hierName = rs.getString(2).replace(" ", "_");
					if (!StringUtils.isAlpha(hierName.substring(0, 1))) {
						hierName = "x" + hierName; // Prepend x as first character must be alpha
					}
					// Other characters outside letters, digits, underscore and dot (made an
					// underscore below) are kept in a quoted identifier, embedded quotes doubled.
					if (!hierName.matches("[a-zA-Z0-9_.]*")) {
						hierName = "\"" + hierName.replace("\"", "\"\"") + "\"";
					}
					hierKeysToHierNames.put(hierKey, hierName);
				}				
			});
			
			stmt = connection.createStatement();
			
		    // convert to proper identifier
			reportName = reportName.trim().replace(" ", "_");
			
			Pattern r = Pattern.compile("[^a-zA-Z0-9_]");
			Matcher m = r.matcher(reportName);
			if (m.find()) {
				reportName = "\"" + reportName.replace("\"", "\"\"") + "\""; // create an escaped report name.
			}

			if (NumberUtils.isNumber(reportName.substring(0, 1))) {
				reportName = "x" + reportName;
			}

			// One sequence value identifies this export; it is stored in the definition row and in
			// every data row.
			int reportSk = JdbcUtil.getNextVal(rdmDS, "report_definition_sk_seq");

			pstmt = connection.prepareStatement("insert into report_definition (report_definition_sk, app_nm, table_nm, created_dttm,"
					+ " user_id, comment_txt, iteration_num, project_nm, as_of_dt)" + " values (?,?,?,?,?,?,?,?,?)");

			pstmt.setInt(1, reportSk);
			pstmt.setString(2, "Risk and Finance Workbench");
			pstmt.setString(3, reportName);
			pstmt.setTimestamp(4, new java.sql.Timestamp(new Date().getTime()));
			pstmt.setString(5, RiskSessionHolder.getSession().getUser().getName());
			pstmt.setString(6, comment);
			pstmt.setInt(7, project.getCurrentIterationNum());
			pstmt.setString(8, project.getProjectName());
			pstmt.setDate(9, new java.sql.Date(project.getAsOfDate().getTime()));

			pstmt.executeUpdate();

			StringBuilder sb = new StringBuilder();
			
			try {
				// Drops any table with the same name, so exporting a report name again replaces
				// the rows from the earlier export; the error for a missing table is ignored.
				stmt.executeUpdate("drop table " + reportName);
			} catch (Exception e) { } // Eat exception if table doesn't exist

			sb.append("create table " + reportName + " (");
			sb.append(" report_definition_sk integer,");
			sb.append(" sheet_nm varchar(64),");
			// The value column is a CLOB on Oracle and text otherwise, matching the CLOB null type
			// used when binding values.
			sb.append(" value " + (JdbcUtil.isOracle(rdmDS) ? "clob" : "text") + ",");
			sb.append(" contra_flg integer,");

			// This array fixes the column order used in the create statement, in the insert column
			// list and in the parameter binding loop of executeColUpdate, which keeps all three
			// aligned.
			String[] rdmColNames = hierKeysToHierNames.values().toArray(new String[hierKeysToHierNames.size()]);
			// Dots become underscores only in the SQL text; rdmColNames and the map keys keep the
			// original names, and all lookups use those.
			String colNames = Utils.toLists(rdmColNames).replace(".", "_");

			// For example, "Entity,Scenario" becomes "Entity varchar(128),Scenario varchar(128)":
			// each separator gets the type, and the last column gets it appended.
			sb.append(colNames.replace(",", " varchar(128)," ) + " varchar(128)");

			sb.append(")");

			stmt.executeUpdate(sb.toString());

			sb = new StringBuilder();
			sb.append("insert into ");
			sb.append(reportName);
			sb.append(" (report_definition_sk, sheet_nm, value, contra_flg, ");
			sb.append(colNames);
			sb.append(") values (");
			
			// Writes four fixed placeholders plus one per hierarchy column, separated by commas;
			// with two hierarchy columns that is six "?".
			for (int i = -4; i < rdmColNames.length; i++) {
				sb.append("?"); 
				if (i < rdmColNames.length -1) {
					sb.append(",");
				}
			}
			
			sb.append(")");
			pstmt.close();
			pstmt = connection.prepareStatement(sb.toString());
			// Holds the current member for each column. It starts with the filter members and is
			// overwritten and cleared as the recursion enters and leaves header nodes.
			Map<String, String> colNameToLiKey = new HashMap<String, String>();
			
			for (SheetFilter filter : cache.getFilters()) {
				colNameToLiKey.put(hierKeysToHierNames.get(filter.getHierarchyKey()), filter.getLiKey());
			}
			
			// Rows are flushed every 1000 inside executeColUpdate, and the remainder is flushed
			// after this loop.
			batchCount = 0;
			for (Sheet sheet : cache.listSheets()) {
				SheetData sheetData = cache.getSheetData(sheet);

				executeRowUpdate(sheetData.getRowHierarchy(), reportSk, sheetData, colNameToLiKey, rdmColNames, hierKeysToHierNames, pstmt);
			}

			pstmt.executeBatch();
			} finally {
				JdbcUtils.closeStatement(pstmt);
				JdbcUtils.closeStatement(stmt);
				DataSourceUtils.releaseConnection(connection, rdmDS);
			}
		}
		
		/**
		 * Goes depth-first through the row headers and skips subtotal rows along with their
		 * subtrees. A dimension-leaf row sets its hierarchy's column to its own line-item key for
		 * its subtree. Each leaf row hands off to executeColUpdate, which writes one table row per
		 * leaf column.
		 */
		private void executeRowUpdate(List<SheetHeaderNode> rows, int reportSk, SheetData sheetData, 
				Map<String, String> colNameToLiKey,
				String[] rdmColNames, Map<Integer, String> hierKeysToHierNames, PreparedStatement pstmt)
			throws SQLException {
			
			for (SheetHeaderNode row : rows) {
				if (!row.isSubtotal()) {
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
					
					// Clears the column after the subtree so sibling rows do not inherit this
					// row's member.
					if (rdmColName != null) {
						colNameToLiKey.remove(hierKeysToHierNames.get(row.getHierarchyKey()));
					}
				}
			}
		}
		/**
		 * Mirrors executeRowUpdate over the columns, but subtotal columns are included and use
		 * their subtotal line-item key. For each leaf column it binds, in order, the report key,
		 * the sheet name, the value, the contra flag and then one member per export column.
		 */
		private void executeColUpdate(SheetHeaderNode row, List<SheetHeaderNode> cols, int reportSk, SheetData sheetData, 
				Map<String, String> colNameToLiKey,
				String[] rdmColNames, Map<Integer, String> hierKeysToHierNames, PreparedStatement pstmt) throws SQLException {

			for (SheetHeaderNode col : cols) {
				String rdmColName = null;
				
				if (col.isDimLeaf()) {
					rdmColName = hierKeysToHierNames.get(col.getHierarchyKey());
					colNameToLiKey.put(rdmColName, col.isSubtotal() ? col.getSubtotalLiKey() : col.getLiKey());
				}
				
				if (col.getChildren().size() == 0) {
					int idx = 1;

					pstmt.setInt(idx++, reportSk);
					pstmt.setString(idx++, sheetData.getSheetName());
					// The row and column cell-value indexes select an entry in the sheet data
					// matrix, which is then resolved to a CellValue.
					CellValue value = sheetData.getProjectSheetData().getCellValue(sheetData.getData()[row.getCellValueIndex()][col.getCellValueIndex()]);

					// Empty values are stored as null. A formula starting with "=" is kept only
					// when it ends with a quote: "='abc'" loses its first two characters and the
					// last one and becomes "abc". Any other formula is stored as null.
					String valueStr = value != null ? value.getValue().getValue().trim() : null;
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
						pstmt.setNull(idx++, Types.CLOB);							
					}
					pstmt.setInt(idx++, row.getContra());

					for (String colName : rdmColNames) {
						String liKey = colNameToLiKey.get(colName);
						if (liKey != null) {
							// Replaces a scenario or time key with its display name when one was
							// loaded; any other key is stored as is.
							if (liKeyToName.containsKey(liKey)) {
								liKey = liKeyToName.get(liKey);
							} 
							pstmt.setString(idx++, liKey);
						} else {
							pstmt.setNull(idx++, Types.VARCHAR);							
						}
					}
					pstmt.addBatch();
					
					// Sends the batch every 1000 rows to bound memory use; the rest is sent by
					// exportToRDM.
					if (++batchCount >= 1000) {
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
     * A non-empty output name takes precedence over the template, and the name is split at its
     * last dot: "summary.v2.xlsx" gives ["summary.v2", "xlsx"], and "report" gives ["report", ""].
     */
    public static String[] getReportNameParts(ReportConfig reportConfig) {
		String templateName = (reportConfig.getOutputName() != null && reportConfig.getOutputName().length() > 0) ? reportConfig.getOutputName() : reportConfig.getTemplate();
		
		int suffixIdx = templateName.lastIndexOf('.');
	
		String name = suffixIdx != -1 ? templateName.substring(0, suffixIdx) : templateName;
		String suffix = suffixIdx != -1 ? templateName.substring(suffixIdx + 1) : "";

        return new String[] {name, suffix};
    }
    
    /**
	 * Publish specified history entry and its associated attachment
	 *
	 * @param reportHistoryKey
	 */
    @Override
    public ReportHistory publish(int reportHistoryKey) {
		// A non-empty result means the project of this history's config is locked, and publishing
		// is refused.
		String lockedProjects = ((IConfigService)getBean("configService")).getLockedProjects("select project_definition_sk from out_gen_config where out_gen_cfg_sk in (select out_gen_cfg_sk from out_gen_history where history_sk = " + reportHistoryKey + ")");

		if (!lockedProjects.isEmpty()) {
			throw new StressException("services.report.cannot.publish.locked.project.txt");
		}
		
    	// queryForObject throws if no history row has this key.
    	ReportHistory history = jdbcTemplate.queryForObject("select * from out_gen_history where history_sk = " + reportHistoryKey, new ReportHistoryMapper());
    	ReportConfig reportConfig = reportConfigService.getReportConfig(history.getReportConfigKey());

    	locker.lock("stress.new.attachment.filename"); // obtain lock so that we can safely generate unique file names without collisions.
    	try {
			// The target is <publish dir>/<project key>, created on demand. When the config's
			// parms JSON reads as a BaseParm that implements IPublish, its sub-directory is
			// created if needed and appended.
			String projectDir = Integer.toString(reportConfig.getProjectKey());
	    	String publishDir = LandingAreaUtil.getPublishDir() + File.separator + projectDir;
	    	if (!serverFileService.exists(publishDir)) {
	    		serverFileService.createDirectory(LandingAreaUtil.getPublishDir(), projectDir);
	    	}
	    	if (!reportConfig.getParms().isEmpty()) {
	        	ObjectMapper objectMapper = new ObjectMapper();
	        	try {
					BaseParm parm = objectMapper.readValue(reportConfig.getParms(), BaseParm.class);
					
					if (parm instanceof IPublish) {
						String entityDir = ((IPublish)parm).getPublishSubDir();
						if (!serverFileService.exists(publishDir + File.separator + entityDir)) {
							serverFileService.createDirectory(publishDir, entityDir);
						}
						publishDir = publishDir + File.separator + entityDir;
					}
	        	} catch (Exception e) {
	        		throw new StressException(e);
	        	}
	    	}

	    	// Only the first attachment of the history is copied; the source is resolved under the
	    	// public attachments directory, and the target keeps the attachment's name.
	    	Attachment att = attachmentService.listAttachments(ObjectType.ReportHistory, history.getKey()).get(0);
	    	
	    	serverFileService.copyServerTierFileToServer(AppSettings.getPublicAttachmentsDir() + File.separator + att.getPath(), publishDir + File.separator + att.getName());
    	} finally {
    		locker.unlock("stress.new.attachment.filename");
    	}
    	
    	// flip all other published flags to be published == false
    	jdbcTemplate.update("update out_gen_history set published_flg = 0 where out_gen_cfg_sk = " + reportConfig.getKey());
    	// Set published flag for this instance.
    	jdbcTemplate.update("update out_gen_history set published_flg = 1 where history_sk = " + reportHistoryKey);
    	// The flag changes above run after the lock is released; the returned history reflects
    	// them in memory.
    	history.setPublishedFlag(true);
    	return history;
    }
    
  	/**
  	 * Filled by ModelGroupVarMapper and serialized through its getters into the drilldown
  	 * selection JSON; the member name from each query row goes into the level field.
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
  	 * Serialized by Jackson into the sst_selection parameter. The period properties are derived
  	 * from timePeriod, with dates formatted as yyyy-MM-dd.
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

		/**
		 * The period setters ignore their argument; period values come only from timePeriod.
		 */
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

	@Override
	public String getDrilldownReport(int projectKey, int iterationNum, DrilldownRequest drilldown, OutputStream out, String urlBase, HttpServletResponse response) {
		IScriptService scriptService = (IScriptService)getBean("scriptService");
		// Looks up the script named "drilldown"; a key of 0 means it is not defined.
		int scriptKey = scriptService.getScriptKey("drilldown", null);
		
		if (scriptKey == 0) {
			throw new StressException("services.report.drilldown.not.defined.txt");
		}

		// ensure key matches project and iteration.
		String dataKey = drilldown.getDataKeys().get(0);

		DataKeyBuilder dataKeyBuilder = new DataKeyBuilder();
		dataKeyBuilder.push(dataKey);

		String timePeriodId = dataKeyBuilder.getTimeKey();
  	    TimePeriod timePeriod = ((IConfigService)getBean("configService")).getTimePeriodById(timePeriodId);
		String scenLiKey  = dataKeyBuilder.getScenarioKey();
		String scenName = "";
		
		if (scenLiKey != null) {
			scenName = ((IScenarioService)getBean("scenarioService")).getScenario(projectKey, scenLiKey).getName();
		}
		
  		Collection<String> otherLiKeys = dataKeyBuilder.getKeys();
  		// Removes the time and scenario keys, leaving the members that must resolve to cells.
  		for (Iterator<String> it = otherLiKeys.iterator(); it.hasNext(); ) {
  			String liKey = it.next();
  			if (liKey.equals(timePeriodId) || (scenLiKey != null && liKey.equals(scenLiKey))) {
  				it.remove();
  			}
  		}
  		
  		// Fill out the cells
  		LikeyLevelMapper mapper = new LikeyLevelMapper(otherLiKeys);
  		// The mapper's SQL takes access control into account, so keys the user cannot read produce
  		// no cell, and the count check below rejects the request.
  		jdbcTemplate.query(mapper.getSql(projectKey, accessControlService), mapper);

  		Collection<String> liKeys = dataKeyBuilder.getKeys();
  		Collection<Cell> cells = mapper.getCells();

  		if (cells.size() != otherLiKeys.size()) {
  			throw new StressException("services.report.cannot.access.datakey.fmt.txt", new Object[] {dataKey});
  		} 
  		
  		// Each cell's deepest level key, upper-cased, must appear among the data key's keys.
  		for (Cell cell : mapper.getCells()) {
  			Level level = cell.getLevels().get(cell.getLevels().size() - 1);
  			if (!liKeys.contains(level.liKey.toUpperCase())) {
  				throw new StressException("services.report.cannot.access.likey.fmt.txt", new Object[] {level.liKey});
  			}
  		}

		// Index 0 receives the source key (model group) and index 1 the property id; -1 means no
		// row was found. An array is used so the anonymous handler can write to it.
		int[] keys = new int[] {-1,-1}; 
		
		// The data_point_key is rebuilt from the custom, entity and scenario parts, together with
		// the time key bound as the second parameter.
		String dimStr = dataKeyBuilder.generate(HierarchyCategory.HierarchyCategoryCode.CUSTOM, HierarchyCategory.HierarchyCategoryCode.ENTITY, HierarchyCategory.HierarchyCategoryCode.SCENARIO);
		// Selects numeric, project-scope points from model execution or data load in iterations up
		// to iterationNum, newest first.
		String sql = new StringBuilder().append(
				"select dpv.source_key, dpv.property_def_sk from data_point_value dpv join project_iteration pi on pi.project_definition_sk = ").append(projectKey)
				.append(" and pi.iteration_sk = dpv.iteration_sk join project_definition pd on pd.project_definition_sk = pi.project_definition_sk")
				.append(" and pi.iteration_no <= ").append(iterationNum)
				.append(" where dpv.data_point_key = ?")
				.append(" and dpv.source_cd in ('").append(DataPointValue.DataPointSource.modelExecution.getCode()).append("', '").append(DataPointValue.DataPointSource.dataLoad.getCode()).append("')")
				.append(" and dpv.data_point_value_cd = '").append(DataPointValue.DataPointType.numeric.getCode()).append("'")
				.append(" and dpv.scope_cd = '").append(DataPointValue.DataPointScope.project.getCode()).append("'")
				.append(" and dpv.period_id = ?")
				.append(" order by dpv.created_dttm desc")
				.toString();

  		jdbcTemplate.query(sql, new Object[] {dimStr, dataKeyBuilder.getTimeKey()}, new RowCallbackHandler() {
			@Override
			public void processRow(ResultSet rs) throws SQLException {
				// Keep only the first (most recent) row.
				if (keys[1] == -1) {
					keys[0] = rs.getInt("source_key"); // model group
					keys[1] = rs.getInt("property_def_sk"); // property id
				}
			}
		});
  		
  		List<Mapping> mappings;
  		// Variable mappings are loaded only when a positive model group key was found.
  		if (keys[0] > 0) {
  	  		ModelGroupVarMapper mgvMapper = new ModelGroupVarMapper();
  	  		mappings = jdbcTemplate.query(mgvMapper.getSql(keys[0]), mgvMapper);
  		} else {
  			mappings = new ArrayList<Mapping>();
  		}
  		sql = "select sheet_template_nm from sheet_template st join sheet_definition sd on sd.sheet_template_sk = st.sheet_template_sk where sd.sheet_definition_sk = " + drilldown.getSheetKey();
  		String sheetName = (String)jdbcTemplate.queryForObject(sql, String.class);

  		String SST_SHEET = "sst_sheet";
  		String SST_PROPERTY_ID = "sst_property_id";
		String SST_SELECTION = "sst_selection";
  		
  		List<ModelGroup.BusinessAssumption> busAssumps = new ArrayList<ModelGroup.BusinessAssumption>();
  	  	busAssumps.add(new ModelGroup.BusinessAssumption(SST_SHEET, sheetName, true));
  		try {
			// The selection combines the resolved cells, the mappings, the scenario name and the
			// time period.
			busAssumps.add(new ModelGroup.BusinessAssumption(SST_SELECTION, new ObjectMapper().writeValueAsString(new Selection(mapper.getCells(), mappings, scenName, timePeriod)), true));
		} catch (Exception e) {
			throw new StressException(e);
		}
  		// The property id parameter is added only when a positive id was found.
  		if (keys[1] > 0) {
  			busAssumps.add(new ModelGroup.BusinessAssumption(SST_PROPERTY_ID, Integer.toString(keys[1]), true));
  		}
  		
		SASCodeExecutorCapture exec;
		try {
			exec = new SASCodeExecutorCapture(RiskSessionHolder.getSession());
		} catch (Exception e) {
			throw new StressException(e);			
		}
		
		ScriptRun scriptRun = null;

		try {
			CreateScriptRunRequest createScriptRunRequest = new CreateScriptRunRequest();
			createScriptRunRequest.setName("drilldown");
			createScriptRunRequest.setOverriddenParameters(busAssumps);
			createScriptRunRequest.setProjectId(projectKey);
			createScriptRunRequest.setScriptId(scriptKey);
	
			// A script run is created and then executed with the same overridden parameters.
			scriptRun = scriptService.createScriptRun(createScriptRunRequest);
			
			RunScriptRequest runScriptRequest = new RunScriptRequest();
			runScriptRequest.setOverriddenParameters(busAssumps);
			runScriptRequest.setScriptRunId(scriptRun.getId());
			runScriptRequest.setExec(exec);
			runScriptRequest.setUrlBase(urlBase);
			
			scriptRun = scriptService.run(runScriptRequest);
	
	  		log.debug(exec.getLog(false));
			
	  		// Each line of the captured error output becomes one message, and the count goes into
	  		// the summary message.
	  		if (!exec.getErrors().isEmpty()) {
	  			List<I18NMessage> errors = new MessageLoggingArrayList<I18NMessage>();
	  			String[] errorStrs = exec.getErrors().split("\n");
	  			for (String error : errorStrs) {
					errors.add(new I18NMessage("services.system.text.fmt.txt", new Object[] {error}));
	  			}
	  			throw new StressValidationException("services.report.drilldown.output.errors.fmt.txt", new Object[] {errorStrs.length}, errors);
	  		}
	
	  		response.setContentType("application/octet-stream");
	  		
			String[] filePath = SasGenerator.parseFilePath(exec);
			
			if (filePath == null) {
				throw new StressException("services.report.drilldown.no.output.txt");
			}
			// The download name is the second element of the parsed path; processOutputFile then
			// writes the file to out.
			response.setHeader("Content-disposition", "inline;filename=\"" + Utils.encodeUrlDownloadFileName(filePath[1]) + "\"");	
			
			return SasGenerator.processOutputFile(exec, filePath, out);
		} finally {
			// Cleans up the executor and deletes the script run on success and on failure; the run
			// is deleted only when one was created with a non-zero id.
			exec.cleanup();
			if (scriptRun != null && scriptRun.getId() != 0) {
				scriptService.deleteScriptRun(scriptRun.getId());
			}
		}
	}
  		
	/**
	 * Loads the output variables of a model group together with their hierarchy names; the integer
	 * key is appended directly to the SQL.
	 */
	private static class ModelGroupVarMapper implements RowMapper<Mapping> {
		public ModelGroupVarMapper() {
		}

		public String getSql(int modelGroupKey) {
			return "select hierarchy_nm, member_nm, variable_nm from model_group_load_output_var mglov" +
					" join hierarchy_definition hd on hd.hierarchy_definition_sk = mglov.hierarchy_definition_sk" +
					" where model_group_definition_sk = " + modelGroupKey;
		}

		@Override
		public Mapping mapRow(ResultSet rs, int row) throws SQLException {
			return new Mapping(rs.getString("hierarchy_nm"), rs.getString("member_nm"), rs.getString("variable_nm"));
		}		
	}
}
