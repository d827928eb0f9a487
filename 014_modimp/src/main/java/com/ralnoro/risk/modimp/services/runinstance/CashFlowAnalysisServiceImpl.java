/*
 * Stores and loads the cash flow analysis settings of a modeling system over JDBC. Creation first
 * saves the time bucket scheme through TimeBucketSchemeService, inserts the analysis row with the
 * new scheme key, batch-inserts any leg names, and then reads the result back. Reading joins the
 * analysis to its legs, groups the rows with CashFlowAnalysisResultSetExtractor and attaches the
 * scheme. Both templates are built in init, so no query works until the data source provider has
 * been injected and init has run.
 */
package com.ralnoro.risk.modimp.services.runinstance;

import com.ralnoro.risk.modimp.jdbc.BeanMapSqlParameterSource;
import com.ralnoro.risk.modimp.jdbc.DataSourceProvider;
import com.ralnoro.risk.modimp.services.model.reps.CashFlowLegRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.CashFlowAnalysisRep;
import com.ralnoro.risk.modimp.services.timebucket.TimeBucketSchemeService;
import com.ralnoro.risk.modimp.services.timebucket.rep.TimeBucketSchemeRep;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;

public class CashFlowAnalysisServiceImpl implements CashFlowAnalysisService {
  
  private NamedParameterJdbcTemplate namedParameterJdbcTemplate;
  private JdbcTemplate jdbcTemplate;

  @Autowired
  private DataSourceProvider dataSourceProvider;
  @Autowired
  private TimeBucketSchemeService timeBucketSchemeService;

  @PostConstruct
  public void init() {
    this.jdbcTemplate = new JdbcTemplate(dataSourceProvider.getDataSource());
    this.namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSourceProvider.getDataSource());
  }

  /**
   * Creates a new cash analysis instance 
   */
  @Override
  public CashFlowAnalysisRep createCashFlowAnalysis(CashFlowAnalysisRep cashFlowAnalysis) {

    // Nothing is written when the input or its scheme is missing; the caller gets null.
    if (cashFlowAnalysis == null || cashFlowAnalysis.getTimeBucketScheme() == null) {
      return null;
    }

    // The scheme is persisted first because its generated key is bound into the analysis insert.
    TimeBucketSchemeRep timeBucketScheme = timeBucketSchemeService.createTimeBucketScheme(cashFlowAnalysis.getTimeBucketScheme(), new ArrayList<>());

    String sql = "insert into " + CashFlowAnalysisRepMapper.TABLE_NAME + " (modeling_system_sk, time_bucket_scheme_sk, duration_cd, all_cashflowlegs_flg)";
    sql += " values (:msId, :timeBucketSchemeId, :duration, :includeAllCashFlowLegs)";

    // :duration and :includeAllCashFlowLegs are not added explicitly, so they must be resolvable
    // from the cashFlowAnalysis given to this source.
    BeanMapSqlParameterSource beanMapSqlParameterSource = new BeanMapSqlParameterSource(cashFlowAnalysis);
    beanMapSqlParameterSource.addValue("msId", cashFlowAnalysis.getModelingSystemId());
    beanMapSqlParameterSource.addValue("timeBucketSchemeId", timeBucketScheme.getSk());

    this.namedParameterJdbcTemplate.update(sql, beanMapSqlParameterSource);

    if (CollectionUtils.isNotEmpty(cashFlowAnalysis.getCashFlowLegs())) {

      List<SqlParameterSource> sources = new ArrayList<SqlParameterSource>();
      // Each leg's :name comes from its own bean, and :msId is added to every source so all rows
      // point at the same modeling system.
      for (CashFlowLegRep item : cashFlowAnalysis.getCashFlowLegs()) {
        BeanMapSqlParameterSource beanMapSqlParameterSource2 = new BeanMapSqlParameterSource(item);
        beanMapSqlParameterSource2.addValue("msId", cashFlowAnalysis.getModelingSystemId());
        sources.add(beanMapSqlParameterSource2);
      }

      String sql2 = "insert into cash_flow_analysis_x_leg (modeling_system_sk, cash_flow_leg_nm)";
      sql2 += " values (:msId, :name)";

      this.namedParameterJdbcTemplate.batchUpdate(sql2, sources.toArray(new SqlParameterSource[0]));

    }

    // The saved state is re-read only when an id is present; otherwise null is returned.
    Integer modelingSystemSk = cashFlowAnalysis.getModelingSystemId();
    if (modelingSystemSk != null) {
      return getCashFlowAnalysisForModelingSystem(modelingSystemSk);
    }

    return null;
  }

  @Override
  public CashFlowAnalysisRep getCashFlowAnalysisForModelingSystem(int modelingSystemSk) {

    String sql = "select * from cash_flow_analysis "
        + "left join cash_flow_analysis_x_leg using(modeling_system_sk) "
        + "where modeling_system_sk = ?";

    // Returns the analysis only when grouping yields exactly one; none or several give null.
    List<CashFlowAnalysisRep> cashFlowAnalyses = jdbcTemplate.query(sql, new Object[] { modelingSystemSk }, new CashFlowAnalysisResultSetExtractor());
    if (cashFlowAnalyses.size() == 1) {
      CashFlowAnalysisRep cashFlowAnalysisRep = cashFlowAnalyses.get(0);
      // Query the time bucket scheme
      TimeBucketSchemeRep timeBucketScheme = timeBucketSchemeService.getTimeBucketSchemeRep(cashFlowAnalysisRep.getTimeBucketSchemeSk());
      cashFlowAnalysisRep.setTimeBucketScheme(timeBucketScheme);
      return cashFlowAnalysisRep;
    }

    return null;
    
  }

  @Override
  public void deleteCashFlowAnalysisForModelingSystem(int modelingSystemSk) {
    String deleteSql = "delete from cash_flow_analysis where modeling_system_sk = ?";
    jdbcTemplate.update(deleteSql, modelingSystemSk);
  }


}
