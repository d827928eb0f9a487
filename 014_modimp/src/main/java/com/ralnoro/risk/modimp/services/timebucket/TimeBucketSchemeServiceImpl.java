/*
 * Reads, creates, updates and deletes time bucket schemes and their time points with Spring JDBC
 * templates built on one data source. Reads join each scheme with its time points and modeling
 * system, limit results to the caller's work group, and fill in display names before returning.
 * Create and update share one path: trim the name, validate, write the scheme row, replace its
 * time-point rows (one row per unit), store the derived point count and largest time point on the
 * scheme row, then read the scheme back. Delete runs in its own transaction with a savepoint, so
 * that a foreign-key failure can become an in-use conflict that names the referencing runs.
 * getWeight ranks intervals from day up to year, and both sorts depend on it.
 */
package com.ralnoro.risk.modimp.services.timebucket;

import com.ralnoro.risk.common.rest.jdbc.JdbcUtils;
import com.ralnoro.risk.modimp.jdbc.BeanMapSqlParameterSource;
import com.ralnoro.risk.modimp.jdbc.DataSourceProvider;
import com.ralnoro.risk.modimp.jdbc.JdbcUtil;
import com.ralnoro.risk.modimp.services.MimConflictException;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.MimInternalErrorException;
import com.ralnoro.risk.modimp.services.MimNotFoundException;
import com.ralnoro.risk.modimp.services.SQLHelper;
import com.ralnoro.risk.modimp.services.WipProxyService;
import com.ralnoro.risk.modimp.services.runinstance.reps.Interval;
import com.ralnoro.risk.modimp.services.timebucket.rep.TimeBucketSchemeRep;
import com.ralnoro.risk.modimp.services.timebucket.rep.TimePointsRep;
import com.ralnoro.risk.modimp.services.workgroup.WorkGroupHelper;
import com.ralnoro.risk.modimp.services.workgroup.WorkGroupService;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.risk.modimp.util.RestUtils;
import com.ralnoro.risk.modimp.util.SecurityUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * Backend service implementation for time bucket schemes.
 */
@Component
public class TimeBucketSchemeServiceImpl implements TimeBucketSchemeService
{
  private static final Logger logger = LoggerFactory.getLogger(TimeBucketSchemeServiceImpl.class);
  private static final String NAME_FIELD = "name";

  @Autowired
  private WorkGroupService workGroupService;

  @Autowired
  private DataSourceProvider dataSourceProvider;

  @Autowired
  private PlatformTransactionManager transactionManager;

  @Autowired
  private TimeBucketSchemeValidator validator;

  @Autowired
  private WipProxyService wipProxyService;

  private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

  private JdbcTemplate jdbcTemplate;

  /**
   * Runs after Spring has injected the fields, so dataSourceProvider is set by then. Both
   * templates use the same data source, and every query method needs init to have run first.
   */
  @PostConstruct
  public void init()
  {
    jdbcTemplate = new JdbcTemplate(dataSourceProvider.getDataSource());
    namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSourceProvider.getDataSource());
  }

  @Override
  public List<TimeBucketSchemeRep> getTimeBucketSchemeReps()
  {
    String sql = "select tbs.*, ms.modeling_system_nm, ms.modeling_system_version";
    sql += " from time_bucket_scheme tbs";
    sql += " left join modeling_system ms on (tbs.modeling_system_sk=ms.modeling_system_sk)";
    // The SQL ends in a bare " where ", which the work-group constraint for alias tbs completes.
    // The constraint uses named parameters, and the working work group is bound below under
    // workGroupName.
    sql += " where ";
    TimeBucketSchemeRepMapper timeBucketSchemeRepMapper = new TimeBucketSchemeRepMapper();

    sql += WorkGroupHelper.getWorkGroupConstraint(sql, SQLHelper.SqlParameterType.NAMED, "tbs");
    String workingWorkGroup = workGroupService.getWorkingWorkGroup();
    MapSqlParameterSource sqlParameterSource = new MapSqlParameterSource();
    sqlParameterSource.addValue("workGroupName", workingWorkGroup);
    List<TimeBucketSchemeRep> timeBucketSchemeReps = namedParameterJdbcTemplate.query(sql, sqlParameterSource,
        timeBucketSchemeRepMapper);
    logger.trace(String.format("Got %d time bucket schemes", timeBucketSchemeReps.size()));
    // Sorting first means each scheme's max time point order is its position by largest time
    // point. For example, maxima (month,3), (day,30) and (month,1) sort to day 30, month 1, month
    // 3 and get orders 0, 1 and 2.
    sort(timeBucketSchemeReps);
    int i = 0;
    for (TimeBucketSchemeRep timeBucketSchemeRep : timeBucketSchemeReps)
    {
      timeBucketSchemeRep.setMaxTimePointOrder(i++);
      populateTimeBucketSchemeFields(timeBucketSchemeRep);
    }
    return timeBucketSchemeReps;
  }

  @Override
  public TimeBucketSchemeRep getTimeBucketSchemeRep(int timeBucketSchemeId)
  {
    logger.debug("getTimeBucketSchemeRep for timeBucketSchemeId=" + timeBucketSchemeId);

    // Id 0 means no scheme is assigned, so the method returns null without an ownership check or a
    // query.
    if (timeBucketSchemeId == 0)
    {
      return null; // Not assigned
    }
    workGroupService.checkWorkGroupOwnership(timeBucketSchemeId, "time_bucket_scheme", "time_bucket_scheme_sk");
    // The left join on time_points gives one row per time-points row of the scheme, and the
    // extractor folds these rows into scheme reps. The USING joins keep each join column only once
    // in the select *.
    String sql = "select * from time_bucket_scheme";
    sql += " left join time_points using(time_bucket_scheme_sk)";
    sql += " left join modeling_system ms using(modeling_system_sk)";
    sql += " where time_bucket_scheme_sk = ?";

    TimeBucketSchemeResultSetExtractor timeBucketSchemeResultSetExtractor = new TimeBucketSchemeResultSetExtractor();
    @SuppressWarnings("unchecked")
    List<TimeBucketSchemeRep> timeBucketSchemeList = jdbcTemplate.query(sql,
        new Object[]
        { timeBucketSchemeId }, timeBucketSchemeResultSetExtractor);

    // The list is empty when no scheme row has the id. Only the first extracted scheme is
    // returned.
    if (timeBucketSchemeList.size() < 1)
    {
      throw new MimNotFoundException(MimErrorType.BAD_ID,
          Messages.getString("TimeBucketSchemaServiceImpl.Error.TimeBucketSchemeNotFound.txt"),
          Arrays.asList(RestUtils.getErrorDetailsJson(timeBucketSchemeId, "id")));
    }
    TimeBucketSchemeRep timeBucketSchemeRep = timeBucketSchemeList.get(0);
    populateTimeBucketSchemeFields(timeBucketSchemeRep);

    return timeBucketSchemeRep;
  }

  @Override
  public TimeBucketSchemeRep getTimeBucketSchemeRepByName(String timeBucketSchemeName, Integer modelingSystemId)
  {
    logger.debug("getTimeBucketSchemeRep for timeBucketSchemeName" + timeBucketSchemeName);

    // A null or empty name returns null, as an unassigned id does.
    if (StringUtils.isEmpty(timeBucketSchemeName))
    {
      return null; // Not assigned
    }
    String sql = "select * from time_bucket_scheme";
    sql += " left join time_points using(time_bucket_scheme_sk)";
    sql += " left join modeling_system ms using(modeling_system_sk)";
    // The name is matched without regard to case. Without a modeling system id the match is on
    // name alone, and the first extracted scheme is returned.
    sql += " where lower(time_bucket_scheme_nm) = lower(?)";
    Object [] parms = null;
    if (modelingSystemId != null) 
    {
      sql += " and modeling_system_sk = ?";
      parms = new Object[] {timeBucketSchemeName, modelingSystemId};
    } else
      parms = new Object[] {timeBucketSchemeName};
    
    TimeBucketSchemeResultSetExtractor timeBucketSchemeResultSetExtractor = new TimeBucketSchemeResultSetExtractor();
    @SuppressWarnings("unchecked")
    List<TimeBucketSchemeRep> timeBucketSchemeList = jdbcTemplate.query(sql,
        parms, timeBucketSchemeResultSetExtractor);

    if (timeBucketSchemeList.size() < 1)
    {
      throw new MimNotFoundException(MimErrorType.BAD_ID,
          Messages.getString("TimeBucketSchemaServiceImpl.Error.TimeBucketSchemeNotFound.txt"),
          Arrays.asList(RestUtils.getErrorDetailsJson(Arrays.asList(timeBucketSchemeName), "name", null)));
    }
    TimeBucketSchemeRep timeBucketSchemeRep = timeBucketSchemeList.get(0);
    // Ownership can only be checked after the lookup, because the key comes from the row found by
    // name.
    workGroupService.checkWorkGroupOwnership(timeBucketSchemeRep.getSk(), "time_bucket_scheme", "time_bucket_scheme_sk");
    populateTimeBucketSchemeFields(timeBucketSchemeRep);

    return timeBucketSchemeRep;
  }

  /**
   * Runs in a read-committed transaction that rolls back on MimException. A MimException from the
   * shared path is rewrapped with the create-specific message, which is formatted around the inner
   * message.
   */
  @Override
  @Transactional(readOnly = false, propagation = Propagation.REQUIRED, isolation = Isolation.READ_COMMITTED, rollbackFor = MimException.class)
  public TimeBucketSchemeRep createTimeBucketScheme(TimeBucketSchemeRep timeBucketSchemeRep,
      List<MimException> validationResponse)
  {
    try
    {
      return createOrUpdateTimeBucketScheme(timeBucketSchemeRep, true, validationResponse, null);
    } catch (MimException e)
    {
      String message = MessageFormat.format(
          Messages.getString("TimeBucketSchemeServiceImpl.Error.TimeBucketSchemeCannotBeCreated.fmt"), e.getMessage());
      // Wrap in a new MimException with a more specific message
      throw new MimException(e, message);
    }
  }

  @Override
  @Transactional(readOnly = false, propagation = Propagation.REQUIRED, isolation = Isolation.READ_COMMITTED, rollbackFor = MimException.class)
  public TimeBucketSchemeRep updateTimeBucketScheme(TimeBucketSchemeRep timeBucketSchemeRep, String ifMatch)
  {
    try
    {
      // Check user has write access to the time bucket scheme
      int id = timeBucketSchemeRep.getSk();
      // Ownership and the modeling-system modification check both run before the shared path
      // writes anything. Update passes no validation response list, only the If-Match value.
      workGroupService.checkWorkGroupOwnership(id, "time_bucket_scheme", "time_bucket_scheme_sk");
      SecurityUtils.checkModificationAllowedWithMS(jdbcTemplate, id, "time_bucket_scheme", "time_bucket_scheme_sk",
          Messages.getString("TimeBucketSchemeServiceImpl.Error.NoPermissionToModifyTimeBucketScheme.txt"));
      return createOrUpdateTimeBucketScheme(timeBucketSchemeRep, false, null, ifMatch);
    } catch (MimException e)
    {
      String message = MessageFormat.format(
          Messages.getString("TimeBucketSchemeServiceImpl.Error.TimeBucketSchemeCannotBeUpdated.fmt"), e.getMessage());
      // Wrap in a new MimException with a more specific message
      throw new MimException(e, message);
    }
  }

  /**
   * Shared create/update path. On create it inserts the scheme and uses the generated key. On
   * update it overwrites the editable columns and deletes the old time points. Either way it
   * inserts the time points again, derives the summary columns and returns a fresh read of the
   * scheme.
   */
  private TimeBucketSchemeRep createOrUpdateTimeBucketScheme(TimeBucketSchemeRep timeBucketSchemeRep, boolean create,
      List<MimException> validationResponse, String ifMatch)
  {
    // Trim white space around name
    timeBucketSchemeRep.setName(timeBucketSchemeRep.getName().trim());

    // Validate
    if (create)
    {
      validator.validateNew(timeBucketSchemeRep, validationResponse);
    } else
    {
      validator.validate(timeBucketSchemeRep, validationResponse);
      // The precondition is checked only after validation, against the scheme as currently stored.
      validatePrecondition(timeBucketSchemeRep.getSk(), ifMatch);
    }

    // Set update fields and default author
    JdbcUtil.setUpdatedFields(timeBucketSchemeRep);
    JdbcUtil.setDefaultAuthorName(timeBucketSchemeRep, wipProxyService);

    try
    {
      Integer timeBucketSchemeSk;
      if (create)
      {
        // The same :modifiedBy value fills both updated_user_id and created_user_id on a new row.
        String sql = "insert into time_bucket_scheme (time_bucket_scheme_nm, work_group_nm, "
            + "time_bucket_scheme_desc, distribution_method_cd, distribution_rate, bucket_type_cd, updated_user_id, "
            + "created_user_id, updated_dttm, modeling_system_sk, developer_nm) values (:name, :workGroupName, :description, :defaultDistributionMethod,"
            + " :distributionRate, :bucketType, :modifiedBy, :modifiedBy, :updatedTime, :modelingSystemId, :developer)";

        // Get work group value from the current session and persist it now, it won't change later
        String workingWorkGroup = workGroupService.getWorkingWorkGroup();

        // Bean properties supply the named parameters. The work group is added on top because it
        // is not taken from the rep.
        BeanMapSqlParameterSource fileParameters = new BeanMapSqlParameterSource(timeBucketSchemeRep);
        fileParameters.addValue("workGroupName", workingWorkGroup);

        // The generated time_bucket_scheme_sk is read back and set on the rep, so the time-point
        // rows and the final read both use the new key.
        KeyHolder keyHolder = new GeneratedKeyHolder();
        namedParameterJdbcTemplate.update(sql, fileParameters, keyHolder,
            new String[]
            { "time_bucket_scheme_sk" });
        timeBucketSchemeSk = SQLHelper.getKeyIntValue(keyHolder, "time_bucket_scheme_sk");
        timeBucketSchemeRep.setSk(timeBucketSchemeSk);
      } else
      {
        timeBucketSchemeSk = timeBucketSchemeRep.getSk();
        // Work group, creator, modeling system and developer are not in this statement, so an
        // update leaves them unchanged.
        String sql = "update time_bucket_scheme set time_bucket_scheme_nm=:name, time_bucket_scheme_desc=:description, "
            + "distribution_method_cd=:defaultDistributionMethod,  distribution_rate=:distributionRate,"
            + " bucket_type_cd=:bucketType, updated_user_id=:modifiedBy, updated_dttm=:updatedTime where time_bucket_scheme_sk=:sk";

        BeanPropertySqlParameterSource sqlParameters = new BeanPropertySqlParameterSource(timeBucketSchemeRep);
        // These two properties are registered as VARCHAR so that they bind as character values.
        sqlParameters.registerSqlType("defaultDistributionMethod", java.sql.Types.VARCHAR);
        sqlParameters.registerSqlType("bucketType", java.sql.Types.VARCHAR);

        int rowsUpdated = namedParameterJdbcTemplate.update(sql, sqlParameters);
        // Zero rows means no scheme has this key, which is reported as not found with the id in
        // the details.
        if (rowsUpdated != 1)
        {
          throw new MimNotFoundException(MimErrorType.BAD_ID,
              Messages.getString("TimeBucketSchemeServiceImpl.Error.TimeBucketSchemeNotFound.txt"),
              Arrays.asList(RestUtils.getErrorDetailsJson(timeBucketSchemeSk, "id")));
        }
        MapSqlParameterSource skParamSource = new MapSqlParameterSource("sk", timeBucketSchemeSk);

        // The old time points are all deleted and then replaced by the ones inserted below. If the
        // new list is empty, none are inserted and the summary columns keep their previous values.
        String deleteSql = "delete from time_points where time_bucket_scheme_sk = :sk";
        namedParameterJdbcTemplate.update(deleteSql, skParamSource);
      }

      // Update time points values.
      List<TimePointsRep> timePointsReps = timeBucketSchemeRep.getTimePoints();
      String timePointSql = "insert into time_points (time_bucket_scheme_sk, unit_cd, range_expressions) values (:timeBucketSchemeId, :unit, :rangeExpressionStrings)";
      // With a null or empty list there is no time-point insert and no summary update.
      if (CollectionUtils.isNotEmpty(timePointsReps))
      {
        // Sorts the list from getTimePoints in place, by unit weight ascending, so day units come
        // before year units.
        Collections.sort(timePointsReps, new Comparator<TimePointsRep>()
        {
          @Override
          public int compare(TimePointsRep obj1, TimePointsRep obj2)
          {
            return getWeight(obj1.getUnit()) - getWeight(obj2.getUnit());
          }
        });
        List<SqlParameterSource> sqlParametersList = new ArrayList<>(timePointsReps.size());
        // The running maximum starts at day with value 0. For day points with max 30 followed by
        // month points with max 12: day has the same weight and 30 > 0, so the value becomes 30;
        // month has a higher weight, so the unit becomes month and the value is overwritten to 12.
        // A unit of weight 0 never wins.
        Interval maxTimePointUnit = Interval.day;
        int maxTimePointValue = 0;
        int totalNumberOfTimePoints = 0;
        for (TimePointsRep timePointsRep : timePointsReps)
        {
          List<String> rangeExpressions = timePointsRep.getRangeExpressions();
          List<TimePoint> timePointListOfRep = new ArrayList<TimePoint>();
          Interval unit = timePointsRep.getUnit();
          for (String rangeExpression : rangeExpressions)
          {
            TimePoint timePoint = new TimePoint();
            timePoint.setTimeBucketSchemeSk(timeBucketSchemeSk);
            timePoint.setUnit(unit);
            timePoint.setRangeExpression(rangeExpression);
            timePointListOfRep.add(timePoint);
          }
          // sortTimePoints returns a list, which replaces the unsorted one.
          timePointListOfRep = TimePoint.sortTimePoints(timePointListOfRep);
          String rangeExpressionStrings = new String();
          for (TimePoint timePoint : timePointListOfRep)
          {
            // The count adds up each time point's size across all units, not the number of range
            // expressions.
            totalNumberOfTimePoints += timePoint.size();
            // The ranges are joined in sorted order with RANGE_SEPARATOR, with no separator before
            // the first range.
            if (!rangeExpressionStrings.isEmpty())
              rangeExpressionStrings += TimePointsRep.RANGE_SEPARATOR;
            rangeExpressionStrings += timePoint.getRangeExpression();
            // .. calculate max time point..
            int maxCandidate = timePoint.getMax();
            if (getWeight(unit) > getWeight(maxTimePointUnit))
            {
              maxTimePointUnit = unit;
              maxTimePointValue = maxCandidate; // Overwrite.
            } else if (getWeight(unit) == getWeight(maxTimePointUnit) && (maxCandidate > maxTimePointValue))
            {
              maxTimePointValue = maxCandidate;
            }
          }
          // If it's invalid then throw exception.
          TimePoint.validateOverlappingTimePointsWithSameUnit(timePointListOfRep);
          // An overlap throws before the batch insert, so invalid input inserts no time-point
          // rows.
          timePointsRep.setRangeExpressionStrings(rangeExpressionStrings);
          // Each TimePointsRep becomes one row that holds all of its ranges as a single joined
          // string.
          MapSqlParameterSource sqlParameters = new BeanMapSqlParameterSource(timePointsRep);
          sqlParameters.addValue("timeBucketSchemeId", timeBucketSchemeRep.getSk());
          sqlParametersList.add(sqlParameters);
        }
        // Insert each time points record.
        namedParameterJdbcTemplate.batchUpdate(timePointSql,
            sqlParametersList.toArray(new SqlParameterSource[sqlParametersList.size()]));
        // These values are set on the rep first so that the update below can bind them as bean
        // properties.
        timeBucketSchemeRep.setMaxTimePointUnit(maxTimePointUnit);
        timeBucketSchemeRep.setMaxTimePointValue(maxTimePointValue);
        timeBucketSchemeRep.setTimePointCount(totalNumberOfTimePoints);
        // Update time point information in time bucket scheme table.
        String sql = "update time_bucket_scheme set time_point_cnt=:timePointCount, max_time_point_unit_cd=:maxTimePointUnitString, "
            + "max_time_point_val=:maxTimePointValue where time_bucket_scheme_sk=:sk";
        BeanPropertySqlParameterSource sqlParameters = new BeanPropertySqlParameterSource(timeBucketSchemeRep);
        namedParameterJdbcTemplate.update(sql, sqlParameters);
      }
      // The scheme is read again so the caller gets the stored state with display names filled in.
      // This read checks ownership again.
      return getTimeBucketSchemeRep(timeBucketSchemeSk);

    } catch (DataAccessException e)
    {
      logger.error("Database error:", e);
      // Only a duplicate key on the scheme-name unique index becomes a name conflict. Other
      // database errors are rethrown unchanged.
      if (e instanceof DuplicateKeyException && JdbcUtil.isExceptionAbout(e, "time_bucket_scheme_nm_ux"))
      {
        throw new MimConflictException(MimErrorType.DUPLICATE_NAME,
            Messages.getString("TimeBucketSchemeServiceImpl.Error.DuplicateTimeBucketSchemeNames.txt"),
            Arrays.asList(timeBucketSchemeRep.getName()));
      }
      throw e;
    } catch (MimException e)
    {
      logger.error("MimException: ", e);
      throw e;
    } catch (Exception e)
    {
      // Any other exception becomes an internal error that carries only its localized message.
      throw new MimInternalErrorException(e.getLocalizedMessage());
    }
  }

  private void validatePrecondition(int mgmId, String ifMatch)
  {
    // With no If-Match value the stored scheme is not read and no precondition is checked.
    if (ifMatch == null)
    {
      return; // Nothing to check
    }
    TimeBucketSchemeRep timeBucketScheme = getTimeBucketSchemeRep(mgmId);
    RestUtils.validatePreconditionMatches(timeBucketScheme, ifMatch);
  }

  @Override
  public void deleteTimeBucketSchemes(List<Integer> timeBucketSchemeIds, boolean force)
  {
    // Ownership and modification permission are checked for the whole list before the transaction
    // starts.
    workGroupService.checkWorkGroupOwnership(timeBucketSchemeIds, "time_bucket_scheme", "time_bucket_scheme_sk");

    SecurityUtils.checkModificationAllowedWithMS(jdbcTemplate, timeBucketSchemeIds, force, "time_bucket_scheme",
        "time_bucket_scheme_sk", "time_bucket_scheme_nm",
        Messages.getString("TimeBucketSchemeServiceImpl.Error.NoPermissionToDeleteTimeBucketSchemes.txt"),
        Messages.getString("TimeBucketSchemeServiceImpl.TimeBucketSchemes.title.txt"));

    // Working manually with transactions so we can use savepoint if delete fails.
    TransactionDefinition def = new DefaultTransactionDefinition();
    // The savepoint is taken right after the transaction begins, so rolling back to it undoes only
    // the failed delete.
    TransactionStatus status = transactionManager.getTransaction(def);
    Object createSavepoint = status.createSavepoint();
    // The placeholder expression is built for the list's size, and the keys bind in list order.
    Object[] sks = timeBucketSchemeIds.toArray(new Integer[0]);
    String inClause = JdbcUtils.getScalableInPlaceholdersExpr("time_bucket_scheme_sk", timeBucketSchemeIds.size());
    try
    {
      String deleteSql = "delete from time_bucket_scheme where " + inClause;
      int count = jdbcTemplate.update(deleteSql, sks);
      // Commit happens only after the delete succeeds. The count is the number of rows the delete
      // removed.
      transactionManager.commit(status);
      logger.debug(String.format("Deleted %d time bucket schemes with ids: %s", count, timeBucketSchemeIds));
    } catch (DataAccessException e)
    {
      logger.error("Database error:", e);

      try
      {
        // Only a violation of cash_flow_analysis_fk03 becomes an in-use error. The rollback to the
        // savepoint lets the same transaction run the lookup query after the failed delete.
        if (e instanceof DataIntegrityViolationException
            && JdbcUtil.isExceptionAbout(e, "cash_flow_analysis_fk03"))
        {
          status.rollbackToSavepoint(createSavepoint);

          // Looks up the run instances linked to these schemes through cash_flow_analysis, by
          // name, to put into the error details.
          Map<String, List<String>> usedMgmNames = SQLHelper.getReferencedObjects(jdbcTemplate, timeBucketSchemeIds,
              "time_bucket_scheme", "cash_flow_analysis", "time_bucket_scheme_sk", "time_bucket_scheme_nm",
              "run_instance", "run_instance_sk", "run_nm");
          String detailsJson = RestUtils.getErrorDetailsJson(usedMgmNames, "name",
              Messages.getString("TimeBucketSchemeServiceImpl.TimeBucketSchemes.title.txt"));
          throw new MimException(HttpStatus.CONFLICT, MimErrorType.OBJECT_IN_USE,
              Messages.getString("TimeBucketSchemeServiceImpl.Error.TimeBucketSchemeInUse.txt"),
              Messages.getString("TimeBucketSchemeServiceImpl.Error.TimeBucketSchemeCannotBeDeleted.remedy.txt"),
              Arrays.asList(detailsJson));
        }
        // Report the error to the default error message handler
        throw e;
      } finally
      {
        // Every failure path ends the transaction here, so the conflict or the original error is
        // thrown after the rollback.
        transactionManager.rollback(status);
      }
    }
  }

  /**
   * Fills in the transient display names of the scheme and its time points
   */
  private void populateTimeBucketSchemeFields(TimeBucketSchemeRep timeBucketSchemeRep)
  {
    // Runs on each read. Codes become message-bundle names and user ids become display names.
    timeBucketSchemeRep.setDefaultDistributionMethodName(
        Messages.getDbString(timeBucketSchemeRep.getDefaultDistributionMethod()));
    timeBucketSchemeRep.setBucketTypeName(Messages.getDbString(timeBucketSchemeRep.getBucketType()));
    timeBucketSchemeRep.setModifiedByName(wipProxyService.getUserDisplayName(timeBucketSchemeRep.getModifiedBy()));
    timeBucketSchemeRep.setCreatedByName(wipProxyService.getUserDisplayName(timeBucketSchemeRep.getCreatedBy()));

    // Set time point unit name
    List<TimePointsRep> timePoints = timeBucketSchemeRep.getTimePoints();
    for (TimePointsRep timePoint : timePoints)
    {
      timePoint.setUnitName(Messages.getDbString(timePoint.getUnit()));
    }
  }

  /**
   * Ranks intervals from day (1) up to year (9), and any other value gets 0. Both comparators
   * subtract these small weights, so the order is ascending by size of unit. A null interval
   * throws NullPointerException from the enum switch.
   */
  public static int getWeight(Interval interval)
  {
    int weight = 0;
    switch (interval) {
    case day: {
      weight = 1;
      break;
    }
    case weekday: {
      weight = 2;
      break;
    }

    case week: {
      weight = 3;
      break;
    }
    case tenday: {
      weight = 4;
      break;
    }

    case semimonth: {
      weight = 5;
      break;
    }

    case month: {
      weight = 6;
      break;
    }

    case quarter: {
      weight = 7;
      break;
    }

    case semiyear: {
      weight = 8;
      break;
    }

    case year: {
      weight = 9;
      break;
    }
    default:
      break;
    }
    return weight;
  }
  
  /**
   * Orders schemes by the weight of their largest time-point unit, then by its value. For example,
   * (week,2) comes before (month,1), and (month,1) comes before (month,6).
   */
  public static void sort(List<TimeBucketSchemeRep> timeBucketSchemeReps)
  {
    Collections.sort(timeBucketSchemeReps, new Comparator<TimeBucketSchemeRep>()
    {
      @Override
      public int compare(TimeBucketSchemeRep obj1, TimeBucketSchemeRep obj2)
      {
        int unitWeight1 = getWeight(obj1.getMaxTimePointUnit());
        int unitWeight2 = getWeight(obj2.getMaxTimePointUnit());
        if (unitWeight1 == unitWeight2)
        {
          return (obj1.getMaxTimePointValue() - obj2.getMaxTimePointValue());
        } else
        {
          return (unitWeight1 - unitWeight2);
        }
      }
    });
  }

}
