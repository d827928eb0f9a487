package com.ralnoro.risk.modimp.services;

/**
 *
 * 	Provides the grid configuration.
 *
 */
public interface GridConfigurationService {

	/**
	 * Value of the nodes setting that asks for every node rather than a count.
	 */
	public static final String ALL_NODES = "ALL";
	/**
	 * Node count used when running on a single machine.
	 */
	public final static int SMP_NODES = 1;
	public static final String GRID_MODE_DISTRIBUTED = "DISTRIBUTED";
	/**
	 * return the grid configuration for # of nodes (int as string, or ALL_NODES)
	 */
	public String getGridNNodes();
	/**
	 * return the # of grid threads per node
	 */
	public Integer getGridNThreads();

	/**
	 * get the GRID_MODE;
	 */
	public String getGridMode();
}
