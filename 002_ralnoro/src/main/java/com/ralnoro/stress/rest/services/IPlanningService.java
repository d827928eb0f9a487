/*
 * Declares planning operations: listing and creating dimensions and their members, creating
 * planning artifacts for a forecast, reading scopes and planning areas, writing back cube changes
 * and running MDX aggregation queries.
 */
package com.ralnoro.stress.rest.services;

import com.ralnoro.cps.representations.CPSPlanningArea;
import com.ralnoro.cps.representations.CPSScope;
import com.ralnoro.cps.representations.CPSWritebackSupport;
import com.ralnoro.solutions.odcs.representations.CPSCubeWriteback;
import com.ralnoro.solutions.odcs.representations.CPSCubeWritebackResponse;
import com.ralnoro.solutions.odcs.representations.CPSDimension;
import com.ralnoro.solutions.odcs.representations.CPSDimensionType;
import com.ralnoro.solutions.odcs.representations.CPSMember;
import com.ralnoro.solutions.odcs.representations.CPSQueryResult;
import com.ralnoro.stress.config.bean.Dimension;
import com.ralnoro.stress.rest.services.planning.PlanningCache;

import java.util.Collection;
import java.util.List;

public interface IPlanningService {
	/** Dimension Related **/
	public List<CPSDimensionType> listDimensionTypes();
	
	public List<CPSDimension> listDimensions();

	public CPSDimension getDimension(String dimensionName);

	public List<CPSMember> listDimensionMembers(String dimensionName, String hierarchyName);

	public CPSDimension createDimension(Dimension dimension);
	
	/**
	 * Takes and returns nothing, so its effect is a side effect only.
	 */
	public void forceLogin();

	public PlanningCache getPlanningCache();

	/**
	 * Takes the forecast id as an int, while getScope, getPlanningArea and createWritebackSupport
	 * take it as a String.
	 */
	public void createCPSArtifacts(int forecastId);

	public CPSScope getScope(String forecastId, String scopeName);

	public CPSPlanningArea getPlanningArea(String forecastId);

	public CPSWritebackSupport createWritebackSupport(String forecastId, String cubeName);

	/**
	 * One writeback request yields a collection of responses.
	 */
	public Collection<CPSCubeWritebackResponse> writeback(CPSCubeWriteback update);
	
	public CPSQueryResult aggregationsMDXQuery(String currentMdxQuery);

}
