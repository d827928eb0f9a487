/*
 * Manages taxonomy packages for a project. It reads the DPM and hierarchy tables to offer and
 * check the package choices, and stores package rows in taxonomy_package_def. It then starts
 * background threads that build the hierarchies, sheet templates, sheets and report configs each
 * package owns. Ownership is kept as owner_x_object rows, which the listing, refresh and delete
 * paths query to find a package's objects. Landing-area SAS datasets are matched to packages by an
 * owner_module file name, turned into line items and passed to the data load service. Sheet
 * validation marks sheets Executing, then a second thread builds XBRL, validates it and writes the
 * final status.
 */
package com.ralnoro.stress.rest.services;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.regrpt.rptrend.HierGenerator;
import com.ralnoro.risk.common.regrpt.xbrlval.ValidationException;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.output.data.NoData;
import com.ralnoro.risk.output.data.PackageLandingAreaData;
import com.ralnoro.risk.output.data.PackageReportData;
import com.ralnoro.risk.output.data.SheetDataCache;
import com.ralnoro.risk.output.generators.DataSufficiencyGenerator;
import com.ralnoro.risk.output.generators.PackageReportGenerator;
import com.ralnoro.risk.output.generators.TaxonomyReportHelper;
import com.ralnoro.stress.config.bean.DataPointValue;
import com.ralnoro.stress.config.bean.DataPointValue.DataPointType;
import com.ralnoro.stress.config.bean.Hierarchy;
import com.ralnoro.stress.config.bean.HierarchyCategory;
import com.ralnoro.stress.config.bean.HierarchyCategory.HierarchyCategoryCode;
import com.ralnoro.stress.config.bean.HierarchyLineItem;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.config.bean.ReportConfig;
import com.ralnoro.stress.config.bean.ReportConfigCategory;
import com.ralnoro.stress.config.bean.ServerFile;
import com.ralnoro.stress.config.bean.ServerItem;
import com.ralnoro.stress.config.bean.Sheet;
import com.ralnoro.stress.config.bean.SheetCategory;
import com.ralnoro.stress.config.bean.SheetTemplate;
import com.ralnoro.stress.config.bean.SheetTemplateAxis;
import com.ralnoro.stress.config.bean.SheetTemplateAxis.Axis;
import com.ralnoro.stress.config.bean.SheetTemplateAxis.AxisSubtotalCode;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.exception.StressValidationException;
import com.ralnoro.stress.jdbc.LandingAreaUtil;
import com.ralnoro.stress.jdbc.LandingDataImportResultSet;
import com.ralnoro.stress.jdbc.mapper.HierarchyMapper;
import com.ralnoro.stress.jdbc.mapper.MessageMapper;
import com.ralnoro.stress.jdbc.mapper.TaxonomyPackageMapper;
import com.ralnoro.stress.nls.I18NMessage;
import com.ralnoro.stress.nls.I18NResolver;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.process.parm.bean.BaseParm;
import com.ralnoro.stress.process.parm.bean.BaseParm.ParmType;
import com.ralnoro.stress.process.parm.bean.PackagesReportsRun;
import com.ralnoro.stress.process.parm.bean.PackagesReportsRun.PackageReportType;
import com.ralnoro.stress.process.parm.bean.TaxonomySasReport;
import com.ralnoro.stress.rest.reps.Artifact;
import com.ralnoro.stress.rest.reps.JobStatus;
import com.ralnoro.stress.rest.reps.NameItem;
import com.ralnoro.stress.rest.reps.ReportConfigArtifact;
import com.ralnoro.stress.rest.reps.SheetArtifact;
import com.ralnoro.stress.rest.reps.SheetFilter;
import com.ralnoro.stress.rest.reps.TaxonomyPackage;
import com.ralnoro.stress.rest.reps.TaxonomyValue;
import com.ralnoro.stress.rest.reps.TaxonomyValues;
import com.ralnoro.stress.rest.services.event.DataLoadEventDetail;
import com.ralnoro.stress.taxonomy.DpmHeaderMapper;
import com.ralnoro.stress.taxonomy.DpmHeaderResultSet;
import com.ralnoro.stress.taxonomy.DpmUtil;
import com.ralnoro.stress.util.AppSettings;
import com.ralnoro.stress.util.AppSettings.AppDir;
import com.ralnoro.stress.util.BeanGetter;
import com.ralnoro.stress.util.MessageLoggingArrayList;
import com.ralnoro.stress.util.ObjectMessageHelper;
import com.ralnoro.stress.util.SASCodeExecutorCapture;
import com.ralnoro.stress.util.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.trans.XPathException;

import org.apache.commons.lang.mutable.MutableInt;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataRetrievalFailureException;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service behind the package REST operations. Create, refresh, update, delete and validation each
 * first ask the config service for locked projects and refuse to run when the answer is non-empty.
 */
public class PackageService extends BaseService implements IPackageService
{
	/**
	 * Shared by the service and its nested runnables, which log begin and end of each background
	 * run.
	 */
	private static final Log log = LogFactory.getLog(PackageService.class);
	
	/**
	 * Main application schema: packages, hierarchies, sheets, owner_x_object links and object
	 * messages.
	 */
	private JdbcTemplate jdbcTemplate;
	/**
	 * Same data source as jdbcTemplate, used where package beans are bound by property name.
	 */
	private NamedParameterJdbcTemplate namedParameterJdbcTemplate;
	private IConfigService configService;
	private IHierarchyService hierarchyService;
	private IAccessControlService accessControlService;
	/**
	 * Separate data source for the dpm_* tables (currencies, owners, taxonomies, modules,
	 * headers); getTaxonomyValues turns failures on it into messages instead of errors.
	 */
	private JdbcTemplate ssrJdbcTemplate;
	private IKeyService keyService;
	private IServerFileService serverFileService;
	
	/**
	 * Builds the JDBC templates from the two Atomikos data sources; the services are kept for use
	 * by this class and handed on to the background runnables.
	 */
	@Autowired
	public PackageService(AtomikosNonXADataSourceBean dataSource, AtomikosNonXADataSourceBean ssrDataSource
	, IConfigService configService, IHierarchyService hierarchyService, IAccessControlService accessControlService
	, IKeyService keyService, IServerFileService serverFileService)
	{
		this.jdbcTemplate = new JdbcTemplate(dataSource);
		this.ssrJdbcTemplate = new JdbcTemplate(ssrDataSource);
		this.namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
		this.configService = configService;
		this.hierarchyService = hierarchyService;
		this.accessControlService = accessControlService;
		this.keyService = keyService;
		this.serverFileService = serverFileService;
	}
	
	/**
	 * Gathers every choice a package form needs, in dependency order: entity hierarchies and their
	 * legal entities, currencies, owners, taxonomies valid for the owners at the project as-of
	 * date, modules of those taxonomies, then time hierarchies and their levels. Problems are
	 * collected rather than thrown at once, so one call reports every missing piece; a non-empty
	 * list ends in a single StressValidationException.
	 */
	@Override
	public TaxonomyValues getTaxonomyValues(int projectKey)
	{
		TaxonomyValues taxValues = new TaxonomyValues();

		TaxonomyValueMapper tvMapper = new TaxonomyValueMapper();
		List<I18NMessage> errors = new MessageLoggingArrayList<>();
		
		// Look for entity from sheets on project first, otherwise use full list
		String sql = new StringBuilder().append("select distinct hd.*, cd.category_definition_nm, cd.category_cd from hierarchy_definition hd")
		.append(" join sheet_definition sd on sd.project_definition_sk = ").append(projectKey)
		.append(" join sheet_template_axis sta on sta.sheet_template_sk = sd.sheet_template_sk")
		.append(" join category_definition cd on cd.category_definition_sk = hd.category_definition_sk")
		.append(" where hd.hierarchy_definition_sk = sta.hierarchy_definition_sk")
		.append(" and hd.category_definition_sk = ").append(hierarchyService.getEntityHierarchyCategory().getKey()).toString();
		// Entity hierarchies already used on an axis of a sheet in this project; distinct stops a
		// hierarchy used by several sheets from appearing more than once.
		List<Hierarchy> entityHiers = jdbcTemplate.query(sql, new HierarchyMapper());
		// Falls back to every hierarchy of the entity category when no sheet of the project uses
		// one.
		if (entityHiers.isEmpty())
			entityHiers = hierarchyService.listHierarchies(hierarchyService.getEntityHierarchyCategory());
		if (entityHiers.isEmpty())
			errors.add(new I18NMessage("services.taxonomy.package.get.values.no.entities.txt"));
		else
		{			
			List<TaxonomyValue> entityHierValues = new ArrayList<>();
			for (Hierarchy hier : entityHiers)
			{
				TaxonomyValue entityHierValue = new TaxonomyValue();
				// Code joins name and version, e.g. name ENT with version 2 gives ENT-2, and an
				// empty version gives ENT-__NO__VERSION__.
				entityHierValue.setCode(hier.getName() + "-" + (hier.getVersion().isEmpty() ? "__NO__VERSION__" : hier.getVersion()));
				entityHierValue.setName(hier.getName());
				entityHierValue.setVersion(hier.getVersion());
				entityHierValue.setKey(hier.getKey());
				entityHierValues.add(entityHierValue);
			}
			taxValues.setEntityHierarchies(entityHierValues);
			
			// Legal entity ids are the line items of the entity hierarchies
			sql = "select hli.li_key, hli.member_nm, hd.hierarchy_nm || '-' || hd.hierarchy_version_txt from hierarchy_line_item hli"
			+ " join hierarchy_definition hd on hd.hierarchy_definition_sk = hli.hierarchy_definition_sk and "
			+ Utils.toLists("hd.hierarchy_definition_sk", entityHiers, "Key")
			+ " join category_definition hc on hc.category_definition_sk = hd.category_definition_sk"
			+ " and hc.category_cd = " + HierarchyCategoryCode.ENTITY.getCode()
			+ " order by hli.li_order_no";
			// The third column, hierarchy name-version, lands in the mapper's owner code, so each
			// legal entity id records the hierarchy it belongs to; ids come back in line item
			// order.
			taxValues.setLegalEntityIds(jdbcTemplate.query(sql, tvMapper));			
		}

		// Owner code is selected as null because currencies belong to no parent value.
		sql = "select currency_cd, currency_desc, null from dpm_currency order by currency_desc";
		List<TaxonomyValue> values;
		// A failing DPM query becomes a message naming the table plus an empty list, so the later
		// steps still run and report their own problems.
		try
		{
			values = ssrJdbcTemplate.query(sql, tvMapper);
		}
		catch (Exception e)
		{
			errors.add(new I18NMessage("services.taxonomy.package.get.values.no.DPM.fmt.txt", new Object[] { "dpm_currency" }));
			values = new ArrayList<TaxonomyValue>();
		}
		taxValues.setCurrencies(values);
		if (values.isEmpty())
			errors.add(new I18NMessage("services.taxonomy.package.get.values.no.currencies.txt"));
		
		sql = "select owner_cd, owner_desc, null from dpm_owner order by owner_desc";
		try
		{
			values = ssrJdbcTemplate.query(sql, tvMapper);
		}
		catch (Exception e)
		{
			errors.add(new I18NMessage("services.taxonomy.package.get.values.no.DPM.fmt.txt", new Object[] { "dpm_owner" }));
			values = new ArrayList<TaxonomyValue>();
		}
		taxValues.setJurisdictions(values);
		if (values.isEmpty())
			errors.add(new I18NMessage("services.taxonomy.package.get.values.no.jurisdictions.txt"));

		// Needed only for its as-of date, which bounds the taxonomy effective window below.
		Project project = ((IConfigService) BeanGetter.getBean("configService")).getProject(projectKey);
		
		// Taxonomies are looked up only for the owners just loaded; with no owners the list stays
		// empty and the no-taxonomies message is added as well.
		if (!taxValues.getJurisdictions().isEmpty())
		{
			// A taxonomy is kept when the as-of date is on or after effective_from and before
			// effective_to, or effective_to is null; e.g. as-of June 2020 keeps a taxonomy valid
			// from January 2020 with no end date.
			sql = "select t.taxonomy_cd, t.taxonomy_label_txt, o.owner_cd from dpm_taxonomy t"
			+ " join dpm_framework df on df.framework_id = t.framework_id"
			+ " join dpm_owner o on o.owner_id = df.owner_id"
			+ " where ((? < t.effective_to_dt) or (t.effective_to_dt is null)) and ? >= t.effective_from_dt"
			+ " and " + Utils.toLists("owner_cd", taxValues.getJurisdictions(), "Code", Utils.VM.Parens, Utils.VM.Quote)
			+ " order by o.owner_cd, t.taxonomy_label_txt";
			try
			{
				// The as-of date is bound twice, once for each placeholder in the effective
				// window.
				values = ssrJdbcTemplate.query(sql, tvMapper, project.getAsOfDate(), project.getAsOfDate());
			}
			catch (Exception e)
			{
				errors.add(new I18NMessage("services.taxonomy.package.get.values.no.DPM.fmt.txt", new Object[] { "dpm_taxonomy and dpm_framework" }));
				values = new ArrayList<TaxonomyValue>();
			}
		}
		else
			values = new ArrayList<TaxonomyValue>();
		taxValues.setTaxonomies(values);
		if (values.isEmpty())
			errors.add(new I18NMessage("services.taxonomy.package.get.values.no.taxonomies.txt"));

		// Modules depend on the taxonomies, so an empty taxonomy list gives an empty module list
		// and a no-modules message.
		if (!taxValues.getTaxonomies().isEmpty())
		{
			// The third column is the taxonomy code, stored as owner code; validate uses it to
			// accept only a module that belongs to the chosen taxonomy.
			sql = "select dm.module_cd, dm.module_label_txt, dt.taxonomy_cd from dpm_module dm"
			+ " join dpm_taxonomy dt on dt.taxonomy_id = dm.taxonomy_id"
			+ " where " + Utils.toLists("taxonomy_cd", taxValues.getTaxonomies(), "Code", Utils.VM.Parens, Utils.VM.Quote)
			+ " order by dt.taxonomy_cd, dm.module_label_txt";
			try
			{
				values = ssrJdbcTemplate.query(sql, tvMapper);
			}
			catch (Exception e)
			{
				errors.add(new I18NMessage("services.taxonomy.package.get.values.no.DPM.fmt.txt", new Object[] { "dpm_module" }));
				values = new ArrayList<TaxonomyValue>();
			}
		}
		else
			values = new ArrayList<TaxonomyValue>();
		taxValues.setModules(values);
		if (values.isEmpty())
			errors.add(new I18NMessage("services.taxonomy.package.get.values.no.modules.txt"));
		
		// Look for time hierarchies on sheets on project first, otherwise use full list
		sql = new StringBuilder().append("select distinct hd.*, cd.category_definition_nm, cd.category_cd from hierarchy_definition hd")
		.append(" join sheet_definition sd on sd.project_definition_sk = ").append(projectKey)
		.append(" join sheet_template_axis sta on sta.sheet_template_sk = sd.sheet_template_sk")
		.append(" join category_definition cd on cd.category_definition_sk = hd.category_definition_sk")
		.append(" where hd.hierarchy_definition_sk = sta.hierarchy_definition_sk")
		.append(" and hd.category_definition_sk = ").append(hierarchyService.getTimeHierarchyCategory().getKey()).toString();
		// Same project-first lookup as for entity hierarchies, this time for the time category.
		List<Hierarchy> timeHiers = jdbcTemplate.query(sql, new HierarchyMapper());
		if (timeHiers.isEmpty())
			timeHiers = hierarchyService.listHierarchies(hierarchyService.getTimeHierarchyCategory());
		if (timeHiers.isEmpty())
			errors.add(new I18NMessage("services.taxonomy.package.get.values.no.times.txt"));
		else
		{			
			List<TaxonomyValue> timeHierValues = new ArrayList<>();
			for (Hierarchy hier : timeHiers)
			{
				TaxonomyValue timeHierValue = new TaxonomyValue();
				timeHierValue.setCode(hier.getName() + "-" + (hier.getVersion().isEmpty() ? "__NO__VERSION__" : hier.getVersion()));
				timeHierValue.setName(hier.getName());
				timeHierValue.setVersion(hier.getVersion());
				timeHierValue.setKey(hier.getKey());
				timeHierValues.add(timeHierValue);
			}
			taxValues.setTimeHierarchies(timeHierValues);
			
			// Time ids are the levels of the time hierarchies
			sql = "select hl.level_no, hl.level_nm, hd.hierarchy_nm || '-' || hd.hierarchy_version_txt from hierarchy_level hl"
			+ " join hierarchy_definition hd on hd.hierarchy_definition_sk = hl.hierarchy_definition_sk"
			+ " where " + Utils.toLists("hl.hierarchy_definition_sk", timeHiers, "Key")
			+ " order by hl.hierarchy_definition_sk, hl.level_no";
			// Time ids are hierarchy levels: the level number becomes the code, the level name the
			// name, and the hierarchy name-version the owner code.
			taxValues.setTimeIds(jdbcTemplate.query(sql, tvMapper));			
		}
		// Every step has run by now, so the exception carries all the collected messages together.
		if (!errors.isEmpty())
			throw new StressValidationException("services.taxonomy.package.get.values.fail.txt", errors);
		
		return taxValues;
	}
	
	/**
	 * Maps any three-column row to a TaxonomyValue as code, name and owner code; each query above
	 * picks its columns to fit this layout.
	 */
	private static class TaxonomyValueMapper implements RowMapper<TaxonomyValue>
	{
		@Override
		public TaxonomyValue mapRow(ResultSet rs, int rowNum) throws SQLException
		{
			TaxonomyValue value = new TaxonomyValue();
			value.setCode(rs.getString(1));
			value.setName(rs.getString(2));
			value.setOwnerCode(rs.getString(3));
			return value;
		}
	}
	
	/**
	 * Checks the lock and the request, stamps creator and time, inserts the package row as
	 * Executing, then starts the background build. The returned package has its generated key but
	 * none of its owned objects yet.
	 */
	@Override
	public TaxonomyPackage createTaxonomyPackage(TaxonomyPackage taxPack)
	{
		// The project key alone is passed to the lock lookup; a non-empty result means the project
		// is locked.
		String lockedProjects = configService.getLockedProjects(String.valueOf(taxPack.getProjectKey()));
		if (!lockedProjects.isEmpty())
		{
			throw new StressException("services.taxonomy.package.cannot.create.on.locked.project.txt"); 				
		}
		
		// Validate the request
		validate(taxPack);

		// Setup base stuff for the package
		taxPack.setCreatedByUser(RiskSessionHolder.getSession().getUser().getName());
		// Creation and update stamps start out equal, so a new package shows the same user and
		// time for both.
		taxPack.setCreatedTime(new Timestamp(System.currentTimeMillis()));
		taxPack.setUpdatedByUser(taxPack.getCreatedByUser());
		taxPack.setUpdatedTime(taxPack.getCreatedTime());
		// Stays Executing until the background thread writes null (success) or the Error code into
		// package_status_cd.
		taxPack.setPackageStatus(JobStatus.Executing);

		String sql = "INSERT INTO taxonomy_package_def (project_definition_sk, taxonomy_package_nm, taxonomy_package_desc, entity_hierarchy_definition_sk, entity_li_key, currency_cd, taxonomy_cd, module_cd, created_user_id, created_dttm, updated_user_id, updated_dttm, filing_status_txt, time_hierarchy_definition_sk, time_level_no, owner_cd, package_status_cd)"
		+ " VALUES (:projectKey, :name, :description, :entityHierarchyKey, :legalEntityCode, :currencyCode, :taxonomyCode, :moduleCode, :createdByUser, :createdTime, :updatedByUser, :updatedTime, :filingStatus, :timeHierarchy, :timeHierarchyLevel, :jurisdictionCode, :packageStatusCode)";
		// Binds each :name placeholder to the matching bean getter, e.g. :jurisdictionCode fills
		// owner_cd and :timeHierarchy fills time_hierarchy_definition_sk.
		SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(taxPack);
		KeyHolder keyHolder = new GeneratedKeyHolder();
		try
		{
			// Naming the key column makes the driver return the generated taxonomy_package_def_sk
			// in keyHolder.
			namedParameterJdbcTemplate.update(sql, fileParameters, keyHolder, new String[] { "taxonomy_package_def_sk" });
		}
		catch (DuplicateKeyException e)
		{
			// A duplicate key, such as a package name already in use, is reported with the package
			// name.
			throw new StressException("rest.taxonomy.duplicate.fmt.txt", new Object[] { taxPack.getName() });
		}
		// The key must be set before the background load starts, because every owner_x_object row
		// and message it writes uses it.
		taxPack.setKey(((Number) keyHolder.getKeys().get("taxonomy_package_def_sk")).intValue());
		
		initiateBackgroundLoad(taxPack);
		
		return taxPack;
	}
	
	/**
	 * Rebuilds a package's objects: marks it Executing again, removes everything it owns and
	 * reruns the background build, including new report configs.
	 */
	@Override
	public TaxonomyPackage refreshTaxonomyPackage(int taxPackKey) throws Exception
	{
		// Here the lock lookup gets a subquery that resolves the package's project instead of a
		// project key.
		String lockedProjects = configService.getLockedProjects(String.valueOf("select project_definition_sk from taxonomy_package_def where taxonomy_package_def_sk = " + taxPackKey)); 
		if (!lockedProjects.isEmpty())
		{
			throw new StressException("services.taxonomy.package.cannot.regen.on.locked.project.txt"); 				
		}
		
		// Must exist
		TaxonomyPackage taxPack = getTaxonomyPackage(taxPackKey);

		// The created user and time are reused to record who regenerated the package and when; the
		// updated fields are left alone.
		taxPack.setCreatedByUser(RiskSessionHolder.getSession().getUser().getName());
		taxPack.setCreatedTime(new Timestamp(System.currentTimeMillis()));
		taxPack.setPackageStatus(JobStatus.Executing);
	
		String sql = new StringBuilder().append("UPDATE taxonomy_package_def SET created_user_id = :createdByUser, created_dttm = :createdTime, package_status_cd = '")
		.append(JobStatus.Executing.getCode()).append("'")
		.append(" where taxonomy_package_def_sk = ").append(taxPackKey).toString(); 	
		SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(taxPack);
		namedParameterJdbcTemplate.update(sql, fileParameters);
		
		// Delete objects owned by the taxonomy package; they are recreated by the background load
		
		String ownerSks = Integer.toString(taxPackKey);
		// Owned objects go before their categories in this list, so templates, report configs and
		// hierarchies are removed before the categories that hold them.
		deleteOwnedObjects(ownerSks, ObjectType.SheetTemplate, ObjectType.SheetTemplateCategory
					, ObjectType.ReportConfig, ObjectType.ReportConfigCategory
					, ObjectType.Hierarchy, ObjectType.HierarchyCategory);
		
		taxPack.setReportConfigs(null); // Forces the report configs to be recreated
		// Uses the package object fetched above, so the background build sees the stored names and
		// codes.
		initiateBackgroundLoad(taxPack);
		
		// Re-read so the caller sees the Executing status and that the owned artifacts are now
		// gone.
		return getTaxonomyPackage(taxPackKey);
	}
	
	/**
	 * Runs the package build on a new thread so the request returns at once. When the system
	 * property taxonomy.test.load.time is set, only a timed wait is run instead.
	 */
	private void initiateBackgroundLoad(final TaxonomyPackage taxPack)
	{
		// Normal path: no test property, so the full build runs.
		if (System.getProperty("taxonomy.test.load.time") == null)
		{
			// The session and authentication are captured here on the request thread, since the
			// new thread cannot reach them itself.
			PackageCreateRunnable run = new PackageCreateRunnable(taxPack, RiskSessionHolder.getSession()
					, SecurityContextHolder.getContext().getAuthentication(), jdbcTemplate, ssrJdbcTemplate, hierarchyService
					, (IConfigService)getBean("configService"), keyService);
			(new Thread(run)).start();
		}
		else // for testing/debugging
		{
			Thread t = new Thread()
			{
				// Copied into a field so the thread body keeps the package id after this method
				// returns.
				private int taxPackKey = taxPack.getId();
				public void run()
				{
					try
					{
						log.debug("BEGIN run() for TEST PACKAGE EXECUTION - TIME ONLY");
						// Property value is in seconds
						Thread.sleep(Integer.parseInt(System.getProperty("taxonomy.test.load.time")) * 1000);
						// Mimics a finished build by clearing the status; with the property set to
						// 5, this runs about 5000 ms after start.
						jdbcTemplate.update("UPDATE taxonomy_package_def SET package_status_cd = null where taxonomy_package_def_sk = " + taxPackKey);
						log.debug("END run() for TEST PACKAGE EXECUTION - TIME ONLY");
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			};
			t.start();
		}
	}
	
	/**
	 * Rejects a package whose required fields are blank or whose codes are not among the values
	 * getTaxonomyValues currently offers for the project. That call can itself throw when the
	 * project has missing DPM or hierarchy data.
	 */
	private void validate(TaxonomyPackage taxPack)
	{
		// getTaxonomyValues loads more than is needed here, but simplifies validation
		TaxonomyValues taxValues = getTaxonomyValues(taxPack.getProjectKey());
		
		// Verify required terms
		check(taxPack.getName(), "services.taxonomy.package.name.required.txt");
		
		// The legal entity code must match a line item key of the offered entity hierarchies; any
		// hierarchy is accepted.
		check(taxPack.getLegalEntityCode(), null, "services.taxonomy.package.entity.required.txt", taxValues.getLegalEntityIds(), "LegalEntityCode");
		
		check(taxPack.getCurrencyCode(), null, "services.taxonomy.package.currency.required.txt", taxValues.getCurrencies(), "CurrencyCode");
		
		check(taxPack.getJurisdictionCode(), null, "services.taxonomy.package.owner.required.txt", taxValues.getJurisdictions(), "JurisdictionCode");
		
		check(taxPack.getTaxonomyCode(), null, "services.taxonomy.package.taxonomy.required.txt", taxValues.getTaxonomies(), "TaxonomyCode");
		
		// Passing the taxonomy code as owner value accepts a module only when it belongs to that
		// taxonomy.
		check(taxPack.getModuleCode(), taxPack.getTaxonomyCode(), "services.taxonomy.package.module.required.txt", taxValues.getModules(), "ModuleCode");
		
		check(taxPack.getTimeHierarchy(), "services.taxonomy.package.time.hierarchy.required.txt");

		// TimeHierarchyLevel is not validated
	}
	
	// Checks that a required value is present
	private void check(String value, String msgKey)
	{
		// Null, empty and whitespace-only values all count as missing.
		if ((value == null) || value.trim().isEmpty())
			throw new StressValidationException(msgKey);
	}
	
	// Checks that a required key is set
	private void check(int value, String msgKey)
	{
		// Zero stands for an unset key.
		if (value == 0)
			throw new StressValidationException(msgKey);
	}
	
	// Checks required and that the specific value is found in the DPM. 	
	private TaxonomyValue check(String value, String ownerValue, String reqMsgKey, List<TaxonomyValue> values, String column)
	{
		// Blank values fail with the required message before any lookup.
		check(value, reqMsgKey);
		TaxonomyValue rc = null;
		for (TaxonomyValue tv : values)
		{
			// With a null ownerValue only the code has to match; otherwise the owner code must
			// match as well.
			if (tv.getCode().equals(value)
			 && ((ownerValue == null) || tv.getOwnerCode().equals(ownerValue)))
			{
				rc = tv;
				break;
			}
		}
		// The message receives the rejected value and the field name passed in as column.
		if (rc == null)
			throw new StressException("rest.taxonomy.package.save.validation.fmt.txt", new Object[] { value, column });
		
		return rc;
	}
	
	/**
	 * Returns the project's packages with their messages, hierarchies, sheets and report configs
	 * attached.
	 */
	@Override
	public List<TaxonomyPackage> listTaxonomyPackages(int projectKey)
	{
		// The project query is built by TaxonomyPackageMapper.
		List<TaxonomyPackage> taxPacks = jdbcTemplate.query(TaxonomyPackageMapper.getSQLByProject(projectKey), new TaxonomyPackageMapper());		
		// Fills the artifact lists in place on the package objects just read.
		initTaxonomyPackages(taxPacks, projectKey);

		return taxPacks;
	}
	
	/**
	 * queryForObject throws when no row is found, so callers of an unknown key get a Spring data
	 * access exception rather than null.
	 */
	@Override
	public TaxonomyPackage getTaxonomyPackage(int taxPackKey)
	{
		TaxonomyPackage taxPack = jdbcTemplate.queryForObject(TaxonomyPackageMapper.getSQLByTaxonomyPackage(taxPackKey), new TaxonomyPackageMapper());
		
		// Wrapped in a one-element list so the same bulk loader serves a single package.
		initTaxonomyPackages(Utils.toList(new TaxonomyPackage[] { taxPack }), taxPack.getProjectKey());
				
		return taxPack;
	}
	
	// Attaches owned hierarchies, sheets (with validation status and time) and report configs (with run status and time) to their packages

	private static class ArtifactMapper implements RowMapper<Artifact>
	{
		/**
		 * Built once per load so each result row can find its package by key.
		 */
		private final Map<Integer, TaxonomyPackage> keyToTaxPack = new HashMap<Integer, TaxonomyPackage>();
		/**
		 * Chooses how mapRow reads a row; initTaxonomyPackages sets it before each of its queries.
		 */
		ObjectType type;
		
		/**
		 * Packages are indexed by getKey, and rows whose first column matches no key are skipped.
		 */
		public ArtifactMapper(List<TaxonomyPackage> taxPacks)
		{
			for (TaxonomyPackage taxPack : taxPacks)
				keyToTaxPack.put(taxPack.getKey(), taxPack);
		}
		
		/**
		 * Must be called before every query, since the column layout differs between hierarchy,
		 * sheet and report rows.
		 */
		public void setType(ObjectType type)
		{
			this.type = type;
		}
		
		/**
		 * Adds each row's artifact to its package as a side effect; the list the query returns is
		 * not used.
		 */
		@Override
		public Artifact mapRow(ResultSet rs, int rowNum) throws SQLException
		{
			Artifact artifact = null;
			int taxPackKey = rs.getInt(1);
			// Rows for a package outside this set give null and add nothing.
			TaxonomyPackage taxPack = keyToTaxPack.get(taxPackKey);
			if (taxPack != null)
			{
				String name = rs.getString(2);
				int id = rs.getInt(3);
				switch (type)
				{
					// Sheet rows carry status, validation time and the count of validation error
					// data points in columns 4 to 6.
					case Sheet:
					{
						// Special handling of validationStatus packageStatus
						JobStatus validationStatus = JobStatus.valueOfCode(rs.getString(4));
						// NotRun is sent as null, so clients see no status for a sheet never
						// validated.
						if (validationStatus == JobStatus.NotRun)
							validationStatus = null;
						Timestamp validationTime = rs.getTimestamp(5);
						// Count is zero when the left join found no validation error values.
						int count = rs.getInt(6);
						artifact = new SheetArtifact(name, id, validationStatus, count, validationTime);
						taxPack.addSheet((SheetArtifact)artifact);	
						break;
					}
					case Hierarchy:
					{
						artifact = new Artifact(name, id);
						taxPack.addHierarchy(artifact);
						break;
					}
					// Report rows carry the latest published run status and time, both null when
					// nothing was published.
					case ReportConfig:
					{
						// Special handling of jobStatus jobStartTime
						JobStatus reportStatus = JobStatus.valueOfCode(rs.getString(4));
						if (reportStatus == JobStatus.NotRun)
							reportStatus = null;
						Timestamp reportTime = rs.getTimestamp(5);
						artifact = new ReportConfigArtifact(name, id, reportStatus, reportTime);
						taxPack.addReportConfig((ReportConfigArtifact)artifact);	
						break;
					}
					// Any other type maps to null and changes no package.
					default:
				}
			}
			// Null for skipped rows or unhandled types.
			return artifact;
		}
	}
	
	/**
	 * Loads, with one query per kind, the messages and owned artifacts of every package in the
	 * list. The mapper methods add the results to the package objects themselves.
	 */
	private void initTaxonomyPackages(List<TaxonomyPackage> taxPacks, int projectKey)
	{
		// Avoids building key-list conditions from an empty list.
		if (taxPacks.isEmpty()) return;
		
		// Gather all related elements with associated taxPackKeys
		
		ArtifactMapper artifactMapper = new ArtifactMapper(taxPacks);

		// MessageMapper builds its own query for the package messages and handles each row.
		MessageMapper mapper = new MessageMapper(taxPacks, ObjectType.Package);
		jdbcTemplate.query(mapper.getSql(), mapper);

		// Hierarchies owned through owner_x_object, named by hierarchy name.
		artifactMapper.setType(ObjectType.Hierarchy);
		String sql = new StringBuilder().append("select tp.taxonomy_package_def_sk, hd.hierarchy_nm, hd.hierarchy_definition_sk")
		.append(" from taxonomy_package_def tp")
		.append(" join owner_x_object oxo on oxo.owner_cd = '").append(ObjectType.Package.getCode()).append("'")
		.append(" and oxo.owner_sk = tp.taxonomy_package_def_sk")
		.append(" and oxo.object_cd = '").append(ObjectType.Hierarchy.getCode()).append("'")
		.append(" join hierarchy_definition hd on hd.hierarchy_definition_sk = oxo.object_sk")
		.append(" where ").append(Utils.toLists("tp.taxonomy_package_def_sk", taxPacks, "Id")).toString();
		jdbcTemplate.query(sql, artifactMapper);		
		
		artifactMapper.setType(ObjectType.Sheet);
		// One row per owned sheet template and project sheet; the error count sums validationError
		// data points over all iterations of the project, and the inner join drops sheets of
		// projects without iterations.
		sql = new StringBuilder().append("select tp.taxonomy_package_def_sk, st.sheet_template_nm, s.sheet_definition_sk, s.validation_status_cd, s.validation_dttm, count(dpv.data_point_key)")
		.append(" from taxonomy_package_def tp")
		.append(" join owner_x_object oxo on oxo.owner_cd = '").append(ObjectType.Package.getCode()).append("'")
		.append(" and oxo.owner_sk = tp.taxonomy_package_def_sk")
		.append(" and oxo.object_cd = '").append(ObjectType.SheetTemplate.getCode()).append("'")
		.append(" join sheet_template st on st.sheet_template_sk = oxo.object_sk")
		.append(" join sheet_definition s on s.sheet_template_sk = st.sheet_template_sk and tp.project_definition_sk = s.project_definition_sk")
		.append(" join project_iteration pi on pi.project_definition_sk = s.project_definition_sk")
		.append(" left join data_point_value dpv on dpv.iteration_sk = pi.iteration_sk and dpv.data_point_value_cd = '")
		.append(DataPointType.validationError.getCode()).append("'")
		.append(" and dpv.source_key = s.sheet_definition_sk")
		.append(" where ").append(Utils.toLists("tp.taxonomy_package_def_sk", taxPacks, "Id"))
		.append(" group by tp.taxonomy_package_def_sk, st.sheet_template_nm, s.sheet_definition_sk, s.validation_status_cd, s.validation_dttm")
		.append(" order by st.sheet_template_nm").toString();
		jdbcTemplate.query(sql, artifactMapper);		
		
		// The report_status subquery finds each config's newest published run, and the left joins
		// keep configs that never ran, giving them a null status.
		artifactMapper.setType(ObjectType.ReportConfig);
		// Only include published history, and show latest run date for each report
		sql = new StringBuilder().append("with report_status as (select out_gen_cfg_sk, max(created_dttm) as max_created_dttm")
		.append(" from out_gen_history where published_flg = '1' group by out_gen_cfg_sk)")
		.append(" select tp.taxonomy_package_def_sk, ogc.report_nm, ogc.out_gen_cfg_sk, ogh.report_status_cd, ogh.created_dttm")
		.append(" from taxonomy_package_def tp")
		.append(" join owner_x_object oxo on oxo.owner_cd = '").append(ObjectType.Package.getCode()).append("'")
		.append(" and oxo.owner_sk = tp.taxonomy_package_def_sk")
		.append(" and oxo.object_cd = '").append(ObjectType.ReportConfig.getCode()).append("'")
		.append(" join out_gen_config ogc on ogc.out_gen_cfg_sk = oxo.object_sk")
		.append(" left join report_status rs on rs.out_gen_cfg_sk = ogc.out_gen_cfg_sk")
		.append(" left join out_gen_history ogh on ogh.out_gen_cfg_sk = ogc.out_gen_cfg_sk and ogh.created_dttm = rs.max_created_dttm")
		.append(" where ").append(Utils.toLists("tp.taxonomy_package_def_sk", taxPacks, "Id"))
		.append(" order by ogc.report_nm").toString();
		jdbcTemplate.query(sql, artifactMapper);		
	}

	/**
	 * Updates name, description, currency and filing status only, after the same checks as create.
	 * Entity, taxonomy, module, owner and time fields are validated but not written.
	 */
	@Override
	public TaxonomyPackage updateTaxonomyPackage(TaxonomyPackage taxPack)
	{
		// The lock lookup gets a subquery resolving this package's project.
		String lockedProjects = configService.getLockedProjects(String.valueOf("select project_definition_sk from taxonomy_package_def where taxonomy_package_def_sk = " + taxPack.getKey())); 
		if (!lockedProjects.isEmpty())
		{
			throw new StressException("services.taxonomy.package.cannot.update.on.locked.project.txt"); 				
		}
		
		// Validate the request
		validate(taxPack);
		
		// Only the updated stamps change; the created stamps stay as stored.
		taxPack.setUpdatedByUser(RiskSessionHolder.getSession().getUser().getName());
		taxPack.setUpdatedTime(new Timestamp(System.currentTimeMillis()));

		String sql = "UPDATE taxonomy_package_def SET taxonomy_package_nm = :name, taxonomy_package_desc = :description"
		+ ", currency_cd = :currencyCode, updated_user_id = :updatedByUser, updated_dttm = :updatedTime"
		+ ", filing_status_txt = :filingStatus where taxonomy_package_def_sk = " + taxPack.getKey(); 
		SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(taxPack);

		try
		{
			// A duplicate key here, such as a renamed package clashing with another, is reported
			// with the new name.
			namedParameterJdbcTemplate.update(sql, fileParameters);
		}
		catch (DuplicateKeyException e)
		{
			throw new StressException("rest.taxonomy.duplicate.fmt.txt", new Object[] { taxPack.getName() });
		}
		
		// Re-read so the reply includes the attached artifacts and messages.
		return getTaxonomyPackage(taxPack.getKey());
	}
	
	/**
	 * Deletes one package and fails when no row with that key exists.
	 */
	@Override
	public void deleteTaxonomyPackage(int taxPackKey) throws Exception
	{
		deleteTaxonomyPackage(Integer.toString(taxPackKey), true);
	}
	
	/**
	 * Removes every package of the given projects through one subquery.
	 */
	@Override
	public void deleteTaxonomyPackagesByProject(List<Integer> projectKeys) throws Exception
	{
		// The subquery is passed where a key list goes, and the row count is not checked because a
		// project may have any number of packages.
		deleteTaxonomyPackage("select taxonomy_package_def_sk from taxonomy_package_def where "
				+ Utils.toLists("project_definition_sk", projectKeys), false);
	}
	
	// Deletes the given packages and all their owned objects in bulk
	
	private void deleteTaxonomyPackage(String ownerSks, boolean deletingOne) throws Exception
	{
		// The lookup subquery resolves the projects of all the selected packages.
		String lockedProjects = configService.getLockedProjects(String.valueOf("select project_definition_sk from taxonomy_package_def where taxonomy_package_def_sk in (" + ownerSks + ")")); 
		if (!lockedProjects.isEmpty())
		{
			throw new StressException("services.taxonomy.package.cannot.delete.on.locked.project.txt"); 				
		}

		// Owned objects go first, because they are found through owner_x_object rows that point at
		// the package keys.
		deleteOwnedObjects(ownerSks, ObjectType.SheetTemplate, ObjectType.SheetTemplateCategory
				, ObjectType.ReportConfig, ObjectType.ReportConfigCategory
				, ObjectType.Hierarchy, ObjectType.HierarchyCategory);

		// Package messages are removed too, so none outlive their package.
		jdbcTemplate.update("delete from object_message where object_sk in (" + ownerSks + ") and object_cd = '" + ObjectType.Package.getCode() + "'");

		String sql = "delete from taxonomy_package_def where taxonomy_package_def_sk in (" + ownerSks + ")";
		int count = jdbcTemplate.update(sql); 
		// When deleting by key, a count other than 1 means the key did not exist; by then the
		// owned objects of that key are already gone.
		if (deletingOne && count != 1)
			throw new StressException("services.taxonomy.package.delete.id.not.exist.fmt.txt", new Object[] { ownerSks });
	}

	/**
	 * For each type in the order given, finds the objects the packages own, removes the ownership
	 * links, then deletes the objects through their owning service. Types with no owned objects
	 * are skipped.
	 */
	private void deleteOwnedObjects(String ownerSks, ObjectType... types) throws Exception
	{
		for (ObjectType type : types)
		{
			// The owned keys are read before the links are deleted, because the links are how they
			// are found.
			List<Integer> ownedKeys = jdbcTemplate.queryForList("select object_sk from owner_x_object"
					+ " where owner_sk in (" + ownerSks + ") and owner_cd = ? and object_cd = ?"
							, new Object[] { ObjectType.Package.getCode(), type.getCode() }, Integer.class);
			if (!ownedKeys.isEmpty())
			{
				// Looked up from the bean registry on each pass instead of held in fields.
				IConfigService configService = (IConfigService) getBean("configService"); 
				IReportConfigService reportConfigService = (IReportConfigService) getBean("reportConfigService"); 
				// Links are removed before the objects, so no owner_x_object row points at a
				// deleted object.
				jdbcTemplate.update("delete from owner_x_object where owner_sk in (" + ownerSks + ") and owner_cd = ? and object_cd = ?"
						, new Object[] { ObjectType.Package.getCode(), type.getCode() });
				if (!ownedKeys.isEmpty())
					switch (type)
					{
						// Hierarchies are deleted as a batch; report configs and categories one
						// key at a time.
						case Hierarchy: hierarchyService.deleteHierarchies(ownedKeys); break;
						case ReportConfig:
							for (Integer key : ownedKeys)
								reportConfigService.deleteReportConfig(key);
							break;
						case ReportConfigCategory:
							for (Integer key : ownedKeys)
								reportConfigService.deleteReportConfigCategory(key);
							break;
						case SheetTemplate: configService.deleteSheetTemplates(ownedKeys); break;
						// A sheet category owns its templates through owner_x_object as well, so
						// those links are removed before each category is deleted.
						case SheetTemplateCategory:
							jdbcTemplate.update("delete from owner_x_object where " + Utils.toLists("owner_sk", ownedKeys) + " and owner_cd = ? and object_cd = ?"
									, new Object[] {ObjectType.SheetTemplateCategory.getCode(), ObjectType.SheetTemplate.getCode() });
							for (Integer key : ownedKeys)
								configService.deleteSheetCategory(key);
							break;
						case HierarchyCategory:
							for (Integer key : ownedKeys)
								hierarchyService.deleteHierarchyCategory(key, false);
							break;
						default: break;
					}
			}
		}
	}
	
	/**
	 * Lists the landing-area .sas7bdat files that belong to one of the project's packages and tags
	 * each with that package's key.
	 */
	@Override
	public List<ServerFile> listLandingAreaData(int projectKey)
	{
		// Maps the expected dataset file name to the package that owns it.
		final Map<String, Integer> fileNameToTaxPack = new HashMap<String, Integer>();
		String sql = "select taxonomy_package_def_sk, owner_cd, module_cd, created_dttm from taxonomy_package_def where project_definition_sk = " + projectKey;
		jdbcTemplate.query(sql, new RowCallbackHandler()
		{
			@Override
			public void processRow(ResultSet rs) throws SQLException
			{
				int taxPackKey = rs.getInt(1);
				String owner = rs.getString(2);
				String module = rs.getString(3);
				// The expected name is owner and module joined by an underscore, lowercased, e.g.
				// owner EBA with module COREP gives eba_corep.sas7bdat.
				String name = (owner + "_" + module).toLowerCase() + ".sas7bdat";
				// When two packages give the same name, the first row read keeps the file.
				if (!fileNameToTaxPack.containsKey(name))
					fileNameToTaxPack.put(name, taxPackKey);
			}
		});

		// Lists only files with the sas7bdat extension in the landing area directory.
		List<ServerItem> data = serverFileService.listContents(AppSettings.AppDir.landing_area
				, ServerFileService.ServerFileType.File, "sas7bdat");
		List<ServerFile> validFiles = new ArrayList<ServerFile>();

		// Only send back files that match a taxonomy package
		for (ServerItem item : data)
			if (fileNameToTaxPack.containsKey(item.getName()))
			{
				// Stores the package key in the file's id, which loadData later decodes.
				LandingAreaUtil.setLandingAreaFileId((ServerFile) item, fileNameToTaxPack.get(item.getName()));
				validFiles.add((ServerFile)item);
			}
		
		return validFiles;
	}

	/**
	 * Loads one landing-area dataset into its package's project. For each distinct TEMPLATE_CD it
	 * may rebuild line items of the package's hierarchies from the data, then sends the rows to
	 * the data load service. Any SAS session opened is cleaned up whatever the outcome.
	 */
	@Override
	public void loadData(String laFileId) throws StressValidationException
	{
		// Receives the package key that LandingAreaUtil decodes from the file id.
		MutableInt taxPackKey = new MutableInt();
		ServerFile file = LandingAreaUtil.getServerFile(laFileId, taxPackKey);
		// A null file means the id did not resolve to a landing-area file.
		if (file == null)
			throw new DataRetrievalFailureException(I18NResolver.getText("services.taxonomy.package.landing.area.data.not.found.txt", getLocale()));
		
		SASCodeExecutorCapture sas = null;
		try
		{
			// First gather information about the package and project
			TaxonomyPackage taxPack = getTaxonomyPackage(taxPackKey.intValue());

			Project project = ((IConfigService)BeanGetter.getBean("configService")).getProject(taxPack.getProjectKey());
			
			// Opened inside the try so the finally block always cleans it up.
			sas = new SASCodeExecutorCapture(RiskSessionHolder.getSession());
			
			// Strips the extension, e.g. eba_corep.sas7bdat gives eba_corep.
			String dsName = file.getName().substring(0, file.getName().length() - ".sas7bdat".length());
			String dsFilePath = file.getPath() + "/" + file.getName();
			// Gives a library.member name that SQL through the SAS JDBC template can query.
			String dsLibMem = LandingAreaUtil.getDsLibMem(sas, dsName, file.getPath());
			JdbcTemplate sasJdbcTemplate = sas.getJdbcTemplate();
			// Each distinct TEMPLATE_CD is one prefix, handled in turn by the loop below.
			List<String> hierPrefixes = sasJdbcTemplate.queryForList("select distinct TEMPLATE_CD from " + dsLibMem, String.class);
			
			// One result set is shared by all prefixes; it is switched to each prefix and rewound
			// after line items are built.
			LandingDataImportResultSet rs = new LandingDataImportResultSet(sas, dsLibMem, dsFilePath, file.getTimestampString()
				, jdbcTemplate, taxPack);
			IDataLoadService dataLoadService = (IDataLoadService)BeanGetter.getBean("dataLoadService");
			// The report label maps are fetched only for the first prefix that needs line items.
			Map<String, Map<String, String>> reportMap = null;
			// Each pass optionally rebuilds line items and then always hands the full data set to
			// handleProjectDataAsResultSet under a name made of the file path and the prefix.
			for (String hierPrefix : hierPrefixes)
			{
				// Maps a two-character dimension suffix such as _X to the key of the package
				// hierarchy it fills.
				Map<String, Integer> dimToHierkey = new HashMap<String, Integer>();
				
				// Determine if we need to create line items based on the dataset
				
				rs.setHierarchyPrefix(hierPrefix, project.getProjectName() + "-" + taxPack.getName());
				
				// Spaces become underscores, e.g. C 01.00 becomes C_01.00.
				hierPrefix = hierPrefix.trim().replaceAll(" ", "_");
				try
				{
					// Finds the package's own hierarchies that have a line item key like the
					// upper-cased prefix with dots replaced, e.g. C_01_00_%_999. Only keys ending
					// in _999 are used.
					jdbcTemplate.query("select li_key, hierarchy_definition_sk from hierarchy_line_item"
						+ " where li_key like ?"
						+ " and hierarchy_definition_sk in (select object_sk"
						+ " from owner_x_object"
						+ " where owner_cd = '" + ObjectType.Package.getCode() + "'"
						+ " and owner_sk = " + taxPack.getKey() + ""
						+ " and object_cd = '" + ObjectType.Hierarchy.getCode() + "')"
					, new RowCallbackHandler ()
					{

						@Override
						public void processRow(ResultSet rs) throws SQLException
						{
							String liKey = rs.getString(1);
							int hierKey = rs.getInt(2);
							if (liKey.endsWith("_999"))
							{
								// Takes the two characters before _999, e.g. C_01_00_X_999 has
								// length 13, offset 7, giving _X.
								int offset = liKey.length() - 6;
								dimToHierkey.put(liKey.substring(offset, offset + 2), hierKey);
							}
						}}
					, hierPrefix.toUpperCase().replaceAll("\\.", "_") + "_%_999"
					);
				}
				catch (Exception e)
				{
					// No matching hierarchies; no line items are created for this prefix
				}

				// Line items are rebuilt only when the package has matching hierarchies; the
				// result set is then read to the end and rewound for the data load.
				if (!dimToHierkey.isEmpty())
				{
					if (reportMap == null)
						reportMap = LandingAreaUtil.getReportMaps();
					
					// The label map key is the prefix lowercased, e.g. C_01.00 gives c_01.00.
					Map<String, String> labelMap = (reportMap != null) ? reportMap.get(hierPrefix.trim().toLowerCase().replaceAll(" ", "_")) : null;
					// Delete existing line items for these hierarchies
					String hierKeysList = Utils.toLists("hierarchy_definition_sk", dimToHierkey.values());
					// Selects every line item of the matched hierarchies, so their workgroup links
					// are removed before the line items themselves.
					String workgroupSubQuery = "SELECT hierarchy_line_item_sk " + " FROM hierarchy_line_item" + " WHERE " + hierKeysList;
					// Workgroup links first, since they refer to the line items deleted next.
					accessControlService.deleteObjectWorkgroups(ObjectType.HierarchyLineItem, workgroupSubQuery);
						
					// Each time we delete all the line items for each entry we find in LandingDataSet. This allows additional
					// hierarchies to be loaded for each additional prefix.
					jdbcTemplate.update("delete from hierarchy_line_item where " + hierKeysList);

					// Line items for each hierarchy, kept sorted by member name as rows arrive.
					Map<Integer, List<HierarchyLineItem>> hierKeyToLineItems = new HashMap<Integer, List<HierarchyLineItem>>();
					// Line item keys already created for each hierarchy, so a key repeated across
					// rows yields one line item.
					Map<Integer, Set<String>> hierToLikeys = new HashMap<Integer, Set<String>>();
					// Every row adds at most one line item to each matched hierarchy.
					while (rs.next())
						// Needs to create dimension member if it does not exist (for each hierKey)
						for (String dim : dimToHierkey.keySet())
						{										
							Integer hierKey = dimToHierkey.get(dim);

							Set<String> likeys = hierToLikeys.get(hierKey);
							if (likeys == null)
							{
								likeys = new HashSet<String>();
								hierToLikeys.put(hierKey, likeys);
							}
							
							// Reads the column named by the normalized prefix plus the dimension
							// suffix.
							String likey = rs.getString(hierPrefix + dim, false);
							// Each line item is created only once per hierarchy
							if (!likeys.contains(likey))
							{
								// Recorded before the line item is built, so later rows with the
								// same key are skipped.
								likeys.add(likey);
								
								String value;
								// The member name comes from COLUMN_CD for _X, ROW_CD for _Y and
								// SHEET_CD for any other suffix.
								if (dim.equals("_X"))
									value = rs.getString("COLUMN_CD");
								else if (dim.equals("_Y"))
									value = rs.getString("ROW_CD");
								else
									value = rs.getString("SHEET_CD");
								
								// A label found for the trimmed, lowercased code replaces the
								// code; codes without a label stay as read.
								if ((labelMap != null) && (value != null))
								{
									String valueKey = value.trim().toLowerCase();
									if (labelMap.containsKey(valueKey))
										value = labelMap.get(valueKey);
								}
								// The member name is the value chosen above; the order passed here
								// is replaced once all rows are read.
								HierarchyLineItem lineItem = new HierarchyLineItem(hierKey.intValue(), likey, 1, 0, 0, null, null, 0, value, 1, null);
								
								List<HierarchyLineItem> lineItems = hierKeyToLineItems.get(hierKey);
								if (lineItems == null)
								{
									lineItems = new ArrayList<HierarchyLineItem>();
									hierKeyToLineItems.put(hierKey, lineItems);
								}

								// Insert in correct sorted location (binary search, taking fast ints into account)
								
								int index = binarySearch(lineItems, lineItem);
								// Insertion at the search index keeps the list sorted, so no sort
								// is needed afterwards.
								lineItems.add(index, lineItem);
							}
						}
					// Now add sorted line items to each hierarchy
					for (Integer hierKey : hierKeyToLineItems.keySet())
					{
						List<HierarchyLineItem> lineItems = hierKeyToLineItems.get(hierKey);
						// Fix the line item order
						int lineItemOrder = 1;
						// Numbers the sorted line items 1, 2, 3 and so on before they are stored.
						for (HierarchyLineItem lineItem : lineItems)
							lineItem.setLiOrder(lineItemOrder++);
						// Each hierarchy's line items are created in one call.
						hierarchyService.createHierarchyLineItems(hierKey, lineItems);
					}
					
					// Reset LandingDataSet to beginning
					rs.first();
				}
				
				// Finally handles the data (against this hierarchy)
				dataLoadService.handleProjectDataAsResultSet(taxPack.getProjectKey(), file.getTypelessSurrogatePath() + " - " + hierPrefix, rs
				, file.getSize(), DataLoadEventDetail.DataLoadFileLocationType.landingArea, true, DataPointValue.DataPointSource.dataLoad);
			}			
		}
		catch (DataRetrievalFailureException drfe)
		{
			// Passed through unchanged so a missing file keeps its data access error.
			throw drfe;
		}
		catch (StressValidationException sve)
		{
			// Validation errors keep their message lists.
			throw sve; // Do not translate to new exception
		}
		catch (Exception e)
		{
			// Any other failure is wrapped in a StressException.
			throw new StressException(e);
		}
		finally
		{
			// Null only when the failure came before the SAS session opened.
			if (sas != null)
				sas.cleanup();
		}
	}
	
	/**
	 * Returns where item belongs in a list sorted by member name: the index of an equal name when
	 * one exists, else the insertion point. Names that both parse as integers compare as numbers,
	 * so 9 sorts before 10.
	 */
	private static int binarySearch(List<HierarchyLineItem> list, HierarchyLineItem item)
	{
		int lower = 0;
		int upper = list.size() - 1;
		
		while (lower <= upper)
		{
			// The unsigned shift halves the sum without an overflowing intermediate.
			int middle = (lower + upper) >>> 1;
			
			String key = item.getMemberName();
			String middleKey = list.get(middle).getMemberName();
			int c;
			// Example: list 2, 10 and key 9; middle 0 compares 9 to 2 and moves lower to 1; middle
			// 1 compares 9 to 10 and moves upper to 0; the loop ends returning 1.
			try
			{
				Integer middleValue = Integer.parseInt(middleKey);
				Integer keyValue = Integer.parseInt(key);
				c = keyValue.compareTo(middleValue);
			}
			catch (Exception e)
			{
				// When either name is not an integer, plain string order is used, where 10 sorts
				// before 2.
				c = key.compareTo(middleKey);
			}
			if (c < 0)
			{
				upper = middle - 1;
			}
			else if (c > 0)
			{
				lower = middle + 1;
			}
			else
			{
				return middle;
			}
		}
		// lower is the first position whose name is greater than the key.
		return lower;
	}

	/**
	 * Records that owner owns object in owner_x_object, using each item's id and object type code;
	 * deletion and listing find owned objects through these rows.
	 */
	private static void addOwner(JdbcTemplate jdbcTemplate, NameItem owner, NameItem object)
	{
		jdbcTemplate.update("insert into owner_x_object (owner_sk, owner_cd, object_sk, object_cd)"
		+ " values (" + owner.getId() + ", '" + owner.getObjectType().getCode() + "', " + object.getId() + ", '" + object.getObjectType().getCode() + "')");
	}
	
	/**
	 * Builds a package's content on its own thread: a sheet category, a custom hierarchy category,
	 * hierarchies, sheet templates and sheets, then report configs. The package status is written
	 * when it finishes.
	 */
	private static class PackageCreateRunnable implements Runnable
	{
		/**
		 * Must already carry its generated key, used for every ownership link and message.
		 */
		private final TaxonomyPackage taxPack;
		private final RiskSession session;
		private final Authentication auth;
		private final JdbcTemplate jdbcTemplate;
		private final JdbcTemplate ssrJdbcTemplate;
		private final IHierarchyService hierarchyService;
		private final IConfigService configService;
		/**
		 * Looked up in the constructor, on the thread that creates the runnable.
		 */
		private IReportConfigService reportConfigService;
		private final IKeyService keyService;
		
		public PackageCreateRunnable(TaxonomyPackage taxPack, RiskSession session, Authentication auth
		, JdbcTemplate jdbcTemplate, JdbcTemplate ssrJdbcTemplate, IHierarchyService hierarchyService
		, IConfigService configService, IKeyService keyService)
		{
			this.taxPack = taxPack;
			this.session = session; // Transfers login credentials and key bean info across thread boundary
			this.auth = auth;
			this.jdbcTemplate = jdbcTemplate;
			this.hierarchyService = hierarchyService;
			this.configService = configService;
			this.ssrJdbcTemplate = ssrJdbcTemplate;
			this.reportConfigService = (IReportConfigService)BeanGetter.getBean("reportConfigService"); 
			this.keyService = keyService;
		}
		
		/**
		 * The two build phases are each caught on their own, so a failed sheet load still lets
		 * report configs be created. Any failure is stored as a package message and gives the
		 * Error status.
		 */
		@Override
		public void run()
		{
			log.debug("BEGIN run() for PackageCreateRunnable()");
			// Both holders are set on this thread so calls made here run as the requesting user.
			RiskSessionHolder.setSession(session);
			SecurityContextHolder.getContext().setAuthentication(auth);
			// The SQL literal null, written at the end, clears the Executing status on success.
			String packStatus = "null";
			// Messages from an earlier build are removed so only this run's messages remain.
			jdbcTemplate.update("delete from object_message where object_sk = " + taxPack.getKey() + " and object_cd = '"
					+ ObjectType.Package.getCode() + "'");
			try
			{
				loadHierarchySheets(taxPack);
				
			}
			catch (Exception e)
			{
				// Quoted here because it is placed into the SQL text as a string literal.
				packStatus = "'" + JobStatus.Error.getCode().toString() + "'";
				ObjectMessageHelper.addMessages(e, null, jdbcTemplate, taxPack.getKey(), ObjectType.Package, log);
			}
			try {
				// Report configs are made only when the package has none; refresh sets the list to
				// null to force this.
				if (taxPack.getReportConfigs() == null || taxPack.getReportConfigs().size() == 0) {
					createReportConfigs();
				}
			}
			catch (Exception e)
			{
				packStatus = "'" + JobStatus.Error.getCode().toString() + "'";
				ObjectMessageHelper.addMessages(e, null, jdbcTemplate, taxPack.getKey(), ObjectType.Package, log);
			}
			// Always runs, so the package leaves Executing whichever phase failed.
			jdbcTemplate.update("UPDATE taxonomy_package_def SET package_status_cd = " + packStatus + " where taxonomy_package_def_sk = " + taxPack.getKey()); 
			log.debug("END run() for PackageCreateRunnable()");
		}
		
		private synchronized void loadHierarchySheets(TaxonomyPackage taxPack) throws Exception
		{
			// The project name is used in category, template and hierarchy names.
			Project project = configService.getProject(taxPack.getProjectKey());
			
			// Report info is loaded for the package's taxonomy and module; null sheet keys here
			// load the full set.
			Collection<TaxonomyReportHelper.ReportInfo> infos = TaxonomyReportHelper.loadReportInfo(taxPack.getProjectKey(), taxPack.getTaxonomyCode(), taxPack.getModuleCode(), ssrJdbcTemplate, null);

			// Label maps per report, loaded once
			Map<String, Map<String, String>> reportMap = LandingAreaUtil.getReportMaps();
			
			// Each package gets its own sheet category, owned by the package.
			SheetCategory sheetCategory = new SheetCategory();
			String sheetCategoryName = project.getProjectName() + " - " + taxPack.getName();
			// Find a sheet category name not yet in use by appending a number
			int idx = 1;
			// The loop tries the base name and then numbered names until one is free, e.g. Proj -
			// Pack, then Proj - Pack 2, then Proj - Pack 3.
			String name = sheetCategoryName;
			do
			{
				// Zero means the name is not used in any letter case.
				int sheetCategoryKey = configService.getSheetCategoryKeyByNameCaseInsensitive(name);
				if (sheetCategoryKey == 0)
				{
					sheetCategory.setName(name);
					sheetCategory = configService.createSheetCategory(sheetCategory);
					addOwner(jdbcTemplate, taxPack, sheetCategory);
				}
				else
					name = sheetCategoryName + " " + (++idx);
			}
			while (sheetCategory.getKey() == 0);
			int entityHierKey = taxPack.getEntityHierarchyKey(); // The DPM does not include entity hierarchy definitions

			String hierCatName = project.getProjectName() + "-" + taxPack.getName();
			// An existing custom category with this name is reused instead of creating another.
			HierarchyCategory customHierCat =  hierarchyService.getHierarchyCategoryByNameCaseInsensitive(hierCatName);
			if (customHierCat == null)
				customHierCat = hierarchyService.createHierarchyCategory(new HierarchyCategory(hierCatName, HierarchyCategoryCode.CUSTOM));
			// Linked to the package even when reused.
			addOwner(jdbcTemplate, taxPack, customHierCat);
			
			// Counts created templates; zero at the end fails the package.
			int sheetTemplateCount = 0;
			for (TaxonomyReportHelper.ReportInfo info : infos)
			{
				// A merged report gives one sheet named after the merged part; otherwise each
				// report part gives its own sheet.
				List<TaxonomyReportHelper.PartSheet> parts = info.mergedPartName != null ? Utils.toList(new TaxonomyReportHelper.PartSheet[] { new TaxonomyReportHelper.PartSheet(info.mergedPartName) }) : info.reportPartsSheets;
				for (TaxonomyReportHelper.PartSheet partSheet : parts)
				{
					try
					{
						// Labels are keyed by the report id trimmed, lowercased, with spaces as
						// underscores.
						Map<String, String> labelMap = (reportMap != null) ? reportMap.get(info.reportId.trim().toLowerCase().replaceAll(" ", "_")) : null;
						// Each call returns null when the DPM has no headers for that axis.
						Hierarchy xHier = createHierarchy(taxPack, project, partSheet.reportPart, info, customHierCat, DpmUtil.Dim.X, labelMap);
						Hierarchy yHier = createHierarchy(taxPack, project, partSheet.reportPart, info, customHierCat, DpmUtil.Dim.Y, labelMap);
						Hierarchy zHier = createHierarchy(taxPack, project, partSheet.reportPart, info, customHierCat, DpmUtil.Dim.Z, labelMap);
						// A missing X or Y axis becomes a package message and no sheet is made for
						// that part.
						if (xHier == null)
							ObjectMessageHelper.addMessage(I18NResolver.getText("services.taxonomy.package.no.axis.fmt.txt", new Object[] { partSheet.reportPart, SheetTemplateAxis.Axis.X.getCode() })
							, jdbcTemplate, taxPack.getKey(), ObjectType.Package, log);
						if (yHier == null)
							ObjectMessageHelper.addMessage(I18NResolver.getText("services.taxonomy.package.no.axis.fmt.txt", new Object[] { partSheet.reportPart, SheetTemplateAxis.Axis.Y.getCode() })
							, jdbcTemplate, taxPack.getKey(), ObjectType.Package, log);
						// Z is optional; a sheet is built when X and Y both exist.
						if ((xHier != null) && (yHier != null))
						{
							SheetTemplate sheetTemplate = new SheetTemplate();
							sheetTemplate.setCategoryKey(sheetCategory.getKey());
							sheetTemplate.setName(partSheet.reportPart);
							sheetTemplate.setVersion(project.getProjectName() + "-" + taxPack.getName());
							sheetTemplate.setNumHistoryPeriods(1);
							sheetTemplate.setNumFuturePeriods(0);
							// X is the column axis and has no subtotals.
							sheetTemplate.addAxis(new SheetTemplateAxis(xHier.getHierarchyKey(), Axis.X, 1, AxisSubtotalCode.NO_SUBTOTALS));
							sheetTemplate.addAxis(new SheetTemplateAxis(yHier.getHierarchyKey(), Axis.Y, 1));
							// Slicers take order 1 for entity, 2 for time (limited to the
							// package's time level), and 3 for Z when there is one.
							sheetTemplate.addAxis(new SheetTemplateAxis(entityHierKey, Axis.Slicer, 1));
							sheetTemplate.addAxis(new SheetTemplateAxis(taxPack.getTimeHierarchy(), Axis.Slicer, 2, taxPack.getTimeHierarchyLevel(), taxPack.getTimeHierarchyLevel()));
							if (zHier != null)
								sheetTemplate.addAxis(new SheetTemplateAxis(zHier.getHierarchyKey(), Axis.Slicer, 3));
							
							sheetTemplate.addProjectOwner(new Artifact("", taxPack.getProjectKey()));

							sheetTemplate.addTaxonomyPackageOwner(project.getName() + " - " + taxPack.getName());
							// The template must exist before its category link, its sheet and its
							// package link can be written.
							configService.createSheetTemplate(sheetTemplate);
							++sheetTemplateCount;
							addOwner(jdbcTemplate, sheetCategory, sheetTemplate);
							// Creates the project's sheet from the new template.
							configService.createSheet(project, sheetTemplate, null, false);
							addOwner(jdbcTemplate, taxPack, sheetTemplate);
						}
					}
					catch (StressValidationException sve) // Failed sheets create validation messages
					{
						// Just logs the error on this sheet. Other sheets may be able to be loaded.
						
						ObjectMessageHelper.addMessages(sve, partSheet.reportPart, jdbcTemplate, taxPack.getKey(), ObjectType.Package, log);
						// Add any DPM specific messages
						for (String msg : sve.getValidationErrors())
							ObjectMessageHelper.addMessage(msg, jdbcTemplate, taxPack.getKey(), ObjectType.Package, log);
					}
					catch (ValidationException ve)
					{
						// The failure is logged on the package for this part first. A
						// ValidationException caused by a SaxonApiException wrapping an
						// XPathException skips only this part; any other is rethrown and ends the
						// whole sheet load.
						ObjectMessageHelper.addMessages(ve, partSheet.reportPart, jdbcTemplate, taxPack.getKey(), ObjectType.Package, log);
						
						// XPath failures only skip this sheet, anything else aborts the load
						if (((ve.getCause() != null) && (ve.getCause() instanceof SaxonApiException))
								&& ((ve.getCause().getCause() != null) && (ve.getCause().getCause() instanceof XPathException)))
							continue;
						else
							throw ve;
					}
				}
			}
			
			// No usable template at all is a package failure, with owner in capitals, taxonomy and
			// module in the message.
			if (sheetTemplateCount == 0)
				throw new StressException("services.taxonomy.package.no.sheet.templates.fmt.txt", new Object[] { taxPack.getJurisdictionCode().toUpperCase(), taxPack.getTaxonomyCode(), taxPack.getModuleCode() });
		}
		
		/**
		 * Creates one hierarchy for an axis of a report part from the DPM headers and links it to
		 * the package. Returns null, creating nothing, when the DPM has no headers for that axis.
		 */
		private Hierarchy createHierarchy(TaxonomyPackage taxPack, Project project, String reportId, TaxonomyReportHelper.ReportInfo info, HierarchyCategory hc, DpmUtil.Dim dim, Map<String, String> labelMap) throws Exception
		{
			DpmHeaderMapper mapper = new DpmHeaderMapper(dim, reportId);
			// The mapper gathers and counts the header rows for this dimension.
			ssrJdbcTemplate.query(mapper.getSql(dim, reportId, info, taxPack), mapper);
			if (mapper.getCount() == 0)
				return null;

			// Name is the report id with spaces as underscores plus the dimension, e.g. C 01.00
			// and X give C_01.00_X.
			String hierName = reportId.replaceAll(" ", "_") + "_" + dim.toString();
			Hierarchy hierarchy = new Hierarchy();
			hierarchy.setName(hierName);
			hierarchy.setVersion(project.getProjectName() + "-" + taxPack.getName());
			// Code and key come from the custom category passed in.
			hierarchy.setCode(hc.getCategoryCode());
			hierarchy.setCategoryKey(hc.getCategoryKey());
			// Used for filtering hierarchies
			hierarchy.addTaxonomyPackageOwner(project.getName() + " - " + taxPack.getName());

			// Create and then fill in with the line items
			hierarchy = hierarchyService.createHierarchy(hierarchy);
			// The hierarchy must be created first so its line items can be attached to it.
			hierarchyService.handleRegularHierLineItems(hierarchy, new DpmHeaderResultSet(mapper, labelMap));
							
			addOwner(jdbcTemplate, taxPack, hierarchy);
			
			return hierarchy;
		}
		
		 // This function creates 5 report configs (Excel report, XBRL report, Validation report, Preview data report, Data sufficiency report);
		private synchronized void createReportConfigs() throws Exception{
			// Create a report category for the package
			ReportConfigCategory cat = new ReportConfigCategory();
			// The category name comes from the key service's ReportConfigCategory prefix and the
			// package name.
			cat.setName(keyService.getLiKey(KeyService.KeyPrefix.ReportConfigCategory, new Object[] { taxPack.getName() }));
			cat.setProjectKey(taxPack.getProjectKey());
			cat = reportConfigService.createReportConfigCategory(cat);
			// Owned by the package, so refresh and delete remove it along with the report configs.
			addOwner(jdbcTemplate, taxPack, cat);

			// Create an output generation parm
			PackagesReportsRun pkgRepRunParm = new PackagesReportsRun();
		
			// One parm object serves the first four reports; only its type changes between calls.
			// This works because createReportConfig serializes it to JSON at once.
			pkgRepRunParm.setFilter(taxPack.getFilter());
			pkgRepRunParm.setModule(taxPack.getModuleCode());
			pkgRepRunParm.setTimeHierarchy(taxPack.getTimeHierarchy());
			pkgRepRunParm.setTimeHierarchyLevel(taxPack.getTimeHierarchyLevel());
			pkgRepRunParm.setOwner(taxPack.getJurisdictionCode());
			pkgRepRunParm.setCurrencyLikey(taxPack.getCurrencyCode());
			pkgRepRunParm.setEntityLikey(taxPack.getLegalEntityCode());
			pkgRepRunParm.setParmType(ParmType.PackagesReportsRun);
			pkgRepRunParm.setTaxonomy(taxPack.getTaxonomyCode());
			
			////////// REPORT #1: Excel Report - Generates reports with the data from all the sheets that make up the  package.
			
			// Excel Report Template synthesized
			pkgRepRunParm.setType(PackageReportType.Excel.toString());
			// Excel output of the package's sheet data, exportable.
			createReportConfig(cat, PackageReportType.Excel, I18NResolver.getText("services.taxonomy.package.report.ExcelReportName.txt"), PackageReportGenerator.class, PackageReportData.class, null, pkgRepRunParm, true, null);
			
			////////// REPORT #2: XBRL Report - Generates an XBRL document
			pkgRepRunParm.setType(PackagesReportsRun.PackageReportType.XBRL.toString());
			// XBRL document, exportable.
			createReportConfig(cat, PackageReportType.XBRL, I18NResolver.getText("services.taxonomy.package.report.XBRLReportName.txt"), PackageReportGenerator.class, PackageReportData.class, null, pkgRepRunParm, true, null);
			
			////////// REPORT #3: Validation Report - Generates a text (xml to text) file of the validation errors for all the sheets that make up the  package.
			// Text Template synthesized
			pkgRepRunParm.setType(PackageReportType.Validation.toString());
			// Text listing of validation errors, exportable.
			createReportConfig(cat, PackageReportType.Validation, I18NResolver.getText("services.taxonomy.package.report.ValidationReportName.txt"), PackageReportGenerator.class, PackageReportData.class, null, pkgRepRunParm, true, null);
		
			////////// REPORT #4: Preview Report - Generates a to excel file of the preview data from landing area
			// Excel Report Template synthesized
			pkgRepRunParm.setType(PackagesReportsRun.PackageReportType.Excel.toString());
			String reportName = I18NResolver.getText("services.taxonomy.package.report.PreviewDataReportName.txt");
			// Same Excel type, but reads landing-area data, needs a landing-area file and is not
			// exportable.
			createReportConfig(cat, PackageReportType.Excel, reportName, PackageReportGenerator.class, PackageLandingAreaData.class, null, pkgRepRunParm, false, AppSettings.AppDir.landing_area);
		
			////////// REPORT #5: Data Sufficiency Report - SAS report of the data sufficiency for the package, run against the landing area.

			TaxonomySasReport pgkDatSufRepRun = new TaxonomySasReport();
			pgkDatSufRepRun.setParmType(ParmType.TaxonomySASReport);
			// Finds the DPM module id, matching taxonomy and module codes without regard to case;
			// queryForObject throws when no single row matches.
			int moduleId = ssrJdbcTemplate.queryForObject("select module_id from dpm_module m join dpm_taxonomy t on m.taxonomy_id = t.taxonomy_id and upper(t.taxonomy_cd) = ? where upper(m.module_cd) = ?", Integer.class, taxPack.getTaxonomyCode().toUpperCase(), taxPack.getModuleCode().toUpperCase());				

			// These values are passed to the SAS report as macro variables.
			pgkDatSufRepRun.addMacroVariable("MODULE_ID", Integer.toString(moduleId));
			pgkDatSufRepRun.addMacroVariable("CURRENCY_CD", taxPack.getCurrencyCode());
			pgkDatSufRepRun.addMacroVariable("LEGAL_ENTITY_ID", taxPack.getLegalEntityCode());
			// Name of the landing area dataset for this package
			pgkDatSufRepRun.addMacroVariable("LA_DS_NM", taxPack.getJurisdictionCode() + "_" + taxPack.getModuleCode());
			pgkDatSufRepRun.setParmType(ParmType.SASReport);
		
			reportName = I18NResolver.getText("services.taxonomy.package.report.DataSufficiencyReportName.txt");
			// The empty suffix makes the template name just owner_module.
			createReportConfig(cat, PackageReportType.Sas, reportName, DataSufficiencyGenerator.class, NoData.class, "", pgkDatSufRepRun, false, AppSettings.AppDir.landing_area);
		}

		/**
		 * Builds one synthesized report config for the package, stores its parm as JSON and links
		 * it to the package.
		 */
		private void createReportConfig(ReportConfigCategory cat, PackageReportType type, String reportName, Class<?> genClass, Class<?> dataClass, String suffix, BaseParm parm, boolean exportable, AppDir appDir) throws Exception
		{
			ReportConfig reportConfig = new ReportConfig();
			reportConfig.setProjectKey(taxPack.getProjectKey());
			reportConfig.setReportName(reportName);
			reportConfig.setReportConfigCategoryKey(cat.getKey());
			// A null suffix takes the report type's own extension; an empty one adds nothing.
			if (suffix == null)
				suffix = "." + type.getSuffix();
			// Template is owner_module plus suffix, e.g. EBA and COREP with a suffix .xlsx give
			// EBA_COREP.xlsx.
			String name = taxPack.getJurisdictionCode() + "_" + taxPack.getModuleCode();
			reportConfig.setTemplate(name + suffix);
			reportConfig.setGeneratorName(genClass.getName());
			reportConfig.setDataName(dataClass.getName());
			reportConfig.setExportable(exportable);
			reportConfig.setTemplateSynthesized(true);
			// A non-null directory marks the report as needing a landing-area file; null means it
			// does not.
			reportConfig.setRequiresLandingAreaFile(appDir);
			
			ObjectMapper objectMapper = new ObjectMapper();
			String json = null;
			// Serialized now, so later changes to a shared parm object do not reach this config.
			json = objectMapper.writeValueAsString(parm);
			reportConfig.setParms(json);
			reportConfig = reportConfigService.createReportConfig(reportConfig);
			// The link lets refresh and delete find the config.
			addOwner(jdbcTemplate, taxPack, reportConfig);
		}
	}
	
	/**
	 * Defaults to HierGenerator itself; the wildcard allows any subclass to be assigned.
	 */
	public static Class<? extends HierGenerator> hierGeneratorClass = HierGenerator.class;

	// Validation runs in a background thread; the selected sheets are returned right away
	@Override
	@Transactional(propagation = Propagation.SUPPORTS)
	public List<Sheet> runValidation(int projectKey, List<Integer> sheetKeys)
	{
		// The project key alone is passed to the lock lookup.
		String lockedProjects = configService.getLockedProjects(String.valueOf(projectKey)); 
		if (!lockedProjects.isEmpty())
		{
			throw new StressException("services.taxonomy.package.cannot.validate.on.locked.project.txt"); 				
		}
		
		// Used at the end to return the selected sheets.
		ISheetService sheetService = (ISheetService) BeanGetter.getBean("sheetService"); 

		// Sheets already in Executing are skipped, so pressing validate twice does not start a
		// second run on them.
		List<Integer> sheetsToValidate = jdbcTemplate.queryForList("select sheet_definition_sk from sheet_definition where "
					+ Utils.toLists("sheet_definition_sk", sheetKeys)
					+ " and (validation_status_cd is null or validation_status_cd <> '" + JobStatus.Executing.getCode() + "')", Integer.class);
		// When every selected sheet is already running, no thread starts and only the sheets are
		// returned.
		if (!sheetsToValidate.isEmpty())
		{			
			// Find the package owning the first sheet
			String sql = new StringBuilder().append("select tpd.taxonomy_package_def_sk from sheet_definition sd")
					.append(" join sheet_template st on st.sheet_template_sk = sd.sheet_template_sk")
					.append(" join owner_x_object oxo on oxo.owner_cd = '").append(ObjectType.Package.getCode()).append("'")
					.append(" and oxo.object_cd = '").append(ObjectType.SheetTemplate.getCode()).append("' and oxo.object_sk = st.sheet_template_sk")
					.append(" join taxonomy_package_def tpd on tpd.taxonomy_package_def_sk = oxo.owner_sk")
					.append(" where sd.sheet_definition_sk = ").append(sheetKeys.get(0)).toString();
			// The package is found from the first key the caller passed, through the package's
			// ownership of that sheet's template.
			int taxPackKey = (Integer) jdbcTemplate.queryForList(sql, Integer.class).get(0);
	
			// Put the sheets into the executing state
			jdbcTemplate.update("update sheet_definition set validation_status_cd = ?, validation_dttm = CURRENT_TIMESTAMP"
								+ " where " + Utils.toLists("sheet_definition_sk", sheetsToValidate)
								, new Object[] { JobStatus.Executing.getCode() });
			
			// Project and its current iteration bound the data cache the validation reads.
			IConfigService configService = (IConfigService) BeanGetter.getBean("configService");
			Project project = configService.getProject(projectKey);
			// The cache starts with no filters; the runnable fills them in.
			SheetDataCache dataCache = new SheetDataCache(sheetService, project, project.getCurrentIterationKey(), new ArrayList<SheetFilter>());
			// Only the sheets not already executing go to the runnable, which sets their final
			// status.
			ValidationRunnable run = new ValidationRunnable(taxPackKey, sheetsToValidate, project, dataCache, RiskSessionHolder.getSession()
					, SecurityContextHolder.getContext().getAuthentication(), this, ssrJdbcTemplate, jdbcTemplate);
			(new Thread(run)).start();
		}
		
		// Return the selected sheets in any case
		return sheetService.getSheets("and " + Utils.toLists("sheet_definition_sk", sheetKeys), true); 
	}

	/**
	 * Validates one package's sheets on a background thread: it pins the sheet filters to the
	 * package's entity and currency, builds XBRL from the sheet data, validates it and then writes
	 * Success or Error on every sheet it was given.
	 */
	public static class ValidationRunnable implements Runnable
	{
		private RiskSession session;
		private Authentication auth;
		private IPackageService packageService;
		private int taxPackKey;
		private List<Integer> sheetKeys;
		private final JdbcTemplate jdbcTemplate;
		private final JdbcTemplate ssrJdbcTemplate;
		private final TaxonomyReportHelper taxReport;
        private final SheetDataCache dataCache;
		
		/**
		 * The report helper shares the data cache, so filters set on the cache in run apply to the
		 * XBRL generation.
		 */
		public ValidationRunnable(int taxPackKey, List<Integer> sheetKeys, Project project, SheetDataCache dataCache, RiskSession session, Authentication auth, IPackageService packageService, JdbcTemplate ssrJdbcTemplate, JdbcTemplate jdbcTemplate)
		{
            this.dataCache = dataCache;
			this.taxReport = new TaxonomyReportHelper(project, this.dataCache);
			this.session = session;
			this.auth = auth;
			this.taxPackKey = taxPackKey;
			this.sheetKeys = sheetKeys;
			this.packageService = packageService;
			this.ssrJdbcTemplate = ssrJdbcTemplate;
			this.jdbcTemplate = jdbcTemplate;
		}
		
		@Override
		public void run()
		{
			log.debug("BEGIN run() for ValidationRunnable()");
			// Both holders are set on this thread so the service calls below run as the requesting
			// user.
			RiskSessionHolder.setSession(session);
			SecurityContextHolder.getContext().setAuthentication(auth);
			// Re-read so the run uses the package's stored codes.
			TaxonomyPackage taxPack = packageService.getTaxonomyPackage(taxPackKey);

			ISheetService sheetService = (ISheetService)BeanGetter.getBean("sheetService");
			
			// Completes the cache's filters for the project before they are pinned below.
			List<SheetFilter> filters = sheetService.completeFilters(taxPack.getProjectKey(), true, dataCache.getFilters(), null);

			// Pin the entity and currency filters to the package values
			for (SheetFilter filter : filters)
			{
				// Entity filters always take the package's legal entity code.
				if (filter.getHierarchyCategoryCode() == HierarchyCategoryCode.ENTITY)
					filter.setLiKey(taxPack.getLegalEntityCode());
				else if (filter.getHierarchyCategoryCode() == HierarchyCategoryCode.CUSTOM)
				{
					try
					{
						// The currency filter is pinned to the line item whose key ends "_z_" plus
						// the currency code. When no single line item matches, the filter is
						// left as is.
						String likey = (String) jdbcTemplate.queryForObject("select li_key from hierarchy_line_item"
						+ " where hierarchy_definition_sk = ? and li_key like ?"
						, String.class, filter.getHierarchyKey(), "%_z_" + taxPack.getCurrencyCode());

						// Set only when exactly one line item in the filter's hierarchy matches;
						// no match or several matches raise the caught exception.
						filter.setLiKey(likey);
					}
					catch (IncorrectResultSizeDataAccessException erdae)
					{
						// No single matching line item, the filter is left as is
					}
				}
			}

			// The pinned filters go back into the cache that the report helper reads.
			dataCache.setFilters(filters);
			
			// Status is Error if the validation call itself failed
			JobStatus validationStatus = JobStatus.Success;
			// Earlier messages for these sheets are cleared before the new run.
			jdbcTemplate.update("delete from object_message where " + Utils.toLists("object_sk", sheetKeys) + " and object_cd = '" + ObjectType.Sheet.getCode() + "'");
			try
			{
				// Report info is limited to the sheets being validated.
				Collection<TaxonomyReportHelper.ReportInfo> infos = TaxonomyReportHelper.loadReportInfo(taxPack.getProjectKey(), taxPack.getTaxonomyCode(), taxPack.getModuleCode(), ssrJdbcTemplate, sheetKeys);
				taxReport.generateXBRL(infos, taxPack.getJurisdictionCode(), taxPack.getTaxonomyCode(), taxPack.getModuleCode(), taxPack.getLegalEntityCode(), taxPack.getTimeHierarchy(), taxPack.getTimeHierarchyLevel(), ssrJdbcTemplate);
				// Runs after generateXBRL, which must build the document first.
				taxReport.validate(true);
			}
			catch (Exception e)
			{
				validationStatus = JobStatus.Error;
				// Failures are recorded as messages on the package, not on the sheets.
				ObjectMessageHelper.addMessages(e, null, jdbcTemplate, taxPack.getKey(), ObjectType.Package, log);
			}

			// Every sheet in the run gets the same final status and a fresh time, which clears
			// Executing.
			jdbcTemplate.update("UPDATE sheet_definition SET validation_status_cd = ?, validation_dttm = CURRENT_TIMESTAMP"
					+ " where " + Utils.toLists("sheet_definition_sk", sheetKeys)
					, new Object[] { validationStatus.getCode() });
			log.debug("END run() for ValidationRunnable()");
		}
	}
}
