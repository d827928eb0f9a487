/*
 * Stores, checks and deletes report configurations and their categories in the out_gen_config and
 * category_definition tables, using two JDBC templates over one data source. Create and update
 * both run validateReportConfig, which fills in a default category, a hidden dependent config for
 * a dependent template, a data provider class and a generator class, and checks that the template
 * exists among the report templates. Reads start in loadReportConfigs; listReportConfigs then adds
 * package-owner labels, and loadReportHistory attaches history rows and their messages. Deletes
 * cascade from categories to configs, then to dependent configs, history, attachments, workgroups
 * and messages, while package ownership, project locks and executing runs raise validation errors
 * first.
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
import com.ralnoro.stress.exception.StressValidationException;
import com.ralnoro.stress.jdbc.mapper.MessageMapper;
import com.ralnoro.stress.jdbc.mapper.ReportConfigCategoryMapper;
import com.ralnoro.stress.jdbc.mapper.ReportConfigMapper;
import com.ralnoro.stress.jdbc.mapper.ReportHistoryMapper;
import com.ralnoro.stress.nls.I18NMessage;
import com.ralnoro.stress.nls.I18NResolver;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.JobStatus;
import com.ralnoro.stress.util.AppSettings;
import com.ralnoro.stress.util.MessageLoggingArrayList;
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

/**
 * This class implements the services used to CRUDL all report configuration objects
 */
public class ReportConfigService extends BaseService implements IReportConfigService
{
	private JdbcTemplate jdbcTemplate;
	private NamedParameterJdbcTemplate namedParameterJdbcTemplate;
	/**
	 * Set by the constructor to the instance it builds; validateReportConfig creates dependent
	 * configs through this reference rather than calling the method on this directly.
	 */
	public static IReportConfigService reportConfigService;
	
	@Autowired
	public ReportConfigService(AtomikosNonXADataSourceBean dataSource)
	{
		this.jdbcTemplate = new JdbcTemplate(dataSource); 
		this.namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
		reportConfigService = this;
	}

	@Override
	@Transactional
	public ReportConfig createReportConfig(ReportConfig reportConfig) throws Exception
	{
		// Validation may insert a default category and a hidden dependent config before this
		// insert, and it sets the data, generator and dependent key values that the insert binds.
		validateReportConfig(reportConfig);

		// If we made it this far, it's a go!
		reportConfig.setCreatedByUser(RiskSessionHolder.getSession().getUser().getName());
		// Created and updated user and time start out identical, so a fresh row shows no later
		// edit.
		reportConfig.setCreatedTime(new Timestamp(System.currentTimeMillis()));
		reportConfig.setUpdatedByUser(reportConfig.getCreatedByUser());
		reportConfig.setUpdatedTime(reportConfig.getCreatedTime());
		// Every named parameter is read from a ReportConfig getter by
		// BeanPropertySqlParameterSource, so each :name must match a bean property;
		// REQ_FILE_DIR_CD is written as the quoted code of getRequiresFileFrom, or SQL null when
		// it is absent.
		String sql = "INSERT INTO out_gen_config " +
			"(project_definition_sk, report_nm, category_definition_sk, " +
			"template_nm, generator_nm, data_nm, dependent_cfg_sk, " +
			"hidden_flg, output_nm, output_parm_txt, exportable_flg, " +
			"created_user_id, created_dttm, updated_user_id, updated_dttm, " +
			"REQ_FILE_DIR_CD" +
			") VALUES (" +
			":projectKey, :reportName, :reportConfigCategoryKey, :template, " +
			":generatorName, :dataName, :dependentConfigKey, :hidden, " +
			":outputName, :parms, :exportableFlg, " +
			":createdByUser, :createdTime, :updatedByUser, :updatedTime, " +
			(reportConfig.getRequiresFileFrom() != null ? "'" + reportConfig.getRequiresFileFrom().getCode() + "'" : "null") + 
			")";
		SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(reportConfig);
		KeyHolder keyHolder = new GeneratedKeyHolder();

		try
		{
			// The column-name array asks the driver to return only out_gen_cfg_sk, which is read
			// back after the insert.
			namedParameterJdbcTemplate.update(sql, fileParameters, keyHolder, new String[] {"out_gen_cfg_sk"});
		}
		catch (DuplicateKeyException e)
		{
			// A duplicate key is turned into a StressException that names the report.
			throw new StressException("services.report.configuration.duplicate.fmt.txt", new Object[] {reportConfig.getName()});
		}
		// The generated key is cast through Number because drivers can return different numeric
		// types for it.
		reportConfig.setKey(((Number)keyHolder.getKeys().get("out_gen_cfg_sk")).intValue());
		return reportConfig;
	}
	
	private void validateReportConfig(ReportConfig reportConfig) throws Exception
	{
		// A category key of 0 means none was chosen: the localized default category name is looked
		// up for the project and created when the lookup gives 0, which also happens when it finds
		// more than one match.
		if (reportConfig.getReportConfigCategoryKey() == 0)
		{
			String categoryName = I18NResolver.getText("services.category.default.txt");
			int key = getReportConfigCategoryKeyByNameCaseInsensitive(reportConfig.getProjectKey(), categoryName);
			if (key == 0)
			{
				ReportConfigCategory cat = new ReportConfigCategory();
				cat.setProjectKey(reportConfig.getProjectKey());
				cat.setName(categoryName);
				cat = createReportConfigCategory(cat);
				key = cat.getKey();
			}
			reportConfig.setReportConfigCategoryKey(key);
		}
		// A dependent template gets its own hidden config with the same name, project and
		// category; because it is made through createReportConfig it is validated the same way and
		// receives its own data name first.
		if (reportConfig.getDependentTemplate().length() > 0)
		{
			// Create a hidden report for the dependent entry.
			ReportConfig depReportConfig = new ReportConfig();
			depReportConfig.setTemplate(reportConfig.getDependentTemplate());
			depReportConfig.setHidden(1);
			depReportConfig.setReportName(reportConfig.getReportName());
			depReportConfig.setProjectKey(reportConfig.getProjectKey());
			depReportConfig.setReportConfigCategoryKey(reportConfig.getReportConfigCategoryKey());
			depReportConfig = reportConfigService.createReportConfig(depReportConfig);
			reportConfig.setDependentConfigKey(depReportConfig.getKey());
			// We have to make sure we use a data provider that will handle and embedded data source.
			if (NonMandatoryScenarioVariableData.class.getName().equals(depReportConfig.getDataName()))
				reportConfig.setDataName(ScenarioExcelDataForPlusDelim.class.getName());
			else
				reportConfig.setDataName(ExcelData.class.getName());
		}
		else
		{
			// Without a dependent template the data provider comes from the template itself and
			// the dependent key is reset to 0.
			setDataName(reportConfig);
			reportConfig.setDependentConfigKey(0);
		}

		// The generator is found from the template suffix, e.g. "stress.xlsx" gives "xlsx", prefix
		// "Xlsx", then XlsxEmbedGenerator and then XlsxGenerator are tried in OutputGenerator's
		// package and in each ';'-separated dataPackages entry; a template with no dot uses its
		// whole name as the suffix.
		if (reportConfig.getGeneratorName().isEmpty())
		{
			int suffixIdx = reportConfig.getTemplate().lastIndexOf(".");
			String suffix = reportConfig.getTemplate().substring(suffixIdx + 1).trim();
			List<String> packageNames = new ArrayList<String>();
			packageNames.add(OutputGenerator.class.getPackage().getName());
			String extraPackages = System.getProperty("dataPackages");
			if (extraPackages != null)
				for (String packageName : extraPackages.split(";"))
					packageNames.add(packageName);
			// A suffix of two characters or fewer gives an empty prefix, so the plain names
			// EmbedGenerator and Generator are tried.
			String clazzNamePrefix = suffix.length() > 2 ? suffix.substring(0,1).toUpperCase() + suffix.substring(1).toLowerCase() : "";
			for (String clazzName : new String[] {clazzNamePrefix + "EmbedGenerator", clazzNamePrefix + "Generator"})
			{
				for (String packageName : packageNames)
				{
					try
					{
						String fullName = packageName + "." + clazzName;
						// Class.forName only tests that the class can be loaded; a
						// ClassNotFoundException moves on to the next package.
						Class.forName(fullName);
						reportConfig.setGeneratorName(fullName);
					}
					catch (ClassNotFoundException e)
					{
						continue;
					}
					// The first class that loads ends the package loop, and the check below ends
					// the class-name loop, so an Embed generator wins over a plain one.
					break;
				}
				if (!reportConfig.getGeneratorName().isEmpty())
					break;
			}
		}
		// Templates not marked as synthesized must appear, with exact case, in the names from
		// listReportTemplates; a dependent template is checked the same way.
		if (!reportConfig.isTemplateSynthesized())
		{
			List<String> templates = listReportTemplates();
			if (!templates.contains(reportConfig.getTemplate()))
				throw new StressException("rest.report.configuration.template.not.found.fmt.txt", new Object[] {reportConfig.getTemplate()});
			if (!reportConfig.getDependentTemplate().isEmpty() && !templates.contains(reportConfig.getDependentTemplate()))
				throw new StressException("rest.report.configuration.template.not.found.fmt.txt", new Object[] {reportConfig.getDependentTemplate()});
		}
	}
	
	/**
	 * Acts only when the data name is empty: an .xlsx template is inspected for a custom workbook
	 * property, a .sas template gets NoData, and anything still unset falls back to StressData.
	 */
	private void setDataName(ReportConfig reportConfig) throws IOException
	{
		if (reportConfig.getDataName().length() == 0)
		{
			String templateFilename = reportConfig.getTemplate();
			if (templateFilename != null)
			{
				if (templateFilename.toLowerCase().endsWith(".xlsx"))
				{
					String dir = ServerFileService.getPath(AppSettings.AppDir.report_templates, null);
					// The template is copied from the server tier to a local temporary file so it
					// can be opened as a workbook; the finally block closes the stream and deletes
					// that copy.
					File tempFile = ServerFileService.serverFileService.copyServerTierFileToMidTier(dir, templateFilename);
					FileInputStream fis = new FileInputStream(tempFile);
					try
					{
						XSSFWorkbook workbook;
						try
						{
							workbook = new XSSFWorkbook(fis);
						}
						catch (Exception e)
						{
							// Any failure to parse the workbook is reported as a corrupt template
							// naming the file; the finally block still runs.
							throw new StressException("services.report.template.corrupt.fmt.txt", new Object[] {templateFilename});
						}
						String value = Utils.getCustomPropertyString(workbook, "sas.stw.report.template.type");
						// Only a matching template type property selects
						// NonMandatoryScenarioVariableData; other .xlsx templates fall through to
						// StressData below.
						if (value != null && value.equalsIgnoreCase("DFAST1050_Scenario_Variables"))
							reportConfig.setDataName(NonMandatoryScenarioVariableData.class.getName());
					}
					finally
					{
						fis.close();
						tempFile.delete();
					}
				}
				else if (templateFilename.toLowerCase().endsWith(".sas"))
					reportConfig.setDataName(NoData.class.getName());
			}
			if (reportConfig.getDataName().length() == 0)
				reportConfig.setDataName(StressData.class.getName());
		}
	}

	@Override
	@Transactional
	public ReportConfig updateReportConfig(ReportConfig reportConfig) throws Exception
	{
		// Ownership by a package, a lock newer than the config and an executing run are checked
		// first, with the update-specific message keys.
		validateReportConfigUpdate(Utils.toList(new ReportConfig[] {reportConfig}), "services.report.modify.failure.txt", "services.update.owned.by.package.txt",
				"services.report.cannot.modify.locked.project.txt", "services.report.cannot.modify.running.project.fmt.txt");

		// This second ownership check counts by getId and rejects the update with the
		// owned-by-package message.
		int ownedCount = jdbcTemplate.queryForObject("select count(*) from owner_x_object "+
				"where object_type_cd = '" + ObjectType.ReportConfig.getCode() + "' " +
				"and object_sk = " + reportConfig.getId(), Integer.class);
		if (ownedCount > 0)
			throw new StressException("services.delete.owned.by.package.txt");

		// Remove any dependent report from the database.
		reportConfig.setGeneratorName(null);
		reportConfig.setDataName(null);
		// The old hidden dependent row is deleted and the key reset, so validation creates a new
		// one if a dependent template is still set.
		if (reportConfig.getDependentConfigKey() != 0)
		{
			jdbcTemplate.update("delete from out_gen_config  where out_gen_cfg_sk =" + reportConfig.getDependentConfigKey());
			reportConfig.setDependentConfigKey(0);
			reportConfig.setDataName(null);
		}

		validateReportConfig(reportConfig);

		// If we made it this far, it's a go!
		reportConfig.setUpdatedByUser(RiskSessionHolder.getSession().getUser().getName());
		reportConfig.setUpdatedTime(new Timestamp(System.currentTimeMillis()));
		// The where clause matches only when both the stored project key and the config key equal
		// the bean's values.
		String sql = "UPDATE out_gen_config set " + 
				"project_definition_sk=:projectKey, " + 
				"report_nm=:reportName, " +
				"category_definition_sk=:reportConfigCategoryKey, " +
				"template_nm=:template, " +
				"output_nm=:outputName, " +
				"generator_nm=:generatorName, " +
				"data_nm=:dataName, " +
				"dependent_cfg_sk=:dependentConfigKey, " +
				"output_parm_txt=:parms, " +
				"exportable_flg=:exportableFlg, " +
				"updated_user_id=:updatedByUser, " +
				"updated_dttm=:updatedTime " +
				"where project_definition_sk=:projectKey and out_gen_cfg_sk=:key";
		SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(reportConfig);
		namedParameterJdbcTemplate.update(sql, fileParameters);
		return reportConfig;
	}
	
	/**
	 * Returns file names with their original case, keeping only .xlsx, .csv, .plusdelim and .sas
	 * files (suffix compared in lower case) and skipping names that start with a dot; no template
	 * directory gives an empty list.
	 */
	@Override
	public List<String> listReportTemplates()
	{
		List<String> templates = new ArrayList<String>();

		String dir = ServerFileService.getPath(AppSettings.AppDir.report_templates, null);
		
		if (dir != null)
		{
			List<ServerFile> files = ServerFileService.serverFileService.listFiles(new ServerDir(dir, "public/report_templates"));
			for (ServerFile file : files)
			{
				String unchangedName = file.getName();
				String name = unchangedName.toLowerCase();
				if (!name.startsWith(".") && (name.endsWith(".xlsx") || name.endsWith(".csv") || name.endsWith(".plusdelim") || name.endsWith(".sas")))
					templates.add(unchangedName);
			}
		}
		return templates;
	}
	
	@Override
	public List<ReportConfig> listReportConfigs(int projectKey)
	{
		// Hidden dependent configs are left out of project listings.
		return listReportConfigs("rc.project_definition_sk=" + projectKey + " and rc.hidden_flg = 0");
	}
	
	/**
	 * The where clause is a raw SQL fragment on alias rc; the inner category join drops configs
	 * whose category row is missing, and the self left join supplies the dependent template name.
	 */
	private List<ReportConfig> loadReportConfigs(String whereClause)
	{
		String sql = 
			"select rc.*, cd.category_definition_nm, rc2.template_nm as dependent_template_nm "  +
			"from	out_gen_config rc " + 
			"		join category_definition cd on rc.category_definition_sk = cd.category_definition_sk " +
			"		left join out_gen_config rc2 on rc2.out_gen_cfg_sk = rc.dependent_cfg_sk " +
			"where	" + whereClause + " " +
			"order by rc.report_nm";

		List<ReportConfig> reportConfigs = jdbcTemplate.query(sql, new ReportConfigMapper());
		return reportConfigs;
	}
	
	/**
	 * Adds package ownership and history to the configs loaded by loadReportConfigs.
	 */
	private List<ReportConfig> listReportConfigs(String whereClause)
	{
		List<ReportConfig> reportConfigs = loadReportConfigs(whereClause);

		// Load taxonomy packages for each report config.
		if (!reportConfigs.isEmpty())
		{
			// Utils.toLists builds the condition on rc.out_gen_cfg_sk from each config's Id
			// property.
			String sql = new StringBuilder()
				.append("select rc.out_gen_cfg_sk, p.project_nm, tp.taxonomy_package_nm from out_gen_config rc ")
				.append("join owner_x_object oxo on oxo.object_type_cd = '")
				.append(ObjectType.ReportConfig.getCode())
				.append("' and oxo.object_sk = rc.out_gen_cfg_sk and oxo.owner_type_cd = '")
				.append(ObjectType.Package.getCode())
				.append("' ")
				.append("join taxonomy_package_def tp on tp.taxonomy_package_def_sk = oxo.owner_sk ")
				.append("join project_definition p on p.project_definition_sk = tp.project_definition_sk ")
				.append("where ")
				.append(Utils.toLists("rc.out_gen_cfg_sk", reportConfigs, "Id"))
				.append(" order by p.project_nm, tp.taxonomy_package_nm")
				.toString();
			// Maps ids to configs so each ownership row can be attached to its config.
			final Map<Integer, ReportConfig> idToRC = new HashMap<Integer, ReportConfig>();
			for (ReportConfig rc : reportConfigs)
			{
				idToRC.put(rc.getId(), rc);
			}
		
			jdbcTemplate.query(sql, new RowCallbackHandler()
			{
				@Override
				public void processRow(ResultSet rs) throws SQLException
				{
					int id = rs.getInt(1);
					String projectName = rs.getString(2);
					String taxPackName = rs.getString(3);
					ReportConfig rc = idToRC.get(id);
					rc.addTaxonomyPackageOwner(projectName + " - " + taxPackName);
					// Each owning package is appended to the display name, e.g. "Capital" owned by
					// package "Base" becomes "Capital (Base)"; a config with two owner rows gets
					// two suffixes.
					rc.setName(rc.getName() + " (" + taxPackName + ")");
				}
			});
			
			loadReportHistory(reportConfigs);
		}
		
		return reportConfigs;
	}
	
	/**
	 * Loads history rows the current user may see, oldest first, attaches each to its config, then
	 * loads the messages of those rows.
	 */
	private void loadReportHistory(List<ReportConfig> reportConfigs)
	{
		if (reportConfigs.size() > 0)
		{
			String sql = "select * from out_gen_history where " + Utils.toLists("out_gen_cfg_sk", reportConfigs, "Key", Utils.VM.Parens) +
					" and " + AccessControlService.accessControlService.getFullVisibilityWhereClause("history_sk", ObjectType.ReportHistory) +
					" order by created_dttm asc";
			List<ReportHistory> reportHistories = jdbcTemplate.query(sql, new ReportHistoryMapper());

			// Attach the history entries to their report configs, then load their messages
			Map<Integer, ReportConfig> idToReportConfig = new HashMap<Integer, ReportConfig>();
			for (ReportConfig rc : reportConfigs)
				idToReportConfig.put(rc.getId(), rc);

			Map<Integer, ReportHistory> idToReportHistory = new HashMap<Integer, ReportHistory>();
			for (ReportHistory reportHistory : reportHistories)
			{
				// Configs are looked up by getId using the history row's config key.
				ReportConfig reportConfig = idToReportConfig.get(reportHistory.getReportConfigKey());
				reportConfig.addHistory(reportHistory);
				idToReportHistory.put(reportHistory.getId(), reportHistory);
			}
			// The message query runs only when at least one history row was found.
			if (!idToReportHistory.isEmpty())
			{
				MessageMapper mapper = new MessageMapper(reportHistories, ObjectType.ReportHistory);
				jdbcTemplate.query(mapper.getSql(), mapper);
			}
		}
	}

	@Override
	@Transactional
	public void deleteReportConfig(int reportConfigKey) throws Exception
	{
		deleteReportConfig(Integer.toString(reportConfigKey));
	}

	/**
	 * reportConfigKeys is an SQL list fragment: a comma list of keys or a subquery, as passed by
	 * deleteReportConfigCategories.
	 */
	private void deleteReportConfig(String reportConfigKeys) throws Exception
	{
		// Make sure no RCs are owned.
		validateReportConfigUpdate(loadReportConfigs("rc.out_gen_cfg_sk in (" + reportConfigKeys + ")"),
				"services.report.delete.failure.txt", "services.delete.owned.by.package.txt",
				"services.report.cannot.delete.locked.project.txt", "services.report.cannot.delete.running.project.fmt.txt");

		/* Check if the report delete is for hidden entry. Also delete the hidden entry in out_gen_config */		
		String sql = new StringBuilder()
			.append("select dependent_cfg_sk from out_gen_config where out_gen_cfg_sk in (").append(reportConfigKeys).append(") and not (dependent_cfg_sk is null or dependent_cfg_sk = 0)")
			.append(" union all ")
			.append("select out_gen_cfg_sk from out_gen_config where dependent_cfg_sk in (").append(reportConfigKeys).append(")")
			.toString();
		List<Integer> depKeys = jdbcTemplate.queryForList(sql, Integer.class);
		if (!depKeys.isEmpty())
		{
			String otherKeys = Utils.toLists(depKeys);
			// Related configs lose their history before their rows, and the same order is then
			// applied to the requested configs.
			deleteReportHistory(otherKeys);
			jdbcTemplate.update("delete from out_gen_config  where out_gen_cfg_sk in (" + otherKeys + ")");
		}
		
		deleteReportHistory(reportConfigKeys);
		
		jdbcTemplate.update("delete from out_gen_config  where out_gen_cfg_sk in (" + reportConfigKeys + ")");
	}
	
	/**
	 * No hidden filter is applied here, so hidden dependent configs can be fetched; anything but
	 * exactly one row raises a localized not-found error.
	 */
	@Override
	public ReportConfig getReportConfig(int reportConfigKey)
	{
		List<ReportConfig> configs = listReportConfigs("rc.out_gen_cfg_sk=" + reportConfigKey);
		if (configs.size() != 1)
			throw new EmptyResultDataAccessException(I18NResolver.getText("services.general.object.not.found.fmt.txt", RiskSessionHolder.getSession().getLocale(), new Object[] {reportConfigKey, ObjectType.ReportConfig.toString()}), 1);
		return configs.get(0);
	}
	
	/**
	 * The category name is compared with the owning package name when the category is owned by
	 * one, else with the category name, and the report name is matched without case.
	 */
	@Override
	public int getReportConfigKeyByNameCaseInsensitive(int projectKey, String categoryName, String name)
	{
		String sql = new StringBuilder()
			.append("select out_gen_cfg_sk from out_gen_config ogc ")
			.append("join category_definition cd on cd.category_definition_sk = ogc.category_definition_sk ")
			.append("left join owner_x_object oxo on oxo.owner_type_cd = '")
			.append(ObjectType.Package.getCode())
			.append("' and oxo.object_type_cd = '")
			.append(ObjectType.ReportConfigCategory.getCode())
			.append("' and oxo.object_sk = ogc.category_definition_sk ")
			.append("left join taxonomy_package_def tpd on tpd.taxonomy_package_def_sk = oxo.owner_sk ")
			.append("where ogc.project_definition_sk=? and upper(?)=upper(coalesce(tpd.taxonomy_package_nm,cd.category_definition_nm)) and upper(report_nm)=upper(?)")
			.toString();
		int key;
		try
		{
			key = jdbcTemplate.queryForObject(sql, new Object[] {projectKey, categoryName, name}, Integer.class);
		}
		catch (DataAccessException e)
		{
			key = 0;
		}
		return key;
	}

	/**
	 * Removes, in order, attachments owned by the history rows, their workgroup links, their
	 * messages and then the history rows; nothing happens when the configs have no history.
	 */
	private void deleteReportHistory(String reportConfigKeys) throws Exception
	{
		List<Integer> reportHistoryKeys = jdbcTemplate.queryForList("select history_sk from out_gen_history where out_gen_cfg_sk in (" + reportConfigKeys + ")", Integer.class);
		if (!reportHistoryKeys.isEmpty())
		{
			String rhStr = Utils.toLists("owner_sk", reportHistoryKeys);
			// Attachment keys come from ownership rows whose owner is one of the history keys.
			List<Integer> attKeys = jdbcTemplate.queryForList("select object_sk from owner_x_object  where object_type_cd = ? and owner_type_cd = ? and " + rhStr, Integer.class, ObjectType.Attachment.getCode(), ObjectType.ReportHistory.getCode());
			for (int attKey : attKeys)
				AttachmentService.attachmentService.deleteAttachment(attKey);
			AccessControlService.accessControlService.deleteObjectWorkgroups(ObjectType.ReportHistory, reportHistoryKeys);
			jdbcTemplate.update(
				"delete from object_message where object_type_cd = ? and object_sk in (select history_sk from out_gen_history where out_gen_cfg_sk in (" + reportConfigKeys + "))",
				ObjectType.ReportHistory.getCode()
			);
			jdbcTemplate.update("delete from out_gen_history where out_gen_cfg_sk in (" + reportConfigKeys + ")");
		}
	}
	
	@Override
	public List<ReportConfigCategory> listReportConfigCategories(int projectKey)
	{
		List<ReportConfigCategory> categories = jdbcTemplate.query(ReportConfigCategoryMapper.getSqlByProject(projectKey), new ReportConfigCategoryMapper());
		return categories;
	}
	
	@Override
	public ReportConfigCategory getReportConfigCategory(int categoryKey)
	{
		ReportConfigCategory category = jdbcTemplate.queryForObject(ReportConfigCategoryMapper.getSql(categoryKey), new ReportConfigCategoryMapper());
		return category;
	}
	
	@Override
	public ReportConfigCategory createReportConfigCategory(ReportConfigCategory category)
	{
		// The object type column gets a literal from ObjectType.ReportConfigCategory; the
		// generated category key is read back into the bean.
		String sql = "INSERT INTO category_definition (category_definition_nm, project_definition_sk, object_type_cd) VALUES (:name, :projectKey, '" + ObjectType.ReportConfigCategory + "')";
		SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(category);
		KeyHolder keyHolder = new GeneratedKeyHolder();
		try
		{
			namedParameterJdbcTemplate.update(sql, fileParameters, keyHolder, new String[] {"category_definition_sk"});
		}
		catch (DuplicateKeyException e)
		{
			throw new StressException("rest.category.duplicate.fmt.txt", new Object[] {category.getName()});
		}
		int key = ((Number)keyHolder.getKeys().get("category_definition_sk")).intValue();
		category.setKey(key);
		return category;
	}
	
	@Override
	public int getReportConfigCategoryKeyByNameCaseInsensitive(int projectKey, String name)
	{
		// Finds a category that belongs to the project directly or through a package the project
		// owns, comparing the name with the package name when a package owns it.
		String sql = new StringBuilder()
			.append("select cd.category_definition_sk from category_definition cd ")
			.append("left join owner_x_object oxo on oxo.owner_type_cd = '")
			.append(ObjectType.Package.getCode())
			.append("' and oxo.object_type_cd = '")
			.append(ObjectType.ReportConfigCategory.getCode())
			.append("' and oxo.object_sk = cd.category_definition_sk ")
			.append("left join owner_x_object oxo2 on oxo2.owner_type_cd = '")
			.append(ObjectType.Project.getCode())
			.append("' and oxo2.owner_sk=? and oxo2.object_type_cd = '")
			.append(ObjectType.Package.getCode())
			.append("' and oxo2.object_sk = oxo.owner_sk ")
			.append("left join taxonomy_package_def tpd on tpd.taxonomy_package_def_sk = oxo.owner_sk ")
			.append("where (oxo2.owner_sk is not null or cd.project_definition_sk=?) and upper(?)=upper(coalesce(tpd.taxonomy_package_nm,cd.category_definition_nm))")
			.toString();
		int key;
		try
		{
			// Parameters bind in order: the project key is used in the oxo2 join, then the project
			// key and the name in the where clause.
			key = jdbcTemplate.queryForObject(sql, new Object[] {projectKey, projectKey, name}, Integer.class);
		}
		catch (DataAccessException e)
		{
			key = 0;
		}
		return key;
	}

	@Override
	public void updateReportConfigCategory(ReportConfigCategory category)
	{
		// Categories owned by a package cannot be renamed; a name clash becomes a
		// duplicate-category error.
		int ownedCount = jdbcTemplate.queryForObject("select count(*) from owner_x_object "+
				"where object_type_cd = '" + ObjectType.ReportConfigCategory.getCode() + "' " +
				"and object_sk = " + category.getKey(), Integer.class);
		if (ownedCount > 0)
			throw new StressException("services.delete.owned.by.package.txt");

		String sql = "UPDATE category_definition set category_definition_nm=:name where category_definition_sk=:key";
		SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(category);
		try
		{
			namedParameterJdbcTemplate.update(sql, fileParameters);
		}
		catch (DuplicateKeyException e)
		{
			throw new StressException("rest.category.duplicate.fmt.txt", new Object[] {category.getName()});
		}
	}
	
	@Override
	public void deleteReportConfigCategories(List<Integer> projectKeys) throws Exception
	{
		// Passes a subquery selecting the report categories of the given projects as the key list.
		deleteReportConfigCategories("select category_definition_sk from category_definition where " + Utils.toLists("project_definition_sk", projectKeys) + " and object_type_cd = '" + ObjectType.ReportConfigCategory.getCode() + "'");
	}
	
	@Override
	public void deleteReportConfigCategory(int categoryKey) throws Exception
	{
		deleteReportConfigCategories(Integer.toString(categoryKey));
	}

	/**
	 * keys is either one literal key or a subquery; the ownership check, the config delete and the
	 * category delete all embed it in an in clause.
	 */
	private void deleteReportConfigCategories(String keys) throws Exception
	{
		int ownedCount = jdbcTemplate.queryForObject("select count(*) from owner_x_object where object_type_cd = '" + ObjectType.ReportConfigCategory.getCode() + "' and object_sk in (" + keys + ")", Integer.class);
		if (ownedCount > 0)
			throw new StressException("services.delete.owned.by.package.txt");

		// Configs in these categories are deleted through deleteReportConfig, which runs its own
		// checks and clears their history and dependents.
		deleteReportConfig("select out_gen_cfg_sk from out_gen_config where category_definition_sk in (" + keys + ")");
		String sql = "delete from category_definition where category_definition_sk in (" + keys + ")";
		jdbcTemplate.update(sql);
	}
	
	/**
	 * Collects every error before throwing one StressValidationException under msgKey, so a caller
	 * sees all blocking reasons at once.
	 */
	private void validateReportConfigUpdate(List<ReportConfig> reportConfigs, String msgKey, String taxMsgKey, String lockedMsgKey, String runningMsgKey)
	{
		List<I18NMessage> errors = null;
		if (!reportConfigs.isEmpty())
		{
			int ownedCount = jdbcTemplate.queryForObject("select count(*) from owner_x_object where object_type_cd = '" + ObjectType.ReportConfig.getCode() + "' and " + Utils.toLists("object_sk", reportConfigs, "Key"), Integer.class);
			if (ownedCount > 0)
				errors = addError(errors, taxMsgKey);
			
			// Cannot change the report if it is locked
			Project project = ConfigService.configService.getProject(reportConfigs.get(0).getProjectKey());
			if (project.isLocked())
			{
				// The lock time is that of the last lock history entry; each config created before
				// it adds one locked error.
				Timestamp lockedTime = project.getLockHistory().get(project.getLockHistory().size() - 1).getCreatedDTTM();
				for (ReportConfig reportConfig : reportConfigs)
				{
					if (lockedTime.after(reportConfig.getCreatedTime()))
						errors = addError(errors, lockedMsgKey);
				}
			}

			// Cannot change a report that is being executed
			loadReportHistory(reportConfigs);
			for (ReportConfig rc : reportConfigs)
			{
				if (!rc.getHistory().isEmpty() && rc.getHistory().get(0).getReportStatus() == JobStatus.Executing)
					errors = addError(errors, runningMsgKey, rc.getName());
			}
		}
		if (errors != null)
			throw new StressValidationException(msgKey, errors);
	}
	
	/**
	 * Creates the list on the first error, so a null list means no errors were found.
	 */
	private List<I18NMessage> addError(List<I18NMessage> errors, String key, Object... parms)
	{
		if (errors == null)
			errors = new MessageLoggingArrayList<I18NMessage>();
		errors.add(new I18NMessage(key, parms));
		return errors;
	}
}
