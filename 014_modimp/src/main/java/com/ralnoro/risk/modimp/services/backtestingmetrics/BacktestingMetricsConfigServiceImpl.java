/*
 * Stores and reads backtesting metrics configurations through JDBC. The data lives in three
 * places: a row in the config table, links from a modeling system to metrics programs in
 * run_x_metric_program, and output variable names in run_x_metric_output_var. Creation inserts the
 * config row, creates each metrics program through the program service, batch-inserts the links
 * and variable names, then re-reads the stored configuration. The two getters query the config row
 * first, keyed by modeling system or by run instance. They look up variables and programs only
 * when exactly one config row matched. Deletion hands the configured programs' ids to the program
 * service.
 */
package com.ralnoro.risk.modimp.services.backtestingmetrics;

import com.ralnoro.risk.modimp.jdbc.DataSourceProvider;
import com.ralnoro.risk.modimp.services.backtestingmetrics.reps.BacktestingMetricsConfigRep;
import com.ralnoro.risk.modimp.services.program.MipProgramRepMapper;
import com.ralnoro.risk.modimp.services.program.MipProgramService;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

public class BacktestingMetricsConfigServiceImpl implements BacktestingMetricsConfigService {

    private static final Log logger = LogFactory.getLog(BacktestingMetricsConfigServiceImpl.class);

    /**
     * Built once in the constructor from the provider's data source; every query and insert in
     * this class goes through it.
     */
    private final JdbcTemplate jdbcTemplate;

    /**
     * Injected by field; creates the metrics programs during configuration creation and deletes
     * them in deleteBacktestingMetricsConfig.
     */
    @Autowired
    private MipProgramService mipProgramService;

    @Autowired
    protected BacktestingMetricsConfigServiceImpl(DataSourceProvider dataSourceProvider) {
        this.jdbcTemplate = new JdbcTemplate(dataSourceProvider.getDataSource());
    }

    @Override
    public BacktestingMetricsConfigRep createBacktestingMetricsConfiguration(BacktestingMetricsConfigRep backtestingMetricsConfigRep) {
        // A null input inserts nothing and yields null.
        if (backtestingMetricsConfigRep == null)
            return null;

        // Bound as the first parameter of all three inserts, so the config row, the program links
        // and the variable rows share one modeling system key.
        Integer modelingSystemId = backtestingMetricsConfigRep.getModelingSystemId();

        // Add configuration row
        String sql = "insert into " + BacktestingMetricsConfigRepMapper.TABLE_NAME + " (" +
            "modeling_system_sk, " +
            BacktestingMetricsConfigRepMapper.BACKTEST_RESULTS_TO_MRM_FIELD + ") values (?, ?)";
        Object[] args = { modelingSystemId, backtestingMetricsConfigRep.isSendToMrmFlag() };
        jdbcTemplate.update(sql, args);

        // Add metrics program entries
        List<MipProgramRep> backtestingMetrics = backtestingMetricsConfigRep.getMetrics();
        // With no metrics programs the method returns null here, after the config row has been
        // inserted and before any output variables are written.
        if (CollectionUtils.isEmpty(backtestingMetrics))
            return null;
        List<Object[]> sources = new ArrayList<Object[]>();
        // Sequence numbers start at 1 and follow list order: three programs get 1, 2 and 3.
        int sequence = 0;
        for (MipProgramRep metricProgram : backtestingMetrics) {
            sequence++;
            // Each program object from the input rep is changed in place: its sk is reset to 0,
            // and its sequence and modeling system are overwritten before the program service
            // creates it.
            metricProgram.setSk(0);
            metricProgram.setSequence(sequence);
            metricProgram.setModelingSystem(backtestingMetricsConfigRep.getModelingSystem());
            MipProgramRep createdProgramRep = mipProgramService.createProgramRep(metricProgram);
            // The link row uses the sk of the program returned by the service, not that of the
            // object passed in.
            sources.add(new Object[] { modelingSystemId, Integer.valueOf(createdProgramRep.getSk()) });
        }
        sql = "insert into run_x_metric_program (modeling_system_sk, mip_program_sk) values (?, ?)";
        // All links are written in one batch, after every program has been created.
        jdbcTemplate.batchUpdate(sql, sources);

        // Add output variables
        sources = new ArrayList<Object[]>();
        List<String> outputVariables = backtestingMetricsConfigRep.getOutputVariables();
        // The loop reads the list directly, so output variables must be non-null at this point. An
        // empty list sends an empty batch.
        for (String outVarName : outputVariables)
            sources.add(new Object[] { modelingSystemId, outVarName });
        sql = "insert into run_x_metric_output_var (modeling_system_sk, variable_nm) values (?, ?)";
        jdbcTemplate.batchUpdate(sql, sources);

        // Fetch the entry
        return getBacktestingMetricsConfigurationForModelingSystem(backtestingMetricsConfigRep.getModelingSystemId(), true);
    }

    @Override
    public BacktestingMetricsConfigRep getBacktestingMetricsConfigurationForModelingSystem(int modelSK, boolean fetchFullRep) {
        BacktestingMetricsConfigRep backtestingMetricsConfigRep = null;

        // Get the configuration row
        String sql1 = "select * from " + BacktestingMetricsConfigRepMapper.TABLE_NAME
                + " where modeling_system_sk = ?";

        List<BacktestingMetricsConfigRep> backtestConfigReps = jdbcTemplate.query(sql1, new Object[] { modelSK }, new BacktestingMetricsConfigRepMapper());
        // Zero matching rows and several matching rows both leave the result null, so callers get
        // null rather than an exception.
        if (backtestConfigReps.size() == 1)
            backtestingMetricsConfigRep = backtestConfigReps.get(0);

        if (backtestingMetricsConfigRep != null) {
            // Get output variables associated with the configuration
            String sql2 = "select variable_nm from run_x_metric_output_var where modeling_system_sk = ?";
            List<String> outVarNamesForBacktestingMetrics = jdbcTemplate.queryForList(sql2, new Object[] { modelSK }, String.class);
            // An empty result leaves outputVariables as the mapper left it.
            if (outVarNamesForBacktestingMetrics.size() > 0)
                backtestingMetricsConfigRep.setOutputVariables(outVarNamesForBacktestingMetrics);
            
            // Get metrics programs associated with the configuration
            String sql3 = "select mp.*, ms.modeling_system_nm, ms.modeling_system_version from mip_program mp ";
            sql3 += " left join modeling_system ms on (mp.modeling_system_sk = ms.modeling_system_sk)";
            // Selects programs that belong to this modeling system and appear in any link row. The
            // left join adds the modeling system's name and version columns alongside the program
            // columns.
            sql3 += " where (mip_program_sk in (select mip_program_sk from run_x_metric_program)";
            sql3 += " and mp.modeling_system_sk = ?)";
            // fetchFullRep picks FULL or FLAT mapper depth; the create path passes true.
            MipProgramRepMapper mipProgramMapper = fetchFullRep ? new MipProgramRepMapper(MipProgramRepMapper.Depth.FULL) : new MipProgramRepMapper(MipProgramRepMapper.Depth.FLAT);
            mipProgramMapper.setIncludeSequence(false);
            mipProgramMapper.setInitializeModelingSystemField(true);
            List<MipProgramRep> backtestingMetricsPrograms = jdbcTemplate.query(sql3, new Object[] { modelSK }, mipProgramMapper);
            if (backtestingMetricsPrograms.size() > 0)
                backtestingMetricsConfigRep.setMetrics(backtestingMetricsPrograms);
        }

        return backtestingMetricsConfigRep;
    }

    @Override
   public BacktestingMetricsConfigRep getBacktestingMetricsConfigForRun(int runInstKey) {
        BacktestingMetricsConfigRep backtestingMetricsConfigRep = null;

        // Get the configuration row
        String sql1 = "select * from " + BacktestingMetricsConfigRepMapper.TABLE_NAME
                + " where " + BacktestingMetricsConfigRepMapper.RUN_INST_KEY_FIELD + " = ?";

        // As in the modeling-system lookup, the result stays null unless exactly one config row
        // matches the run instance key.
        List<BacktestingMetricsConfigRep> backtestConfigReps = jdbcTemplate.query(sql1, new Object[] { runInstKey }, new BacktestingMetricsConfigRepMapper());
        if (backtestConfigReps.size() == 1)
            backtestingMetricsConfigRep = backtestConfigReps.get(0);

        if (backtestingMetricsConfigRep != null) {
            // Get output variables associated with the configuration
            String sql2 = "select variable_nm from run_x_metric_output_var where run_instance_sk = ?";
            List<String> outVarNamesForBacktestingMetrics = jdbcTemplate.queryForList(sql2, new Object[] { runInstKey }, String.class);
            if (outVarNamesForBacktestingMetrics.size() > 0)
                backtestingMetricsConfigRep.setOutputVariables(outVarNamesForBacktestingMetrics);
            
            // Get metrics programs associated with the configuration
            String sql3 = "select * from  mip_program where mip_program_sk in (select mip_program_sk from run_x_metric_program where run_instance_sk = ?)";
            // This path always maps at FLAT depth, without sequence and without the modeling
            // system field; its query selects only mip_program columns.
            MipProgramRepMapper mipProgramMapper = new MipProgramRepMapper(MipProgramRepMapper.Depth.FLAT);
            mipProgramMapper.setIncludeSequence(false);
            mipProgramMapper.setInitializeModelingSystemField(false);
            List<MipProgramRep> backtestingMetricsPrograms = jdbcTemplate.query(sql3, new Object[] { runInstKey }, mipProgramMapper);
            if (backtestingMetricsPrograms.size() > 0)
                backtestingMetricsConfigRep.setMetrics(backtestingMetricsPrograms);
        }

        return backtestingMetricsConfigRep;
    }

    @Override
    public void deleteBacktestingMetricsConfig(BacktestingMetricsConfigRep backtestingMetricsConfigRep) {
        // The rep is dereferenced without a check, so it must be non-null. Only the listed
        // programs are deleted here, by their ids with the flag true; nothing happens when the
        // metrics list is null or empty.
        List<MipProgramRep> metricsPrograms = backtestingMetricsConfigRep.getMetrics();
        if (CollectionUtils.isNotEmpty(metricsPrograms))
            mipProgramService.deleteProgramRep(com.ralnoro.risk.modimp.common.CollectionUtils.getIds(metricsPrograms), true);
    }
}
