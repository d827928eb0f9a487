/*
 * Manages taxonomy packages, each tied to a project and to taxonomy, module, template, entity,
 * currency and time choices. getTaxonomyValues builds the pick lists from the project database and
 * from the dpm_ tables on a second data source, and validate checks a package against those lists
 * before it is created or updated. Creating or refreshing a package stores the row with status
 * Executing and starts a PackageCreateRunnable thread. That thread builds hierarchies, sheet
 * templates, sheets and report configurations, links each to the package through owner_x_object
 * rows, and then writes the final package status. Deletion follows the same ownership rows,
 * loadData imports landing-area files into the package's hierarchies and project data, and
 * runValidation marks sheets as executing before a ValidationRunnable thread validates them. The
 * constructor publishes the instance in a static field that ValidationRunnable reads, and other
 * services are reached through their own static instances.
 */
package com.ralnoro.stress.rest.services;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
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
import com.ralnoro.stress.config.bean.Dimension;
import com.ralnoro.stress.config.bean.DimensionCategory;
import com.ralnoro.stress.config.bean.Hierarchy;
import com.ralnoro.stress.config.bean.HierarchyCategory;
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
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.exception.StressValidationException;
import com.ralnoro.stress.jdbc.LandingAreaUtil;
import com.ralnoro.stress.jdbc.LandingDataImportResultSet;
import com.ralnoro.stress.jdbc.mapper.DimensionMemberMapper;
import com.ralnoro.stress.jdbc.mapper.HierarchyMapper;
import com.ralnoro.stress.jdbc.mapper.MessageMapper;
import com.ralnoro.stress.jdbc.mapper.TaxonomyPackageMapper;
import com.ralnoro.stress.nls.I18NMessage;
import com.ralnoro.stress.nls.I18NResolver;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.process.parm.bean.BaseParm;
import com.ralnoro.stress.process.parm.bean.PackagesReportsRun;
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
import com.ralnoro.stress.runnable.TransactionalRunnable;
import com.ralnoro.stress.taxonomy.DpmHeaderMapper;
import com.ralnoro.stress.taxonomy.DpmHeaderResultSet;
import com.ralnoro.stress.taxonomy.DpmUtil;
import com.ralnoro.stress.util.AppSettings;
import com.ralnoro.stress.util.MessageLoggingArrayList;
import com.ralnoro.stress.util.ObjectMessageHelper;
import com.ralnoro.stress.util.SASCodeExecutorCapture;
import com.ralnoro.stress.util.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.trans.XPathException;

import org.apache.commons.lang.StringUtils;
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
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * The create, refresh, update, delete and validation entry points each ask
 * ConfigService.getLockedProjects first and refuse to go on when it returns a non-empty string.
 * listLandingAreaData and loadData make no such check.
 */
public class PackageService extends BaseService implements IPackageService
{
    /**
     * Shared with both nested runnables, which pass it to their TransactionalRunnable superclass.
     */
    private static final Log log = LogFactory.getLog(PackageService.class);

    /**
     * Bound to the project data source and used for package, template, hierarchy, sheet, message
     * and owner_x_object rows.
     */
    private JdbcTemplate jdbcTemplate;

    /**
     * Wraps the same data source as jdbcTemplate. It is used where statements bind TaxonomyPackage
     * properties by name, such as :name or :createdTime.
     */
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    /**
     * Bound to the second data source, which is the one queried for the dpm_currency, dpm_owner,
     * dpm_taxonomy, dpm_framework, dpm_module and dpm_template tables.
     */
    private JdbcTemplate ssrJdbcTemplate;

    /**
     * Assigned by the constructor, so it holds the most recently constructed instance.
     * ValidationRunnable is a static class and reaches package data only through this field.
     */
    public static IPackageService packageService;

    /*
     * Get datasources and create JdbcTemplates and stash this object in a public static for easy access.
     */
    @Autowired
    public PackageService(AtomikosNonXADataSourceBean dataSource, AtomikosNonXADataSourceBean ssrDataSource)
    {
        jdbcTemplate = new JdbcTemplate(dataSource);
        ssrJdbcTemplate = new JdbcTemplate(ssrDataSource);

        this.namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);

        // Set only after the three templates exist, so any code reading the static finds a usable
        // instance.
        packageService = this;
    }

    /**
     * Fills the lists in a fixed order because later lists depend on earlier ones: jurisdictions
     * limit the taxonomies, and taxonomies limit the modules and templates. An empty or failed
     * list adds a message and the method goes on. All messages are thrown together as one
     * StressValidationException at the end, so a caller gets either the full set of values or
     * every problem at once. A failure in LandingAreaUtil.getTemplateMaps is the one exception,
     * since it aborts at once with a StressException.
     */
    @Override
    public TaxonomyValues getTaxonomyValues(int projectKey)
    {
        // The project is needed only for its as-of date, which bounds the taxonomy query further
        // down.
        Project project = ConfigService.configService.getProject(projectKey);

        TaxonomyValues taxValues = new TaxonomyValues();

        TaxonomyValueMapper tvMapper = new TaxonomyValueMapper();

        // Messages are gathered here rather than thrown one by one, so a single call can report,
        // for example, missing currencies and missing templates together.
        List<I18NMessage> errors = new MessageLoggingArrayList<I18NMessage>();

        // Finds the entity hierarchies that appear on a sheet template axis of any sheet in this
        // project. DISTINCT collapses the repeats that arise when several sheets share a template
        // or axis.
        String sql =
                "select distinct hd.*, cd.category_definition_nm, dd.dimension_cd, dd.dimension_nm, "
                        + "dd.cps_dimension_id, dd.cps_dimension_cd from hierarchy_definition hd " + "join sheet_definition sd on sd.project_definition_sk = " + projectKey + " "
                        + "join sheet_template_axis sta on sta.sheet_template_sk = sd.sheet_template_sk " + "join category_definition cd on cd.category_definition_sk = hd.category_definition_sk "
                        + "join dimension_definition dd on dd.dimension_definition_sk = hd.dimension_definition_sk and dd.dimension_cd = " + Dimension.DimensionType.ENTITY.getCode() + " "
                        + "where hd.hierarchy_definition_sk = sta.hierarchy_definition_sk";
        List<Hierarchy> entityHiers = jdbcTemplate.query(sql, new HierarchyMapper());
        
        // When the project's sheets use no entity hierarchy, every entity hierarchy known to
        // HierarchyService is offered instead. Only if that list is also empty is the no-entities
        // message recorded.
        if(entityHiers.isEmpty())
        	entityHiers = HierarchyService.hierarchyService.listHierarchies(Dimension.DimensionType.ENTITY);

        if (entityHiers.isEmpty())
        {
            errors.add(new I18NMessage("services.taxonomy.package.get.values.no.entities.txt"));
        }
        else
        {
            List<TaxonomyValue> entityHierValues = new ArrayList<TaxonomyValue>();
            for(Hierarchy hier : entityHiers)
            {
                TaxonomyValue entityHierValue = new TaxonomyValue();
                // The code has the form "dimension-hierarchy", which is the same form the
                // legal-entity query below builds in its third column. Each legal entity's owner
                // code therefore equals the code of its hierarchy entry; dimension "Entity" with
                // hierarchy "Legal" gives "Entity-Legal" on both sides.
                entityHierValue.setCode(hier.getDimensionName() + "-" + hier.getHierarchyName());                
                entityHierValue.setName(hier.getHierarchyName());
                entityHierValue.setVersion(hier.getVersion());
                entityHierValue.setKey(hier.getKey());
                
                entityHierValues.add(entityHierValue);
            }
            taxValues.setEntityHierarchies(entityHierValues);

            // Restricts line items to the selected entity hierarchies through Utils.toLists over
            // their "Key" property and keeps them in line-item order. The rest of the statement
            // has no placeholder, so the current date bound below belongs to the prefix returned
            // by withDimensionMemberResolvedHL.
            sql =
                    DimensionMemberMapper.withDimensionMemberResolvedHL(entityHiers) + " select hli.li_key, dm.member_nm, dd.dimension_nm || '-' || hd.hierarchy_nm from hierarchy_line_item hli " + "join hierarchy_definition hd on hd.hierarchy_definition_sk = hli.hierarchy_definition_sk and "
                            + Utils.toLists("hd.hierarchy_definition_sk", entityHiers, "Key") + " " + "join dimension_definition dd on dd.dimension_definition_sk "
                            + "= hd.dimension_definition_sk and dd.dimension_cd = " + Dimension.DimensionType.ENTITY.getCode() + " " + "join dimension_member_resolved dm on dm.li_key = hli.li_key " + "order by hli.li_order_no";
            taxValues.setLegalEntityIds(jdbcTemplate.query(sql, tvMapper, new Object[]
            {
                new Date()
            }));
        }

        // The literal null fills the third column because TaxonomyValueMapper reads three columns
        // by position. Currencies therefore carry no owner code.
        sql = "select currency_cd, currency_desc, null from dpm_currency order by currency_desc";
        List<TaxonomyValue> values;
        // A failing DPM query records a message naming the table and leaves an empty list. The
        // empty list then also adds the "no currencies" message, so one failure yields two
        // messages.
        try
        {
            values = ssrJdbcTemplate.query(sql, tvMapper);
        }
        catch (Exception e)
        {
            errors.add(new I18NMessage("services.taxonomy.package.get.values.no.DPM.fmt.txt", new Object[]
            {
                "dpm_currency"
            }));
            values = new ArrayList<TaxonomyValue>();
        }
        taxValues.setCurrencies(values);
        if (values.isEmpty())
        {
            errors.add(new I18NMessage("services.taxonomy.package.get.values.no.currencies.txt"));
        }

        sql = "select owner_cd, owner_desc, null from dpm_owner order by owner_desc";
        try
        {
            values = ssrJdbcTemplate.query(sql, tvMapper);
        }
        catch (Exception e)
        {
            errors.add(new I18NMessage("services.taxonomy.package.get.values.no.DPM.fmt.txt", new Object[]
            {
                "dpm_owner"
            }));
            values = new ArrayList<TaxonomyValue>();
        }
        taxValues.setJurisdictions(values);
        if (values.isEmpty())
        {
            errors.add(new I18NMessage("services.taxonomy.package.get.values.no.jurisdictions.txt"));
        }

        // Taxonomies are filtered by the jurisdiction codes, so with no jurisdictions the query is
        // skipped and an empty list is used. That empty list then reports that there are no
        // taxonomies.
        if (!taxValues.getJurisdictions().isEmpty())
        {
            // The as-of date is bound twice. A taxonomy counts as effective when its from-date is
            // on or before the as-of date and its to-date is either after it or null, so a
            // taxonomy ending on the as-of date is excluded while one starting that day is
            // included. The owner code is the third column, and validate later matches modules
            // against it.
            sql =
                    "select t.taxonomy_cd, t.taxonomy_label_txt, o.owner_cd from dpm_taxonomy t join dpm_framework df on df.framework_id = t.framework_id join dpm_owner o on o.owner_id = df.owner_id where ((? < t.effective_to_dt) or (t.effective_to_dt is null)) and ? >= t.effective_from_dt and "
                            + Utils.toLists("owner_cd", taxValues.getJurisdictions(), "Code", Utils.VM.Parens, Utils.VM.Quote) + " order by o.owner_cd, t.taxonomy_label_txt";
            try
            {
                values = ssrJdbcTemplate.query(sql, tvMapper, new Object[]
                {
                    project.getAsOfDate(), project.getAsOfDate()
                });
            }
            catch (Exception e)
            {
                errors.add(new I18NMessage("services.taxonomy.package.get.values.no.DPM.fmt.txt", new Object[]
                {
                    "dpm_taxonomy and dpm_framework"
                }));
                values = new ArrayList<TaxonomyValue>();
            }
        }
        else
        {
            values = new ArrayList<TaxonomyValue>();
        }
        taxValues.setTaxonomies(values);
        if (values.isEmpty())
        {
            errors.add(new I18NMessage("services.taxonomy.package.get.values.no.taxonomies.txt"));
        }

        // Maps each module code to its value, whose owner code is the module's taxonomy code. The
        // template loop below uses this map to find a template's taxonomy and module pair.
        Map<String, TaxonomyValue> modToTaxValue = new HashMap<String, TaxonomyValue>();
        if (!taxValues.getTaxonomies().isEmpty())
        {
            sql =
                    "select dm.module_cd, dm.module_label_txt, dt.taxonomy_cd from dpm_module dm " + "join dpm_taxonomy dt on dt.taxonomy_id = dm.taxonomy_id where "
                            + Utils.toLists("taxonomy_cd", taxValues.getTaxonomies(), "Code", Utils.VM.Parens, Utils.VM.Quote) + " order by dt.taxonomy_cd, dm.module_label_txt";
            try
            {
                values = ssrJdbcTemplate.query(sql, tvMapper);

                for (TaxonomyValue value : values)
                {
                    modToTaxValue.put(value.getCode(), value);
                }
            }
            catch (Exception e)
            {
                errors.add(new I18NMessage("services.taxonomy.package.get.values.no.DPM.fmt.txt", new Object[]
                {
                    "dpm_module"
                }));
                values = new ArrayList<TaxonomyValue>();
            }
        }
        else
        {
            values = new ArrayList<TaxonomyValue>();
        }
        taxValues.setModules(values);
        if (values.isEmpty())
        {
            errors.add(new I18NMessage("services.taxonomy.package.get.values.no.modules.txt"));
        }

        if (!taxValues.getModules().isEmpty())
        {
            Map<String, Map<String, Set<String>>> taxToModToTempMap;
            try
            {
                // Unlike the DPM query failures, a failure to read the template maps ends the
                // whole call at once with a StressException.
                taxToModToTempMap = LandingAreaUtil.getTemplateMaps();
            }
            catch (Exception e)
            {
                throw new StressException(e);
            }

            // The query returns more columns than TaxonomyValueMapper reads. Only template code,
            // the label made of "code description", and the module code reach the value, with the
            // module code stored as its owner code.
            sql =
                    " select distinct tem.template_cd, tem.template_cd || ' ' || tem.template_desc as template_label_txt, "
                            + "mod.module_cd, ttb.taxonomy_id, ttb.module_id, ttb.template_id, tax.taxonomy_cd from dpm_taxonomy tax join dpm_module mod on mod.taxonomy_id "
                            + "= tax.taxonomy_id join dpm_template_table ttb on ttb.module_id = mod.module_id join dpm_template tem on tem.template_id = ttb.template_id where "
                            + Utils.toLists("tax.taxonomy_cd", taxValues.getTaxonomies(), "Code", Utils.VM.Parens, Utils.VM.Quote) + " order by tax.taxonomy_cd, template_label_txt";
            try
            {
                values = ssrJdbcTemplate.query(sql, tvMapper);

                // Each template is preselected unless the template maps hold a set for its
                // taxonomy and module pair that lacks the template's code. Keys are compared in
                // lower case. With a map of t → m → {a}, template "A" of module M in taxonomy T is
                // selected and "B" is not. A module with no entry in the map leaves all its
                // templates selected.
                for (TaxonomyValue tempValue : values)
                {
                    Set<String> selectedTemp = null;

                    TaxonomyValue modValue = modToTaxValue.get(tempValue.getOwnerCode());
                    if (modValue != null)
                    {
                        Map<String, Set<String>> modToTempMap = taxToModToTempMap.get(modValue.getOwnerCode().toLowerCase());
                        if (modToTempMap != null)
                        {
                            selectedTemp = modToTempMap.get(modValue.getCode().toLowerCase());
                        }
                    }
                    tempValue.setSelected(selectedTemp == null || selectedTemp.contains(tempValue.getCode().toLowerCase()));
                }
            }
            catch (Exception e)
            {
                errors.add(new I18NMessage("services.taxonomy.package.get.values.no.DPM.fmt.txt", new Object[]
                {
                    "dpm_taxonomy"
                }));
                values = new ArrayList<TaxonomyValue>();
            }
        }
        else
        {
            values = new ArrayList<TaxonomyValue>();
        }
        taxValues.setTemplates(values);
        if (values.isEmpty())
        {
            errors.add(new I18NMessage("services.taxonomy.package.get.values.no.templates.txt"));
        }
        

        // Same lookup and fallback as for the entity hierarchies, but for the time dimension.
        sql =
                "select distinct hd.*, cd.category_definition_nm, dd.dimension_cd, dd.dimension_nm, "
                        + "dd.cps_dimension_cd, dd.cps_dimension_id from hierarchy_definition hd " + "join sheet_definition sd on sd.project_definition_sk = " + projectKey + " "
                        + "join sheet_template_axis sta on sta.sheet_template_sk = sd.sheet_template_sk " + "join category_definition cd on cd.category_definition_sk = hd.category_definition_sk "
                        + "join dimension_definition dd on dd.dimension_definition_sk = hd.dimension_definition_sk and dd.dimension_cd = " + Dimension.DimensionType.TIME.getCode() + " "
                        + "where hd.hierarchy_definition_sk = sta.hierarchy_definition_sk";
        List<Hierarchy> timeHiers = jdbcTemplate.query(sql, new HierarchyMapper());
        
        if(timeHiers.isEmpty())
        	timeHiers = HierarchyService.hierarchyService.listHierarchies(Dimension.DimensionType.TIME);

        if (timeHiers.isEmpty())
        {
            errors.add(new I18NMessage("services.taxonomy.package.get.values.no.times.txt"));
        }
        else
        {
            List<TaxonomyValue> timeHierValues = new ArrayList<TaxonomyValue>();
            for(Hierarchy hier : timeHiers)
            {
                TaxonomyValue timeHierValue = new TaxonomyValue();
                timeHierValue.setCode(hier.getDimensionName() + "-" + hier.getHierarchyName());                
                timeHierValue.setName(hier.getHierarchyName());
                timeHierValue.setVersion(hier.getVersion());
                timeHierValue.setKey(hier.getKey());
                
                timeHierValues.add(timeHierValue);
            }
            taxValues.setTimeHierarchies(timeHierValues);
            
            // The time ids are the levels of each time hierarchy: the level number becomes the
            // code, the level name becomes the name, and "dimension-hierarchy" becomes the owner
            // code, which ties each level to its time hierarchy entry above.
            sql =
                    "select ol.level_no, ol.level_nm, dd.dimension_nm || '-' || hd.hierarchy_nm from object_level ol "
                            + "join hierarchy_definition hd on hd.hierarchy_definition_sk = ol.object_sk " + "join dimension_definition dd on dd.dimension_definition_sk = hd.dimension_definition_sk "
                            + "where " + Utils.toLists("ol.object_sk", timeHiers, "Key") + " and ol.object_type_cd = '" + ObjectType.Hierarchy.getCode() + "' order by "
                            + "ol.object_sk, ol.level_no";
            taxValues.setTimeIds(jdbcTemplate.query(sql, tvMapper));
        }
        // Thrown only after every list has been attempted, so a package form can show all missing
        // sources together.
        if (!errors.isEmpty())
        {
            throw new StressValidationException("services.taxonomy.package.get.values.fail.txt", errors);
        }
        return taxValues;
    }

    /**
     * Maps columns 1, 2 and 3 by position to code, name and owner code. Each query passed to it
     * must return those three meanings in that order, and any further columns are ignored.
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
     * Steps run in a fixed order: lock check, validation, audit stamps, insert of the package row
     * with status Executing, template rows, and then the background build. The method returns
     * without waiting for the build, and the PackageCreateRunnable later overwrites the Executing
     * status.
     */
    @Override
    public TaxonomyPackage createTaxonomyPackage(TaxonomyPackage taxPack)
    {
        // The lock check receives the project key as a string, and any non-empty answer blocks
        // creation.
        String lockedProjects = ConfigService.configService.getLockedProjects(String.valueOf(taxPack.getProjectKey()));
        if (!lockedProjects.isEmpty())
        {
            throw new StressException("services.taxonomy.package.cannot.create.on.locked.project.txt");
        }
        
        // validate calls getTaxonomyValues. Creation can therefore fail on any empty pick list,
        // even one the package does not use.
        validate(taxPack);

        taxPack.setCreatedByUser(RiskSessionHolder.getSession().getUser().getName());
        taxPack.setCreatedTime(new Timestamp(System.currentTimeMillis()));
        taxPack.setUpdatedByUser(taxPack.getCreatedByUser());
        taxPack.setUpdatedTime(taxPack.getCreatedTime());

        // Set before the insert so the :packageStatusCode property writes the executing code into
        // the new row.
        taxPack.setPackageStatus(JobStatus.Executing);

        // Each :name is filled from the same-named TaxonomyPackage getter through
        // BeanPropertySqlParameterSource. Renaming a getter or a placeholder without changing the
        // other breaks this insert.
        String sql =
                "INSERT INTO taxonomy_package_def (project_definition_sk, taxonomy_package_nm, taxonomy_package_desc, entity_hierarchy_definition_sk, entity_li_key, currency_cd, taxonomy_cd, module_cd, created_user_id, created_dttm, updated_user_id, updated_dttm, filing_status_txt, time_hierarchy_definition_sk, time_level_no, owner_cd, package_status_cd) VALUES (:projectKey, :name, :description, :entityHierarchyKey, :legalEntityCode, :currencyCode, :taxonomyCode, :moduleCode, :createdByUser, :createdTime, :updatedByUser, :updatedTime, :filingStatus, :timeHierarchy, :timeHierarchyLevel, :jurisdictionCode, :packageStatusCode)";

        SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(taxPack);
        KeyHolder keyHolder = new GeneratedKeyHolder();
        try
        {
            // Naming the key column asks the driver to return the generated key. It is read back
            // as a Number because the exact numeric type depends on the driver.
            namedParameterJdbcTemplate.update(sql, fileParameters, keyHolder, new String[]
            {
                "taxonomy_package_def_sk"
            });
        }
        catch (DuplicateKeyException e)
        {
            throw new StressException("rest.taxonomy.duplicate.fmt.txt", new Object[]
            {
                taxPack.getName()
            });
        }
        taxPack.setKey(((Number) keyHolder.getKeys().get("taxonomy_package_def_sk")).intValue());

        // Null and blank codes are skipped and the others are trimmed before insert. Duplicate
        // codes in the request are inserted as given.
        for (String templateCd : taxPack.getTemplateCodes())
        {
            if (templateCd != null)
            {
                templateCd = templateCd.trim();
                if (!templateCd.isEmpty())
                {
                    jdbcTemplate.update("insert into taxonomy_template (taxonomy_package_def_sk, template_cd) values (?,?)", new Object[]
                    {
                        taxPack.getKey(), templateCd
                    });
                }
            }
        }

        // Started only after the package key and template rows exist, because the runnable writes
        // messages and ownership rows against taxPack.getKey().
        initiateBackgroundLoad(taxPack);

        return taxPack;
    }
    
    /**
     * Rebuilds everything the package owns. It refuses a locked project or a package that is still
     * executing, restamps the created user and time, marks the row as executing, deletes all owned
     * objects, and starts a new background build. The result is reloaded, so it shows the
     * Executing status.
     */
    @Override
    public TaxonomyPackage refreshTaxonomyPackage(int taxPackKey) throws Exception
    {
        // Here the lock check is given a subquery that selects the package's project instead of a
        // project key.
        String lockedProjects = ConfigService.configService.getLockedProjects(String.valueOf("select project_definition_sk from taxonomy_package_def where taxonomy_package_def_sk = " + taxPackKey));
        if (!lockedProjects.isEmpty())
        {
            throw new StressException("services.taxonomy.package.cannot.regen.on.locked.project.txt");
        }
        TaxonomyPackage taxPack = getTaxonomyPackage(taxPackKey);
        
        // Prevents a second background build from starting while one is still running for the same
        // package.
        if(taxPack.getPackageStatus() == JobStatus.Executing)
        {
            throw new StressException("services.taxonomy.package.refresh.running.txt");
        }
                
        taxPack.setCreatedByUser(RiskSessionHolder.getSession().getUser().getName());
        taxPack.setCreatedTime(new Timestamp(System.currentTimeMillis()));

        taxPack.setPackageStatus(JobStatus.Executing);

        // Only the created user, created time and status change. The package's taxonomy, module,
        // entity and other settings stay as stored.
        String sql =
                "UPDATE taxonomy_package_def SET created_user_id = :createdByUser, created_dttm = :createdTime, package_status_cd = '" + JobStatus.Executing.getCode() + "' "
                        + "where taxonomy_package_def_sk = " + taxPackKey;

        SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(taxPack);
        namedParameterJdbcTemplate.update(sql, fileParameters);

        String ownerSks = Integer.toString(taxPackKey);
        // The order puts the sheet templates and report configurations before the hierarchies,
        // dimensions and categories they use, and each category after its members.
        deleteOwnedObjects(ownerSks, ObjectType.SheetTemplate, ObjectType.SheetTemplateCategory, ObjectType.ReportConfig, ObjectType.ReportConfigCategory, ObjectType.Hierarchy,
                ObjectType.HierarchyCategory, ObjectType.Dimension, ObjectType.DimensionCategory);
        
        // Clearing the list makes the runnable's empty check succeed. The report configurations
        // just deleted are therefore created again.
        taxPack.setReportConfigs(null);
        
        initiateBackgroundLoad(taxPack);

        return getTaxonomyPackage(taxPackKey);
    }

    /**
     * Starts one plain thread per call. Failures inside the runnable are written as package
     * messages and an error status, not thrown to this caller.
     */
    private void initiateBackgroundLoad(TaxonomyPackage taxPack)
    {
        PackageCreateRunnable run = new PackageCreateRunnable(taxPack);
        new Thread(run).start();
    }

    /**
     * Runs its checks in this order: name, legal entity, currency, jurisdiction, taxonomy, module,
     * time hierarchy, and at least one non-blank template code. The first failure throws. The
     * template codes and the time level are not matched against the pick lists.
     */
    private void validate(TaxonomyPackage taxPack)
    {
        TaxonomyValues taxValues = getTaxonomyValues(taxPack.getProjectKey());


        check(taxPack.getName(), "services.taxonomy.package.name.required.txt");
        
        // Passing null as the owner means a legal entity code from any offered entity hierarchy is
        // accepted.
        check(taxPack.getLegalEntityCode(), null, "services.taxonomy.package.entity.required.txt", taxValues.getLegalEntityIds(), "LegalEntityCode");
        check(taxPack.getCurrencyCode(), null, "services.taxonomy.package.currency.required.txt", taxValues.getCurrencies(), "CurrencyCode");
        check(taxPack.getJurisdictionCode(), null, "services.taxonomy.package.owner.required.txt", taxValues.getJurisdictions(), "JurisdictionCode");
        check(taxPack.getTaxonomyCode(), null, "services.taxonomy.package.taxonomy.required.txt", taxValues.getTaxonomies(), "TaxonomyCode");
        // A module's owner code is its taxonomy code. Passing the package's taxonomy therefore
        // rejects a module listed only under another taxonomy, even though the module code itself
        // exists.
        check(taxPack.getModuleCode(), taxPack.getTaxonomyCode(), "services.taxonomy.package.module.required.txt", taxValues.getModules(), "ModuleCode");
        
        // The time hierarchy is an int key, and only zero counts as missing.
        check(taxPack.getTimeHierarchy(), "services.taxonomy.package.time.hierarchy.required.txt");

        boolean tmpltFound = false;
        for (String tmplt : taxPack.getTemplateCodes())
        {
            if (tmplt != null && !tmplt.trim().isEmpty())
            {
                tmpltFound = true;
                break;
            }
        }
        if (!tmpltFound)
        {
            throw new StressValidationException("services.taxonomy.package.template.required.txt");
        }
    }

    /**
     * Null, empty and whitespace-only strings all fail with the given message key.
     */
    private void check(String value, String msgKey)
    {
        if (value == null || value.trim().isEmpty())
        {
            throw new StressValidationException(msgKey);
        }
    }

    /**
     * Only zero fails, so negative keys pass this check.
     */
    private void check(int value, String msgKey)
    {
        if (value == 0)
        {
            throw new StressValidationException(msgKey);
        }
    }

    /**
     * Applies the required-value check first and then looks for the first offered value whose code
     * matches exactly, including case, and whose owner matches when an owner is given. A value
     * that is present but unmatched raises a StressException carrying the value and the column
     * label, not a StressValidationException.
     */
    private TaxonomyValue check(String value, String ownerValue, String reqMsgKey, List<TaxonomyValue> taxValues, String column)
    {
        check(value, reqMsgKey);
        TaxonomyValue rc = null;
        for (TaxonomyValue tv : taxValues)
        {
            if (tv.getCode().equals(value) && (ownerValue == null || tv.getOwnerCode().equals(ownerValue)))
            {
                rc = tv;
                break;
            }
        }
        if (rc == null)
        {
            throw new StressException("rest.taxonomy.package.save.validation.fmt.txt", new Object[]
            {
                value, column
            });
        }
        return rc;
    }

    /**
     * Loads the project's package rows and then attaches their hierarchies, sheets, report
     * configurations, template codes and messages in initTaxonomyPackages.
     */
    @Override
    public List<TaxonomyPackage> listTaxonomyPackages(int projectKey)
    {
        List<TaxonomyPackage> taxPacks = jdbcTemplate.query(TaxonomyPackageMapper.getSQLByProject(projectKey), new TaxonomyPackageMapper());
        initTaxonomyPackages(taxPacks, projectKey);
        return taxPacks;
    }

    @Override
    public TaxonomyPackage getTaxonomyPackage(int taxPackKey)
    {
        // queryForObject throws when the key matches no row or several rows, so callers never
        // receive null here.
        TaxonomyPackage taxPack = jdbcTemplate.queryForObject(TaxonomyPackageMapper.getSQLByTaxonomyPackage(taxPackKey), new TaxonomyPackageMapper());

        initTaxonomyPackages(Utils.toList(taxPack), taxPack.getProjectKey());

        return taxPack;
    }

    /**
     * One mapper serves four queries. setType decides before each query which columns are read and
     * which package list receives the result. Column 1 must be the package key, and rows whose key
     * is not among the given packages produce nothing.
     */
    private static class ArtifactMapper implements RowMapper<Artifact>
    {
        /**
         * Built from the packages passed in, so artifacts can only attach to packages already
         * loaded by the caller.
         */
        private final Map<Integer, TaxonomyPackage> keyToTaxPack = new HashMap<Integer, TaxonomyPackage>();

        /**
         * Must be set before the first query, since a switch on a null enum throws
         * NullPointerException.
         */
        ObjectType type;

        public ArtifactMapper(List<TaxonomyPackage> taxPacks)
        {
            for (TaxonomyPackage taxPack : taxPacks)
            {
                keyToTaxPack.put(taxPack.getKey(), taxPack);
            }
        }

        public void setType(ObjectType type)
        {
            this.type = type;
        }

        @Override
        public Artifact mapRow(ResultSet rs, int rowNum) throws SQLException
        {
            Artifact artifact = null;

            // The value returned is only a by-product, because each artifact is also added to its
            // package and callers ignore the returned list.
            int taxPackKey = rs.getInt(1);
            TaxonomyPackage taxPack = keyToTaxPack.get(taxPackKey);
            if (taxPack != null)
            {
                String name = rs.getString(2);
                int id = rs.getInt(3);

                switch(type)
                {
                case Sheet:
                {
                    JobStatus validationStatus = JobStatus.valueOfCode(rs.getString(4));
                    // This is only default and not really a valid execution status
                    // Set this to null to expose No Execution status
                    if (validationStatus == JobStatus.NotRun)
                    {
                        validationStatus = null;
                    }

                    Timestamp validationTime = rs.getTimestamp(5);
                    // Column 6 is the count of validation-error data points for the sheet, and it
                    // is 0 when the left join finds none.
                    int count = rs.getInt(6);
                    artifact = new SheetArtifact(name, id, validationStatus, count, validationTime);
                    taxPack.addSheet((SheetArtifact) artifact);
                }
                    break;
                case Hierarchy:
                    artifact = new Artifact(name, id);
                    taxPack.addHierarchy(artifact);
                    break;
                case ReportConfig:
                {
                    JobStatus reportStatus = JobStatus.valueOfCode(rs.getString(4));
                    // This is only default and not really a valid execution status
                    // Set this to null to expose No Execution status
                    if (reportStatus == JobStatus.NotRun)
                    {
                        reportStatus = null;
                    }

                    Timestamp reportTime = rs.getTimestamp(5);
                    artifact = new ReportConfigArtifact(name, id, reportStatus, reportTime);
                    taxPack.addReportConfig((ReportConfigArtifact) artifact);
                }
                    break;
                // Only column 2 is read here. The artifact stays null, so template codes are
                // stored as plain strings on the package.
                case TemplateCode:
                    String templateCd = rs.getString(2);
                    taxPack.addTemplateCode(templateCd);
                    break;
                default:
                    break;

                }
            }
            return artifact;
        }
    }

    /**
     * An empty list returns at once, so no query is built from an empty key list. Otherwise
     * package messages are loaded first, followed by four artifact queries, each filtered to these
     * packages through their "Id" property.
     */
    private void initTaxonomyPackages(List<TaxonomyPackage> taxPacks, int projectKey)
    {
        if(!taxPacks.isEmpty())
        {
        ArtifactMapper artifactMapper = new ArtifactMapper(taxPacks);

        MessageMapper mapper = new MessageMapper(taxPacks, ObjectType.Package);
        jdbcTemplate.query(mapper.getSql(), mapper);

        artifactMapper.setType(ObjectType.Hierarchy);
        // Hierarchies count as the package's when an owner_x_object row links the package as owner
        // to the hierarchy as object.
        String sql =
                "select tp.taxonomy_package_def_sk, hd.hierarchy_nm, hd.hierarchy_definition_sk from taxonomy_package_def tp "
                        + " join owner_x_object oxo on oxo.owner_type_cd = '" + ObjectType.Package.getCode() + "' and oxo.owner_sk = tp.taxonomy_package_def_sk" + " and oxo.object_type_cd = '"
                        + ObjectType.Hierarchy.getCode() + "' join hierarchy_definition hd on hd.hierarchy_definition_sk = oxo.object_sk"
                        + " join dimension_definition dd on dd.dimension_definition_sk = hd.dimension_definition_sk" + " where "
                        + Utils.toLists("tp.taxonomy_package_def_sk", taxPacks, "Id");
        jdbcTemplate.query(sql, artifactMapper);

        artifactMapper.setType(ObjectType.Sheet);
        // For each owned sheet template it lists the project's sheets on that template, with their
        // validation status and time. Error data points are counted across the data of all of the
        // project's iterations, and the result is ordered by template name.
        sql =
                "select tp.taxonomy_package_def_sk, st.sheet_template_nm, s.sheet_definition_sk, s.validation_status_cd, s.validation_dttm, count(dpv.data_point_key) from taxonomy_package_def tp "
                        + " join owner_x_object oxo on oxo.owner_type_cd = '" + ObjectType.Package.getCode() + "' and oxo.owner_sk = tp.taxonomy_package_def_sk" + " and oxo.object_type_cd = '"
                        + ObjectType.SheetTemplate.getCode() + "' join sheet_template st on st.sheet_template_sk = oxo.object_sk"
                        + " join sheet_definition s on s.sheet_template_sk = st.sheet_template_sk and tp.project_definition_sk = s.project_definition_sk"
                        + " join project_iteration pi on pi.project_definition_sk = s.project_definition_sk"
                        + " left join data_point_value dpv on dpv.iteration_sk = pi.iteration_sk and dpv.data_point_value_cd = '" + DataPointValue.DataPointType.validationError.getCode()
                        + "' and dpv.source_key = s.sheet_definition_sk" + " where " + Utils.toLists("tp.taxonomy_package_def_sk", taxPacks, "Id")
                        + " group by tp.taxonomy_package_def_sk, st.sheet_template_nm, s.sheet_definition_sk, s.validation_status_cd, s.validation_dttm" + " order by st.sheet_template_nm";
        jdbcTemplate.query(sql, artifactMapper);

        // Loading taxonomy package report configurations.
        artifactMapper.setType(ObjectType.ReportConfig);
        // The report_status subquery finds each configuration's latest published history time.
        // Both left joins keep configurations that were never published, and these show a null
        // status and time. A configuration published twice and later run unpublished shows the
        // status of the second published run.
        sql =
                "with report_status as (select out_gen_cfg_sk, max(created_dttm) as max_created_dttm from out_gen_history where published_flg = '1' group by out_gen_cfg_sk) "
                        + "select tp.taxonomy_package_def_sk, ogc.report_nm, ogc.out_gen_cfg_sk, ogh.report_status_cd, ogh.created_dttm from taxonomy_package_def tp "
                        + " join owner_x_object oxo on oxo.owner_type_cd = '" + ObjectType.Package.getCode() + "' and oxo.owner_sk = tp.taxonomy_package_def_sk" + " and oxo.object_type_cd = '"
                        + ObjectType.ReportConfig.getCode() + "' join out_gen_config ogc on ogc.out_gen_cfg_sk = oxo.object_sk" + " left join report_status rs on rs.out_gen_cfg_sk = ogc.out_gen_cfg_sk"
                        + " left join out_gen_history ogh on ogh.out_gen_cfg_sk = ogc.out_gen_cfg_sk and ogh.created_dttm = rs.max_created_dttm" + " where "
                        + Utils.toLists("tp.taxonomy_package_def_sk", taxPacks, "Id") + " order by ogc.report_nm";
        jdbcTemplate.query(sql, artifactMapper);

        artifactMapper.setType(ObjectType.TemplateCode);
        // The constant 0 fills the third column so these rows share the layout that ArtifactMapper
        // reads.
        sql = "select taxonomy_package_def_sk, template_cd, 0 as id from taxonomy_template where " + Utils.toLists("taxonomy_package_def_sk", taxPacks, "Id");
        jdbcTemplate.query(sql, artifactMapper);
        }
    }

    /**
     * Runs the full validation, but stores only the name, description, currency, filing status and
     * update stamps. It then replaces the template code rows. Hierarchies, sheets and report
     * configurations are not rebuilt, and no background thread is started.
     */
    @Override
    public TaxonomyPackage updateTaxonomyPackage(TaxonomyPackage taxPack)
    {
        String lockedProjects = ConfigService.configService.getLockedProjects(String.valueOf("select project_definition_sk from taxonomy_package_def where taxonomy_package_def_sk = "+ taxPack.getKey()));
        if (!lockedProjects.isEmpty())
        {
            throw new StressException("services.taxonomy.package.cannot.update.on.locked.project.txt");
        }
        
        validate(taxPack);

        taxPack.setUpdatedByUser(RiskSessionHolder.getSession().getUser().getName());
        taxPack.setUpdatedTime(new Timestamp(System.currentTimeMillis()));

        // Named parameters come from the TaxonomyPackage getters, while the key is joined into the
        // text. A duplicate-key failure is reported with the package name, as on create.
        String sql =
                "UPDATE taxonomy_package_def SET taxonomy_package_nm = :name, taxonomy_package_desc = :description, currency_cd = :currencyCode, "
                        + "updated_user_id = :updatedByUser, updated_dttm = :updatedTime, filing_status_txt = :filingStatus where taxonomy_package_def_sk = " + taxPack.getKey();

        SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(taxPack);
        try
        {
            namedParameterJdbcTemplate.update(sql, fileParameters);
        }
        catch (DuplicateKeyException e)
        {
            throw new StressException("rest.taxonomy.duplicate.fmt.txt", new Object[]
            {
                taxPack.getName()
            });
        }

        // Delete-then-insert makes the stored set equal the request's non-blank codes. validate
        // has already required at least one such code.
        jdbcTemplate.update("delete from taxonomy_template where taxonomy_package_def_sk = ?", new Object[]
        {
            taxPack.getKey()
        });

        for (String templateCd : taxPack.getTemplateCodes())
        {
            if (templateCd != null)
            {
                templateCd = templateCd.trim();
                if (!templateCd.isEmpty())
                {
                    jdbcTemplate.update("insert into taxonomy_template (taxonomy_package_def_sk, template_cd) values (?,?)", new Object[]
                    {
                        taxPack.getKey(), templateCd
                    });
                }
            }
        }

        return getTaxonomyPackage(taxPack.getKey());
    }

    /**
     * Passes deletingOne as true, so a key that removes no package row raises the not-exist
     * message.
     */
    @Override
    public void deleteTaxonomyPackage(int taxPackKey) throws Exception
    {
        deleteTaxonomyPackage(Integer.toString(taxPackKey), true);
    }

    /**
     * Passes a subquery in place of keys. Every statement in the private delete embeds it inside
     * "in (...)", and a project with no packages is not an error.
     */
    @Override
    public void deleteTaxonomyPackagesByProject(List<Integer> projectKeys) throws Exception
    {
        deleteTaxonomyPackage("select taxonomy_package_def_sk from taxonomy_package_def where " + Utils.toLists("project_definition_sk", projectKeys), false);
    }

    /**
     * ownerSks is either one key or a subquery, and it is only ever used inside "in (...)". The
     * lock check runs first, then owned objects are removed, then package messages, and finally
     * the package rows.
     */
    private void deleteTaxonomyPackage(String ownerSks, boolean deletingOne) throws Exception
    {
        String lockedProjects = ConfigService.configService.getLockedProjects(String.valueOf("select project_definition_sk from taxonomy_package_def where taxonomy_package_def_sk in (" + ownerSks + ")"));
        if (!lockedProjects.isEmpty())
        {
            throw new StressException("services.taxonomy.package.cannot.delete.on.locked.project.txt");
        }
        
        deleteOwnedObjects(ownerSks, ObjectType.SheetTemplate, ObjectType.SheetTemplateCategory, ObjectType.ReportConfig, ObjectType.ReportConfigCategory, ObjectType.Hierarchy,
                ObjectType.HierarchyCategory, ObjectType.Dimension, ObjectType.DimensionCategory);

        jdbcTemplate.update("delete from object_message where object_sk in (" + ownerSks + ") and object_type_cd = '" + ObjectType.Package.getCode() + "'");

        String sql = "delete from taxonomy_package_def where taxonomy_package_def_sk in (" + ownerSks + ")";
        // The row count is checked only after all owned objects and messages have been deleted,
        // and only when one package was named.
        int count = jdbcTemplate.update(sql);
        if (deletingOne && count != 1)
        {
            throw new StressException("services.taxonomy.package.delete.id.not.exist.fmt.txt", new Object[]
            {
                ownerSks
            });
        }
    }

    /**
     * For each object type in the order given, it collects the objects the packages own, removes
     * those ownership links, and deletes the objects only when no other package still owns any of
     * them. The check covers the whole batch. If package A owns hierarchies 5 and 6 and package B
     * also owns 6, deleting A removes A's links but deletes neither 5 nor 6.
     */
    private void deleteOwnedObjects(String ownerSks, ObjectType... types) throws Exception
    {
        for (ObjectType type : types)
        {
            List<Integer> ownedKeys =
                    jdbcTemplate.queryForList("select object_sk from owner_x_object where owner_sk in (" + ownerSks + ") and owner_type_cd = ? and object_type_cd = ?", new Object[]
                    {
                        ObjectType.Package.getCode(), type.getCode()
                    }, Integer.class);
            if (!ownedKeys.isEmpty())
            {
                jdbcTemplate.update("delete from owner_x_object where owner_sk in (" + ownerSks + ") and owner_type_cd = ? and object_type_cd = ?", new Object[]
                {
                    ObjectType.Package.getCode(), type.getCode()
                });

                // Only owners of type Package outside ownerSks are counted, so ownership by a
                // sheet template category or another owner type does not keep an object.
                List<Integer> notOwnedKeys =
                        jdbcTemplate.queryForList("select object_sk from owner_x_object where not owner_sk in (" + ownerSks + ") and owner_type_cd = ? and object_type_cd = ?" + " and "
                                + Utils.toLists("object_sk", ownedKeys), new Object[]
                        {
                            ObjectType.Package.getCode(), type.getCode()
                        }, Integer.class);
                if (notOwnedKeys.isEmpty())
                {
                    switch(type)
                    {
                    case Hierarchy:
                        HierarchyService.hierarchyService.deleteHierarchies(ownedKeys);
                        break;
                    case ReportConfig:
                        for (Integer key : ownedKeys)
                        {
                            ReportConfigService.reportConfigService.deleteReportConfig(key);
                        }
                        break;
                    case SheetTemplate:
                        // Messages on sheets built from these templates are removed before the
                        // templates are deleted.
                        jdbcTemplate.update(
                                "delete from object_message where object_type_cd = ? and object_sk in (select sheet_definition_sk from sheet_definition where " + Utils.toLists(
                                        "sheet_template_sk", ownedKeys) + ")", new Object[]
                                {
                                    ObjectType.Sheet.getCode()
                                });
                        ConfigService.configService.deleteSheetTemplatesNoCheck(ownedKeys);
                        break;
                    case SheetTemplateCategory:
                        // Links from these categories to their sheet templates are removed before
                        // the categories are deleted.
                        jdbcTemplate.update("delete from owner_x_object where " + Utils.toLists("owner_sk", ownedKeys)
                                + " and owner_type_cd = ? and object_type_cd = ?", new Object[]
                        {
                            ObjectType.SheetTemplateCategory.getCode(), ObjectType.SheetTemplate.getCode()
                        });
                        for (Integer key : ownedKeys)
                        {
                            ConfigService.configService.deleteSheetCategory(key);
                        }
                        break;
                    case ReportConfigCategory:
                        for (Integer key : ownedKeys)
                        {
                            ReportConfigService.reportConfigService.deleteReportConfigCategory(key);
                        }
                        break;
                    case HierarchyCategory:
                        for (Integer key : ownedKeys)
                        {
                            HierarchyService.hierarchyService.deleteHierarchyCategory(key, false);
                        }
                        break;
                    case Dimension:
                        for (Integer key : ownedKeys)
                        {
                            HierarchyService.hierarchyService.deleteDimension(key);
                        }
                        break;
                    case DimensionCategory:
                        for (Integer key : ownedKeys)
                        {
                            HierarchyService.hierarchyService.deleteDimensionCategory(key, false);
                        }
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Builds the landing-area file name each package expects and keeps the listed sas7bdat files
     * that match one, tagging each with the key of its package. When two packages share an owner
     * and module, the first row read claims the name.
     */
    @Override
    public List<ServerFile> listLandingAreaData(int projectKey)
    {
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
                // Owner "ABC" and module "Mod_1" give "abc_mod_1.sas7bdat". The name is
                // lowercased, so it matches only files whose listed names are in lower case.
                String name = (owner + "_" + module).toLowerCase() + ".sas7bdat";
                if (!fileNameToTaxPack.containsKey(name))
                {
                    fileNameToTaxPack.put(name, taxPackKey);
                }
            }
        });

        List<ServerItem> data = ServerFileService.serverFileService.listContents(AppSettings.AppDir.landing_area, ServerFileService.ServerFileType.File, "sas7bdat");
        List<ServerFile> validFiles = new ArrayList<ServerFile>();
        // Matches the first all-digit directory segment of the path. A file under "/12/" is
        // dropped for project 7, and a path with no such segment is kept.
        Pattern projIdPattern = Pattern.compile("/([0-9]+)/");
        for (ServerItem item : data)
        {
            if (fileNameToTaxPack.containsKey(item.getName()))
            {
                // Further filter out files that are in a sub-directory containing the id of another project.
                String path = item.getTypelessSurrogatePath();
                Matcher m = projIdPattern.matcher(path);
                if (m.find())
                {
                    int projId = Integer.parseInt(m.group(1));
                    if (projId != projectKey)
                    {
                        continue;
                    }
                }

                // The returned files carry an id built from the package key, which loadData later
                // turns back into the package through LandingAreaUtil.getServerFile.
                LandingAreaUtil.setLandingAreaFileId((ServerFile) item, fileNameToTaxPack.get(item.getName()));

                validFiles.add((ServerFile) item);
            }
        }
        return validFiles;
    }

    /**
     * Resolves the file id to a file and package, reads the template codes in the dataset, and
     * drops those whose report id matches none of the package's sheet templates. For each template
     * left it fills the placeholder-backed hierarchies with line items taken from the data, then
     * hands the same rows to DataLoadService. The capture object is cleaned up in finally whether
     * or not the load succeeds.
     */
    @Override
    public void loadData(String laFileId) throws StressValidationException
    {
        // Filled by getServerFile as an out-parameter with the package key held in the file id.
        MutableInt taxPackKey = new MutableInt();
        ServerFile file = LandingAreaUtil.getServerFile(laFileId, taxPackKey);
        if (file == null)
        {
            // Rethrown unchanged by the first catch below, so callers see a data-retrieval failure
            // rather than a wrapped StressException.
            throw new DataRetrievalFailureException(I18NResolver.getText("services.taxonomy.package.landing.area.data.not.found.txt", getLocale()));
        }

        SASCodeExecutorCapture sas = null;
        try
        {
            TaxonomyPackage taxPack = getTaxonomyPackage(taxPackKey.intValue());
            Project project = ConfigService.configService.getProject(taxPack.getProjectKey());

            String usedBy = "Running PackageService.loadData() on laFileId=" + laFileId;
            sas = new SASCodeExecutorCapture(usedBy);
            // Strips the extension, so "abc_mod_1.sas7bdat" becomes "abc_mod_1". Only files ending
            // in .sas7bdat are listed by listLandingAreaData.
            String dsName = file.getName().substring(0, file.getName().length() - ".sas7bdat".length());
            String dsFilePath = file.getPath() + "/" + file.getName();

            String dsLibMem = LandingAreaUtil.getDsLibMem(sas, dsName, file.getPath());

            // Get the distinct templates in the file; those that do not belong to this package are dropped below.
            JdbcTemplate sasJdbcTemplate = sas.getJdbcTemplate();
            // Each distinct TEMPLATE_CD value in the dataset is processed separately in the loop
            // below.
            List<String> hierPrefixes = sasJdbcTemplate.queryForList("select distinct TEMPLATE_CD from " + dsLibMem, String.class);

            // Template names are lowercased in the query and the dataset codes are lowercased
            // before comparison, so matching through DpmUtil.getReportId ignores case on both
            // sides.
            String sql =
                    "select lower(st.sheet_template_nm) from sheet_template st join owner_x_object oxo "
                            + "on oxo.object_sk = st.sheet_template_sk and owner_type_cd = ? and owner_sk = ? and object_type_cd = ?";
            List<String> validHierPrefixes = new ArrayList<String>();

            for (String hierPrefix : jdbcTemplate.queryForList(sql, String.class, new Object[]
            {
                ObjectType.Package.getCode(), taxPack.getKey(), ObjectType.SheetTemplate.getCode()
            }))
            {
                validHierPrefixes.add(DpmUtil.getReportId(hierPrefix));
            }

            // The iterator's remove lets non-matching codes be dropped while iterating. Codes that
            // are kept stay untrimmed in the list, and only the local copy is trimmed.
            for (Iterator<String> it = hierPrefixes.iterator(); it.hasNext();)
            {
                String templateNm = it.next().trim();
                if (!validHierPrefixes.contains(DpmUtil.getReportId(templateNm.toLowerCase())))
                {
                    log.info(I18NResolver.getText("services.taxonomy.package.data.ignored.fmt.txt",
                            Locale.getDefault(),
                            new Object[]
                            {
                                templateNm, dsFilePath, project.getProjectName(), taxPack.getName()
                            }));
                    it.remove();
                }
            }

            LandingDataImportResultSet rs = new LandingDataImportResultSet(sas, dsLibMem, dsFilePath, file.getTimestampString(), jdbcTemplate, taxPack);

            Map<String, Map<String, String>> reportMap = null;

            for (String hierPrefix : hierPrefixes)
            {
                // Per template: placeholder line items keyed by their axis suffix.
                final Map<String, Integer> dimToHierkey = new HashMap<String, Integer>();
                // Receives the code before normalization, together with the "project-package"
                // label used as the sheet category and version name.
                rs.setHierarchyPrefix(hierPrefix, project.getProjectName() + "-" + taxPack.getName());
                // Trimming and replacing spaces turns " C 01.00 " into "C_01.00". The LIKE pattern
                // then uppercases it and turns dots into underscores, giving "C_01_00_%_999" for
                // the placeholder keys.
                hierPrefix = hierPrefix.trim().replaceAll(" ", "_");
                final Set<String> placeHolderLiKeys = new HashSet<String>();

                try
                {
                    // Only hierarchies owned by this package are searched, so placeholders created
                    // for another package with the same template are ignored.
                    jdbcTemplate.query(
                            "select li_key, hierarchy_definition_sk from hierarchy_line_item where li_key like ?"
                                    + " and hierarchy_definition_sk in (select object_sk" + " from owner_x_object" + " where owner_type_cd = '" + ObjectType.Package.getCode() + "'"
                                    + " and owner_sk = " + taxPack.getKey() + "" + " and object_type_cd = '" + ObjectType.Hierarchy.getCode() + "')", new Object[]
                            {
                                hierPrefix.toUpperCase().replaceAll("\\.", "_") + "_%_999"
                            }, new RowCallbackHandler()
                            {
                                @Override
                                public void processRow(ResultSet rs) throws SQLException
                                {
                                    String liKey = rs.getString(1);
                                    int hierKey = rs.getInt(2);

                                    if (liKey.endsWith("_999"))
                                    {
                                        // The two characters six from the end are the axis suffix.
                                        // For "C_01_00_X_999", of length 13, the offset is 7 and
                                        // the key is "_X".
                                        int offset = liKey.length() - 6;
                                        dimToHierkey.put(liKey.substring(offset, offset + 2), hierKey);

                                        placeHolderLiKeys.add(liKey);
                                    }
                                }
                            });
                }
                catch (Exception e)
                {
                    // If hierarchy does not exist, the selects will fail.
                }

                if (!dimToHierkey.isEmpty())
                {
                    // The report label maps are read once per load, and only when some template
                    // has placeholders.
                    if (reportMap == null)
                    {
                        reportMap = LandingAreaUtil.getReportMaps();
                    }

                    // The label map is looked up by the normalized template code in lower case, so
                    // codes differing only in case or spacing share a map.
                    Map<String, String> labelMap = (reportMap != null ? reportMap.get(hierPrefix.trim().toLowerCase().replaceAll(" ", "_")) : null);

                    final Map<Integer, List<HierarchyLineItem>> hierKeyToLineItems = new HashMap<Integer, List<HierarchyLineItem>>();

                    Map<Integer, Set<String>> hierToLikeys = new HashMap<Integer, Set<String>>();

                    // Scans every row of the file once per template. For each axis it adds one
                    // line item per distinct key to the axis's hierarchy.
                    while (rs.next())
                    {
                        for (String dim : dimToHierkey.keySet())
                        {
                            Integer hierKey = dimToHierkey.get(dim);

                            Set<String> likeys = hierToLikeys.get(hierKey);
                            if (likeys == null)
                            {
                                likeys = new HashSet<String>();
                                hierToLikeys.put(hierKey, likeys);
                            }

                            // The column name is the normalized prefix plus the axis suffix, for
                            // example "C_01.00_X".
                            String likey = rs.getString(hierPrefix + dim, false);

                            // The seen-key set belongs to the hierarchy, so two axes mapped to one
                            // hierarchy share it and add a key only once.
                            if (!likeys.contains(likey))
                            {
                                likeys.add(likey);
                                String value;
                                // The X axis takes its label from COLUMN_CD, the Y axis from
                                // ROW_CD, and any other suffix from SHEET_CD.
                                if (dim.equals("_X"))
                                    value = rs.getString("COLUMN_CD");
                                else if (dim.equals("_Y"))
                                    value = rs.getString("ROW_CD");
                                else
                                    value = rs.getString("SHEET_CD");

                                // A label-map entry for the trimmed lowercase code replaces the
                                // raw code as the line item's name, and codes with no entry stay
                                // as read.
                                if (labelMap != null && value != null)
                                {
                                    String valueKey = value.trim().toLowerCase();
                                    if (labelMap.containsKey(valueKey))
                                    {
                                        value = labelMap.get(valueKey);
                                    }
                                }

                                HierarchyLineItem lineItem = new HierarchyLineItem(hierKey, likey, 1, 0, HierarchyLineItem.AggregationType.None, null, null, 0, value, 1, null);

                                List<HierarchyLineItem> lineItems = hierKeyToLineItems.get(hierKey);
                                if (lineItems == null)
                                {
                                    lineItems = new ArrayList<HierarchyLineItem>();
                                    hierKeyToLineItems.put(hierKey, lineItems);
                                }

                                // Inserting at the search position keeps each list sorted by name
                                // as items arrive, so no sort is needed afterwards.
                                int index = binarySearch(lineItems, lineItem);

                                lineItems.add(index, lineItem);
                            }
                        }
                    }

                    for (Integer hierKey : hierKeyToLineItems.keySet())
                    {
                        List<HierarchyLineItem> lineItems = hierKeyToLineItems.get(hierKey);

                        // Orders are numbered from 1 in sorted name order before the items are
                        // stored.
                        int lineItemOrder = 1;
                        for (HierarchyLineItem lineItem : lineItems)
                        {
                            lineItem.setLiOrder(lineItemOrder++);
                        }

                        Hierarchy hier = HierarchyService.hierarchyService.getHierarchy(hierKey);
                        Dimension dim = HierarchyService.hierarchyService.getDimension(hier.getDimensionKey());
                        // Members are imported into the dimension before the line items are
                        // created. The placeholders are removed only after the real items exist.
                        HierarchyService.hierarchyService.importDimensionMembers(dim, lineItems, false, false);
                        HierarchyService.hierarchyService.createHierarchyLineItems(hier, lineItems);

                        // Remove the placeholder line items.
                        HierarchyService.hierarchyService.deleteHierarchyLineItemsByLiKey(hier.getId(), placeHolderLiKeys);
                    }

                    // Called after the scan and before the same rows are passed to the data load.
                    rs.first();
                }

                // Runs for every kept template, whether or not any hierarchy was filled. The
                // description joins the file path and the template, as in "path - C_01.00".
                DataLoadService.dataLoadService.handleProjectDataAsResultSet(taxPack.getProjectKey(), file.getTypelessSurrogatePath() + " - " + hierPrefix, rs, file.getSize(),
                        DataLoadEventDetail.DataLoadFileLocationType.landingArea, true, DataPointValue.DataPointSource.dataLoad);
            }
        }
        catch (DataRetrievalFailureException drfe)
        {
            // Validation and data-retrieval failures keep their own types, and anything else is
            // wrapped in a StressException.
            throw drfe;
        }
        catch (StressValidationException sve)
        {
            throw sve;
        }
        catch (Exception e)
        {
            throw new StressException(e);
        }
        finally
        {
            // sas is null only if getting the package or project failed before the capture was
            // created.
            if (sas != null)
            {
                sas.cleanup();
            }
        }
    }

    /**
     * Binary search over the names of a sorted list. It returns the index of an equal name or else
     * the insertion point. Two names are compared as integers when both parse, and as strings
     * otherwise, so "2" sorts before "10". With names "1", "5" and "9", key "7" narrows to index 2
     * and returns 2.
     */
    private static int binarySearch(List<HierarchyLineItem> list, HierarchyLineItem item)
    {
        int lower = 0;
        int upper = list.size() - 1;

        while (lower <= upper)
        {
            // The unsigned shift halves the sum without overflowing when lower plus upper exceeds
            // Integer.MAX_VALUE.
            int middle = (lower + upper) >>> 1;
            String key = item.getName();
            String middleKey = list.get(middle).getName();

            int c;
            try
            {
                Integer middleValue = Integer.parseInt(middleKey);
                Integer keyValue = Integer.parseInt(key);
                c = keyValue.compareTo(middleValue);
            }
            catch (Exception e)
            {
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

        // The insertion point keeps the list sorted. An equal name returns the index of the
        // existing item, so the new item goes before it.
        return lower;
    }

    /**
     * Writes one ownership row from the two items' ids and object-type codes. Callers pass objects
     * that have already been created, so their ids are set.
     */
    private static void addOwner(JdbcTemplate jdbcTemplate, NameItem owner, NameItem object)
    {
        jdbcTemplate.update("insert into owner_x_object (owner_sk, owner_type_cd, object_sk, object_type_cd) values (" + owner.getId() + ", '" + owner.getObjectType().getCode() + "', "
                + object.getId() + ", '" + object.getObjectType().getCode() + "')");
    }

    /**
     * Removes only the link row that matches all four owner and object values.
     */
    private static void removeOwner(JdbcTemplate jdbcTemplate, NameItem owner, NameItem object)
    {
        jdbcTemplate.update("delete from owner_x_object where owner_sk = ? and owner_type_cd = ? and object_sk = ? and object_type_cd = ?", new Object[]
        {
            owner.getId(), owner.getObjectType().getCode(), object.getId(), object.getObjectType().getCode()
        });
    }

    /**
     * Builds the package's generated objects on a background thread. It clears old package
     * messages, then runs loadHierarchySheets and, when the package has no report configurations,
     * createReportConfigs. A failure in either step is written as package messages and marks the
     * status as an error without skipping the other step.
     */
    private static class PackageCreateRunnable extends TransactionalRunnable
    {
        /**
         * Holds the package as submitted, including its key, template codes and
         * report-configuration list.
         */
        private final TaxonomyPackage taxPack;

        public PackageCreateRunnable(TaxonomyPackage taxPack)
        {
            super(log);
            this.taxPack = taxPack;
        }

        @Override
        public void runInTransaction()
        {
            // The SQL literal null leaves package_status_cd empty on success. A failure replaces
            // it with the quoted error code, and that is the only status this method ever writes.
            String packStatus = "null";
        	// delete messages from previous run / refresh			
			jdbcTemplate.update("delete from object_message where object_sk = " + taxPack.getKey() + " and object_type_cd = '" + ObjectType.Package.getCode() + "'");
        	
            try
            {
                loadHierarchySheets(taxPack);
            }
            catch (Exception e)
            {
                packStatus = "'" + JobStatus.Error.getCode().toString() + "'";
                ObjectMessageHelper.addMessages(e, null, jdbcTemplate, taxPack.getKey(), ObjectType.Package, log);
            }

            try
            {
                // On create the list comes from the request. On refresh it has been set to null,
                // so report configurations are recreated.
                if(taxPack.getReportConfigs() == null || taxPack.getReportConfigs().size() == 0)
                    createReportConfigs();
            }
            catch (Exception e)
            {
                packStatus = "'" + JobStatus.Error.getCode().toString() + "'";
                ObjectMessageHelper.addMessages(e, null, jdbcTemplate, taxPack.getKey(), ObjectType.Package, log);
            }

            // The final status update runs after both steps, whatever they threw.
            jdbcTemplate.update("UPDATE taxonomy_package_def SET package_status_cd = " + packStatus + " where taxonomy_package_def_sk = " + taxPack.getKey());
        }

        /**
         * Creates a uniquely named sheet category, reuses or creates the dimension and hierarchy
         * categories named "project-package", and for every report part builds X, Y and optional Z
         * hierarchies plus a sheet template and sheet. A part lacking X or Y only gets a message.
         * No sheet template at all raises an error, and an unused dimension category is removed.
         */
        private synchronized void loadHierarchySheets(TaxonomyPackage taxPack) throws Exception
        {
            Project project = ConfigService.configService.getProject(taxPack.getProjectKey());

            Collection<TaxonomyReportHelper.ReportInfo> infos =
                    TaxonomyReportHelper.loadReportInfo(taxPack.getProjectKey(), taxPack.getTaxonomyCode(), taxPack.getModuleCode(), ssrJdbcTemplate, null, taxPack.getTemplateCodes());

            // Label maps are keyed by normalized report id and may be null, in which case no
            // labels are replaced.
            Map<String, Map<String, String>> reportMap = LandingAreaUtil.getReportMaps();

            SheetCategory sheetCategory = new SheetCategory();
            String sheetCategoryName = project.getProjectName() + "-" + taxPack.getName();

            int idx = 1;
            String name = sheetCategoryName;
            // Repeats until a new category has been created. If "Proj-Pack" exists the method
            // tries "Proj-Pack 2", then "Proj-Pack 3", and so on, so each build gets a fresh sheet
            // category.
            do
            {
                int sheetCategoryKey = ConfigService.configService.getSheetCategoryKeyByNameCaseInsensitive(name);
                if (sheetCategoryKey == 0)
                {
                    sheetCategory.setName(name);
                    sheetCategory = ConfigService.configService.createSheetCategory(sheetCategory);
                    addOwner(jdbcTemplate, taxPack, sheetCategory);
                }
                else
                {
                    name = sheetCategoryName + " " + ++idx;
                }
            }
            while (sheetCategory.getKey() == 0);
            
            // The entity hierarchy becomes the first slicer axis on every sheet template built
            // below.
            int entityHierKey = taxPack.getEntityHierarchyKey();

            String catName = project.getProjectName() + "-" + taxPack.getName();

            // Unlike the sheet category, the dimension and hierarchy categories are reused when a
            // case-insensitive match exists. Either way the package is linked to them as owner.
            DimensionCategory dimCat = HierarchyService.hierarchyService.getDimensionCategoryByNameCaseInsensitive(catName);
            if (dimCat == null)
            {
                dimCat = HierarchyService.hierarchyService.createDimensionCategory(new DimensionCategory(catName));
            }
            addOwner(jdbcTemplate, taxPack, dimCat);

            HierarchyCategory customHierCat = HierarchyService.hierarchyService.getHierarchyCategoryByNameCaseInsensitive(catName);
            if (customHierCat == null)
            {
                customHierCat = HierarchyService.hierarchyService.createHierarchyCategory(new HierarchyCategory(catName));
            }
            addOwner(jdbcTemplate, taxPack, customHierCat);

            int sheetTemplateCount = 0;
            for (TaxonomyReportHelper.ReportInfo info : infos)
            {
                // A report with a merged part name yields a single part under that name instead of
                // its separate part sheets.
                List<TaxonomyReportHelper.PartSheet> parts =
                        (info.mergedPartName != null ? Utils.toList(new TaxonomyReportHelper.PartSheet(info.mergedPartName)) : info.reportPartsSheets);
                for (TaxonomyReportHelper.PartSheet partSheet : parts)
                {
                    try
                    {
                        Map<String, String> labelMap = (reportMap != null ? reportMap.get(info.reportId.trim().toLowerCase().replaceAll(" ", "_")) : null);
                        // createHierarchy receives the report id in its templateCd parameter and
                        // the part name in its reportId parameter.
                        Hierarchy xHier = createHierarchy(taxPack, project, info.reportId, partSheet.reportPart, info, dimCat, customHierCat, DpmUtil.Dim.X, labelMap);
                        Hierarchy yHier = createHierarchy(taxPack, project, info.reportId, partSheet.reportPart, info, dimCat, customHierCat, DpmUtil.Dim.Y, labelMap);
                        Hierarchy zHier = createHierarchy(taxPack, project, info.reportId, partSheet.reportPart, info, dimCat, customHierCat, DpmUtil.Dim.Z, labelMap);
                        
                        // A missing X or Y axis is recorded as a package message, and no sheet
                        // template is built for that part.
                        if (xHier == null)
                        {
                            ObjectMessageHelper.addMessage(I18NResolver.getText("services.taxonomy.package.no.axis.fmt.txt", new Object[]
                            {
                                partSheet.reportPart, SheetTemplateAxis.Axis.X.getCode()
                            }), jdbcTemplate, taxPack.getKey(), ObjectType.Package, log);
                        }
                        if (yHier == null)
                        {
                            ObjectMessageHelper.addMessage(I18NResolver.getText("services.taxonomy.package.no.axis.fmt.txt", new Object[]
                            {
                                partSheet.reportPart, SheetTemplateAxis.Axis.Y.getCode()
                            }), jdbcTemplate, taxPack.getKey(), ObjectType.Package, log);
                        }
                        if (xHier != null && yHier != null)
                        {
                            SheetTemplate sheetTemplate = new SheetTemplate();
                            sheetTemplate.setCategoryKey(sheetCategory.getKey());
                            sheetTemplate.setName(partSheet.reportPart);
                            sheetTemplate.setVersion(project.getProjectName() + "-" + taxPack.getName());
                            sheetTemplate.setNumHistoryPeriods(1);
                            sheetTemplate.setNumFuturePeriods(0);
                            // X and Y carry the new hierarchies, with X built without subtotals.
                            // Entity and time are the first two slicers, and Z becomes the third
                            // slicer when present.
                            sheetTemplate.addAxis(new SheetTemplateAxis(xHier.getHierarchyKey(), SheetTemplateAxis.Axis.X, 1, SheetTemplateAxis.AxisSubtotalCode.NO_SUBTOTALS));
                            sheetTemplate.addAxis(new SheetTemplateAxis(yHier.getHierarchyKey(), SheetTemplateAxis.Axis.Y, 1));
                            sheetTemplate.addAxis(new SheetTemplateAxis(entityHierKey, SheetTemplateAxis.Axis.Slicer, 1));
                            // The package's time level is passed as both bounds of the time
                            // slicer, which limits the sheet to that one level.
                            sheetTemplate.addAxis(new SheetTemplateAxis(taxPack.getTimeHierarchy(), SheetTemplateAxis.Axis.Slicer, 2, taxPack.getTimeHierarchyLevel(), taxPack.getTimeHierarchyLevel()));
                            if (zHier != null)
                            {
                                sheetTemplate.addAxis(new SheetTemplateAxis(zHier.getHierarchyKey(), SheetTemplateAxis.Axis.Slicer, 3));
                            }
                            sheetTemplate.addProjectOwner(new Artifact("", taxPack.getProjectKey()));
                            
                            sheetTemplate.addTaxonomyPackageOwner(project.getName() + " - " + taxPack.getName());
                            sheetTemplate.setAggregateMissingValues(false);
                            // The template must be created first so it has a key. It is then
                            // linked to its sheet category, a sheet is created for the project,
                            // and the template is linked to the package.
                            sheetTemplate = ConfigService.configService.createSheetTemplate(sheetTemplate);
                            sheetTemplateCount++;
                            addOwner(jdbcTemplate, sheetCategory, sheetTemplate);
                            ConfigService.configService.createSheet(project, sheetTemplate, null, false);
                            addOwner(jdbcTemplate, taxPack, sheetTemplate);
                        }
                    }
                    catch (StressValidationException sve)
                    {
                        ObjectMessageHelper.addMessages(sve, partSheet.reportPart, jdbcTemplate, taxPack.getKey(), ObjectType.Package, log);

                        // Log each validation error as well
                        for (String msg : sve.getValidationErrors())
                        {
                            ObjectMessageHelper.addMessage(msg, jdbcTemplate, taxPack.getKey(), ObjectType.Package, log);
                        }
                    }
                    catch (ValidationException ve)
                    {
                        ObjectMessageHelper.addMessages(ve, partSheet.reportPart, jdbcTemplate, taxPack.getKey(), ObjectType.Package, log);

                        // Only an XPath error wrapped in a SaxonApiException is tolerated; anything else fails the background load.
                        if (ve.getCause() == null || !(ve.getCause() instanceof SaxonApiException) || ve.getCause().getCause() == null
                                || !(ve.getCause().getCause() instanceof XPathException))
                        {
                            throw ve;
                        }
                    }
                }
            }

            // Reached when every part lacked an axis or failed validation. runInTransaction turns
            // this into package messages and an error status.
            if (sheetTemplateCount == 0)
            {
                throw new StressException("services.taxonomy.package.no.sheet.templates.fmt.txt", new Object[]
                {
                    taxPack.getJurisdictionCode().toUpperCase(), taxPack.getTaxonomyCode(), taxPack.getModuleCode()
                });
            }
            
            // When every dimension used was reused from another category, the new dimension
            // category is left empty, so the package's link to it and the category itself are
            // deleted.
            List<Dimension> dimsInCreatedCategory = HierarchyService.hierarchyService.listDimensionsByCategory(dimCat.getId());
            
            if(dimsInCreatedCategory.isEmpty())
            {
                removeOwner(jdbcTemplate, taxPack, dimCat);
                HierarchyService.hierarchyService.deleteDimensionCategory(dimCat.getId(), false);
            }
        }

        /**
         * Returns null when the DPM header query yields no rows for the axis. Otherwise it reuses
         * a dimension of the same name or creates a CUSTOM one, and it always creates a new
         * hierarchy whose line items come from the header rows with labels applied. The package is
         * made owner of the dimension and the hierarchy.
         */
        private Hierarchy createHierarchy(TaxonomyPackage taxPack, Project project, String templateCd, String reportId, TaxonomyReportHelper.ReportInfo info, DimensionCategory dimCat, HierarchyCategory hierCat,
                DpmUtil.Dim dim, Map<String, String> labelMap) throws Exception
        {
            DpmHeaderMapper mapper = new DpmHeaderMapper(dim, reportId);
            ssrJdbcTemplate.query(mapper.getSql(dim, templateCd, info, taxPack), mapper);
            if (mapper.getCount() == 0)
            {
                return null;
            }

            // Spaces in the part name become underscores, followed by an underscore and the axis
            // value's string form.
            String hierName = reportId.replaceAll(" ", "_") + "_" + dim.toString();

            Dimension dimension = HierarchyService.hierarchyService.getDimensionByNameCaseInsensitive(hierName, true);
            if (dimension == null)
            {
                dimension = new Dimension();
                dimension.setName(hierName);
                dimension.setType(Dimension.DimensionType.CUSTOM);
                dimension.setCategoryKey(dimCat.getKey());
                dimension = HierarchyService.hierarchyService.createDimension(dimension);
            }
            
            
			// A reused dimension may sit in another package's category. The package is then linked
			// to that category, removing first so that exactly one link row results.
			if (dimension.getCategoryKey() != dimCat.getKey())
			{
				DimensionCategory existingPackageDimCat = HierarchyService.hierarchyService.getDimensionCategory(dimension.getCategoryKey());
				removeOwner(jdbcTemplate, taxPack, existingPackageDimCat);
				addOwner(jdbcTemplate, taxPack, existingPackageDimCat);
			}

            // The package owns every dimension it uses, including ones shared with other packages.
            addOwner(jdbcTemplate, taxPack, dimension);

            // A new hierarchy is created on every build, versioned "project-package" so
            // hierarchies from different packages on the same dimension stay apart.
            Hierarchy hierarchy = new Hierarchy();
            hierarchy.setDimensionKey(dimension.getKey());
            hierarchy.setHierarchyName(hierName);
            hierarchy.setVersion(project.getProjectName() + "-" + taxPack.getName());
            hierarchy.setCode(dimension.getType());
            hierarchy.setCategoryKey(hierCat.getCategoryKey());
            hierarchy.addTaxonomyPackageOwner(project.getName() + " - " + taxPack.getName());

            hierarchy = HierarchyService.hierarchyService.createHierarchy(hierarchy);
            HierarchyService.hierarchyService.handleRegularHierLineItems(hierarchy, new DpmHeaderResultSet(mapper, labelMap));

            addOwner(jdbcTemplate, taxPack, hierarchy);

            return hierarchy;
        }

        /**
         * Creates one report category and five report configurations: Excel, XBRL and Validation
         * on package data, all exportable; a non-exportable Excel preview built on landing-area
         * data; and a data-sufficiency report. One parameter object is reused with its type
         * changed between calls. This is safe because createReportConfig turns it into JSON at the
         * time of each call.
         */
        private synchronized void createReportConfigs() throws Exception
        {
            ReportConfigCategory cat = new ReportConfigCategory();
            // The category name is derived from the package name through KeyService.getLiKey.
            cat.setName(KeyService.keyService.getLiKey(KeyService.KeyPrefix.ReportConfigCategory, taxPack.getName()));
            cat.setProjectKey(taxPack.getProjectKey());
            cat = ReportConfigService.reportConfigService.createReportConfigCategory(cat);
            addOwner(jdbcTemplate, taxPack, cat);

            PackagesReportsRun pkgRepRunParm = new PackagesReportsRun();
            pkgRepRunParm.setFilter(taxPack.getFilter());
            pkgRepRunParm.setModule(taxPack.getModuleCode());
            pkgRepRunParm.setTimeHierarchy(taxPack.getTimeHierarchy());
            pkgRepRunParm.setTimeHierarchyLevel(taxPack.getTimeHierarchyLevel());
            pkgRepRunParm.setOwner(taxPack.getJurisdictionCode());
            pkgRepRunParm.setCurrencyLikey(taxPack.getCurrencyCode());
            pkgRepRunParm.setEntityLikey(taxPack.getLegalEntityCode());
            pkgRepRunParm.setParmType(BaseParm.ParmType.PackagesReportsRun);
            pkgRepRunParm.setTaxonomy(taxPack.getTaxonomyCode());
            pkgRepRunParm.setTaxPackKey(taxPack.getKey());

            pkgRepRunParm.setType(PackagesReportsRun.PackageReportType.Excel.toString());
            createReportConfig(cat, PackagesReportsRun.PackageReportType.Excel, I18NResolver.getText("services.taxonomy.package.report.ExcelReportName.txt"),
                    PackageReportGenerator.class, PackageReportData.class, null, pkgRepRunParm, true, null, null);

            pkgRepRunParm.setType(PackagesReportsRun.PackageReportType.XBRL.toString());
            // queryForObject throws unless exactly one framework matches the taxonomy code,
            // compared in upper case.
            String frameworkNm = ssrJdbcTemplate.queryForObject("select framework_cd from dpm_framework f, dpm_taxonomy t " + "where upper(t.taxonomy_cd) = ? and t.framework_id = f.framework_id", String.class,
                    new Object[]
                    {
                        taxPack.getTaxonomyCode().toUpperCase()
                    });
            SimpleDateFormat dtFormat = new SimpleDateFormat("yyyy-MM-dd");
            Project project = ConfigService.configService.getProject(taxPack.getProjectKey());
            HierarchyLineItem lineItem = HierarchyService.hierarchyService.getHierarchyLineItemForProject(project, taxPack.getLegalEntityCode());
            String taxVersion =
                    ssrJdbcTemplate.queryForObject("select version_cd from dpm_taxonomy where upper(taxonomy_cd) = ?", String.class, new Object[]
                    {
                        taxPack.getTaxonomyCode().toUpperCase()
                    });

            // Each dot-separated part of the version is left-padded to two digits, so "2.8.1"
            // becomes "020801". A part already two digits or longer, such as "10", is kept whole.
            String[] taxVersionSplit = taxVersion.split("\\.");
            taxVersion = "";
            for (String s : taxVersionSplit)
            {
                taxVersion += StringUtils.leftPad(s, 2, "0");
            }

            // The name is built from the entity's legal identifier or else its line-item key, the
            // country or "XX", the framework and version, the module without underscores, the
            // as-of date and the timestamp parameter. For example:
            // E1_XX_FW020801_MODA_<as-of>_<timestamp>.xbrl.
            String outputName =
                    (lineItem.getLegalEntityIdentifier() != null ? lineItem.getLegalEntityIdentifier() : lineItem.getLiKey()) + "_"
                            + (lineItem.getCountryCode() != null ? lineItem.getCountryCode() : "XX") + "_" + frameworkNm.toUpperCase() + taxVersion + "_"
                            + taxPack.getModuleCode().replaceAll("_", "").toUpperCase() + "_" + dtFormat.format(project.getAsOfDate()) + "_" + ReportService.TIMESTAMP_PARAM + ".xbrl";
            createReportConfig(cat, PackagesReportsRun.PackageReportType.XBRL, I18NResolver.getText("services.taxonomy.package.report.XBRLReportName.txt"), PackageReportGenerator.class,
                    PackageReportData.class, null, pkgRepRunParm, true, null, outputName);

            pkgRepRunParm.setType(PackagesReportsRun.PackageReportType.Validation.toString());
            createReportConfig(cat, PackagesReportsRun.PackageReportType.Validation, I18NResolver.getText("services.taxonomy.package.report.ValidationReportName.txt"),
                    PackageReportGenerator.class, PackageReportData.class, null, pkgRepRunParm, true, null, null);

            pkgRepRunParm.setType(PackagesReportsRun.PackageReportType.Excel.toString());
            String reportName = I18NResolver.getText("services.taxonomy.package.report.PreviewDataReportName.txt");
            createReportConfig(cat, PackagesReportsRun.PackageReportType.Excel, reportName, PackageReportGenerator.class, PackageLandingAreaData.class, null, pkgRepRunParm, false,
                    AppSettings.AppDir.landing_area, null);

            TaxonomySasReport pgkDatSufRepRun = new TaxonomySasReport();
            pgkDatSufRepRun.setParmType(BaseParm.ParmType.TaxonomySASReport);

            int moduleId =
                    ssrJdbcTemplate.queryForObject("select module_id from dpm_module m join dpm_taxonomy t on m.taxonomy_id = t.taxonomy_id and upper(t.taxonomy_cd) = ? "
                            + "where upper(m.module_cd) = ?", Integer.class, new Object[]
                    {
                        taxPack.getTaxonomyCode().toUpperCase(), taxPack.getModuleCode().toUpperCase()
                    });
            pgkDatSufRepRun.addMacroVariable("MODULE_ID", Integer.toString(moduleId));
            pgkDatSufRepRun.addMacroVariable("CURRENCY_CD", taxPack.getCurrencyCode());
            pgkDatSufRepRun.addMacroVariable("LEGAL_ENTITY_ID", taxPack.getLegalEntityCode());
            // The dataset name uses the same jurisdiction_module form as the landing-area file
            // names, but without lowercasing.
            pgkDatSufRepRun.addMacroVariable("LA_DS_NM", taxPack.getJurisdictionCode() + "_" + taxPack.getModuleCode());
            pgkDatSufRepRun.addMacroVariable("PACKAGE_NM", taxPack.getName());
            pgkDatSufRepRun.setParmType(BaseParm.ParmType.SASReport);

            reportName = I18NResolver.getText("services.taxonomy.package.report.DataSufficiencyReportName.txt");
            // An empty suffix, unlike null, keeps the template name as exactly
            // jurisdiction_module.
            createReportConfig(cat, PackagesReportsRun.PackageReportType.Sas, reportName, DataSufficiencyGenerator.class, NoData.class, "", pgkDatSufRepRun, false,
                    AppSettings.AppDir.landing_area, null);
        }

        /**
         * The template name is "jurisdiction_module" plus the suffix, and a null suffix becomes
         * "." plus the type's suffix. The parameter object is stored as Jackson JSON, and the
         * created configuration is linked to the package.
         */
        private void createReportConfig(ReportConfigCategory cat, PackagesReportsRun.PackageReportType type, String reportName, Class<?> genClass, Class<?> dataClass, String suffix,
                BaseParm parm, boolean exportable, AppSettings.AppDir appDir, String outputName) throws Exception
        {
            ReportConfig reportConfig = new ReportConfig();
            reportConfig.setProjectKey(taxPack.getProjectKey());
            reportConfig.setReportName(reportName);
            reportConfig.setReportConfigCategoryKey(cat.getKey());
            if (suffix == null)
            {
                suffix = "." + type.getSuffix();
            }
            String name = taxPack.getJurisdictionCode() + "_" + taxPack.getModuleCode();
            reportConfig.setTemplate(name + suffix);

            reportConfig.setGeneratorName(genClass.getName());
            reportConfig.setDataName(dataClass.getName());
            reportConfig.setExportable(exportable);
            reportConfig.setTemplateSynthesized(true);
            reportConfig.setRequiresLandingAreaFile(appDir);
            reportConfig.setOutputName(outputName);

            ObjectMapper objectMapper = new ObjectMapper();
            String json = null;

            json = objectMapper.writeValueAsString(parm);

            reportConfig.setParms(json);

            reportConfig = ReportConfigService.reportConfigService.createReportConfig(reportConfig);
            addOwner(jdbcTemplate, taxPack, reportConfig);
        }
    }

    /**
     * Skips sheets that are already executing, marks the rest as executing with the current time,
     * and starts a ValidationRunnable for them. The returned sheets cover every requested key and
     * reflect the executing mark.
     */
    @Override
    // When running this transaction method, either the caller commits the transaction, or this method is run non-transactionally.
    @Transactional(propagation = Propagation.SUPPORTS)
    public List<Sheet> runValidation(int projectKey, List<Integer> sheetKeys)
    {
        String lockedProjects = ConfigService.configService.getLockedProjects(String.valueOf(projectKey));
        if (!lockedProjects.isEmpty())
        {
            throw new StressException("services.taxonomy.package.cannot.validate.on.locked.project.txt");
        }

        // Sheets already executing are left out, so a repeated request does not restart them. When
        // all of them are executing, no thread starts.
        List<Integer> sheetsToValidate = jdbcTemplate.queryForList("select sheet_definition_sk from sheet_definition where " + Utils.toLists("sheet_definition_sk", sheetKeys)
                + " and (validation_status_cd is null or validation_status_cd <> '" + JobStatus.Executing.getCode() + "')", Integer.class);

        if(!sheetsToValidate.isEmpty())
        {
            // The package is looked up from the first sheet; all sheets of a run are taken to belong to it.
            String sql =
                    "select tpd.taxonomy_package_def_sk from sheet_definition sd join sheet_template st on st.sheet_template_sk = sd.sheet_template_sk"
                            + " join owner_x_object oxo on oxo.owner_type_cd = '" + ObjectType.Package.getCode() + "' and oxo.object_type_cd = '" + ObjectType.SheetTemplate.getCode()
                            + "' and oxo.object_sk = st.sheet_template_sk" + " join taxonomy_package_def tpd on tpd.taxonomy_package_def_sk = oxo.owner_sk" + " where sd.sheet_definition_sk = "
                            + sheetKeys.get(0);
            int taxPackKey = jdbcTemplate.queryForList(sql, Integer.class).get(0);

            // Marked before the thread starts, so the sheets returned below already show the
            // executing status.
            jdbcTemplate.update("update sheet_definition set validation_status_cd = ?, validation_dttm = ? where " + Utils.toLists("sheet_definition_sk", sheetsToValidate), new Object[]
            {
                JobStatus.Executing.getCode(), new Timestamp(System.currentTimeMillis())
            });

            Project project = ConfigService.configService.getProject(projectKey);
            // Starts with no filters. The runnable completes them and points the entity and
            // currency filters at the package's values.
            SheetDataCache dataCache = new SheetDataCache(SheetService.sheetService, project, project.getCurrentIterationKey(), new ArrayList<SheetFilter>());

            ValidationRunnable run = new ValidationRunnable(taxPackKey, sheetsToValidate, project, dataCache);
            new Thread(run).start();
        }

        return SheetService.sheetService.getSheets("and " + Utils.toLists("sheet_definition_sk", sheetKeys), true);
    }

    /**
     * Validates the given sheets against the package's taxonomy on its own thread. It pins the
     * filters to the package's entity and currency, clears the sheets' old messages, generates and
     * validates the XBRL, and then sets one status on all of those sheets. Errors are stored as
     * package messages.
     */
    public static class ValidationRunnable extends TransactionalRunnable
    {
        private int taxPackKey;

        private List<Integer> sheetKeys;

        private final TaxonomyReportHelper taxReport;

        private final SheetDataCache dataCache;

        private final Project project;

        /**
         * The helper and the runnable hold the same cache object, so the filters replaced in
         * runInTransaction are the ones that cache carries when the helper generates.
         */
        public ValidationRunnable(int taxPackKey, List<Integer> sheetKeys, Project project, SheetDataCache dataCache)
        {
            super(log);

            this.dataCache = dataCache;
            this.taxReport = new TaxonomyReportHelper(project, dataCache);
            this.taxPackKey = taxPackKey;
            this.sheetKeys = sheetKeys;
            this.project = project;
        }

        @Override
        public void runInTransaction()
        {
            // Read through the static packageService field, since this static class has no outer
            // instance.
            TaxonomyPackage taxPack = packageService.getTaxonomyPackage(taxPackKey);

            // Use the package's legal entity and currency in the filters.
            List<SheetFilter> filters = SheetService.sheetService.completeFilters(project, true, dataCache.getFilters(), null);
            // Entity filters take the package's legal entity key. A custom filter takes the single
            // member of its hierarchy whose key ends in "_z_" plus the currency code, so currency
            // "EUR" matches a key ending in "_z_EUR".
            for (SheetFilter filter : filters)
            {
                if (filter.getDimensionType() == Dimension.DimensionType.ENTITY)
                {
                    filter.setLiKey(taxPack.getLegalEntityCode());
                }
                else if (filter.getDimensionType() == Dimension.DimensionType.CUSTOM)
                {
                    try
                    {
                        String likey =
                                jdbcTemplate.queryForObject("select li_key from hierarchy_line_item where hierarchy_definition_sk = ? and li_key like '%_z_" + taxPack.getCurrencyCode() + "'",
                                        String.class, new Object[]
                                        {
                                            filter.getHierarchyKey()
                                        });
                        filter.setLiKey(likey);
                    }
                    catch (IncorrectResultSizeDataAccessException erdae)
                    {
                        // No single Z member, leave the filter as is.
                    }
                }
            }
            dataCache.setFilters(filters);

            // Stays Success unless report-info loading, XBRL generation or validation throws.
            JobStatus validationStatus = JobStatus.Success;

            // Clears the previous messages on these sheets. New failures are recorded on the
            // package, not on the sheets.
            jdbcTemplate.update("delete from object_message where " + Utils.toLists("object_sk", sheetKeys) + " and object_type_cd = '" + ObjectType.Sheet.getCode() + "'");
            try
            {
                Collection<TaxonomyReportHelper.ReportInfo> infos = TaxonomyReportHelper.loadReportInfo(taxPack.getProjectKey(), taxPack.getTaxonomyCode(), taxPack.getModuleCode(), ssrJdbcTemplate, sheetKeys,
                        taxPack.getTemplateCodes());

                taxReport.generateXBRL(infos, taxPack.getJurisdictionCode(), taxPack.getTaxonomyCode(), taxPack.getModuleCode(), taxPack.getTemplateCodes(), taxPack.getCurrencyCode(),
                        taxPack.getLegalEntityCode(), taxPack.getTimeHierarchy(), taxPack.getTimeHierarchyLevel(), ssrJdbcTemplate);

                taxReport.validate(true);
            }
            catch (Exception e)
            {
                validationStatus = JobStatus.Error;
                ObjectMessageHelper.addMessages(e, null, jdbcTemplate, taxPack.getKey(), ObjectType.Package, log);
            }

            // These keys are the filtered list from runValidation, so sheets that were skipped as
            // executing keep their own status.
            jdbcTemplate.update("UPDATE sheet_definition SET validation_status_cd = ?, validation_dttm = ? where " + Utils.toLists("sheet_definition_sk", sheetKeys), new Object[]
            {
                validationStatus.getCode(), new Timestamp(System.currentTimeMillis())
            });
        }
    }
}
