package com.ralnoro.risk.modimp.services.datagraph;

import com.ralnoro.risk.modimp.services.datagraph.reps.EconomicGraphDataRep;
import com.ralnoro.risk.modimp.services.datagraph.reps.EconomicGraphDataRequestRep;
import com.ralnoro.risk.modimp.services.datagraph.reps.EconomicGraphDataScopeRep;

/**
 *         This service will create the JDBCtemplate for a call to the sas
 *         server and then call some helper functions within the service.
 */
public interface DataGraphingService {

	/**
	 * This function will get the graph data scope for an economic sub
	 * directory.
	 * 
	 * @param econSubDirName
	 *            - econ sub directory name
	 * @return EconomicGraphDataScopeRep the scope needed to plot the graph
	 */
	public EconomicGraphDataScopeRep getEconomicGraphDataScope(
			String econSubDirName);

	/**
	 * This function will get graph data within a selected economic sub
	 * directory.
	 * 
	 * 
	 * @param economicGraphDataRequestRep
	 *            - object describing the requested graph data
	 * @return EconomicGraphDataRep - Data needed for graph
	 */
	public EconomicGraphDataRep getEconomicGraphData(
			EconomicGraphDataRequestRep economicGraphDataRequestRep);

}
