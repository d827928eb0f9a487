/*
 * Answers economic graph requests by wrapping the given data source in one JdbcTemplate at
 * construction, then building a fresh EconomicGraphDataHelper with the injected DirectoryService
 * and that template on each call and returning its result. The directory service is
 * field-injected, so these methods need Spring to have populated it first.
 */
package com.ralnoro.risk.modimp.services.datagraph;

import com.ralnoro.risk.common.wip.MvaJdbcDataSource;
import com.ralnoro.risk.modimp.services.datagraph.reps.EconomicGraphDataRep;
import com.ralnoro.risk.modimp.services.datagraph.reps.EconomicGraphDataRequestRep;
import com.ralnoro.risk.modimp.services.datagraph.reps.EconomicGraphDataScopeRep;
import com.ralnoro.risk.modimp.services.directory.DirectoryService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

public class DataGraphingServiceImpl implements DataGraphingService {

	@Autowired
	private DirectoryService directoryService;

	/**
	 * Built once in the constructor and shared by every helper this service creates.
	 */
	private JdbcTemplate sasJdbcTemplate;

	protected DataGraphingServiceImpl(MvaJdbcDataSource sasDataSource) {
		sasJdbcTemplate = new JdbcTemplate(sasDataSource);
	}

	@Override
	public EconomicGraphDataScopeRep getEconomicGraphDataScope(
			String econSubDirName) {
		// A new helper is made per call, so no helper state carries over between requests.
		EconomicGraphDataHelper graphDataHelper = new EconomicGraphDataHelper(
				directoryService, sasJdbcTemplate);
		return graphDataHelper.getGraphDataScope(econSubDirName);
	}

	@Override
	public EconomicGraphDataRep getEconomicGraphData(
			EconomicGraphDataRequestRep economicGraphDataRequestRep) {
		EconomicGraphDataHelper graphDataHelper = new EconomicGraphDataHelper(
				directoryService, sasJdbcTemplate);
		return graphDataHelper.getGraphData(economicGraphDataRequestRep);
	}
}
