/*
 * Creates, updates, lists and deletes report output configurations and their categories in
 * out_gen_config and category_definition. Both templates use one data source. Create and update
 * both run validateReportConfig, which fills in a default category, creates a hidden dependent
 * configuration for a dependent template, picks the data and generator class names, and checks
 * that the templates exist. Listing loads configurations through a join, then adds package owners,
 * report history and history messages. Deletes cascade from categories to configurations, then to
 * dependent configurations, then to histories with their attachments, workgroups and messages.
 * Package-owned items, and items created before the project's latest lock, are refused.
 */
package com.ralnoro.stress.rest.services;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.output.data.ExcelData;
import com.ralnoro.risk.output.data.NoData;
import com.ralnoro.risk.output.data.NonMandatoryScenarioVariableData;
import com.ralnoro.risk.output.data.ScenarioExcelDataForPlusDelim;
import com.ralnoro.risk.output.data.StressData;
import com.ralnoro.risk.output.generators.OutputGenerator;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.config.bean.ReportConfig;
import com.ralnoro.stress.config.bean.ReportConfigCategory;
import com.ralnoro.stress.config.bean.ReportHistory;
import com.ralnoro.stress.config.bean.ServerDir;
import com.ralnoro.stress.config.bean.ServerFile;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.jdbc.mapper.MessageMapper;
import com.ralnoro.stress.jdbc.mapper.ReportConfigCategoryMapper;
import com.ralnoro.stress.jdbc.mapper.ReportConfigMapper;
import com.ralnoro.stress.jdbc.mapper.ReportHistoryMapper;
import com.ralnoro.stress.nls.I18NResolver;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.util.AppSettings;
import com.ralnoro.stress.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.transaction.annotation.Transactional;

public class ReportConfigService extends BaseService implements IReportConfigService {

	/**
	 * Both templates wrap the data source given to the constructor, so plain and named-parameter
	 * statements reach the same database.
	 */
	private JdbcTemplate jdbcTemplate;
	private NamedParameterJdbcTemplate namedParameterJdbcTemplate;
	private IAttachmentService attachmentService;
	private IAccessControlService accessControlService;
	private IServerFileService serverFileService;

	@Autowired
	public ReportConfigService(AtomikosNonXADataSourceBean dataSource, IAttachmentService attachmentService,
			IAccessControlService accessControlService, IServerFileService serverFileService) {

		this.jdbcTemplate = new JdbcTemplate(dataSource);
		this.namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);

		this.attachmentService = attachmentService;
		this.accessControlService = accessControlService;
		this.serverFileService = serverFileService;
	}

	@Override
	@Transactional
	public ReportConfig createReportConfig(ReportConfig reportConfig) throws Exception {
		validateReportConfig(reportConfig);

		reportConfig.setCreatedByUser(RiskSessionHolder.getSession().getUser().getName());
		reportConfig.setCreatedTime(new Timestamp(System.currentTimeMillis()));
		reportConfig.setUpdatedByUser(reportConfig.getCreatedByUser());
		reportConfig.setUpdatedTime(reportConfig.getCreatedTime());

		String sql = "INSERT INTO out_gen_config (project_definition_sk, report_nm, category_definition_sk, template_nm, generator_nm, data_nm, dependent_cfg_sk, hidden_flg, output_nm, output_parm_txt, exportable_flg, created_user_id, created_dttm, updated_user_id, updated_dttm, REQ_FILE_DIR_CD)"
				+ " VALUES (:projectKey, :reportName, :reportConfigCategoryKey, :template, :generatorName, :dataName, :dependentConfigKey, :hidden, :outputName, :parms, :exportableFlg, :createdByUser, :createdTime, :updatedByUser, :updatedTime, " + (reportConfig.getRequiresFileFrom() != null ? ("'" + reportConfig.getRequiresFileFrom().getCode() + "'") : "null") + ")";

		SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(reportConfig);
		KeyHolder keyHolder = new GeneratedKeyHolder();

		try {
			// Naming the key column makes the driver return the generated out_gen_cfg_sk, which is
			// read back into the bean below.
			namedParameterJdbcTemplate.update(sql, fileParameters, keyHolder, new String[]{"out_gen_cfg_sk"});
		} catch (DuplicateKeyException e) {
			throw new StressException("services.report.configuration.duplicate.fmt.txt", new Object[]{reportConfig.getName()});
		}

		// The generated key is cast to Number so that any numeric type the driver returns can be
		// narrowed to int.
		reportConfig.setKey(((Number) keyHolder.getKeys().get("out_gen_cfg_sk")).intValue());

		return reportConfig;
	}

	/**
	 * Changes the configuration in place. The order matters: the category key must be settled
	 * before a dependent configuration copies it, and the data name before templates are checked.
	 */
	private void validateReportConfig(ReportConfig reportConfig) throws Exception {
		// A category key of 0 means none was chosen. The localized default category name is looked
		// up case-insensitively and created for the project if it is missing.
		if (reportConfig.getReportConfigCategoryKey() == 0) {
			String categoryName = I18NResolver.getText("services.category.default.txt");
			int key = getReportConfigCategoryKeyByNameCaseInsensitive(reportConfig.getProjectKey(), categoryName);
			if (key == 0) {
				ReportConfigCategory cat = new ReportConfigCategory();
				cat.setProjectKey(reportConfig.getProjectKey());
				cat.setName(categoryName);
				cat = createReportConfigCategory(cat);
				key = cat.getKey();
			}
			reportConfig.setReportConfigCategoryKey(key);
		}

		// A non-empty dependent template produces a hidden configuration with the same report
		// name, project and category. Its key is stored on this configuration.
		if (reportConfig.getDependentTemplate().length() > 0) {
			ReportConfig depReportConfig = new ReportConfig();
			depReportConfig.setTemplate(reportConfig.getDependentTemplate());
			depReportConfig.setHidden(1);
			depReportConfig.setReportName(reportConfig.getReportName());
			depReportConfig.setProjectKey(reportConfig.getProjectKey());
			depReportConfig.setReportConfigCategoryKey(reportConfig.getReportConfigCategoryKey());

			// The call goes through the bean registered as reportConfigService, so the dependent
			// configuration is validated and inserted by the same create path.
			IReportConfigService reportConfigService = (IReportConfigService) getBean("reportConfigService");
			depReportConfig = reportConfigService.createReportConfig(depReportConfig);
            reportConfig.setDependentConfigKey(depReportConfig.getKey());
			// This configuration's data name follows the dependent's. If the dependent's .xlsx
			// template was typed as scenario variables, this one gets
			// ScenarioExcelDataForPlusDelim; otherwise it gets ExcelData.
			if (NonMandatoryScenarioVariableData.class.getName().equals(depReportConfig.getDataName())) {
				reportConfig.setDataName(ScenarioExcelDataForPlusDelim.class.getName());
			} else {
				reportConfig.setDataName(ExcelData.class.getName());
			}
		} else {
			// Without a dependent template, the data name comes from this configuration's own
			// template and the dependent key is reset to 0.
			setDataName(reportConfig);
			reportConfig.setDependentConfigKey(0);
		}

		// The generator class is derived from the template's suffix. For "rates.XLSX" the suffix
		// "XLSX" gives the prefix "Xlsx", and XlsxEmbedGenerator is tried before XlsxGenerator. A
		// suffix of two characters or fewer gives an empty prefix. A name with no dot uses the
		// whole name as its suffix.
		if (reportConfig.getGeneratorName().isEmpty()) {
			int suffixIdx = reportConfig.getTemplate().lastIndexOf(".");
			String suffix = reportConfig.getTemplate().substring(suffixIdx + 1).trim();
			List<String> packageNames = new ArrayList<String>();
			packageNames.add(OutputGenerator.class.getPackage().getName());

			// The system property dataPackages may list extra packages separated by semicolons.
			// They are searched after the package of OutputGenerator.
			String extraPackages = System.getProperty("dataPackages");
			if (extraPackages != null) {
				for (String packageName : extraPackages.split(";")) {
					packageNames.add(packageName);
				}
			}

			String clazzNamePrefix = suffix.length() > 2 ? (suffix.substring(0, 1).toUpperCase() + suffix.substring(1).toLowerCase()) : "";
			for (String clazzName : new String[]{
						clazzNamePrefix + "EmbedGenerator",
						clazzNamePrefix + "Generator"
					}) {
				// The inner break keeps the first package where the class loads. The outer break
				// stops once a name is set, so an Embed variant beats a plain one. If no class
				// loads, the generator name stays empty.
				for (String packageName : packageNames) {
					try {
						String fullName = packageName + "." + clazzName;
						Class.forName(fullName);
						reportConfig.setGeneratorName(fullName);
						break;
					} catch (ClassNotFoundException ex) {
						continue;
					}
				}
				if (!reportConfig.getGeneratorName().isEmpty()) {
					break;
				}
			}
		}

		// Templates flagged as synthesized skip this check. Otherwise the template and any
		// dependent template must appear, with exact case, in the list of public templates.
		if (!reportConfig.isTemplateSynthesized()) {
			List<String> templates = listReportTemplates();

			if (!templates.contains(reportConfig.getTemplate())) {
				throw new StressException("rest.report.configuration.template.not.found.fmt.txt", new Object[]{reportConfig.getTemplate()});
			}

			if (!reportConfig.getDependentTemplate().isEmpty() && !templates.contains(reportConfig.getDependentTemplate())) {
				throw new StressException("rest.report.configuration.template.not.found.fmt.txt", new Object[]{reportConfig.getDependentTemplate()});
			}
		}
	}

	/**
	 * Acts only when no data name is set. An .xlsx template whose custom type property matches the
	 * scenario-variable value, ignoring case, gets NonMandatoryScenarioVariableData. A .sas
	 * template gets NoData, and everything else falls back to StressData.
	 */
	private void setDataName(ReportConfig reportConfig) throws IOException {
		if (reportConfig.getDataName().length() == 0) {
			String templateFilename = reportConfig.getTemplate();
			if (templateFilename != null) {
				if (templateFilename.toLowerCase().endsWith(".xlsx")) {
					String dir = AppSettings.getPublicReportTemplatesDir();
					// The workbook is read from a mid-tier copy of the server file.
					File tempFile = serverFileService.copyServerTierFileToMidTier(dir, templateFilename);
					FileInputStream fis = new FileInputStream(tempFile);
					try {
						XSSFWorkbook workbook = new XSSFWorkbook(fis);
						String value = Utils.getCustomPropertyString(workbook, "sas.stw.report.template.type");
						if (value != null && value.equalsIgnoreCase("DFAST1050_Scenario_Variables")) {
							reportConfig.setDataName(NonMandatoryScenarioVariableData.class.getName());
						}
					} finally {
						fis.close();
						tempFile.delete();
					}
				} else if (templateFilename.toLowerCase().endsWith(".sas")) {
					reportConfig.setDataName(NoData.class.getName());
				}
			}
			if (reportConfig.getDataName().length() == 0) {
				reportConfig.setDataName(StressData.class.getName());
			}
		}
	}

	@Override
	@Transactional
	public ReportConfig updateReportConfig(ReportConfig reportConfig) throws Exception {

		validateReportConfigUpdate(Utils.toList(reportConfig), "services.update.owned.by.package.txt",
				"services.report.cannot.modify.locked.project.txt");

		int ownedCount = jdbcTemplate.queryForObject("select count(*) from owner_x_object where object_cd = '" + ObjectType.ReportConfig.getCode() + "' and object_sk = " + reportConfig.getId(), Integer.class);
		if (ownedCount > 0) {
			throw new StressException("services.delete.owned.by.package.txt");
		}

		reportConfig.setGeneratorName(null);

		// An existing dependent configuration row is deleted outright and its key reset.
		// validateReportConfig then creates a new one if a dependent template is still given, and
		// picks the data name again.
		if (reportConfig.getDependentConfigKey() != 0) {
			jdbcTemplate.update("delete from out_gen_config  where out_gen_cfg_sk =" + reportConfig.getDependentConfigKey());
			reportConfig.setDependentConfigKey(0);
			reportConfig.setDataName(null);
		}
		
		validateReportConfig(reportConfig);
		reportConfig.setUpdatedByUser(RiskSessionHolder.getSession().getUser().getName());
		reportConfig.setUpdatedTime(new Timestamp(System.currentTimeMillis()));

		// The WHERE clause also matches the project key, so a bean carrying another project's key
		// updates no row. The hidden flag, the created stamps and REQ_FILE_DIR_CD are left as
		// stored.
		String sql = "UPDATE out_gen_config set project_definition_sk=:projectKey, report_nm=:reportName, category_definition_sk=:reportConfigCategoryKey, template_nm=:template, output_nm=:outputName, generator_nm=:generatorName, data_nm=:dataName, dependent_cfg_sk=:dependentConfigKey, output_parm_txt=:parms, exportable_flg=:exportableFlg, updated_user_id=:updatedByUser, updated_dttm=:updatedTime where project_definition_sk=:projectKey and out_gen_cfg_sk=:key";

		SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(reportConfig);
		namedParameterJdbcTemplate.update(sql, fileParameters);

		return reportConfig;
	}

	@Override
	public List<String> listReportTemplates() {
		List<String> templates = new ArrayList<String>();
		String dir = AppSettings.getPublicReportTemplatesDir();
		if (dir != null) {
			List<ServerFile> files = serverFileService.listFiles(new ServerDir(dir, "public/report_templates"));
			for (ServerFile file : files) {
				String unchangedName = file.getName();
				String name = unchangedName.toLowerCase();
				if (!name.startsWith(".") &&
					(name.endsWith(".xlsx") || name.endsWith(".csv") || name.endsWith(".plusdelim") || name.endsWith(".sas"))) {
					templates.add(unchangedName);
				}
			}
		}
		return templates;
	}

	@Override
	public List<ReportConfig> listReportConfigs(int projectKey) {
		return listReportConfigs("rc.project_definition_sk=" + projectKey + " and rc.hidden_flg = 0");
	}

	/**
	 * The where clause is raw SQL text. The inner join drops configurations whose category row is
	 * missing, and the left self-join supplies the dependent's template name.
	 */
	private List<ReportConfig> loadReportConfigs(String whereClause) {
		String sql = "select rc.*, cd.category_definition_nm, rc2.template_nm as dependent_template_nm from out_gen_config rc join category_definition cd on rc.category_definition_sk = cd.category_definition_sk "
				+ " left join out_gen_config rc2 on rc2.out_gen_cfg_sk = rc.dependent_cfg_sk where " + whereClause + " order by rc.report_nm";
		List<ReportConfig> reportConfigs = jdbcTemplate.query(sql, new ReportConfigMapper());
		return reportConfigs;
	}

	private List<ReportConfig> listReportConfigs(String whereClause) {
		List<ReportConfig> reportConfigs = loadReportConfigs(whereClause);
		if (!reportConfigs.isEmpty()) {
			// enrich with taxonomy package ownership and history
			String sql = new StringBuilder()
				.append("select rc.out_gen_cfg_sk, p.project_nm, tp.taxonomy_package_nm from out_gen_config rc join owner_x_object oxo on oxo.object_cd = '")
				.append(ObjectType.ReportConfig.getCode()).append("'")
				.append(" and oxo.object_sk = rc.out_gen_cfg_sk")
				.append(" and oxo.owner_cd = '").append(ObjectType.Package.getCode()).append("'")
				.append(" join taxonomy_package_def tp on tp.taxonomy_package_def_sk = oxo.owner_sk")
				.append(" join project_definition p on p.project_definition_sk = tp.project_definition_sk")								
				.append(" where ").append(Utils.toLists("rc.out_gen_cfg_sk", reportConfigs, "Id"))
				.append(" order by p.project_nm, tp.taxonomy_package_nm")
				.toString();
			// Owner rows come back by configuration id, so the list is indexed by id. Every
			// returned id is in the map, because the query is restricted to these ids.
			final Map<Integer, ReportConfig> idToRC = new HashMap<Integer, ReportConfig>();
			for (ReportConfig rc : reportConfigs) {
				idToRC.put(rc.getId(), rc);
			}
			jdbcTemplate.query(sql, new RowCallbackHandler() {
				@Override
				public void processRow(ResultSet rs) throws SQLException {
					int id = rs.getInt(1);
					String projectName = rs.getString(2);
					String taxPackName = rs.getString(3);
					ReportConfig rc = idToRC.get(id);
					// Each owning package adds a "project - package" owner entry and appends "
					// (package)" to the name. A configuration owned by two packages gets both
					// suffixes, in project and package order.
					rc.addTaxonomyPackageOwner(projectName + " - " + taxPackName);
					rc.setName(rc.getName() + " (" +taxPackName + ")");
				}
			});
			loadReportHistory(reportConfigs);
		}
		return reportConfigs;
	}

	private void loadReportHistory(List<ReportConfig> reportConfigs) {
		if (reportConfigs.size() > 0) {
			// Only histories the current user may fully see are loaded. Ordering by created time
			// ascending means each configuration receives its history oldest first.
			String sql = "select * from out_gen_history where " + Utils.toLists("out_gen_cfg_sk", reportConfigs, "Key", Utils.VM.Parens)
					+ " and " + accessControlService.getFullVisibilityWhereClause("history_sk", ObjectType.ReportHistory)
					+ " order by created_dttm asc";
			List<ReportHistory> reportHistories = jdbcTemplate.query(sql, new ReportHistoryMapper());
			Map<Integer, ReportConfig> idToReportConfig = new HashMap<Integer, ReportConfig>();
			for (ReportConfig rc : reportConfigs) {
				idToReportConfig.put(rc.getId(), rc);
			}
			Map<Integer, ReportHistory> idToReportHistory = new HashMap<Integer, ReportHistory>();
			for (ReportHistory reportHistory : reportHistories) {
				ReportConfig reportConfig = idToReportConfig.get(reportHistory.getReportConfigKey());
				reportConfig.addHistory(reportHistory);
				idToReportHistory.put(reportHistory.getId(), reportHistory);
			}

			// Messages are queried only when at least one history row was found. MessageMapper
			// builds its own SQL and attaches rows to the histories it was given.
			if (!idToReportHistory.isEmpty()) {
				MessageMapper mapper = new MessageMapper(reportHistories, ObjectType.ReportHistory);
				jdbcTemplate.query(mapper.getSql(), mapper);
			}
		}
	}

	@Override
	@Transactional
	public void deleteReportConfig(int reportConfigKey) throws Exception {
		// Uses the same key-list path as the category delete, here with a single key.
		deleteReportConfig(Integer.toString(reportConfigKey));
	}

	/**
	 * reportConfigKeys is placed inside IN (...), so it may be a comma list or a subquery.
	 * Permission and lock checks run on the configurations it selects before anything is deleted.
	 */
	private void deleteReportConfig(String reportConfigKeys) throws Exception {

		validateReportConfigUpdate(loadReportConfigs("rc.out_gen_cfg_sk in (" + reportConfigKeys + ")"),
				"services.delete.owned.by.package.txt", "services.report.cannot.delete.locked.project.txt");

		// The union gathers both directions: the dependents of the targets, and the configurations
		// that use a target as their dependent. Deleting key 5, whose dependent is 9 and which
		// config 3 uses, gives [9, 3]. Those are removed with their histories before 5.
		String sql = new StringBuilder()
			.append("select dependent_cfg_sk from out_gen_config where out_gen_cfg_sk in (")
			.append(reportConfigKeys).append(") and not (dependent_cfg_sk is null or dependent_cfg_sk = 0)")
			.append(" union all ")
			.append("select out_gen_cfg_sk from out_gen_config where dependent_cfg_sk in (")
			.append(reportConfigKeys).append(")")
			.toString();

		List<Integer> depKeys = jdbcTemplate.queryForList(sql, Integer.class);
		if (!depKeys.isEmpty()) {
			String otherKeys = Utils.toLists(depKeys);
			deleteReportHistory(otherKeys);
			jdbcTemplate.update("delete from out_gen_config  where out_gen_cfg_sk in (" + otherKeys + ")");
		}

		deleteReportHistory(reportConfigKeys);
		jdbcTemplate.update("delete from out_gen_config  where out_gen_cfg_sk in (" + reportConfigKeys + ")");
	}

	@Override
	public ReportConfig getReportConfig(int reportConfigKey) {
		List<ReportConfig> configs = listReportConfigs("rc.out_gen_cfg_sk=" + reportConfigKey);
		if (configs.size() != 1) {
			throw new EmptyResultDataAccessException(I18NResolver.getText("services.general.object.not.found.fmt.txt", RiskSessionHolder.getSession().getLocale(), new Object[]{reportConfigKey, ObjectType.ReportConfig.toString()}), 1);
		}
		return configs.get(0);
	}

	@Override
	public int getReportConfigKeyByNameCaseInsensitive(int projectKey, String categoryName, String name) {
		int key;
		String sql = new StringBuilder()
			.append("select out_gen_cfg_sk from out_gen_config ogc join category_definition cd on cd.category_definition_sk = ogc.category_definition_sk ")
			.append("left join owner_x_object oxo on oxo.owner_cd = '") 
			.append(ObjectType.Package.getCode()).append("' and oxo.object_cd = '")
			.append(ObjectType.ReportConfigCategory.getCode()).append("' and oxo.object_sk = ogc.category_definition_sk")
			.append(" left join taxonomy_package_def tpd on tpd.taxonomy_package_def_sk = oxo.owner_sk")
			.append(" where ogc.project_definition_sk=?")
			.append(" and upper(?)=upper(coalesce(tpd.taxonomy_package_nm,cd.category_definition_nm))")
			.append(" and upper(report_nm)=upper(?)")
			.toString();
		try {
			key = jdbcTemplate.queryForObject(sql, new Object[]{projectKey, categoryName, name}, Integer.class);
		} catch (DataAccessException e) {
			key = 0;
		}
		return key;
	}

	/**
	 * Order matters. Attachments owned by the histories go through the attachment service, then
	 * workgroup links are removed, then messages, whose delete selects from out_gen_history and so
	 * must run before the history rows go.
	 */
	private void deleteReportHistory(String reportConfigKeys) throws Exception {
		List<Integer> reportHistoryKeys = jdbcTemplate.queryForList("select history_sk from out_gen_history where out_gen_cfg_sk in (" + reportConfigKeys + ")", Integer.class);
		if (!reportHistoryKeys.isEmpty()) {
			String rhStr = Utils.toLists("owner_sk", reportHistoryKeys);
			List<Integer> attKeys = jdbcTemplate.queryForList("select object_sk from owner_x_object "
					+ " where object_cd = ? and owner_cd = ? and " + rhStr, Integer.class, new Object[]{ObjectType.Attachment.getCode(), ObjectType.ReportHistory.getCode()});
			for (int attKey : attKeys) {
				attachmentService.deleteAttachment(attKey);
			}
			accessControlService.deleteObjectWorkgroups(ObjectType.ReportHistory, reportHistoryKeys);
			jdbcTemplate.update("delete from object_message where object_cd = ? and object_sk in (select history_sk from out_gen_history where out_gen_cfg_sk in (" + reportConfigKeys + "))",
					new Object[]{ObjectType.ReportHistory.getCode()});
			jdbcTemplate.update("delete from out_gen_history where out_gen_cfg_sk in (" + reportConfigKeys + ")");
		}
	}

	@Override
	public List<ReportConfigCategory> listReportConfigCategories(int projectKey) {
		List<ReportConfigCategory> categories = jdbcTemplate.query(ReportConfigCategoryMapper.getSqlByProject(projectKey), new ReportConfigCategoryMapper());
		return categories;
	}

	@Override
	public ReportConfigCategory getReportConfigCategory(int categoryKey) {
		// queryForObject throws EmptyResultDataAccessException when the key matches no row.
		ReportConfigCategory category = jdbcTemplate.queryForObject(ReportConfigCategoryMapper.getSql(categoryKey), new ReportConfigCategoryMapper());
		return category;
	}

	@Override
	public ReportConfigCategory createReportConfigCategory(ReportConfigCategory category) {
		// object_cd is filled from ObjectType.ReportConfigCategory in its string form, written
		// into the text. The generated category key is read back as in createReportConfig.
		String sql = "INSERT INTO category_definition (category_definition_nm, project_definition_sk, object_cd)"
				+ " VALUES (:name, :projectKey, '" + ObjectType.ReportConfigCategory + "')";

		SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(category);
		KeyHolder keyHolder = new GeneratedKeyHolder();

		try {
			namedParameterJdbcTemplate.update(sql, fileParameters, keyHolder, new String[]{"category_definition_sk"});
		} catch (DuplicateKeyException e) {
			throw new StressException("rest.category.duplicate.fmt.txt", new Object[]{category.getName()});
		}

		int key = ((Number) keyHolder.getKeys().get("category_definition_sk")).intValue();

		category.setKey(key);

		return category;
	}

	@Override
	public int getReportConfigCategoryKeyByNameCaseInsensitive(int projectKey, String name) {
		int key;
		String sql = new StringBuilder()
			.append("select cd.category_definition_sk from category_definition cd left join owner_x_object oxo ")
			.append("on oxo.owner_cd = '").append(ObjectType.Package.getCode()).append("' and oxo.object_cd = '")
			.append(ObjectType.ReportConfigCategory.getCode()).append("' and oxo.object_sk = cd.category_definition_sk")
			.append(" left join owner_x_object oxo2 on oxo2.owner_cd = '").append(ObjectType.Project.getCode()).append("' and oxo2.owner_sk=? and oxo2.object_cd = '")
			.append(ObjectType.Package.getCode()).append("' and oxo2.object_sk = oxo.owner_sk")
			.append(" left join taxonomy_package_def tpd on tpd.taxonomy_package_def_sk = oxo.owner_sk")
			.append(" where (oxo2.owner_sk is not null or cd.project_definition_sk=?) and upper(?)=upper(coalesce(tpd.taxonomy_package_nm,cd.category_definition_nm))")
                        .toString();
		try {
			key = jdbcTemplate.queryForObject(sql, new Object[]{projectKey, projectKey, name}, Integer.class);
		} catch (DataAccessException e) {
			key = 0;
		}
		return key;
	}

	@Override
	public void updateReportConfigCategory(ReportConfigCategory category) {
		// A category with any owner_x_object row for its key cannot be renamed. A name clash
		// surfaces as StressException carrying the name.
		int ownedCount = jdbcTemplate.queryForObject("select count(*) from owner_x_object where object_cd = '" + ObjectType.ReportConfigCategory.getCode() + "' and object_sk = " + category.getKey(), Integer.class);
		if (ownedCount > 0) {
			throw new StressException("services.delete.owned.by.package.txt");
		}

		String sql = "UPDATE category_definition set category_definition_nm=:name where category_definition_sk=:key";

		SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(category);
		try {
			namedParameterJdbcTemplate.update(sql, fileParameters);
		} catch (DuplicateKeyException e) {
			throw new StressException("rest.category.duplicate.fmt.txt", new Object[]{category.getName()});
		}
	}

	@Override
	public void deleteReportConfigCategories(List<Integer> projectKeys) throws Exception {
		// A subquery is passed as the key text, so every IN clause downstream expands to all
		// report categories of these projects.
		deleteReportConfigCategories("select category_definition_sk from category_definition where "
				+ Utils.toLists("project_definition_sk", projectKeys) + " and object_cd = '" + ObjectType.ReportConfigCategory.getCode() + "'");
	}

	@Override
	public void deleteReportConfigCategory(int categoryKey) throws Exception {
		deleteReportConfigCategories(Integer.toString(categoryKey));
	}

	/**
	 * Categories owned by a package block the whole delete. Configurations in the categories are
	 * deleted first, through the subquery, and then the category rows themselves.
	 */
	private void deleteReportConfigCategories(String keys) throws Exception {
		int ownedCount = jdbcTemplate.queryForObject("select count(*) from owner_x_object where object_cd = '" + ObjectType.ReportConfigCategory.getCode() + "' and object_sk in (" + keys + ")", Integer.class);

		if (ownedCount > 0) {
			throw new StressException("services.delete.owned.by.package.txt");
		}

		deleteReportConfig("select out_gen_cfg_sk from out_gen_config where category_definition_sk in (" + keys + ")");

		String sql = "delete from category_definition where category_definition_sk in (" + keys + ")";

		jdbcTemplate.update(sql);
	}

	/**
	 * An empty list passes without any query. The lock check uses the first configuration's
	 * project for every entry.
	 */
	private void validateReportConfigUpdate(List<ReportConfig> reportConfigs, String taxMsgKey, String lockedMsgKey) {
		if (!reportConfigs.isEmpty()) {
			int ownedCount = jdbcTemplate.queryForObject("select count(*) from owner_x_object where object_cd = '"
					+ ObjectType.ReportConfig.getCode() + "' and " + Utils.toLists("object_sk", reportConfigs, "Key"), Integer.class);

			if (ownedCount > 0) {
				throw new StressException(taxMsgKey);
			}

			IConfigService configService = (IConfigService) this.getBean("configService");
			Project project = configService.getProject(reportConfigs.get(0).getProjectKey());
			if (project.isLocked()) {
				// The lock time is the newest lock history entry. With a lock at 10:00, a
				// configuration created at 09:00 is refused, and one created at 11:00 is allowed.
				Timestamp lockedTime = project.getLockHistory().get(project.getLockHistory().size() - 1).getCreatedDTTM();
				for (ReportConfig reportConfig : reportConfigs) {
					if (lockedTime.after(reportConfig.getCreatedTime())) {
						throw new StressException(lockedMsgKey);
					}
				}
			}
		}
	}
}
