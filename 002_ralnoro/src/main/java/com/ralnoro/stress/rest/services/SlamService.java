/*
 * Stores domains and subledger definitions in relational tables, imports subledger definitions and
 * hierarchy member properties from Excel workbooks, and manages member property definitions and
 * values. A workbook import flows from sheet lookup through getSheetRowData, which turns rows into
 * header-keyed maps, then through Jackson conversion or RowReader into Subledger parts, then
 * through validate and finally createSubledger, which stores the whole subledger as one JSON
 * column. Problems found along the way collect in an ErrorMessageDecorator instead of stopping at
 * the first one, and are raised together as a StressValidationException. Most public methods first
 * assert the SlamConfig capability. The constructor publishes the instance in a static field,
 * which LevelValueValidator and getLevelValueCandidates call through.
 */
package com.ralnoro.stress.rest.services;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.stress.config.bean.Hierarchy;
import com.ralnoro.stress.config.bean.MemberPropertyDefinition;
import com.ralnoro.stress.config.bean.MemberPropertyValue;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.exception.StressValidationException;
import com.ralnoro.stress.jdbc.JdbcUtil;
import com.ralnoro.stress.nls.I18NMessage;
import com.ralnoro.stress.nls.I18NResolver;
import com.ralnoro.stress.process.bean.AccessCapability;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.slam.AbstractRule;
import com.ralnoro.stress.rest.reps.slam.CommentRule;
import com.ralnoro.stress.rest.reps.slam.EnrichmentProperty;
import com.ralnoro.stress.rest.reps.slam.EventInputType;
import com.ralnoro.stress.rest.reps.slam.EventMapping;
import com.ralnoro.stress.rest.reps.slam.EventSource;
import com.ralnoro.stress.rest.reps.slam.GeneralProperty;
import com.ralnoro.stress.rest.reps.slam.LevelValueCandidates;
import com.ralnoro.stress.rest.reps.slam.MappingLevel;
import com.ralnoro.stress.rest.reps.slam.Posting;
import com.ralnoro.stress.rest.reps.slam.PostingGroup;
import com.ralnoro.stress.rest.reps.slam.PostingTriggerRule;
import com.ralnoro.stress.rest.reps.slam.PostingType;
import com.ralnoro.stress.rest.reps.slam.SlamDomain;
import com.ralnoro.stress.rest.reps.slam.Subledger;
import com.ralnoro.stress.rest.reps.slam.SubledgerItem;
import com.ralnoro.stress.rest.reps.slam.SubledgerSummary;
import com.ralnoro.stress.util.CaseInsensitiveSet;
import com.ralnoro.stress.util.CaseInsensitiveTreeMap;
import com.ralnoro.stress.util.DateHelper;
import com.ralnoro.stress.util.MessageLoggingArrayList;
import com.ralnoro.stress.util.Utils;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.jdbc.support.rowset.SqlRowSet;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service holding two JDBC templates built over the same data source: the plain template
 * runs positional "?" statements and row callbacks, and the named template runs ":name" statements
 * and fetches generated keys. Transaction boundaries are declared method by method, so a
 * maintainer adding a public method must add its own annotation.
 */
public class SlamService extends BaseService implements ISlamService
{
  /**
   * Member property name whose values become the allowed event class codes. LevelValueValidator
   * and getLevelValueCandidates both match it with equalsIgnoreCase, so "EVENT_CLASS" in a
   * property sheet matches too.
   */
  public static final String EVENT_CLASS_PROP_NAME = "event_class";
  /**
   * Upper bound on posting group id length. An id of 33 characters yields a too-long error that
   * reports 32 as the limit and 33 as the actual length.
   */
  public static final int MAX_ID_LENGTH = 32;
  private static final Log log = LogFactory.getLog(SlamService.class);
  /**
   * Shared formatter that renders a cell as its displayed text. Both blank-row detection and cell
   * reading go through it, so they agree on what counts as content.
   */
  private static final DataFormatter poiDataFormatter = new DataFormatter();

  private JdbcTemplate jdbcTemplate;
  private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

  /**
   * Assigned by the constructor and null until then. The static nested LevelValueValidator has no
   * enclosing instance, so it reaches getMemberPropertyValues through this field.
   */
  public static ISlamService slamService;

  /**
   * Sheet names expected in a subledger workbook after normalize has been applied. The import
   * itself uses matching string literals and the stdSubledgerSheetNames array.
   */
  static final String SHEET_BASE_SETUP = "BASE_SETUP";
  static final String SHEET_GENERAL_PROPERTIES = "GENERAL_PROPERTIES";
  static final String SHEET_ENRICHMENT_PROPERTIES = "ENRICHMENT_PROPERTIES";
  static final String SHEET_EVENT_SOURCES = "EVENT_SOURCES";
  static final String SHEET_EVENT_SUBLEDGER_MAP = "EVENT_SUBLEDGER_MAP";
  static final String SHEET_POSTING_GROUPS = "POSTING_GROUPS";
  static final String SHEET_POSTING_TRIGGER_RULES = "POSTING_TRIGGER_RULES";
  static final String SHEET_COMMENT_RULES = "COMMENT_RULES";

  @Autowired
  public SlamService(AtomikosNonXADataSourceBean dataSource)
  {
    // Both templates wrap the same data source, so positional and named statements reach the same
    // database.
    this.jdbcTemplate = new JdbcTemplate(dataSource);
    this.namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
    // Publishing here makes the static field usable only after Spring has built the bean.
    SlamService.slamService = this;
  }

  @Override
  @Transactional(propagation=Propagation.REQUIRED, rollbackFor=Exception.class)
  public SlamDomain createDomain(SlamDomain domain) throws Exception
  {
    // The capability check runs before any stamping or SQL, so an unauthorised caller changes
    // nothing.
    AccessControlService.accessControlService.assertCapability(AccessCapability.SlamConfig);

    // Creator and updater are both set to the session user and share one timestamp, so a new
    // domain shows identical created and updated values.
    String user = RiskSessionHolder.getSession().getUser().getName();
    domain.setCreatedByUser(user);
    domain.setUpdatedByUser(user);
    Timestamp timestamp = new Timestamp(System.currentTimeMillis());
    domain.setCreatedTimestamp(timestamp);
    domain.setUpdatedTimestamp(timestamp);
    // Validation runs after stamping and before the insert, so an invalid name or description
    // throws StressValidationException without touching the table.
    validate(domain);

    final String sql =
       "INSERT INTO slam_domain (                                \n"
     + "   slam_domain_nm                                        \n"
     + " , slam_domain_desc                                      \n"
     + " , created_dttm                                          \n"
     + " , updated_dttm                                          \n"
     + " , created_user_id                                       \n"
     + " , updated_user_id                                       \n"
     + ") VALUES (                                               \n"
     + "   :name                                                 \n"
     + " , :description                                          \n"
     + " , :createdTime                                          \n"
     + " , :updatedTime                                          \n"
     + " , :createdByUser                                        \n"
     + " , :updatedByUser                                        \n"
     + ")";

    // Placeholders such as :name and :createdTime are resolved through the domain's getters of the
    // same names, so renaming a getter breaks the insert.
    SqlParameterSource params = new BeanPropertySqlParameterSource(domain);
    KeyHolder keyHolder = new GeneratedKeyHolder();
    // The key column is named explicitly because some drivers return every column of the new row;
    // asking for just this column lets the key be read back by name.
    String pkCol = ObjectType.SlamDomain.getTableColumn();
    try
    {
      // A unique-key violation surfaces as DuplicateKeyException and is turned into a message that
      // names the domain.
      namedParameterJdbcTemplate.update(sql, params, keyHolder, new String[] {pkCol});
    }
    catch (DuplicateKeyException e)
    {
      throw StressException.build("services.slam.domain.duplicate.name.fmt.txt", domain.getName());
    }
    // The key is read as a Number because drivers differ in the numeric type they return for
    // generated keys.
    int id = ((Number) keyHolder.getKeys().get(pkCol)).intValue();
    domain.setId(id);

    return domain;
  }

  /**
   * Checks the domain name (required) and description (optional) against the column widths of the
   * domain table, and throws one StressValidationException listing every problem found.
   */
  private void validate(SlamDomain domain)
  {
    String table = ObjectType.SlamDomain.getTable();
    ErrorMessageDecorator errors = new ErrorMessageDecorator(new MessageLoggingArrayList<I18NMessage>());
    String objectName = I18NResolver.getText("services.slam.domain.txt", getLocale());
    validateRequiredRdbmsColumn(table, "slam_domain_nm"  , objectName, "services.slam.validation.name.txt"         , domain.getName()       , errors);
    validateOptionalRdbmsColumn(table, "slam_domain_desc", objectName, "services.slam.validation.description.txt"  , domain.getDescription(), errors);

    if (!errors.isEmpty())
      throw new StressValidationException("services.slam.domain.invalid.txt", errors.getErrors());
  }

  /**
   * Wraps the full subledger checks with a fresh decorator and throws if any error was recorded,
   * so callers either get a valid subledger or an exception.
   */
  private void validate(Subledger subledger) throws Exception
  {
    ErrorMessageDecorator errors = new ErrorMessageDecorator(new MessageLoggingArrayList<I18NMessage>());
    validate(subledger, errors);
    if (!errors.isEmpty())
      throw new StressValidationException("services.slam.subledger.invalid.txt", errors.getErrors());
  }

  /**
   * Validates the subledger tab by tab, in the same order as the workbook sheets, adding every
   * problem to the given decorator. Some checks depend on sets built earlier in the method, so the
   * tab order matters. When no error is recorded, it also renumbers rules and sorts the event
   * mappings in place.
   */
  private void validate(Subledger subledger, ErrorMessageDecorator errors) throws Exception
  {
    // Runs first so that every later LI key lookup uses current hierarchy ids. If a referenced
    // hierarchy has been removed, a StressException is thrown before any row is checked.
    validateAndRefreshHierarchies(subledger);

    Locale locale = getLocale();
    String baseSetupTab = I18NResolver.getText("services.slam.validation.base.setup.txt", locale);
    String generalPropertiesTab = I18NResolver.getText("services.slam.validation.general.properties.txt", locale);
    String eventSourcesTab = I18NResolver.getText("services.slam.validation.event.sources.txt", locale);
    String eventSubledgerMapTab = I18NResolver.getText("services.slam.validation.event.subledger.map.txt", locale);
    String postingGroupsTab = I18NResolver.getText("services.slam.validation.posting.groups.txt", locale);
    String postingTriggerRulesTab = I18NResolver.getText("services.slam.validation.posting.trigger.rules.txt", locale);
    String commentRulesTab = I18NResolver.getText("services.slam.validation.comment.rules.txt", locale);

    // Validate BASE_SETUP
    String table = ObjectType.Subledger.getTable();
    validateRequiredRdbmsColumn(table, "subledger_nm"          , baseSetupTab, "services.slam.validation.name.txt"         , subledger.getName()       , errors);
    validateOptionalRdbmsColumn(table, "subledger_version_txt" , baseSetupTab, "services.slam.validation.version.txt"      , subledger.getVersion()    , errors);
    validateOptionalRdbmsColumn(table, "subledger_desc"        , baseSetupTab, "services.slam.validation.description.txt"  , subledger.getDescription(), errors);

    // A missing hierarchy yields an empty set, so every LI key checked against it is then reported
    // as invalid.
    CaseInsensitiveSet accountingLiKeys = getLiKeysForHierarchy(subledger.getAccountingHierarchy());
    CaseInsensitiveSet entityLiKeys = getLiKeysForHierarchy(subledger.getEntityHierarchy());
    CaseInsensitiveSet eventLiKeys = getLiKeysForHierarchy(subledger.getEventHierarchy());
    if (log.isTraceEnabled())
    {
      log.trace("Accounting LiKeys = " + accountingLiKeys.toString());
      log.trace("Entity LiKeys = " + entityLiKeys.toString());
      log.trace("Event LiKeys = " + eventLiKeys.toString());
    }

    // These add warnings, not errors. Warnings are only attached to the error list when at least
    // one error exists, so they explain a failure rather than block success.
    errors.logHierarchyNameAndVersion("services.slam.validation.coa.hierarchy.txt"   , subledger.getAccountingHierarchy(), locale);
    errors.logHierarchyNameAndVersion("services.slam.validation.event.hierarchy.txt" , subledger.getEventHierarchy()     , locale);
    errors.logHierarchyNameAndVersion("services.slam.validation.entity.hierarchy.txt", subledger.getEntityHierarchy()    , locale);

    // Validate GENERAL_PROPERTIES
    CaseInsensitiveSet postingGroupIds = new CaseInsensitiveSet();
    LevelValueValidator lvValidator = new LevelValueValidator(subledger.getEventHierarchy(), errors);

    // Each name in GeneralProperty.REQUIRED_PROPERTIES must have a non-empty value. The Object
    // overload of addError is used here, so no row number is shown.
    for (String requiredProperty : GeneralProperty.REQUIRED_PROPERTIES)
    {
      String value = subledger.getGeneralProperty(requiredProperty);
      if (Utils.isNullOrEmpty(value))
        errors.addError("services.slam.validation.required.field.missing.fmt.txt", generalPropertiesTab, requiredProperty);
    }

    // Validate EVENT_SOURCES
    CaseInsensitiveSet eventColumnNamesFromEventSources = new CaseInsensitiveSet();
    String defaultEventColumnName = subledger.getGeneralProperty("DEFAULT_EVENT_COLUMN_NM");
    for (EventSource es : subledger.getEventSources())
    {
      for (String requiredColumn : EventSource.REQUIRED_COLUMNS)
      {
        String value = es.getValue(requiredColumn);
        if (Utils.isNullOrEmpty(value))
          errors.addError("services.slam.validation.required.field.missing.fmt.txt", eventSourcesTab, es, requiredColumn);
        else if ("EVENT_TYPE_CODE".equals(requiredColumn) && ! eventLiKeys.contains(value))
          errors.addError("services.slam.validation.invalid.event.type.code.fmt.txt", eventSourcesTab, es, value);
      }
      String eventColumnName = es.getValue("EVENT_COLUMN_NAME");
      if (Utils.isNullOrEmpty(eventColumnName))
        eventColumnNamesFromEventSources.add(defaultEventColumnName);
      else
        eventColumnNamesFromEventSources.add(eventColumnName);
    }

    // Validate EVENT_SUBLEDGER_MAP
    String inputTextColumnName = I18NResolver.getText("services.slam.validation.input.text.txt", locale);
    String inputNumColumnName = I18NResolver.getText("services.slam.validation.input.num.txt", locale);
    // Each general property holds a whitespace-separated list, for example "ACCT_ID  ENTITY_ID"
    // becomes a set holding ACCT_ID and ENTITY_ID.
    CaseInsensitiveSet eventCcvsSet = parseSpaceDelimitedList(subledger.getGeneralProperty("EVENT_CCVS"));
    CaseInsensitiveSet journalCcvsSet = parseSpaceDelimitedList(subledger.getGeneralProperty("JOURNAL_CCVS"));
    CaseInsensitiveSet journalMeasures = parseSpaceDelimitedList(subledger.getGeneralProperty("JOURNAL_MEASURES"));

    for (EventMapping em : subledger.getEventMappings())
    {
      EventInputType inputType = em.getInputType();
      if (inputType == null)
      {
        errors.addError("services.slam.validation.required.field.missing.fmt.txt", eventSubledgerMapTab, em, I18NResolver.getText("services.slam.validation.input.type.txt", locale));
      }
      else
      {
        String inputText = em.getInputText();
        String inputNum = em.getInputNumber();
        // Input type decides which of the two input columns must be filled. For example, TXT with
        // input text "abc" and a blank number passes, while COL with any input text records a
        // must-be-blank error.
        switch (inputType)
        {
          case COL:
            errors.addErrorIfColumnNotBlank(eventSubledgerMapTab, em, inputTextColumnName, inputText);
            errors.addErrorIfColumnNotBlank(eventSubledgerMapTab, em, inputNumColumnName, inputNum);
            break;
          case TXT:
            errors.addErrorIfColumnBlank(eventSubledgerMapTab, em, inputTextColumnName, inputText);
            errors.addErrorIfColumnNotBlank(eventSubledgerMapTab, em, inputNumColumnName, inputNum);
            break;
          case NUM:
            errors.addErrorIfColumnNotBlank(eventSubledgerMapTab, em, inputTextColumnName, inputText);
            errors.addErrorIfColumnBlank(eventSubledgerMapTab, em, inputNumColumnName, inputNum);
            break;
        }
      }

      MappingLevel mappingLevel = em.getMappingLevel();
      String levelValue = em.getLevelValue();
      // Mapping level and level value are checked against the event hierarchy's LI keys and event
      // class codes gathered by the validator.
      lvValidator.validate(em, mappingLevel, levelValue, eventSubledgerMapTab);

      // Normalises the flag in place to exactly "Y" or "N", and the result is later serialised
      // with the subledger. Values "yes" and "Yes" become "Y", while null, "", "no" and "x" all
      // become "N".
      String postingAmountFlag = em.getPostingAmountFlag();
      em.setPostingAmountFlag("N");
      if (postingAmountFlag != null)
        if (postingAmountFlag.startsWith("Y") || postingAmountFlag.startsWith("y"))
          em.setPostingAmountFlag("Y");

      String eventColumnName = em.getEventColumnName();
      String subledgerColumnName = em.getSubledgerColumnName();
      // A "Y" row posts an amount, so its event column must come from an event source and its
      // subledger column must be a journal measure. Any other row must use an event CCV and a
      // journal CCV column instead.
      if (em.getPostingAmountFlag().equals("Y"))
      {
        if (! eventColumnNamesFromEventSources.contains(eventColumnName))
          errors.addError("services.slam.validation.invalid.event.column.name.y.fmt.txt", eventSubledgerMapTab, em, eventColumnName);

        if (! journalMeasures.contains(subledgerColumnName))
          errors.addError("services.slam.validation.invalid.subledger.column.name.y.fmt.txt", eventSubledgerMapTab, em, subledgerColumnName);
      }
      else
      {
        if (! eventCcvsSet.contains(eventColumnName))
          errors.addError("services.slam.validation.invalid.event.column.name.n.fmt.txt", eventSubledgerMapTab, em, eventColumnName);

        if (! journalCcvsSet.contains(subledgerColumnName))
        errors.addError("services.slam.validation.invalid.subledger.column.name.n.fmt.txt", eventSubledgerMapTab, em, subledgerColumnName);
      }
    }

    // Validate POSTING_GROUPS
    String postingGroupIdName = I18NResolver.getText("services.slam.validation.posting.group.id.txt", locale);
    String postingGroupIdDescName = I18NResolver.getText("services.slam.validation.posting.group.desc.txt", locale);
    for (PostingGroup pg : subledger.getPostingGroups())
    {
      String postingGroupId = pg.getPostingGroupId();
      // A blank id skips the length and duplicate checks, since there is no id to measure or
      // compare.
      if (Utils.isNullOrEmpty(postingGroupId))
      {
        errors.addError("services.slam.validation.required.field.missing.fmt.txt", postingGroupsTab, pg, postingGroupIdName);
      }
      else
      {
        int pgIdLength = postingGroupId.length();
        if (pgIdLength > MAX_ID_LENGTH)
          errors.addError("services.slam.validation.field.too.long.fmt.txt", postingGroupsTab, pg, postingGroupIdName, MAX_ID_LENGTH, pgIdLength, postingGroupId);

        // add returns false when the set already holds the id, which marks the second and later
        // groups with that id as duplicates.
        if (! postingGroupIds.add(postingGroupId))
          errors.addError("services.slam.subledger.import.duplicate.posting.group.id.fmt.txt", postingGroupsTab, pg, postingGroupId);
      }

      // Counts credits and debits in the group; a null type counts as neither and any other
      // non-null type counts as a debit.
      int crCount = 0;
      int dbCount = 0;
      for (Posting p : pg.getPostings())
      {
        PostingType pt = p.getType();
        if (pt == null)
          errors.addError("services.slam.subledger.import.invalid.posting.type.fmt.txt", postingGroupsTab, p, "");
        else if (pt == PostingType.Credit)
          ++crCount;
        else
          ++dbCount;
        String liKey = p.getGeneralLedgerAccountLiKey();
        if (! accountingLiKeys.contains(liKey))
          errors.addError("services.slam.subledger.import.invalid.likey.fmt.txt", postingGroupsTab, p, I18NResolver.getText("services.slam.validation.coa.hierarchy.txt", locale), liKey);
      }
      // A group needs at least one credit and one debit, so a group of two credits, or a group
      // whose only posting has a null type, is rejected.
      if ( (crCount < 1) || (dbCount < 1) )
        errors.addError("services.slam.subledger.import.invalid.posting.group.fmt.txt", postingGroupsTab, pg, pg.getPostingGroupId());

      errors.addErrorIfColumnBlank(postingGroupsTab, pg, postingGroupIdDescName, pg.getPostingGroupDescription());
    }

    // Validate POSTING_TRIGGER_RULES
    for (PostingTriggerRule ptr : subledger.getPostingTriggerRules())
    {
      String postingGroupId = ptr.getPostingGroupId();
      // The id must belong to a group from the POSTING_GROUPS tab, using the set built above.
      if (! postingGroupIds.contains(postingGroupId))
        errors.addError("services.slam.subledger.import.invalid.posting.group.id.fmt.txt", postingTriggerRulesTab, ptr, postingGroupId);

      String entityLiKey = ptr.getEntityLiKey();
      if (! entityLiKeys.contains(entityLiKey))
      {
        log.warn("Entity LiKey '" + entityLiKey + "' not found in: " + entityLiKeys.toString());
        errors.addError("services.slam.subledger.import.invalid.likey.fmt.txt", postingTriggerRulesTab, ptr, I18NResolver.getText("services.slam.validation.entity.hierarchy.txt", locale), entityLiKey);
      }

      MappingLevel mappingLevel = ptr.getMappingLevel();
      String levelValue = ptr.getLevelValue();
      lvValidator.validate(ptr, mappingLevel, levelValue, postingTriggerRulesTab);
    }

    // Validate COMMENT_RULES
    for (CommentRule cr : subledger.getCommentRules())
    {
      String entityLiKey = cr.getEntityLiKey();
      if (! entityLiKeys.contains(entityLiKey))
      {
        log.warn("Entity LiKey '" + entityLiKey + "' not found in: " + entityLiKeys.toString());
        errors.addError("services.slam.subledger.import.invalid.likey.fmt.txt", commentRulesTab, cr, I18NResolver.getText("services.slam.validation.entity.hierarchy.txt", locale), entityLiKey);
      }

      MappingLevel mappingLevel = cr.getMappingLevel();
      String levelValue = cr.getLevelValue();
      lvValidator.validate(cr, mappingLevel, levelValue, commentRulesTab);
    }

    // Rule renumbering and mapping sorting change stored data, so they run only on a subledger
    // that passed every check.
    if (errors.isEmpty())
    {
      normalizeRuleOrder(subledger);
      // The cast requires the mappings collection to be a List at runtime. The sort uses
      // EventMapping's natural ordering, so the stored JSON keeps mappings in that order.
      Collections.sort((List<EventMapping>)subledger.getEventMappings());
    }
  }

  /**
   * Splits on runs of whitespace and returns the pieces as a set; null or empty input yields an
   * empty set. By String.split rules, leading whitespace produces an empty first piece, which is
   * added as well.
   */
  private CaseInsensitiveSet parseSpaceDelimitedList(final String spaceDelimitedString)
  {
    final String REGEX = "\\s+";
    CaseInsensitiveSet set = new CaseInsensitiveSet();
    if (! Utils.isNullOrEmpty(spaceDelimitedString))
    {
      List<String> elements = Arrays.asList(spaceDelimitedString.split(REGEX));
      set.addAll(elements);
    }
    return set;
  }

  /**
   * Returns the line item keys of the hierarchy, or an empty set when the hierarchy is null.
   */
  private CaseInsensitiveSet getLiKeysForHierarchy(Hierarchy h)
  {
    CaseInsensitiveSet liKeys = new CaseInsensitiveSet();
    if (h != null)
    {
      int hierarchyKey = h.getId();
      liKeys.addAll(HierarchyService.hierarchyService.listHierarchyLineItemKeys(hierarchyKey));
    }
    return liKeys;
  }

  /**
   * A value that is null or only whitespace counts as missing. Otherwise the untrimmed value is
   * passed on to the length check.
   */
  private void validateRequiredRdbmsColumn(String dbTable, String dbColumn, String pageName, String attributeKey, String value, ErrorMessageDecorator errors)
  {
    if ( (value == null) || (value.trim().length() == 0))
    {
      String attributeName = I18NResolver.getText(attributeKey);
      errors.addError("services.slam.validation.required.field.missing.fmt.txt", pageName, attributeName);
    }
    else
    {
      validateOptionalRdbmsColumn(dbTable, dbColumn, pageName, attributeKey, value, errors);
    }
  }

  /**
   * Null is allowed and skipped. Otherwise the length is compared with the column width reported
   * by ConfigService. For example, a width of 64 and a 70-character value give a too-long error
   * carrying 64, 70 and the value.
   */
  private void validateOptionalRdbmsColumn(String dbTable, String dbColumn, String pageName, String attributeKey, String value, ErrorMessageDecorator errors)
  {
    if (value != null)
    {
      int maxLength = ConfigService.configService.getMaxLengthForColumn(dbTable, dbColumn);
      int length = value.length();
      if (length > maxLength)
      {
        String attributeName = I18NResolver.getText(attributeKey);
        errors.addError("services.slam.validation.field.too.long.fmt.txt", pageName, attributeName, maxLength, length, value);
      }
    }
  }

  @Override
  @Transactional(readOnly=true, propagation = Propagation.SUPPORTS)
  public List<SlamDomain> getDomains() throws Exception
  {
    // A null clause makes the private overload return every domain.
    return getDomains(null);
  }

  @Override
  @Transactional(readOnly=true, propagation = Propagation.SUPPORTS)
  public SlamDomain getDomain(Integer domainId) throws Exception
  {
    // The clause filters the joined rows, so the domain is still returned with all its subledgers.
    // An empty result throws EmptyResultDataAccessException with an expected size of 1.
    List<SlamDomain> domains = getDomains("d.slam_domain_sk = ?", domainId);
    if (domains.isEmpty())
      throw new EmptyResultDataAccessException(1);
    return domains.get(0);
  }

  /**
   * Reads domains and their subledger summaries in one outer-join query and groups the rows by
   * domain key. The optional clause is appended verbatim after WHERE, with its values bound as "?"
   * parameters, so callers must pass SQL fragments and never raw user text.
   */
  private List<SlamDomain> getDomains(String parameterizedWhereClause, Object... whereClauseValues) throws Exception
  {
    AccessControlService.accessControlService.assertCapability(AccessCapability.SlamConfig);
    List<SlamDomain> domains = new ArrayList<SlamDomain>();
    Map<Integer, SlamDomain> domainMap = new HashMap<Integer, SlamDomain>();

    String optionalWhereClause = "";
    if ( (parameterizedWhereClause != null) && (parameterizedWhereClause.trim().length() > 0) )
      optionalWhereClause = " WHERE " + parameterizedWhereClause;

    final String sql =
      "SELECT d.slam_domain_sk     \n"
    + "     , d.slam_domain_nm     \n"
    + "     , d.slam_domain_desc   \n"
    + "     , d.created_user_id    \n"
    + "     , d.updated_user_id    \n"
    + "     , d.created_dttm       \n"
    + "     , d.updated_dttm       \n"
    + "     , s.subledger_sk       \n"
    + "     , s.subledger_nm       \n"
    + "     , s.subledger_desc     \n"
    + "     , s.created_user_id    \n"
    + "     , s.updated_user_id    \n"
    + "     , s.created_dttm       \n"
    + "     , s.updated_dttm       \n"
    + "     , s.subledger_version_txt "
    + " FROM slam_domain d "
    + "LEFT OUTER JOIN subledger s ON s.slam_domain_sk = d.slam_domain_sk"
    + optionalWhereClause
    + " ORDER BY d.slam_domain_nm, s.subledger_nm, s.subledger_version_txt";

    jdbcTemplate.query(sql, new RowCallbackHandler()
    {
      // One row arrives per subledger, or a single row with null subledger columns for a domain
      // with none. The first row for a key creates the domain, and the list keeps the ORDER BY
      // order.
      public void processRow(ResultSet rs) throws SQLException
      {
        Integer domainId = rs.getInt(1);
        SlamDomain d = domainMap.get(domainId);
        if (d == null)
        {
          d = new SlamDomain
          (
              domainId
            , rs.getString(2)
            , rs.getString(3)
            , rs.getString(4)
            , rs.getString(5)
            , rs.getTimestamp(6)
            , rs.getTimestamp(7)
          );
          domainMap.put(domainId, d);
          domains.add(d);
        }
        // getInt returns 0 for SQL NULL, so 0 marks the outer-join row of a domain without
        // subledgers. This relies on real subledger keys never being 0.
        int subledgerId = rs.getInt(8);
        if (subledgerId != 0)
        {
          SubledgerSummary s = new SubledgerSummary
          (
              domainId
            , subledgerId
            , rs.getString(9)
            , rs.getString(10)
            , rs.getString(11)
            , rs.getString(12)
            , rs.getTimestamp(13)
            , rs.getTimestamp(14)
            , rs.getString(15)
          );
          d.add(s);
        }
      }
    }, whereClauseValues);

    return domains;
  }

  @Override
  @Transactional(propagation=Propagation.REQUIRED, rollbackFor=Exception.class)
  public SlamDomain updateDomain(SlamDomain domain) throws Exception
  {
    AccessControlService.accessControlService.assertCapability(AccessCapability.SlamConfig);

    // Only the updater and update time are stamped; the created fields in the table are left
    // unchanged by the UPDATE.
    String user = RiskSessionHolder.getSession().getUser().getName();
    domain.setUpdatedByUser(user);
    Timestamp timestamp = new Timestamp(System.currentTimeMillis());
    domain.setUpdatedTimestamp(timestamp);
    validate(domain);

    final String sql =
        "UPDATE slam_domain SET                  \n"
      + "  slam_domain_nm     = :name           \n"
      + ", slam_domain_desc   = :description    \n"
      + ", updated_dttm       = :updatedTime    \n"
      + ", updated_user_id    = :updatedByUser  \n"
      + "WHERE                                  \n"
      + " slam_domain_sk      = :domainId       \n";

    // Parameters are listed explicitly, unlike createDomain, so only these five values reach the
    // statement.
    MapSqlParameterSource params = new MapSqlParameterSource();
    params.addValue("name", domain.getName());
    params.addValue("description", domain.getDescription());
    params.addValue("updatedTime", domain.getUpdatedTime());
    params.addValue("updatedByUser", domain.getUpdatedByUser());
    params.addValue("domainId", Integer.valueOf(domain.getId()));
    try
    {
      namedParameterJdbcTemplate.update(sql, params);
    }
    catch (DuplicateKeyException e)
    {
      throw StressException.build("services.slam.domain.duplicate.name.fmt.txt", domain.getName());
    }
    return domain;
  }

  @Override
  @Transactional(propagation = Propagation.REQUIRED, rollbackFor=Exception.class)
  public void deleteDomain(int domainId) throws Exception
  {
    AccessControlService.accessControlService.assertCapability(AccessCapability.SlamConfig);

    final String sql = "DELETE FROM slam_domain WHERE slam_domain_sk = ?";
    // Fewer than one deleted row means no domain had that key, which is reported as a failure
    // instead of being ignored.
    int rowsDeleted = jdbcTemplate.update(sql, domainId);
    if (rowsDeleted < 1)
      throw StressException.build("services.slam.domain.delete.failed.fmt.txt", domainId);
  }

  /**
   * Expected subledger sheets after normalize. Their order here fixes the order in which
   * missing-sheet errors are reported.
   */
  static final String stdSubledgerSheetNames[] =
  {
      "BASE_SETUP"
    , "GENERAL_PROPERTIES"
    , "ENRICHMENT_PROPERTIES"
    , "EVENT_SOURCES"
    , "EVENT_SUBLEDGER_MAP"
    , "POSTING_GROUPS"
    , "POSTING_TRIGGER_RULES"
    , "COMMENT_RULES"
  };

  /**
   * Extra key that getSheetRowData adds to every row map, holding the one-based spreadsheet row
   * number as text. RowReader and the item row numbers read it from there.
   */
  static final String ROWNUM = "Row#";

  /**
   * Collects import and validation errors, removing repeats by message text, and keeps warnings on
   * a separate list. Only errors decide isEmpty, and warnings are attached only when errors exist.
   * Overload choice for addError is made at compile time: a SubledgerItem third argument selects
   * the form that prefixes sheet and row.
   */
  static class ErrorMessageDecorator
  {
    private CaseInsensitiveSet msgSet = new CaseInsensitiveSet();
    private List<I18NMessage> errors;
    private List<I18NMessage> warnings;
    private String rowLabel;

    public ErrorMessageDecorator(List<I18NMessage> errors)
    {
      this.errors = errors;
      this.warnings = new ArrayList<I18NMessage>();
      Locale locale = BaseService.getLocale();
      // The row label is resolved once, in the session locale current when the decorator is
      // created.
      this.rowLabel = I18NResolver.getText("services.slam.row.txt", locale);
    }

    /**
     * Compares by rendered message text, so the same problem raised at import and again during
     * validate appears only once.
     */
    private void addErrorIfUnique(I18NMessage i18nMessage)
    {
      String msg = i18nMessage.getMessage();
      if (msgSet.add(msg))
      {
        errors.add(i18nMessage);
      }
    }

    /**
     * Builds "<sheet> (<row label> 12)" when the item carries a row number, and just the sheet
     * name when the item is null or has no row number.
     */
    private String getSheetAndRowMsgText(String sheetName, SubledgerItem item)
    {
      if (item == null)
        return sheetName;

      String rowNum = item.getRowNum();
      if (Utils.isNullOrEmpty(rowNum))
        return sheetName;

      StringBuilder sb = new StringBuilder();
      sb.append(sheetName)
        .append(" (")
        .append(rowLabel).append(" ");
      sb.append(rowNum)
        .append(")");
      return sb.toString();
    }

    /**
     * Puts the sheet-and-row text in front of the other parameters. For example, sheet
     * "POSTING_GROUPS", an item on row 7 and the extra value "X" become the parameters
     * "POSTING_GROUPS (<row label> 7)" and "X".
     */
    void addError(String messageConstantKey, String sheetName, SubledgerItem item, Object ... otherParameters)
    {
      String sheetAndRowTxt = this.getSheetAndRowMsgText(sheetName, item);
      int fullParamCount = 1 + otherParameters.length;
      Object[] params = new Object[fullParamCount];
      params[0] = sheetAndRowTxt;
      for (int i = 1; i < fullParamCount; ++i)
      {
        params[i] = otherParameters[i - 1];
      }
      this.addError(messageConstantKey, params);
    }

    void addError(String messageConstantKey, Object ... parameters)
    {
      I18NMessage i18nMessage = null;
      // A key without parameters uses the single-argument constructor, so the message is built
      // without substitution.
      if (parameters.length == 0)
        i18nMessage = new I18NMessage(messageConstantKey);
      else
        i18nMessage = new I18NMessage(messageConstantKey, parameters);

      this.addErrorIfUnique(i18nMessage);
    }

    /**
     * Add a warning message, using the specified message key for lookup in resource properties file, and using
     * parameters to substitute placeholders in the value of the message.
     *
     * @param messageConstantKey
     * @param parameters
     */
    void addWarning(String messageConstantKey, Object... parameters)
    {
      // Unlike errors, warnings are not deduplicated and never affect isEmpty.
      if (parameters.length == 0)
        warnings.add(new I18NMessage(messageConstantKey));
      else
        warnings.add(new I18NMessage(messageConstantKey, parameters));
    }

    /**
     * Records a must-be-blank error naming the column and its value when the value is non-empty.
     */
    public void addErrorIfColumnNotBlank(String pageName, SubledgerItem item, String columnName, String value)
    {
      if (! Utils.isNullOrEmpty(value))
      {
        this.addError("services.slam.validation.field.must.be.blank.fmt.txt", pageName, item, columnName, value);
      }
    }

    /**
     * Records a required-field error naming the column when the value is null or empty.
     */
    public void addErrorIfColumnBlank(String pageName, SubledgerItem item, String columnName, String value)
    {
      if (Utils.isNullOrEmpty(value))
      {
        this.addError("services.slam.validation.required.field.missing.fmt.txt", pageName, item, columnName);
      }
    }

    /**
     * Records a warning rather than writing to the log. It either states that the hierarchy is
     * missing, or names it as "NAME (VERSION)", leaving out the brackets when the version is
     * blank.
     */
    private void logHierarchyNameAndVersion(String hierarchyLabelResourceKey, Hierarchy hierarchy, Locale locale)
    {
      String hierarchyLabel = I18NResolver.getText(hierarchyLabelResourceKey, locale);
      if (hierarchy == null)
      {
        this.addWarning("services.slam.validation.hierarchy.missing.fmt.txt", hierarchyLabel);
      }
      else
      {
        StringBuilder nameAndVersion = new StringBuilder();
        nameAndVersion.append(hierarchy.getName());
        String version = hierarchy.getVersion();
        if (! Utils.isNullOrEmpty(version))
          nameAndVersion.append(" (").append(version).append(")");
        this.addWarning("services.slam.validation.hierarchy.name.fmt.txt", hierarchyLabel, nameAndVersion.toString());
      }
    }

    boolean isEmpty()
    {
      return errors.isEmpty();
    }

    /**
     * Appends the warnings to the error list itself, so calling this twice would append them
     * twice; callers call it once, when throwing. With no errors the warnings are not attached.
     */
    List<I18NMessage> getErrors()
    {
      if (errors.size() > 0)
        errors.addAll(warnings);
      return errors;
    }
  }

  /**
   * Import subledger into the given domain.
   */

  @Override
  @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
  public Subledger importSubledger(int domainId, String filename, InputStream in) throws Exception
  {
    // Builds a Subledger from the workbook sheet by sheet, reporting problems per cell and row,
    // and runs the full validate only when parsing found no errors. Any error throws with the file
    // name and all messages. Otherwise the subledger is created as a new row in the domain.
    AccessControlService.accessControlService.assertCapability(AccessCapability.SlamConfig);

    ErrorMessageDecorator errors = new ErrorMessageDecorator(new MessageLoggingArrayList<I18NMessage>());

    BufferedInputStream is = new BufferedInputStream(in);
    // The whole workbook is loaded into memory here, and the finally block below closes it on
    // every path.
    XSSFWorkbook excelWorkbook = new XSSFWorkbook(is);

    try
    {
      Subledger subledger = new Subledger();

      // Ensure that each Sheet we want to parse is set to null, in order to detect a missing sheet
      Map<String, Sheet> sheetMap = new LinkedHashMap<String, Sheet>();
      for (String stdSheetName : stdSubledgerSheetNames)
        sheetMap.put(stdSheetName, null);

      int sheetCount = excelWorkbook.getNumberOfSheets();
      // Sheet names are normalized before matching, so a sheet called "Posting Groups" fills
      // POSTING_GROUPS. An unknown name is an error. If two sheets normalize to the same name, the
      // later one replaces the earlier in the map.
      for (int sheetNdx = 0; sheetNdx < sheetCount; ++sheetNdx)
      {
        Sheet sheet = excelWorkbook.getSheetAt(sheetNdx);
        String candidateName = sheet.getSheetName();
        candidateName = normalize(candidateName);
        if (sheetMap.containsKey(candidateName))
          sheetMap.put(candidateName, sheet);
        else
          errors.addError("services.slam.subledger.import.unexpected.sheet.name.fmt.txt", candidateName);
      }

      // Verify that each expected Sheet is present
      for (Map.Entry<String, Sheet> entry : sheetMap.entrySet())
      {
        if (entry.getValue() == null)
          errors.addError("services.slam.subledger.import.required.sheet.missing.fmt.txt", entry.getKey());
      }

      String coaDimensionName = null;
      String coaHierarchyName = null;
      String coaHierarchyVersion = null;
      String eventDimensionName = null;
      String eventHierarchyName = null;
      String eventHierarchyVersion = null;
      String entityDimensionName = null;
      String entityHierarchyName = null;
      String entityHierarchyVersion = null;
      String subledgerName = null;
      String subledgerDescription = null;
      String subledgerVersion = null;
      // Read and validate each sheet
      Sheet sheet = sheetMap.get("BASE_SETUP");
      if (sheet != null)
      {
        String sheetName = sheet.getSheetName();
        List<Map<String, String>> rowData = getSheetRowData(sheet
          , errors
          , new String[][] {{"Property Name", "property"}, {"Property Value", "value"}}
          );
        Map<String, String> baseProperties = new HashMap<String, String>();
        // Rows with a blank name or value are ignored. Names are normalized, so "Subledger Name"
        // is stored as SUBLEDGER_NAME, and a repeated name keeps the last value.
        for (Map<String, String> entry : rowData)
        {
          String propName = entry.get("property");
          String value = entry.get("value");
          if ((propName == null) || (value == null))
            continue;

          String propNameStr = normalize(propName);
          String valueStr = value.toString().trim();
          if (propNameStr.length() == 0 || valueStr.length() == 0)
            continue;
          baseProperties.put(propNameStr, valueStr);
        }

        // Each property read is removed from the map. Whatever remains after all reads is
        // unrecognized and reported as a warning below. A missing required property records an
        // error and yields "".
        subledgerName = getRequiredBaseProperty("SUBLEDGER_NAME", baseProperties, sheetName, errors);
        subledger.setName(subledgerName);

        subledgerDescription = getBaseProperty("SUBLEDGER_DESCRIPTION", baseProperties);
        subledger.setDescription(subledgerDescription);

        subledgerVersion = getRequiredBaseProperty("SUBLEDGER_VERSION", baseProperties, sheetName, errors);
        subledger.setVersion(subledgerVersion);

        coaDimensionName = getRequiredBaseProperty("CHART_OF_ACCOUNTS_DIMENSION", baseProperties, sheetName, errors);
        coaHierarchyName = getRequiredBaseProperty("CHART_OF_ACCOUNTS_HIERARCHY", baseProperties, sheetName, errors);
        coaHierarchyVersion = getBaseProperty("CHART_OF_ACCOUNTS_HIERARCHY_VERSION", baseProperties);

        // If the dimension or hierarchy name is blank, no lookup happens and only the none-found
        // error below is recorded. A named hierarchy that does not exist records both the
        // not-found error and the none-found error.
        Hierarchy coaHierarchy = getAndValidateHierarchy(sheetName, coaDimensionName, coaHierarchyName, coaHierarchyVersion, errors);
        if (coaHierarchy == null)
          errors.addError("services.slam.subledger.import.hierarchy.none.accounting.fmt.txt", sheetName);
        else
          subledger.setAccountingHierarchy(coaHierarchy);

        eventDimensionName = getRequiredBaseProperty("EVENT_DIMENSION", baseProperties, sheetName, errors);
        eventHierarchyName = getRequiredBaseProperty("EVENT_HIERARCHY", baseProperties, sheetName, errors);
        eventHierarchyVersion = getBaseProperty("EVENT_HIERARCHY_VERSION", baseProperties);

        Hierarchy eventHierarchy = getAndValidateHierarchy(sheetName, eventDimensionName, eventHierarchyName, eventHierarchyVersion, errors);
        if (eventHierarchy == null)
          errors.addError("services.slam.subledger.import.hierarchy.none.event.fmt.txt", sheetName);
        else
          subledger.setEventHierarchy(eventHierarchy);

        entityDimensionName = getRequiredBaseProperty("ENTITY_DIMENSION", baseProperties, sheetName, errors);
        entityHierarchyName = getRequiredBaseProperty("ENTITY_HIERARCHY", baseProperties, sheetName, errors);
        entityHierarchyVersion = getBaseProperty("ENTITY_HIERARCHY_VERSION", baseProperties);

        Hierarchy entityHierarchy = getAndValidateHierarchy(sheetName, entityDimensionName, entityHierarchyName, entityHierarchyVersion, errors);
        if (entityHierarchy == null)
          errors.addError("services.slam.subledger.import.hierarchy.none.entity.fmt.txt", sheetName);
        else
          subledger.setEntityHierarchy(entityHierarchy);

        // Report unrecognized properties as warnings
        for (Map.Entry<String, String> baseProp : baseProperties.entrySet())
        {
          errors.addWarning("services.slam.subledger.import.unrecognized.property.fmt.txt", sheetName, baseProp.getKey(), baseProp.getValue());
        }
      }

      sheet = sheetMap.get("GENERAL_PROPERTIES");
      // Rows are turned into GeneralProperty objects by Jackson, with the two headers mapped to
      // the bean properties propertyName and propertyValue. A missing sheet yields an empty
      // collection.
      Collection<GeneralProperty> generalProperties = getSheetRowsAsObjects(sheet, GeneralProperty.class, errors,
        new String[][]{{"Property Name", "propertyName"}, {"Property Value", "propertyValue"}});
      subledger.setGeneralProperties(generalProperties);

      sheet = sheetMap.get("ENRICHMENT_PROPERTIES");
      // With no column mapping, header text becomes the JSON property name after whitespace turns
      // into underscores, so a header "Event Type" feeds the property "Event_Type".
      Collection<EnrichmentProperty> enrichmentProperties = getSheetRowsAsObjects(sheet, EnrichmentProperty.class, errors, (String[][])null);
      subledger.setEnrichmentVariables(enrichmentProperties);

      sheet = sheetMap.get("EVENT_SOURCES");
      Collection<EventSource> sourceEvents = getSheetRowsAsObjects(sheet, EventSource.class, errors, (String[][])null);
      subledger.setEventSources(sourceEvents);

      // One reader serves the remaining sheets. For each sheet, setCurrentSheet and setColumns
      // must be called before the rows, and setCurrentRow before each row's getters, because the
      // getters read whatever row and labels were set last.
      RowReader reader = new RowReader(errors); // Used to read and validate remaining sheets

      // Validate EVENT_SUBLEDGER_MAP
      sheet = sheetMap.get("EVENT_SUBLEDGER_MAP");
      reader.setCurrentSheet(sheet);
      Collection<EventMapping> eventMappings = new ArrayList<EventMapping>();
      String[][] columns =
        {
            {"Event Column Name", "eventColumnName"}
          , {"Subledger Column Name", "subledgerColumnName"}
          , {"Mapping Level", "mappingLevel"}
          , {"Level Value", "levelValue"}
          , {"Input Type", "inputType"}
          , {"Input Text", "inputText"}
          , {"Input Number", "inputNumber"}
          , {"Posting Amount Flag", "postingAmountFlag"}
        };
      reader.setColumns(columns);

      // The same column table feeds the header check in getSheetRowData and the column labels that
      // RowReader uses in its error messages.
      List<Map<String, String>> eventMappingData = getSheetRowData(sheet, errors, columns);
      for (Map<String, String> row : eventMappingData)
      {
        reader.setCurrentRow(row);
        // Required getters record an error and still return a value, so the row is built anyway
        // and every bad cell in the sheet is reported in one pass.
        String eventColumnName = reader.getRequiredString("eventColumnName");
        String subledgerColumnName = reader.getRequiredString("subledgerColumnName");
        MappingLevel mappingLevel = reader.getRequiredMappingLevel("mappingLevel");
        String levelValue = reader.getOptionalString("levelValue");
        EventInputType inputType = reader.getRequiredInputType("inputType");
        String inputText = reader.getOptionalString("inputText");
        String inputNumber = reader.getOptionalString("inputNumber");
        String postAmountFlag = reader.getOptionalString("postingAmountFlag");

        EventMapping em = new EventMapping(eventColumnName,
            subledgerColumnName,
            mappingLevel,
            levelValue,
            inputType,
            inputText,
            inputNumber,
            postAmountFlag);
        // Row numbers stay in these maps, unlike in getSheetRowsAsObjects, so the reader can copy
        // them onto each item for error messages.
        em.setRowNum(reader.getOptionalString(ROWNUM));
        eventMappings.add(em);
      }
      subledger.setEventMappings(eventMappings);

      // Read and validate sheet "POSTING_GROUPS"
      sheet = sheetMap.get("POSTING_GROUPS");
      reader.setCurrentSheet(sheet);
      // Rows sharing an id are grouped into one PostingGroup, and the description from the first
      // row of the group is kept. Key comparison here is exact, so "PG1" and "pg1" form two
      // groups, which the later duplicate check in validate may flag.
      Map<String, PostingGroup> postingGroupMap = new LinkedHashMap<>();
      columns = new String[][] {{"Posting Group ID", "postingGroupId"}
              , {"Posting Group Description", "postingGroupDescription"}
              , {"GL Account", "generalLedgerAccount"}
              , {"Type", "type"}
              , {"Mapped Column Name", "mappedColumnName"}};
      reader.setColumns(columns);
      List<Map<String, String>> postingData = getSheetRowData(sheet, errors, columns);
      for (Map<String, String> row : postingData)
      {
        reader.setCurrentRow(row);
        String postingGroupId = reader.getRequiredString("postingGroupId");
        PostingGroup pg = postingGroupMap.get(postingGroupId);
        if (pg == null)
        {
          String postingGroupDescription = reader.getOptionalString("postingGroupDescription");
          pg = new PostingGroup(postingGroupId, postingGroupDescription);
          postingGroupMap.put(postingGroupId, pg);
        }

        String glAccount = reader.getRequiredString("generalLedgerAccount");
        String typeStr = reader.getRequiredString("type");
        // The type text is normalized before lookup, so " credit " is looked up as "CREDIT". An
        // unknown code records an error, and the posting is still added with a null type.
        PostingType type = PostingType.valueOfCode(normalize(typeStr));
        if (type == null)
          errors.addError("services.slam.subledger.import.invalid.posting.type.fmt.txt", sheet.getSheetName(), typeStr);

        String mappedColumnName = reader.getRequiredString("mappedColumnName");

        Posting p = new Posting(glAccount, type, mappedColumnName);
        p.setRowNum(reader.getOptionalString(ROWNUM));
        pg.add(p);
      }
      subledger.setPostingGroups(postingGroupMap.values());

      // Loads the event LI keys and event class codes once for both rule sheets. With no event
      // hierarchy it records a warning, and event-level checks are then skipped.
      LevelValueValidator levelValueValidator = new LevelValueValidator(subledger.getEventHierarchy(), errors);

      // Read and validate sheet "POSTING_TRIGGER_RULES"
      sheet = sheetMap.get("POSTING_TRIGGER_RULES");
      reader.setCurrentSheet(sheet);
      Collection<PostingTriggerRule> postingTriggerRules = new ArrayList<PostingTriggerRule>();
      columns =
        new String[][] {{"Rule Name", "ruleName"}, {"Rule Description", "ruleDescription"}, {"Entity", "entity"}, {"Posting Group ID", "postingGroupId"}, {"Mapping Level", "mappingLevel"}
                      , {"Level Value", "levelValue"}, {"Rule Level", "ruleLevel"}, {"Rule Expression", "ruleExpression"}
                       };
      reader.setColumns(columns);
      List<Map<String, String>> postingTriggerRuleData = getSheetRowData(sheet, errors, columns);
      // Rule order is the rule's one-based position among the non-blank data rows of the sheet.
      int ruleOrder = 0;
      for (Map<String, String> row : postingTriggerRuleData)
      {
        reader.setCurrentRow(row);
        ++ruleOrder;
        String ruleName = reader.getRequiredString("ruleName");
        String ruleDescription = reader.getOptionalString("ruleDescription");
        String entityLikey = reader.getRequiredString("entity");
        String postingGroupId = reader.getRequiredString("postingGroupId");
        MappingLevel mappingLevel = reader.getRequiredMappingLevel("mappingLevel");
        String levelValue = reader.getRequiredString("levelValue");
        // A blank, non-numeric, zero or negative rule level records an error.
        int ruleLevel = reader.getRequiredPositiveInteger("ruleLevel");
        String ruleExpression = reader.getRequiredString("ruleExpression");
        PostingTriggerRule ptr = new PostingTriggerRule
          (
            ruleName
          , ruleDescription
          , entityLikey
          , postingGroupId
          , mappingLevel
          , levelValue
          , ruleOrder
          , ruleLevel
          , ruleExpression
          );
          ptr.setRowNum(reader.getOptionalString(ROWNUM));

          // The same level check runs again in validate. Because errors are deduplicated, a
          // repeated message appears only once.
          levelValueValidator.validate(ptr, mappingLevel, levelValue, sheet.getSheetName());
          postingTriggerRules.add(ptr);
      }
      subledger.setPostingTriggerRules(postingTriggerRules);

      // Read and validate sheet "COMMENT_RULES"
      sheet = sheetMap.get("COMMENT_RULES");
      reader.setCurrentSheet(sheet);
      Collection<CommentRule> commentRules = new ArrayList<CommentRule>();
      columns =
        new String[][] {{"Rule Name", "ruleName"}, {"Rule Description", "ruleDescription"}, {"Entity", "entity"}, {"Comment", "comment"}, {"Tag", "tag"}, {"Mapping Level", "mappingLevel"}, {"Level Value", "levelValue"}, {"Rule Level", "ruleLevel"}, {"Rule Expression", "ruleExpression"}
                       };
      reader.setColumns(columns);
      List<Map<String, String>> commentRuleData = getSheetRowData(sheet, errors, columns);
      ruleOrder = 0;
      for (Map<String, String> row : commentRuleData)
      {
        reader.setCurrentRow(row);
        ++ruleOrder;
        String ruleName = reader.getRequiredString("ruleName");
        String ruleDescription = reader.getOptionalString("ruleDescription");
        String entityLikey = reader.getRequiredString("entity");
        String comment = reader.getOptionalString("comment");
        String tag = reader.getOptionalString("tag");
        // getOptionalString never returns null, so isEmpty is enough here. A rule needs at least a
        // comment or a tag.
        if ( (comment.isEmpty()) && (tag.isEmpty()) )
          errors.addError("services.slam.subledger.import.no.comment.or.tag.fmt.txt", sheet.getSheetName());
        MappingLevel mappingLevel = reader.getRequiredMappingLevel("mappingLevel");
        String levelValue = reader.getOptionalString("levelValue");
        int ruleLevel = reader.getRequiredPositiveInteger("ruleLevel");
        String ruleExpression = reader.getRequiredString("ruleExpression");
        CommentRule cr = new CommentRule
        (
            ruleName
          , ruleDescription
          , entityLikey
          , comment
          , tag
          , mappingLevel
          , levelValue
          , ruleOrder
          , ruleLevel
          , ruleExpression
        );
        cr.setRowNum(reader.getOptionalString(ROWNUM));

        levelValueValidator.validate(cr, mappingLevel, levelValue, sheet.getSheetName());
        commentRules.add(cr);
      }
      subledger.setCommentRules(commentRules);

      // The full cross-sheet checks run only when parsing was clean, so one bad sheet does not
      // spread into follow-on errors.
      if (errors.isEmpty())
        this.validate(subledger, errors);

      if (!errors.isEmpty())
      {
        // A hint about column headers is added as the last warning of a failed import.
        errors.addWarning("services.slam.subledger.import.column.header.rules.txt");
        throw new StressValidationException
        (
            "services.slam.subledger.import.invalid.fmt.txt"
          , new String[] {filename}
          , errors.getErrors()
        );
      }

      // createSubledger stamps the user and times and validates again before inserting, which also
      // enforces the uniqueness of name and version.
      subledger = createSubledger(domainId, subledger, false);
      return subledger;
    }
    finally
    {
      excelWorkbook.close();
    }
  }

  /**
   * Checks a rule's or mapping's level value against the event hierarchy. Common must have no
   * value, EventClass must be a known event class code, and EventType must be a known line item
   * key. The two allowed-value sets are loaded once in the constructor.
   */
  static class LevelValueValidator
  {
    private CaseInsensitiveSet eventLiKeys;
    private CaseInsensitiveSet eventClassCodes;
    private ErrorMessageDecorator errors;
    private boolean eventValidationEnabled;

    public LevelValueValidator(Hierarchy eventHierarchy, ErrorMessageDecorator errors) throws Exception
    {
      this.errors = errors;
      this.eventLiKeys = new CaseInsensitiveSet();
      this.eventClassCodes = new CaseInsensitiveSet();
      if (eventHierarchy == null)
      {
        errors.addWarning("services.slam.subledger.import.warn.no.event.hierarchy.txt");
      }
      else
      {
        int eventHierarchyId = eventHierarchy.getId();
        List<String> liKeys = HierarchyService.hierarchyService.listHierarchyLineItemKeys(eventHierarchyId);
        // Keys are stored normalized, and validate normalizes the level value the same way before
        // comparing.
        for (String liKey : liKeys)
          eventLiKeys.add(SlamService.normalize(liKey));

        // Collects every non-empty value of the event class property across all members of the
        // event hierarchy.
        List<MemberPropertyValue> propertyValues = SlamService.slamService.getMemberPropertyValues(eventHierarchyId);
        for (MemberPropertyValue propValue : propertyValues)
        {
          if (propValue.getName().equalsIgnoreCase(EVENT_CLASS_PROP_NAME) )
          {
            String value = propValue.getValue();
            if (value != null && value.length() > 0)
              eventClassCodes.add(SlamService.normalize(propValue.getValue()));
          }
        }

        // Set only when a hierarchy exists. Without one, the two sets stay empty and the class and
        // type checks pass every value.
        eventValidationEnabled = true;
      }
    }

    /**
     * Validate SubledgerItem, based upon the specified mappingLevel and levelValue.
     * @param item Associated SubledgerItem (PostingTriggerRule, CommentRule, EventMapping)
     * @param mappingLevel Mapping level of this object
     * @param levelValue   Value specified for the given mappingLevel
     * @param sheetName    Sheet being processed
     */
    private void validate(SubledgerItem item, MappingLevel mappingLevel, String levelValue, String sheetName)
    {
      Class<?> clazz = item.getClass();
      // A null level is recorded as a missing required value, and no further check is possible.
      if (mappingLevel == null)
      {
        errors.addError("services.slam.subledger.import.required.column.value.missing.fmt.txt", sheetName, item, I18NResolver.getText("services.slam.validation.mapping.level.txt", getLocale()));
        return;
      }
      switch (mappingLevel)
      {
        case Common:
          // levelValue should be blank
          if (clazz.isAssignableFrom(PostingTriggerRule.class))
          {
            errors.addError("services.slam.subledger.import.no.common.posting.rule.fmt.txt", sheetName, item);
          }
          else if (levelValue != null && levelValue.length() > 0)
          {
            errors.addError("services.slam.subledger.import.no.level.for.common.comment.rule.fmt.txt", sheetName, item, levelValue);
          }
          return;
        case EventClass:
          // levelValue should be one of the event class codes of the event hierarchy
          String normalizedEventClass = SlamService.normalize(levelValue);
          if (eventValidationEnabled && ! eventClassCodes.contains(normalizedEventClass))
          {
            errors.addError("services.slam.subledger.import.invalid.level.for.event.class.rule.fmt.txt", sheetName, item, levelValue);
          }
          return;
        case EventType:
          // levelValue should be in list of valid hierarchy line item values
          String normalizedEventType = SlamService.normalize(levelValue);
          if (eventValidationEnabled && ! eventLiKeys.contains(normalizedEventType))
          {
            // If there is currently no Event Hierarchy, then eventLiKeys
            // will be empty and validation is not possible.  In that case, logging would be too verbose.
            errors.addError("services.slam.subledger.import.invalid.level.for.event.type.rule.fmt.txt", sheetName, item, levelValue);
          }
          return;
      }
    }
  }

  /**
   * Returns null without recording anything when the hierarchy or dimension name is blank, leaving
   * that error to the caller. A named hierarchy that is not found records an error that shows the
   * name as "NAME (VERSION)" when a version was given.
   */
  private Hierarchy getAndValidateHierarchy(String sheetName, String dimensionName, String hierarchyName, String hierarchyVersion, ErrorMessageDecorator errors)
  {
    if (Utils.isNullOrEmpty(hierarchyName, dimensionName))
      return null;

    Hierarchy hierarchy = HierarchyService.hierarchyService.getHierarchy(dimensionName, hierarchyName, hierarchyVersion);
    if (hierarchy == null)
    {
      if (hierarchyVersion != null && hierarchyVersion.length() > 0)
        hierarchyName = hierarchyName + " (" + hierarchyVersion + ")";
      errors.addError("services.slam.subledger.import.hierarchy.not.found.fmt.txt", sheetName, dimensionName, hierarchyName);
    }
    return hierarchy;
  }

  /**
   * Looks up the entity hierarchy from the current row's entityDimension, entityHierarchy and
   * entityHierarchyVersion cells. It then confirms that the LI key exists in it, treating
   * EmptyResultDataAccessException from the lookup as an unknown key.
   */
  private Hierarchy getEntityHierarchy(RowReader reader, String entityLikey, ErrorMessageDecorator errors)
  {
    String entityDimensionName = reader.getRequiredString("entityDimension");
    String entityHierarchyName = reader.getRequiredString("entityHierarchy");
    String entityHierarchyVersion = reader.getOptionalString("entityHierarchyVersion");
    Hierarchy entityHierarchy = getAndValidateHierarchy(reader.getSheetName(), entityDimensionName, entityHierarchyName, entityHierarchyVersion, errors);
    if (entityHierarchy != null)
    {
      try
      {
        HierarchyService.hierarchyService.getHierarchyLineItemForHierarchy(entityHierarchy.getId(), entityLikey);
      }
      catch (EmptyResultDataAccessException e)
      {
        errors.addError("services.slam.subledger.import.invalid.likey.fmt.txt", reader.getSheetName(), entityHierarchyName, entityLikey);
      }
    }
    return entityHierarchy;
  }

  private String getBaseProperty(String propertyName, Map<String, String> props)
  {
    // Removing rather than reading is what lets the caller report leftover entries as unrecognized
    // properties.
    return props.remove(propertyName);
  }

  private String getRequiredBaseProperty(String propertyName, Map<String, String> props, String sheetName, ErrorMessageDecorator errors)
  {
    String value = getBaseProperty(propertyName, props);
    if (value == null)
    {
      errors.addError("services.slam.subledger.import.required.property.missing.fmt.txt", sheetName, propertyName);
      // Callers get "" instead of null, so building the subledger can carry on after the error has
      // been recorded.
      value = "";
    }
    return value;
  }

  /**
   * Reads typed values from one row map and reports bad cells with the sheet, the row number and
   * the spreadsheet header name. It is stateful, so a single reader is reused across sheets by
   * resetting the sheet, the columns and the row.
   */
  static class RowReader
  {
    private ErrorMessageDecorator errors;
    private Map<String, String> row;
    private Map<String, String> attributeToColumnNames;
    private String sheetName;
    private final String rowLabel;

    public RowReader(ErrorMessageDecorator errors)
    {
      this.errors = errors;
      this.attributeToColumnNames = new HashMap<String, String>();
      Locale locale = BaseService.getLocale();
      this.rowLabel = I18NResolver.getText("services.slam.row.txt", locale);
    }

    /**
     * Stores the reverse mapping, from attribute to header, so error messages can name the column
     * as the user sees it. It is cleared first, so each sheet sees only its own columns.
     */
    public void setColumns(String[][] columnNames)
    {
      this.attributeToColumnNames.clear();
      for (String[] attributeToColumnName : columnNames)
      {
        String columnName = attributeToColumnName[0];
        String attributeName = attributeToColumnName[1];
        this.attributeToColumnNames.put(attributeName, columnName);
      }
    }

    public void setCurrentSheet(Sheet sheet)
    {
      // A missing sheet has already been reported as an error
      this.sheetName = (sheet == null) ? null : sheet.getSheetName();
    }

    public void setCurrentRow(Map<String, String> row)
    {
      this.row = row;
    }

    public String getSheetName()
    {
      return sheetName;
    }

    /**
     * Absent cells and empty cells both come back as "", and other values are trimmed, so "  abc "
     * becomes "abc".
     */
    public String getOptionalString(String attributeName)
    {
      String value = row.get(attributeName);
      value = (value == null) ? "" : value.trim();
      log.trace("sheetName=" + sheetName + ", attributeName=" + attributeName + ", value=" + value);
      return value;
    }

    public String getRequiredString(String attributeName)
    {
      String value = this.getOptionalString(attributeName);
      if (Utils.isNullOrEmpty(value))
        errors.addError("services.slam.subledger.import.required.column.value.missing.fmt.txt", this.getSheetAndRowNum(), this.getExcelColumnName(attributeName));
      return value;
    }

    /**
     * Returns 99999 when the value is blank or not an integer, after an error has been recorded in
     * either case. Integer.parseInt rejects displayed text such as "1,000" or "12.5".
     */
    public int getRequiredInteger(String attributeName)
    {
      int value = 99999;
      String valueStr = this.getRequiredString(attributeName);
      if (valueStr != null && valueStr.length() > 0)
      {
        try
        {
          value = Integer.parseInt(valueStr);
        }
        catch (NumberFormatException e)
        {
          errors.addError("services.slam.subledger.import.integer.expected.fmt.txt", this.getSheetAndRowNum(), this.getExcelColumnName(attributeName), valueStr);
        }
      }
      return value;
    }

    public int getRequiredPositiveInteger(String attributeName)
    {
      int value = this.getRequiredInteger(attributeName);
      // Zero and negative values are rejected, so a rule level of 0 records an error and is still
      // returned.
      if (value < 1)
        errors.addError("services.slam.subledger.import.positive.integer.expected.fmt.txt", this.getSheetAndRowNum(), this.getExcelColumnName(attributeName), value);
      return value;
    }

    /**
     * "Y", "YES" in any case, and "1" mean true, and "true" in any case also means true through
     * Boolean.parseBoolean. Anything else, such as "N" or "maybe", quietly means false, and only a
     * blank value records an error.
     */
    public boolean getRequiredBoolean(String attributeName)
    {
      boolean value = false;
      String valueStr = this.getRequiredString(attributeName);
      if (valueStr != null && valueStr.length() > 0)
      {
        if (valueStr.equalsIgnoreCase("Y") || valueStr.equalsIgnoreCase("YES") || valueStr.equals("1"))
          value = true;
        else
          value = Boolean.parseBoolean(valueStr);
      }
      return value;
    }

    /**
     * Date cells reach this method already rendered as yyyy-MM-dd text by getStringValueFromCell.
     * A value DateHelper cannot parse records an error and yields null.
     */
    public Date getRequiredDate(String attributeName)
    {
      Date value = null;
      String valueStr = this.getRequiredString(attributeName);
      try
      {
        value = DateHelper.toDate(valueStr);
      }
      catch (ParseException e)
      {
        errors.addError("services.slam.subledger.import.date.expected.fmt.txt", this.getSheetAndRowNum(), this.getExcelColumnName(attributeName), valueStr);
      }
      return value;
    }

    /**
     * Used as a message parameter. When the row has no row number, it shows "??" in place of the
     * number.
     */
    private Object getSheetAndRowNum()
    {
      StringBuilder sb = new StringBuilder();
      sb.append(sheetName)
        .append(" (")
        .append(rowLabel).append(" ");
      String rowNum = row.get(ROWNUM);
      if (rowNum != null && rowNum.length() >= 1)
      {
        sb.append(rowNum);
      }
      else
      {
        sb.append("??");
      }
      sb.append(")");
      return sb.toString();
    }

    public MappingLevel getRequiredMappingLevel(String attributeName)
    {
      MappingLevel mappingLevel = null;
      String mappingLevelStr = this.getRequiredString(attributeName);
      if (mappingLevelStr != null && mappingLevelStr.length() > 0)
      {
        // The text is normalized before lookup, so "Event Class" is looked up as "EVENT_CLASS".
        // Blank text returns null with only the required error, while unknown text returns null
        // with an invalid-level error.
        mappingLevel = MappingLevel.valueOfCode(SlamService.normalize(mappingLevelStr));
        if (mappingLevel == null)
          errors.addError("services.slam.subledger.import.invalid.mapping.level.fmt.txt", this.getSheetAndRowNum(), mappingLevelStr);
      }
      return mappingLevel;
    }

    public EventInputType getRequiredInputType(String attributeName)
    {
      EventInputType inputType = null;
      String inputTypeStr = this.getRequiredString(attributeName);
      if (inputTypeStr != null && inputTypeStr.length() > 0)
      {
        inputType = EventInputType.valueOfCode(SlamService.normalize(inputTypeStr));
        if (inputType == null)
          errors.addError("services.slam.subledger.import.invalid.input.type.fmt.txt", this.getSheetAndRowNum(), attributeName, inputTypeStr);
      }
      return inputType;
    }

    /**
     * Falls back to the attribute name when no header was registered for it, such as the
     * row-number key.
     */
    private String getExcelColumnName(String attributeName)
    {
      String columnName = attributeToColumnNames.get(attributeName);
      if (columnName == null)
        columnName = attributeName;
      return columnName;
    }
  }

  /**
   * Trim whitespace, convert to uppercase, and replace spaces and dashes with underscores.
   */
  private static String normalize(String s)
  {
    // Each whitespace or dash character becomes its own underscore, so " event-class  code "
    // becomes "EVENT_CLASS__CODE", and null stays null. toUpperCase uses the default locale.
    String result = null;
    if (s != null)
    {
      s = s.trim();
      s = s.toUpperCase();
      result = s.replaceAll("[-\\s]", "_");
    }
    return result;
  }

  /**
   * Parse Excel file into a list of simple (non-generic) objects. The first row of the Excel sheet
   * should contain the column headers. These will be matched with the corresponding Java attribute
   * names provided in the attributeToColumnNames array. The remaining rows of the Excel sheet will
   * be used to instantiate the given class, where the specified Java attributes must match the
   * mapping definitions in the class.
   *
   * @param sheet
   * @param clazz               Class for the object we wish to instantiate based on each row of the Excel file
   * @param errors              Will track validation failures
   * @param attributeToColumnNames Mapping of Java attribute name to an external spreadsheet column name;
   *    * If column header not found errors will be tracked and an exception will be thrown.
   * @return List of objects with type T parsed from the given Excel file
   */
  private <T extends SubledgerItem> Collection<T> getSheetRowsAsObjects(Sheet sheet, Class<T> clazz, ErrorMessageDecorator errors, String[][] attributeToColumnNames)
  {
    // A fresh mapper per call, as returned by getObjectMapper.
    ObjectMapper mapper = SlamService.getObjectMapper();
    Collection<T> sheetObjects = new ArrayList<T>();
    List<Map<String, String>> sheetData = getSheetRowData(sheet, errors, attributeToColumnNames);
    for (Map<String, String> rowData : sheetData)
    {
      // The row number is removed before conversion so that Jackson never sees a "Row#" property,
      // and it is then set on the object directly.
      String rowNum = rowData.remove(ROWNUM);
      log.debug("------------" + rowNum + "---------------");
      try
      {
        // All values are strings, so Jackson coerces them to the bean's field types. A row that
        // fails conversion is logged, skipped and reported with its row number and class name, and
        // the remaining rows still load.
        T rowObject = mapper.convertValue(rowData, clazz);
        rowObject.setRowNum(rowNum);
        log.debug(rowObject.toString());
        sheetObjects.add(rowObject);
      }
      catch (Exception e)
      {
        String sheetName = sheet.getSheetName();
        log.error("Failed while parsing sheet='" + sheetName + "' at row " + rowNum, e);
        errors.addError("services.slam.subledger.import.unable.to.parse.row.fmt.txt", sheet.getSheetName(), rowNum, clazz.getName());
      }
    }

    return sheetObjects;
  }

  /**
   * Parse Excel file into a list of Maps, where each Map represents an entry in the List and
   * each entry in the map represents a column name/value pair. The first row of the Excel sheet
   * should contain the column headers.
   *
   * @param sheet
   * @param errors              Will track validation failures
   * @param attributeToColumnNames Mapping of Java attribute name to an external spreadsheet column name;
   *    If this parameter is null, then the given column headers will be stored with blank substituted by '_'.
   *
   * @return List of Maps, where each map represents one row read from the spreadsheet
   */
  private List<Map<String, String>> getSheetRowData(Sheet sheet, ErrorMessageDecorator errors, String[][] attributeToColumnNames)
  {
    List<Map<String, String>> sheetData = new ArrayList<Map<String, String>>();

    // A missing sheet gives an empty list, so callers need no null check of their own.
    if (sheet == null)
      return sheetData;

    Map<Integer, String> columnHeaderKeyMap = null;

    // Blank rows are skipped, and the first non-blank row becomes the header even if it is not row
    // 1. Row numbers in the maps can therefore have gaps.
    for (Row row : sheet)
    {
      // POI counts rows from zero, so index 4 is recorded as "5", matching what the user sees in
      // Excel.
      String rowNum = Integer.toString(row.getRowNum() + 1);
      log.trace("Row# " + rowNum);
      if (isSpreadsheetRowBlank(row))
        continue;

      if (columnHeaderKeyMap == null)
      {
        columnHeaderKeyMap = extractColumnHeaderKeyMap(row, errors, attributeToColumnNames);
      }
      else
      {
        // Each map starts with the row number and then holds one entry per header column whose
        // cell exists. Missing cells leave no key at all, which RowReader reads back as "".
        // Headers that could not be mapped keep their header text as the key.
        Map<String, String> rowData = new LinkedHashMap<String, String>();
        sheetData.add(rowData);
        rowData.put(ROWNUM, rowNum);
        for (Map.Entry<Integer, String> colNdxAndName : columnHeaderKeyMap.entrySet())
        {
          int ndx = colNdxAndName.getKey().intValue();
          String colName = colNdxAndName.getValue();
          Cell c = row.getCell(ndx);
          if (c != null)
          {
            String cellValue = getStringValueFromCell(c, colName);
            rowData.put(colName, cellValue);
          }
        }
      }
    }

    return sheetData;
  }

  /**
   * Return true if it is likely that the given spreadsheet row is empty.
   */
  private boolean isSpreadsheetRowBlank(Row row)
  {
    if (row == null)
      return true;
    // POI reports -1 for a row without cells, which this check treats as blank along with 0.
    if (row.getLastCellNum() <= 0)
      return true;
    for (int cellNum = row.getFirstCellNum(); cellNum < row.getLastCellNum(); ++cellNum)
    {
      Cell cell = row.getCell(cellNum);
      if (cell != null)
      {
        CellType type = cell.getCellTypeEnum();
        if (type == CellType.BLANK)
          continue;
        else if (type == CellType.NUMERIC)
          return false;
        else
        {
          String value = poiDataFormatter.formatCellValue(cell);
          if (value != null && value.trim().length() > 0)
            return false;
        }
      }
    }
    return true;
  }

  /**
   * Date-formatted cells are rendered in this pattern, so a date cell showing 3 March reaches the
   * row parsers as text such as 2024-03-03.
   */
  static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
  /**
   * Sheet names expected in a member property workbook, compared after normalize.
   */
  static final String PROPERTY_SHEET_DEFS = "HIERARCHY_PROPERTY_DEFINITIONS";
  static final String PROPERTY_SHEET_VALUES = "HIERARCHY_PROPERTY_VALUES";

  /**
   * Returns the cell as text: numeric cells with a date format become yyyy-MM-dd, and every other
   * cell becomes its displayed text. For example, the number 3 formatted as "0.00" becomes "3.00".
   * colName is used only in trace logging.
   */
  private String getStringValueFromCell(Cell c, String colName)
  {
    if (c == null)
    {
      log.trace("Cell[" + colName + "]=null");
      return null;
    }

    boolean isDate = containsDateValue(c);
    log.trace("Cell[" + colName + "]=" + c.toString() + "  " + (isDate?"(DATE)":""));

    String cellValue = null;
    if (isDate)
    {
      cellValue = DATE_FORMAT.format(c.getDateCellValue());
    }
    else
    {
      cellValue = poiDataFormatter.formatCellValue(c);
    }
    return cellValue;
  }

  /**
   * A cell holds a date only if it is numeric and formatted as a date, because Excel stores dates
   * as numbers.
   */
  private boolean containsDateValue(Cell cell)
  {
    if (cell != null)
    {
      CellType type = cell.getCellTypeEnum();
      if (type == CellType.NUMERIC)
      {
        if (DateUtil.isCellDateFormatted(cell))
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Builds the map from column index to attribute name out of the header row, recording errors for
   * too many columns, empty header cells, duplicate, unexpected and missing names. Columns with an
   * empty header or an unexpected name get no attribute, so data under them is either dropped or
   * kept under the header text.
   */
  private Map<Integer, String> extractColumnHeaderKeyMap(Row row, ErrorMessageDecorator errors,
      String[][] attributeToColumnNames)
  {
    String sheetName = row.getSheet().getSheetName();
    Map<Integer, String> columnHeaderKeyMap;
    Map<String, String> columnNameToAttribute;
    CaseInsensitiveSet columnsNotSeen;
    // first row in the spreadsheet

    // detect whether there are duplicate column names and handle errors
    columnHeaderKeyMap = new LinkedHashMap<Integer, String>();
    CaseInsensitiveSet columnNamesPreviouslySeen = new CaseInsensitiveSet();

    // getLastCellNum is one past the last cell, so it equals the column count, and only columns A
    // to Z are read. A header ending at index 30 records an error naming column "AE", and columns
    // from index 26 on are ignored.
    int lastColumnNdx = row.getLastCellNum();
    if (lastColumnNdx > 26)
    {
      String sheetColName = CellReference.convertNumToColString(lastColumnNdx);
      errors.addError("services.slam.subledger.import.too.many.columns.in.header.fmt.txt", sheetName, sheetColName);
      lastColumnNdx = 26;
    }
    for (int ndx = 0; ndx < lastColumnNdx; ++ndx)
    {
      Cell c = row.getCell(ndx);
      String columnName = getStringValueFromCell(c, Integer.toString(ndx));
      if (Utils.isNullOrEmpty(columnName))
      {
        String sheetColName = CellReference.convertNumToColString(ndx);
        errors.addError("services.slam.subledger.import.empty.cells.in.header.fmt.txt", sheetName, sheetColName);
      }
      else
      {
        // Save off column name
        columnName = columnName.trim();
        columnHeaderKeyMap.put(ndx, columnName);

        String normalizedColumnName = normalize(columnName);
        // Duplicates are detected on normalized names, so "Rule Name" and "rule-name" count as the
        // same column.
        if (!columnNamesPreviouslySeen.add(normalizedColumnName))
          errors.addError("services.slam.subledger.import.duplicate.column.name.fmt.txt", sheetName, columnName);
      }
    }

    // Now, convert the list of spreadsheet column names to the object-mapped attributeKeys
    if (attributeToColumnNames == null)
    {
      // Without a mapping table, attribute names come from the headers with each whitespace
      // character replaced by "_", so "Level Value" becomes "Level_Value".
      for (Map.Entry<Integer, String> entry : columnHeaderKeyMap.entrySet())
      {
        String columnName = entry.getValue();
        String attributeName = columnName.replaceAll("\\s", "_");
        entry.setValue(attributeName);
      }
    }
    else
    {
      // With a mapping table, header text must match a mapped name exactly after trimming. "rule
      // name" therefore records an unexpected-column error, and "Rule Name" is still reported as
      // missing.
      columnsNotSeen = new CaseInsensitiveSet();
      columnNameToAttribute = new LinkedHashMap<String, String>();
      for (String[] attributeToColumnName : attributeToColumnNames)
      {
        String columnName = attributeToColumnName[0];
        String attributeName = attributeToColumnName[1];
        columnNameToAttribute.put(columnName, attributeName);
        columnsNotSeen.add(columnName);
      }
      for (Map.Entry<Integer, String> entry : columnHeaderKeyMap.entrySet())
      {
        String columnName = entry.getValue();
        String attributeName = columnNameToAttribute.get(columnName);
        if (attributeName == null)
        {
          errors.addError("services.slam.subledger.import.unexpected.column.name.fmt.txt", sheetName, columnName);
        }
        else
        {
          entry.setValue(attributeName);
          columnsNotSeen.remove(columnName);
        }
      }
      for (String columnNotSeen : columnsNotSeen)
        errors.addError("services.slam.subledger.import.missing.column.name.fmt.txt", sheetName, columnNotSeen);
    }
    return columnHeaderKeyMap;
  }

  /**
   * Makes a copy of specified subledger.
   */
  @Override
  @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
  public Subledger copySubledger(int domainId, Integer srcSubledgerId) throws Exception
  {
    AccessControlService.accessControlService.assertCapability(AccessCapability.SlamConfig);
    // Loading the source refreshes its hierarchies, so the copy refers to their current state.
    Subledger subledger = getSubledger(domainId, srcSubledgerId.intValue());

    // retrieve the max version string of subledgers with the given name already in the database
    String newVersionTxt = jdbcTemplate.queryForObject(
      "SELECT MAX(subledger_version_txt) "
      + "  FROM subledger "
      + " WHERE slam_domain_sk = ? "
      + "   AND subledger_nm = ?",
      String.class, new Object[] {domainId, subledger.getName()});

    // MAX compares the version texts as strings, so "9" ranks above "10". The copy gets the
    // highest version with ".1" added, for example "1.0" becomes "1.0.1". A name with no version
    // text starts at "0.1".
    if (newVersionTxt != null && !newVersionTxt.isEmpty())
    {
      newVersionTxt += ".1";
    }
    else
    {
      newVersionTxt = "0.1";
    }
    subledger.setVersion(newVersionTxt);

    // createSubledger validates and inserts the copy as a new row under the same name with the new
    // version.
    return createSubledger(domainId, subledger, false);
  }

  /**
   * Add the specified subledger to the given domain.
   *
   * @return Subledger with attributes set based on database values
   */
  @Override
  @Transactional(propagation=Propagation.REQUIRED, rollbackFor=Exception.class)
  public Subledger createSubledger(int domainId, Subledger subledger, boolean validateOnly) throws Exception
  {
    // Stamps the domain, user and times onto the subledger, validates it, and unless validateOnly
    // is set, inserts it with its JSON form and sets the generated id. A validate-only call
    // returns the stamped object without an id.
    AccessControlService.accessControlService.assertCapability(AccessCapability.SlamConfig);

    log.debug("Validating Subledger = " + subledger.toString());

    subledger.setSlamDomainId(domainId);
    String user = RiskSessionHolder.getSession().getUser().getName();
    subledger.setCreatedByUser(user);
    subledger.setUpdatedByUser(user);
    Timestamp timestamp = new Timestamp(System.currentTimeMillis());
    subledger.setCreatedTimestamp(timestamp);
    subledger.setUpdatedTimestamp(timestamp);
    validate(subledger);

    if (validateOnly)
      return subledger;

    log.debug("Validations successful, creating new Subledger");

    ObjectMapper objectMapper = SlamService.getObjectMapper();
    String subledgerJson = null;
    try
    {
      // ALWAYS inclusion writes null fields too, so the stored JSON holds every property of the
      // subledger.
      subledgerJson = objectMapper.writeValueAsString(subledger);
      log.debug("\n-------- begin subledger_json -------\n" + subledgerJson + "\n-------- end subledger_json -------");
    }
    catch (Exception e)
    {
      log.error("============= Begin Subjedger JSON =============");
      log.error(subledger);
      log.error("============== End Subjedger JSON ==============");
      log.error("Failed while trying to serialize Subledger object to JSON", e);
      // Serialisation failure is wrapped in a StressException, which the rollback rule turns into
      // a rolled-back transaction.
      throw new StressException(e);
    }

    final String sql =
        "INSERT INTO subledger (                                    \n"
      + "  subledger_nm                                             \n"
      + ", subledger_version_txt                                    \n"
      + ", subledger_desc                                           \n"
      + ", created_dttm                                             \n"
      + ", updated_dttm                                             \n"
      + ", created_user_id                                          \n"
      + ", updated_user_id                                          \n"
      + ", slam_domain_sk                                           \n"
      + ", subledger_json                                           \n"
      + ") VALUES (                                                 \n"
      + "  :name                                                    \n"
      + ", :version                                                 \n"
      + ", :description                                             \n"
      + ", :createdTime                                             \n"
      + ", :updatedTime                                             \n"
      + ", :createdByUser                                           \n"
      + ", :updatedByUser                                           \n"
      + ", :slamDomainKey                                           \n"
      + ", :subledgerJson                                           \n"
      + ")";

    MapSqlParameterSource params = new MapSqlParameterSource();
    params.addValue("name", subledger.getName());
    params.addValue("version", subledger.getVersion());
    params.addValue("description", subledger.getDescription());
    params.addValue("createdTime", subledger.getCreatedTime());
    params.addValue("updatedTime", subledger.getUpdatedTime());
    params.addValue("createdByUser", subledger.getCreatedByUser());
    params.addValue("updatedByUser", subledger.getUpdatedByUser());
    params.addValue("slamDomainKey", Integer.valueOf(subledger.getSlamDomainId()));
    params.addValue("subledgerJson", subledgerJson);
    KeyHolder keyHolder = new GeneratedKeyHolder();
    String pkCol = ObjectType.Subledger.getTableColumn();
    try
    {
      namedParameterJdbcTemplate.update(sql, params, keyHolder, new String[] { pkCol });
    }
    catch (DuplicateKeyException e)
    {
      // A duplicate key is reported with both name and version, since that pair is what the insert
      // collides on.
      throw StressException.build("services.slam.subledger.duplicate.name.fmt.txt", subledger.getName(), subledger.getVersion());
    }
    int id = ((Number) keyHolder.getKeys().get(pkCol)).intValue();
    subledger.setId(id);

    return subledger;
  }

  /**
   * Ensure that rules order is >= 1 and sequential
   */
  private void normalizeRuleOrder(Subledger subledger)
  {
    // Both rule lists are renumbered in their current iteration order, which for an import is
    // sheet order.
    initializeRuleOrder(subledger.getPostingTriggerRules());
    initializeRuleOrder(subledger.getCommentRules());
  }

  /**
   * Lists with fewer than two rules are left as they are, so a single rule keeps order 5 if it had
   * 5. Longer lists are renumbered 1, 2, 3 and so on, for example orders 3, 7, 9 become 1, 2, 3.
   */
  private void initializeRuleOrder(Collection<? extends AbstractRule> rules)
  {
    if ((rules == null) || (rules.size() < 2))
      return;
    int ruleOrder = 1;
    for (AbstractRule rule : rules)
    {
      rule.setRuleOrder(ruleOrder);
      ++ruleOrder;
    }
  }

  @Override
  @Transactional(readOnly=true, propagation = Propagation.SUPPORTS)
  public List<SubledgerSummary> getSubledgerSummaries(int domainId) throws Exception
  {
    // Reads only the summary columns, so listing subledgers never parses the stored JSON.
    AccessControlService.accessControlService.assertCapability(AccessCapability.SlamConfig);
    final String sql =
        "SELECT subledger_sk     \n"
      + "     , subledger_nm     \n"
      + "     , subledger_desc   \n"
      + "     , created_user_id  \n"
      + "     , updated_user_id  \n"
      + "     , created_dttm     \n"
      + "     , updated_dttm     \n"
      + "     , subledger_version_txt \n"
      + " FROM subledger \n"
      + "WHERE slam_domain_sk = ?"
      + " ORDER BY subledger_nm, subledger_version_txt";

    List<SubledgerSummary> subledgers = new ArrayList<SubledgerSummary>();
    jdbcTemplate.query(sql, new RowCallbackHandler()
    {
      public void processRow(ResultSet rs) throws SQLException
      {
        SubledgerSummary s = new SubledgerSummary
        (
            domainId
          , rs.getInt("subledger_sk")
          , rs.getString("subledger_nm")
          , rs.getString("subledger_desc")
          , rs.getString("created_user_id")
          , rs.getString("updated_user_id")
          , rs.getTimestamp("created_dttm")
          , rs.getTimestamp("updated_dttm")
          , rs.getString("subledger_version_txt")
        );
        subledgers.add(s);
      }
    }, domainId);

    return subledgers;
  }

  /**
   * Returns subledger with the given id (or throws an EmptyResultDataAccessException)
   */
  @Override
  @Transactional(readOnly=true, propagation = Propagation.SUPPORTS)
  public Subledger getSubledger(int domainId, int subledgerId) throws Exception
  {
    AccessControlService.accessControlService.assertCapability(AccessCapability.SlamConfig);
    final String sql =
        "SELECT subledger_json "
      + " FROM subledger "
      + "WHERE subledger_sk = ?"
      + "  AND slam_domain_sk = ?";

    // queryForObject throws EmptyResultDataAccessException when no row matches. Because the domain
    // is also filtered on, a subledger of another domain is not found.
    String retrievedJson = jdbcTemplate.queryForObject(sql, String.class, subledgerId, domainId);
    return getDeserializedSubledger(subledgerId, retrievedJson);
  }

  /**
   * Returns the subledger with the given name.  If no version is specified, then the version with the
   * most recent update date will be returned.
   */
  @Override
  @Transactional(readOnly=true, propagation = Propagation.SUPPORTS)
  public Subledger getSubledger(int domainId, String subledgerName,String subledgerVersion) throws Exception
  {
    AccessControlService.accessControlService.assertCapability(AccessCapability.SlamConfig);
    final String sql =
        "SELECT subledger_sk, subledger_json "
      + " FROM subledger "
      + "WHERE slam_domain_sk = ?"
      + "  AND subledger_nm = ?"
      + (subledgerVersion == null ? "" : " AND subledger_version_txt = ?")
      + " ORDER BY updated_dttm DESC";

    // The version condition and its parameter are added together, so the statement and the
    // argument list stay aligned. Without a version, rows are ordered newest update first and only
    // the first row is used.
    SqlRowSet rowSet = null;
    if (subledgerVersion == null)
    {
      rowSet = jdbcTemplate.queryForRowSet(sql, domainId, subledgerName);
    }
    else
    {
      rowSet = jdbcTemplate.queryForRowSet(sql, domainId, subledgerName, subledgerVersion);
    }
    if (rowSet.next())
    {
      int subledgerId = rowSet.getInt("subledger_sk");
      String retrievedJson = rowSet.getString("subledger_json");
      return getDeserializedSubledger(subledgerId, retrievedJson);
    }
    else
    {
      throw new EmptyResultDataAccessException(1);
    }
  }

  /**
   * Rebuilds the subledger from JSON, replaces its hierarchies with their current state, which
   * throws if one was removed, and fills trigger rule descriptions. The id comes from the key
   * column rather than from the JSON.
   */
  private Subledger getDeserializedSubledger(int subledgerId, String retrievedJson) throws Exception
  {
    ObjectMapper objectMapper = SlamService.getObjectMapper();
    Subledger subledger = objectMapper.readValue(retrievedJson, Subledger.class);
    validateAndRefreshHierarchies(subledger);
    addPostingGroupDescriptionsToTriggerRules(subledger);

    subledger.setId(subledgerId);
    return subledger;
  }

  /**
   * Copy the descriptions associated with each PostingGroup into the PostingGroup Trigger
   * Rules that refer to it.
   *
   * @param s
   */
  private void addPostingGroupDescriptionsToTriggerRules(Subledger s)
  {
    // Descriptions are keyed by group id in a CaseInsensitiveTreeMap, and a rule whose id matches
    // no group gets a null description.
    Collection<PostingGroup> pgs = s.getPostingGroups();
    CaseInsensitiveTreeMap pgMap = new CaseInsensitiveTreeMap();
    for (PostingGroup pg : pgs)
    {
      pgMap.put(pg.getPostingGroupId(), pg.getPostingGroupDescription());
    }
    Collection<PostingTriggerRule> pgRules = s.getPostingTriggerRules();
    for (PostingTriggerRule pgRule : pgRules)
    {
      String pgDesc = pgMap.get(pgRule.getPostingGroupId());
      pgRule.setPostingGroupDescription(pgDesc);
    }
  }

  /**
   * Remove the descriptions associated with each PostingGroup Trigger Rule.
   *
   * @param s
   */
  private void removePostingGroupDescriptionsFromTriggerRules(Subledger s)
  {
    // Clears the copies added by addPostingGroupDescriptionsToTriggerRules so they are not
    // serialised into the stored JSON; the caller's object is changed too.
    Collection<PostingTriggerRule> pgRules = s.getPostingTriggerRules();
    for (PostingTriggerRule pgRule : pgRules)
    {
      pgRule.setPostingGroupDescription(null);
    }
  }

  @Override
  @Transactional(propagation=Propagation.REQUIRED, rollbackFor=Exception.class)
  public Subledger updateSubledger(Subledger subledger) throws Exception
  {
    // Takes the domain and id from the subledger itself, stamps the updater, validates, and stores
    // the fresh JSON together with the searchable name, version and description columns. The
    // created fields are not touched.
    AccessControlService.accessControlService.assertCapability(AccessCapability.SlamConfig);

    log.debug("Updating Subledger = " + subledger.toString());

    int domainId = subledger.getSlamDomainId();
    int subledgerId = subledger.getId();
    String user = RiskSessionHolder.getSession().getUser().getName();
    subledger.setUpdatedByUser(user);
    Timestamp timestamp = new Timestamp(System.currentTimeMillis());
    subledger.setUpdatedTimestamp(timestamp);
    validate(subledger);

    // Runs after validate and before serialising, so the returned subledger also comes back with
    // null trigger rule descriptions.
    removePostingGroupDescriptionsFromTriggerRules(subledger);
    ObjectMapper objectMapper = SlamService.getObjectMapper();
    String subledgerJson = objectMapper.writeValueAsString(subledger);
    log.debug("\n-------- begin subledger_json -------\n" + subledgerJson + "\n-------- end subledger_json -------");

    // Update subledger
    final String sql =
        "UPDATE subledger SET                             "
      + "   subledger_nm = :name                          "
      + " , subledger_version_txt = :version              "
      + " , subledger_desc = :description                 "
      + " , updated_dttm = :updatedTime                   "
      + " , updated_user_id = :updatedByUser              "
      + " , subledger_json = :subledgerJson               "
      + "WHERE subledger_sk = :subledgerId                "
      + "  AND slam_domain_sk = :domainId                 ";

    MapSqlParameterSource params = new MapSqlParameterSource();
    params.addValue("name", subledger.getName());
    params.addValue("version", subledger.getVersion());
    params.addValue("description", subledger.getDescription());
    params.addValue("updatedTime", subledger.getUpdatedTime());
    params.addValue("updatedByUser", subledger.getUpdatedByUser());
    params.addValue("subledgerJson", subledgerJson);
    params.addValue("subledgerId", Integer.valueOf(subledgerId));
    params.addValue("domainId", Integer.valueOf(domainId));
    try
    {
      namedParameterJdbcTemplate.update(sql, params);
    }
    catch (DuplicateKeyException e)
    {
      throw StressException.build("services.slam.subledger.duplicate.name.fmt.txt", subledger.getName(), subledger.getVersion());
    }

    return subledger;
  }

  /**
   * Replace each hierarchy referenced by the subledger with its current state from the database.
   * Throws if a referenced hierarchy no longer exists.
   * @param subledger
   */
  private void validateAndRefreshHierarchies(Subledger subledger)
  {
    // The old name is kept before the refresh so that, if the hierarchy is gone, the error can
    // still name it.
    Hierarchy h = subledger.getAccountingHierarchy();
    if (h != null)
    {
      String hierarchyName = h.getName();
      h = getValidHierarchy(h);

      if (h == null)
        throw StressException.build("services.slam.subledger.invalid.accounting.hierarchy.fmt.txt", subledger.getName(), hierarchyName);

      subledger.setAccountingHierarchy(h);
    }

    h = subledger.getEventHierarchy();
    if (h != null)
    {
      String hierarchyName = h.getName();
      h = getValidHierarchy(h);

      if (h == null)
        throw StressException.build("services.slam.subledger.invalid.event.hierarchy.fmt.txt", subledger.getName(), hierarchyName);

      subledger.setEventHierarchy(h);
    }

    h = subledger.getEntityHierarchy();
    if (h != null)
    {
      String hierarchyName = h.getName();
      h = getValidHierarchy(h);

      if (h == null)
        throw StressException.build("services.slam.subledger.invalid.entity.hierarchy.fmt.txt", subledger.getName(), hierarchyName);

      subledger.setEntityHierarchy(h);
    }
  }

  /**
   * Re-reads a hierarchy by id and returns null only when no row is found; any other failure
   * propagates.
   */
  private Hierarchy getValidHierarchy(Hierarchy h)
  {
    try
    {
      return HierarchyService.hierarchyService.getHierarchy(h.getId());
    }
    catch (EmptyResultDataAccessException e)
    {
      // The hierarchy has been removed from the database
      log.error(e, e);
      return null;
    }
  }

  /**
   * Delete the specified subledger definition.
   */
  @Override
  @Transactional(propagation = Propagation.REQUIRED, rollbackFor=Exception.class)
  public void deleteSubledger(int domainId, int subledgerId) throws Exception
  {
    AccessControlService.accessControlService.assertCapability(AccessCapability.SlamConfig);

    final String sql =
        "DELETE FROM subledger "
      + "WHERE subledger_sk = ? "
      + "  AND slam_domain_sk = ?";
    // Both keys must match, so a subledger id from another domain deletes nothing and is reported
    // as a failed delete.
    int rowsDeleted = jdbcTemplate.update(sql, subledgerId, domainId);
    if (rowsDeleted < 1)
      throw StressException.build("services.slam.subledger.delete.failed.fmt.txt", subledgerId);
  }

  @Override
  @Transactional(propagation = Propagation.REQUIRED, rollbackFor=Exception.class)
  public MemberPropertyDefinition createMemberPropertyDefinition(int hierarchyId, MemberPropertyDefinition propertyDef) throws Exception
  {
    // Sets the hierarchy, user and times, then inserts the definition and stores the generated id
    // on it. Placeholders such as :valueTypeAsChar and :requiredAsChar are read from getters with
    // those names. A duplicate name is reported by property name.
    AccessControlService.accessControlService.assertCapability(AccessCapability.SlamConfig);

    propertyDef.setHierarchyId(hierarchyId);
    String user = RiskSessionHolder.getSession().getUser().getName();
    propertyDef.setCreatedByUser(user);
    propertyDef.setUpdatedByUser(user);
    Timestamp timestamp = new Timestamp(System.currentTimeMillis());
    propertyDef.setCreatedTimestamp(timestamp);
    propertyDef.setUpdatedTimestamp(timestamp);

    final String sql =
      "INSERT INTO member_property_def (            \n"
      + "   hierarchy_definition_sk                 \n"
      + " , property_nm                             \n"
      + " , property_desc                           \n"
      + " , created_dttm                            \n"
      + " , updated_dttm                            \n"
      + " , created_user_id                         \n"
      + " , updated_user_id                         \n"
      + " , value_type                              \n"
      + " , as_of_dt                                \n"
      + " , required_flg                            \n"
      + " , default_value                           \n"
      + ") VALUES (                                 \n"
      + "   :hierarchyId                            \n"
      + " , :name                                   \n"
      + " , :description                            \n"
      + " , :createdTime                            \n"
      + " , :updatedTime                            \n"
      + " , :createdByUser                          \n"
      + " , :updatedByUser                          \n"
      + " , :valueTypeAsChar                        \n"
      + " , :asOfDate                               \n"
      + " , :requiredAsChar                         \n"
      + " , :defaultValue                           \n"
      + ")";

    SqlParameterSource params = new BeanPropertySqlParameterSource(propertyDef);
    KeyHolder keyHolder = new GeneratedKeyHolder();
    String pkCol = ObjectType.MemberPropertyDefinition.getTableColumn();
    try
    {
      namedParameterJdbcTemplate.update(sql, params, keyHolder, new String[] { pkCol });
    }
    catch (DuplicateKeyException e)
    {
      throw StressException.build("services.member.property.def.duplicate.name.fmt.txt", propertyDef.getName());
    }
    int id = ((Number) keyHolder.getKeys().get(pkCol)).intValue();
    propertyDef.setId(id);

    return propertyDef;
  }

  @Override
  @Transactional(readOnly=true, propagation = Propagation.SUPPORTS)
  public List<MemberPropertyDefinition> getMemberPropertyDefinitions(int hierarchyId) throws Exception
  {
    AccessControlService.accessControlService.assertCapability(AccessCapability.SlamConfig);
    return getMemberPropertyDefinitions("mpd.hierarchy_definition_sk = ?", hierarchyId);
  }

  @Override
  @Transactional(readOnly=true, propagation = Propagation.SUPPORTS)
  public MemberPropertyDefinition getMemberPropertyDefinition(int hierarchyId, int propertyDefId) throws Exception
  {
    // Both the hierarchy and the definition key must match. No row gives
    // EmptyResultDataAccessException with an expected size of 1.
    List<MemberPropertyDefinition> propertyDefs = getMemberPropertyDefinitions
    (
        "mpd.hierarchy_definition_sk = ? AND mpd.member_property_def_sk = ?"
      , hierarchyId
      , propertyDefId
    );

    if (propertyDefs.isEmpty())
    {
      throw new EmptyResultDataAccessException(1);
    }
    return propertyDefs.get(0);
  }

  /**
   * Reads definitions ordered by name. ref_count is the number of stored values that use each
   * definition, and value_type text is mapped back to the enum ignoring case.
   */
  private List<MemberPropertyDefinition> getMemberPropertyDefinitions(String parameterizedWhereClause, Object... whereClauseValues)
  {
    String optionalWhereClause = "";
    if ( (parameterizedWhereClause != null) && (parameterizedWhereClause.trim().length() > 0) )
      optionalWhereClause = " WHERE " + parameterizedWhereClause;

    final String sql =
      "SELECT member_property_def_sk     \n"
    + "     , hierarchy_definition_sk    \n"
    + "     , property_nm                \n"
    + "     , property_desc              \n"
    + "     , created_user_id            \n"
    + "     , updated_user_id            \n"
    + "     , created_dttm               \n"
    + "     , updated_dttm               \n"
    + "     , value_type                 \n"
    + "     , as_of_dt                   \n"
    + "     , required_flg               \n"
    + "     , default_value              \n"
    + "     , ( SELECT COUNT(*)            "
    + "           FROM member_property_value mpv "
    + "          WHERE mpv.member_property_def_sk = mpd.member_property_def_sk "
    + "        ) AS ref_count             "
    + "  FROM member_property_def mpd"
    + optionalWhereClause
    + " ORDER BY mpd.property_nm";

    List<MemberPropertyDefinition> propertyDefs = new ArrayList<MemberPropertyDefinition>();
    jdbcTemplate.query(sql, new RowCallbackHandler()
    {
      public void processRow(ResultSet rs) throws SQLException
      {
        MemberPropertyDefinition s = new MemberPropertyDefinition
        (
            Integer.valueOf(rs.getInt("member_property_def_sk"))
          , rs.getInt("hierarchy_definition_sk")
          , rs.getString("property_nm")
          , rs.getString("property_desc")
          , rs.getString("created_user_id")
          , rs.getString("updated_user_id")
          , rs.getTimestamp("created_dttm")
          , rs.getTimestamp("updated_dttm")
          , MemberPropertyDefinition.ValueType.valueOfCodeIgnoreCase(rs.getString("value_type"))
          , rs.getTimestamp("as_of_dt")
          , rs.getBoolean("required_flg")
          , rs.getString("default_value")
          , rs.getInt("ref_count")
        );
        propertyDefs.add(s);
      }
    }, whereClauseValues);

    return propertyDefs;
  }

  @Override
  @Transactional(propagation=Propagation.REQUIRED, rollbackFor=Exception.class)
  public MemberPropertyDefinition updateMemberPropertyDefinition(MemberPropertyDefinition propertyDef) throws Exception
  {
    AccessControlService.accessControlService.assertCapability(AccessCapability.SlamConfig);

    // Every editable column is overwritten from the object, and the row is chosen by the
    // definition key alone.
    String user = RiskSessionHolder.getSession().getUser().getName();
    propertyDef.setUpdatedByUser(user);
    Timestamp timestamp = new Timestamp(System.currentTimeMillis());
    propertyDef.setUpdatedTimestamp(timestamp);

    final String sql =
        "UPDATE member_property_def SET             "
      + "  property_nm = :name                      "
      + ", property_desc = :description             "
      + ", updated_dttm = :updatedTime              "
      + ", updated_user_id = :updatedByUser         "
      + ", value_type = :valueTypeAsChar            "
      + ", as_of_dt = :asOfDate                     "
      + ", required_flg = :requiredAsChar           "
      + ", default_value = :defaultValue            "
      + "WHERE  member_property_def_sk = :propertyDefId   ";

    MapSqlParameterSource params = new MapSqlParameterSource();
    params.addValue("name", propertyDef.getName());
    params.addValue("description", propertyDef.getDescription());
    params.addValue("updatedTime", propertyDef.getUpdatedTime());
    params.addValue("updatedByUser", propertyDef.getUpdatedByUser());
    params.addValue("valueTypeAsChar", propertyDef.getValueTypeAsChar());
    params.addValue("asOfDate", propertyDef.getAsOfDate());
    params.addValue("requiredAsChar", propertyDef.getRequiredAsChar());
    params.addValue("defaultValue", propertyDef.getDefaultValue());
    params.addValue("propertyDefId", Integer.valueOf(propertyDef.getId()));
    try
    {
      namedParameterJdbcTemplate.update(sql, params);
    }
    catch (DuplicateKeyException e)
    {
      throw StressException.build("services.member.property.def.duplicate.name.fmt.txt", propertyDef.getName());
    }
    return propertyDef;
  }

  @Override
  @Transactional(propagation=Propagation.REQUIRED, rollbackFor=Exception.class)
  public void deleteMemberPropertyDefinition(int hierarchyId, int propertyDefId) throws Exception
  {
    // Wraps the single id in a list so the shared delete applies, and fails when nothing was
    // deleted.
    List<Integer> propertyDefIds = new ArrayList<Integer>();
    propertyDefIds.add(propertyDefId);
    int rowsDeleted = deleteSpecifiedMemberPropertyDefinitions(hierarchyId, propertyDefIds);
    if (rowsDeleted < 1)
      throw StressException.build("services.member.property.def.delete.failed.fmt.txt", propertyDefId);
  }

  @Override
  @Transactional(propagation=Propagation.REQUIRED, rollbackFor=Exception.class)
  public void deleteMemberPropertyDefinitions(int hierarchyId, List<Integer> propertyDefIds) throws Exception
  {
    int rowsDeleted = deleteSpecifiedMemberPropertyDefinitions(hierarchyId, propertyDefIds);
    // Deleting fewer rows than ids requested throws, and rollbackFor=Exception undoes the partial
    // delete. For example, three ids of which two exist delete nothing.
    if (rowsDeleted < propertyDefIds.size())
      throw StressException.build("services.member.property.def.delete.failed.multiple.txt");
  }

  /**
   * Deletes only definitions belonging to the given hierarchy. Parameters are the hierarchy id
   * followed by the ids in list order, matching the IN list placeholders; hierarchy 7 with ids 3
   * and 4 binds 7, 3, 4.
   */
  private int deleteSpecifiedMemberPropertyDefinitions(int hierarchyId, List<Integer> propertyDefIds) throws Exception
  {
    AccessControlService.accessControlService.assertCapability(AccessCapability.SlamConfig);

    final String sql =
        "DELETE FROM member_property_def "
      + "WHERE hierarchy_definition_sk = ? "
      + "  AND " + Utils.toParameterizedList("member_property_def_sk", propertyDefIds.size());

    List<Integer> sqlParams = new ArrayList<Integer>();
    sqlParams.add(Integer.valueOf(hierarchyId));
    sqlParams.addAll(propertyDefIds);
    int rowsDeleted = jdbcTemplate.update(sql, sqlParams.toArray());
    return rowsDeleted;
  }

  /**
   * Get hierarchy property values associated with members of the specified hierarchy.
   */
  @Override
  @Transactional(readOnly=true, propagation = Propagation.SUPPORTS)
  public List<MemberPropertyValue> getMemberPropertyValues(int hierarchyId) throws Exception
  {
    // A null clause returns the values of every member for every property of the hierarchy.
    return getMemberPropertyValueList(hierarchyId, null);
  }

  /**
   * Get hierarchy property values associated with the hierarchy member having the specified LIKEY.
   */
  @Override
  @Transactional(readOnly=true, propagation = Propagation.SUPPORTS)
  public List<MemberPropertyValue> getMemberPropertyValues(int hierarchyId, String liKey) throws Exception
  {
    return getMemberPropertyValueList(hierarchyId, "dmd.li_key = ?", liKey);
  }

  @Override
  @Transactional(readOnly=true, propagation = Propagation.SUPPORTS)
  public MemberPropertyValue getMemberPropertyValue(int hierarchyId, String liKey, int memberPropertyDefId) throws Exception
  {
    // Both conditions narrow the joined rows to one member and one property. No row gives
    // EmptyResultDataAccessException with an expected size of 1.
    List<MemberPropertyValue> mpvs = getMemberPropertyValueList
      (
          hierarchyId
        , "dmd.li_key = ? AND mpd.member_property_def_sk = ?"
        , liKey
        , memberPropertyDefId
      );

    if (mpvs.isEmpty())
      throw new EmptyResultDataAccessException(1);

    return mpvs.get(0);
  }

  /**
   * Returns one row per hierarchy member and per property definition of the hierarchy, including
   * members with no stored value. Extra conditions are appended with AND, and their values are
   * bound after the hierarchy id.
   */
  private List<MemberPropertyValue> getMemberPropertyValueList(int hierarchyId, String parameterizedWhereClause, Object... whereClauseValues) throws Exception
  {
    AccessControlService.accessControlService.assertCapability(AccessCapability.SlamConfig);

    String optionalWhereClause = "";
    if ( (parameterizedWhereClause != null) && (parameterizedWhereClause.trim().length() > 0) )
      optionalWhereClause = " AND " + parameterizedWhereClause;

    // The dmd2 outer join with "IS NULL" keeps only the newest detail row of each member, the one
    // with no later created_dttm. COALESCE then shows the definition's default when that member
    // has no stored value.
    final String sql =
        "          SELECT mpd.member_property_def_sk         \n"
      + "               , mpd.hierarchy_definition_sk        \n"
      + "               , mpd.property_nm                    \n"
      + "               , mpd.property_desc                  \n"
      + "               , mpd.created_user_id                \n"
      + "               , mpd.updated_user_id                \n"
      + "               , mpd.created_dttm                   \n"
      + "               , mpd.updated_dttm                   \n"
      + "               , mpd.value_type                     \n"
      + "               , mpd.as_of_dt                       \n"
      + "               , mpd.required_flg                   \n"
      + "               , mpd.default_value                  \n"
      + "               , ( SELECT COUNT(*)                    \n"
      + "                     FROM member_property_value mpv2  \n"
      + "                    WHERE mpv2.member_property_def_sk = mpd.member_property_def_sk \n"
      + "                  ) AS ref_count                     \n"
      + "               , COALESCE(mpv.value, mpd.default_value) AS value        \n"
      + "               , dmd.li_key                         \n"
      + "           FROM member_property_def mpd           \n"
      + "           JOIN hierarchy_line_item hli ON hli.hierarchy_definition_sk = mpd.hierarchy_definition_sk \n"
      + "           JOIN dimension_member_detail dmd ON dmd.dimension_member_sk = hli.dimension_member_sk \n"
      + "LEFT OUTER JOIN dimension_member_detail dmd2 "
      + "             ON dmd.dimension_member_sk = dmd2.dimension_member_sk "
      + "            AND dmd.created_dttm < dmd2.created_dttm "
      + " LEFT OUTER JOIN member_property_value mpv ON mpv.member_property_def_sk = mpd.member_property_def_sk "
      + "                                          AND mpv.dimension_member_detail_sk = dmd.dimension_member_detail_sk "
      + "          WHERE mpd.hierarchy_definition_sk = ? "
      + "            AND dmd2.dimension_member_detail_sk IS NULL"
      + optionalWhereClause
      + "       ORDER BY dmd.li_key, mpd.property_nm";

    List<Object> parameterValues = new ArrayList<Object>();
    parameterValues.add(hierarchyId);
    // Guards a null array; a call that passes no extra values gets an empty array and adds
    // nothing.
    if (whereClauseValues != null)
    {
      for (Object v : whereClauseValues)
        parameterValues.add(v);
    }

    List<MemberPropertyValue> propertyValues = new ArrayList<MemberPropertyValue>();
    jdbcTemplate.query(sql, new RowCallbackHandler()
    {
      public void processRow(ResultSet rs) throws SQLException
      {
        MemberPropertyValue mpv = new MemberPropertyValue
        (
            Integer.valueOf(rs.getInt("member_property_def_sk"))
          , rs.getInt("hierarchy_definition_sk")
          , rs.getString("property_nm")
          , rs.getString("property_desc")
          , rs.getString("created_user_id")
          , rs.getString("updated_user_id")
          , rs.getTimestamp("created_dttm")
          , rs.getTimestamp("updated_dttm")
          , MemberPropertyDefinition.ValueType.valueOfCodeIgnoreCase(rs.getString("value_type"))
          , rs.getTimestamp("as_of_dt")
          , rs.getBoolean("required_flg")
          , rs.getString("default_value")
          , rs.getInt("ref_count")
          , rs.getString("value")
          , rs.getString("li_key")
        );
        propertyValues.add(mpv);
      }
    }, parameterValues.toArray());

    return propertyValues;
  }

  @Override
  @Transactional(propagation=Propagation.REQUIRED, rollbackFor=Exception.class)
  public MemberPropertyValue updateMemberPropertyValue(String liKey, MemberPropertyValue propertyValue) throws Exception
  {
    AccessControlService.accessControlService.assertCapability(AccessCapability.SlamConfig);

    // Order matters: the LI key is checked first, then a blank value against required_flg or a
    // non-blank value against its type, then the old value is deleted and the new one inserted. An
    // empty string is stored as such, while null leaves no row, so later reads fall back to the
    // default.
    String value = propertyValue.getValue();
    String propertyName = propertyValue.getName();
    int hierarchyId = propertyValue.getHierarchyId();
    int propertyDefId = propertyValue.getId();
    // Ensure that the LIKEY is valid (if not, an exception will be thrown)
    HierarchyService.hierarchyService.getHierarchyLineItemForHierarchy(hierarchyId, liKey);
    if ( (value == null) || (value.length() == 0) )
    {
      final String sql = "SELECT required_flg "
        + " FROM member_property_def"
        + " WHERE member_property_def_sk = ?";
      // Reads the required flag straight from the definition row, so the flag sent with the
      // request is not used.
      boolean valueRequired = jdbcTemplate.queryForObject(sql, Boolean.class, propertyDefId).booleanValue();
      if (valueRequired)
      {
        throw StressException.build
        (
            "services.member.property.validation.value.required.fmt.txt"
          , liKey
          , propertyName
        );
      }
    }
    else
    {
      propertyValue.getValueType().validate(liKey, propertyName, value);
    }
    boolean failIfNotFound = false;
    // No existing value is not an error here, because the first save of a property has nothing to
    // delete.
    deleteMemberPropertyValue(hierarchyId, liKey, propertyDefId, failIfNotFound);

    if (value != null)
    {
      final String sql =
          " INSERT INTO member_property_value                     \n"
        + "   ( member_property_def_sk                          \n"
        + "   , dimension_member_detail_sk                      \n"
        + "   , value                                           \n"
        + "   )                                                 \n"
        + "SELECT ?                                             \n"
        + "     , dmd.dimension_member_detail_sk                \n"
        + "     , ?                                             \n"
        + "  FROM dimension_member_detail dmd                   \n"
        + "  JOIN hierarchy_line_item hli ON dmd.dimension_member_sk = hli.dimension_member_sk \n"
        + "  LEFT OUTER JOIN dimension_member_detail dmd2               \n"
        + "               ON dmd.dimension_member_sk = dmd2.dimension_member_sk \n"
        + "              AND dmd.created_dttm < dmd2.created_dttm       \n"
        + "  WHERE hli.hierarchy_definition_sk = ?              \n"
        + "   AND dmd.li_key = ?                                \n"
        + "   AND dmd2.dimension_member_detail_sk IS NULL       \n";
      // The value is attached to the newest detail row of the member with this LI key in the
      // hierarchy. Zero inserted rows means no such member, which is raised as a failure.
      int rowsUpdated = jdbcTemplate.update(sql, propertyDefId, value, hierarchyId, liKey);
      if (rowsUpdated < 1)
        throw StressException.build("services.member.property.value.update.failed.fmt.txt", liKey, propertyName, value);
    }

    // Re-reads the stored row so the caller sees the value as the database now holds it, including
    // the default fallback.
    return getMemberPropertyValue(hierarchyId, liKey, propertyDefId);
  }

  @Override
  @Transactional(propagation=Propagation.REQUIRED, rollbackFor=Exception.class)
  public void deleteMemberPropertyValue(int hierarchyId, String liKey, int propertyDefId)
  {
    AccessControlService.accessControlService.assertCapability(AccessCapability.SlamConfig);
    boolean failIfNotFound = true;
    deleteMemberPropertyValue(hierarchyId, liKey, propertyDefId, failIfNotFound);
  }

  /**
   * Removes the value stored on the newest detail row of the member. failIfNotFound decides
   * whether removing nothing counts as an error.
   */
  private void deleteMemberPropertyValue(int hierarchyId, String liKey, int propertyDefId, boolean failIfNotFound)
  {
    final String sql =
      "DELETE FROM member_property_value                         \n"
    + " WHERE member_property_def_sk = ?                         \n"
    + "   AND dimension_member_detail_sk                         \n"
    + "      IN ( SELECT dmd.dimension_member_detail_sk          \n"
    + "             FROM dimension_member_detail dmd             \n"
    + "             JOIN hierarchy_line_item hli ON dmd.dimension_member_sk = hli.dimension_member_sk \n"
    + "             LEFT OUTER JOIN dimension_member_detail dmd2 \n"
    + "                          ON dmd.dimension_member_sk = dmd2.dimension_member_sk \n"
    + "                         AND dmd.created_dttm < dmd2.created_dttm \n"
    + "             WHERE dmd.li_key = ?                          \n"
    + "              AND hli.hierarchy_definition_sk = ?          \n"
    + "              AND dmd2.dimension_member_detail_sk IS NULL  \n"
    + "         )                                                 \n";

    int rowsDeleted = jdbcTemplate.update(sql, propertyDefId, liKey, hierarchyId);
    if (rowsDeleted < 1 && failIfNotFound)
      throw StressException.build("services.member.property.value.delete.failed.fmt.txt", propertyDefId);
  }

  /**
   * Only the definitions sheet is required by the import; a missing values sheet simply loads no
   * values.
   */
  static final String stdPropertySheetNames[] =
  {
      PROPERTY_SHEET_DEFS
    , PROPERTY_SHEET_VALUES
  };

  /**
   * Execute full replacement of property definitions and values associated with the specified
   * hierarchy.
   */
  @Override
  @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
  public List<MemberPropertyValue> importMemberProperties(int hierarchyId, String filename, InputStream in) throws Exception
  {
    // Replaces every property definition and value of the hierarchy with the workbook contents in
    // one transaction. Definitions are deleted and recreated before the values are checked, so a
    // later validation failure relies on the rollback to restore them.
    AccessControlService.accessControlService.assertCapability(AccessCapability.SlamConfig);

    String excelFileName = filename;
    // The extension is removed for messages, for example "props.v2.xlsx" becomes "props.v2". A
    // name starting with its only dot is kept whole, since the index must be above 0.
    int idx = excelFileName.lastIndexOf(".");
    if (idx > 0)
      excelFileName = excelFileName.substring(0, idx);

    Hierarchy hierarchy = HierarchyService.hierarchyService.getHierarchy(hierarchyId);
    String hierarchyName = hierarchy.getName();
    String version = hierarchy.getVersion();
    if (version != null && version.length() > 0)
      hierarchyName = hierarchyName + " (" + version + ")";

    ErrorMessageDecorator errors = new ErrorMessageDecorator(new MessageLoggingArrayList<I18NMessage>());
    RowReader reader = new RowReader(errors);
    BufferedInputStream is = new BufferedInputStream(in);
    XSSFWorkbook excelWorkbook = new XSSFWorkbook(is);

    try
    {
      // Make sure sheets are present
      Map<String, Sheet> sheetMap = new LinkedHashMap<String, Sheet>();
      for (String stdSheetName : stdPropertySheetNames)
        sheetMap.put(stdSheetName, null);

      int sheetCount = excelWorkbook.getNumberOfSheets();
      // Unlike the subledger import, sheets with unexpected names are ignored here rather than
      // reported.
      for (int sheetNdx = 0; sheetNdx < sheetCount; ++sheetNdx)
      {
        Sheet sheet = excelWorkbook.getSheetAt(sheetNdx);
        String candidateName = sheet.getSheetName();
        candidateName = normalize(candidateName);
        if (sheetMap.containsKey(candidateName))
          sheetMap.put(candidateName, sheet);
      }

      // Parse property definitions and validate
      Map<String, MemberPropertyDefinition> propertyDefMap = new TreeMap<String, MemberPropertyDefinition>();
      Sheet sheet = sheetMap.get(PROPERTY_SHEET_DEFS);
      if (sheet == null)
      {
        errors.addError("services.slam.subledger.import.required.sheet.missing.fmt.txt", PROPERTY_SHEET_DEFS);
      }
      else
      {
        reader.setCurrentSheet(sheet);
        String[][] columns =
          {
              {"Property Name", "propertyName"}
            , {"Description", "description"}
            , {"Value Type", "valueType"}
            , {"Value Required", "valueRequired"}
            , {"As-of-date", "asOfDate"}
            , {"Default Value", "defaultValue"}
          };
        reader.setColumns(columns);

        List<Map<String, String>> sheetRowData = getSheetRowData(sheet, errors, columns);
        for (Map<String, String> row : sheetRowData)
        {
          reader.setCurrentRow(row);
          String propertyName = reader.getRequiredString("propertyName");
          String description = reader.getOptionalString("description");
          String valueTypeStr = reader.getRequiredString("valueType");
          MemberPropertyDefinition.ValueType valueType = MemberPropertyDefinition.ValueType.valueOfCode(normalize(valueTypeStr));
          if (valueType == null)
            errors.addError("services.member.property.import.invalid.value.type.fmt.txt", sheet.getSheetName(), valueTypeStr);
          boolean valueRequired = reader.getRequiredBoolean("valueRequired");
          Date asOfDate = reader.getRequiredDate("asOfDate");
          String defaultValue = reader.getOptionalString("defaultValue");
          // Definitions are keyed by normalized name in a TreeMap, so a repeated name keeps the
          // last row, and creation runs in key order.
          String normalizedName = normalize(propertyName);
          propertyDefMap.put(normalizedName, new MemberPropertyDefinition
            (
                hierarchyId
              , propertyName
              , description
              , valueType
              , asOfDate
              , valueRequired
              , defaultValue
            ));
        }
      }

      // Remove existing properties for this hierarchy
      String sql =
        "DELETE FROM member_property_def "
        + "     WHERE hierarchy_definition_sk = ?";
      // Removes the old definitions even when parsing errors have already been recorded. The
      // StressValidationException thrown later rolls this back.
      jdbcTemplate.update(sql, hierarchyId);
      for (Map.Entry<String, MemberPropertyDefinition> entry : propertyDefMap.entrySet())
      {
        MemberPropertyDefinition propertyDef = entry.getValue();
        // The internal call asserts the capability again and returns the definition with its new
        // key, which the value rows below refer to.
        propertyDef = createMemberPropertyDefinition(hierarchyId, propertyDef);
        entry.setValue(propertyDef);
      }
      List<SqlParameterSource> propertyValueParamsList = new ArrayList<SqlParameterSource>();

      // Parse property values and validate
      sheet = sheetMap.get(PROPERTY_SHEET_VALUES);
      if (sheet != null)
      {
        CaseInsensitiveSet validLiKeys = new CaseInsensitiveSet
        (
            HierarchyService.hierarchyService.listHierarchyLineItemKeys(hierarchyId)
        );
        if (validLiKeys.isEmpty())
        {
          errors.addError("services.member.property.import.no.valid.likeys.fmt.txt", hierarchyName);
        }
        else
        {
          // No mapping table is passed, so any headers are accepted and become keys with
          // whitespace replaced by "_". Each column other than the LI key is treated as a property
          // name.
          List<Map<String, String>> sheetRowData = getSheetRowData(sheet, errors, null);
          String liKeyColumnName = null;
          Locale locale = getLocale();
          final String rowtxt = I18NResolver.getText("services.slam.row.txt", locale);
          for (Map<String, String> row : sheetRowData)
          {
            String rowNum = row.remove(ROWNUM);
            String sheetAndRow = sheet.getSheetName() + " (" + rowtxt + " " + rowNum + ")";
            if (liKeyColumnName == null)
            {
              // The LI key column is found once, from the first data row, by normalized name, so
              // "LI Key", "li-key" and "Li_Key" all match.
              liKeyColumnName = getBestMatchColumnName(row, "LI_KEY");
              if (liKeyColumnName == null)
              {
                errors.addError("services.member.property.import.missing.likey.column.fmt.txt", sheetAndRow, hierarchyName);
              }
            }
            // Removing the key column leaves only property columns in the row. If no key column
            // was found, the key is null and is reported as invalid.
            String liKey = row.remove(liKeyColumnName);
            if (! validLiKeys.contains(liKey))
              errors.addError("services.member.property.import.invalid.likey.fmt.txt", sheetAndRow, hierarchyName, liKey);
            for (Map.Entry<String, String> propAndValue : row.entrySet())
            {
              String propertyName = propAndValue.getKey();
              // Normalizing lets header "Event Class", stored as "Event_Class", match a definition
              // named "event class", since both become EVENT_CLASS.
              String normalizedName = normalize(propertyName);
              MemberPropertyDefinition propertyDef = propertyDefMap.get(normalizedName);
              if (propertyDef == null)
              {
                errors.addError("services.member.property.import.invalid.property.fmt.txt", sheetAndRow, propertyName);
              }
              else
              {
                String value = propAndValue.getValue();
                MemberPropertyDefinition.ValueType valueType = propertyDef.getValueType();
                try
                {
                  // A definition without a value type stores the text unchanged. Otherwise the
                  // value is checked and rewritten in the type's format before storage, and a
                  // check failure is recorded with the type's own message.
                  if (valueType != null)
                  {
                    valueType.validate(liKey, propertyName, value);
                    value = valueType.format(value);
                  }
                }
                catch (StressException e)
                {
                  errors.addError("services.member.property.import.invalid.value.fmt.txt", sheetAndRow, e.getLocalizedMessage());
                }
                MapSqlParameterSource params = new MapSqlParameterSource();
                params.addValue("propertyDefId", propertyDef.getId());
                params.addValue("value", value);
                params.addValue("hierarchyId", hierarchyId);
                params.addValue("likey", liKey);
                propertyValueParamsList.add(params);
              }
            }
          }
        }
      }

      // Values are inserted only when every sheet is clean; the parameters gathered for rows with
      // errors are never used.
      if (!errors.isEmpty())
        throw new StressValidationException("services.member.property.import.invalid.fmt.txt", new String[] {excelFileName}, errors.getErrors());

      sql =
          " INSERT INTO member_property_value \n"
        + "   ( member_property_def_sk \n"
        + "   , dimension_member_detail_sk \n"
        + "   , value \n"
        + "   ) \n"
        + "SELECT :propertyDefId \n"
        + "     , dmd.dimension_member_detail_sk \n"
        + "     , :value \n"
        + "  FROM dimension_member_detail dmd \n"
        + "  JOIN hierarchy_line_item hli ON dmd.dimension_member_sk = hli.dimension_member_sk \n"
        + "  LEFT OUTER JOIN dimension_member_detail dmd2 \n"
        + "               ON dmd.dimension_member_sk = dmd2.dimension_member_sk \n"
        + "              AND dmd.created_dttm < dmd2.created_dttm \n"
        + "  WHERE hli.hierarchy_definition_sk = :hierarchyId \n"
        + "   AND dmd.li_key = :likey \n"
        + "   AND dmd2.dimension_member_detail_sk IS NULL \n";
      // All values are inserted in one batch, each attached to the newest detail row of its
      // member.
      JdbcUtil.jdbcUtil.executeBatchUpdate(namedParameterJdbcTemplate, "member_property_value", sql, propertyValueParamsList);
      return getMemberPropertyValues(hierarchyId);
    }
    finally
    {
      excelWorkbook.close();
    }
  }

  /**
   * Return the best-matching column name.
   * @return The best-matching column name in the row; return null if one is not found
   */
  private String getBestMatchColumnName(Map<String, String> row, String columnNameToFind)
  {
    // Returns the first key, in the row's iteration order, whose normalized form equals the
    // normalized target, or null when none does.
    columnNameToFind = normalize(columnNameToFind);
    for (String colName : row.keySet())
    {
      String normalizedColName = normalize(colName);
      if (columnNameToFind.equals(normalizedColName))
        return colName;
    }
    return null;
  }

  @Override
  public LevelValueCandidates getLevelValueCandidates(int hierarchyId) throws Exception
  {
    LevelValueCandidates candidates = new LevelValueCandidates();
    candidates.getCandidateEventTypes().addAll(HierarchyService.hierarchyService.listHierarchyLineItemKeys(hierarchyId));

    List<MemberPropertyValue> propertyValues = SlamService.slamService.getMemberPropertyValues(hierarchyId);
    for (MemberPropertyValue propValue : propertyValues)
    {
      if (propValue.getName().equalsIgnoreCase(EVENT_CLASS_PROP_NAME) )
      {
        // normalize returns null for a null value, so the null check below covers both missing and
        // empty values.
        String value = normalize(propValue.getValue());
        if (value != null && value.length() > 0)
          candidates.addEventClassMemberPropertyValue(value);
      }
    }
    return candidates;
  }

  /**
   * Builds a new mapper on each call, used both for storing subledger JSON and for converting
   * sheet rows. ALWAYS inclusion makes null fields appear in the output.
   */
  public static ObjectMapper getObjectMapper()
  {
    ObjectMapper objectMapper = new ObjectMapper();
    objectMapper = objectMapper.setSerializationInclusion(JsonSerialize.Inclusion.ALWAYS);
    return objectMapper;
  }
}
