/*
 * Holds a metadata document: a version number, six typed lists (cube infos, risk factors, arrays,
 * groups, drivers and instrument variables) and a list of links. Every list starts empty, so
 * getters return non-null lists unless a setter was given null. The six typed setters replace the
 * stored reference, while setLinks copies entries into its own list.
 */
package com.ralnoro.analytics.riskhp.api;

import com.ralnoro.commons.rest.links.Link;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.annotate.JsonDeserialize;

/**
 * Jackson hands deserialization of this type to MetadataReader instead of its default bean
 * binding.
 */
@JsonDeserialize(using = MetadataReader.class)
public class Metadata
{
	public Metadata() 
	{
		cubeInfos = new ArrayList<CubeInfo>(0);
		riskFactors = new ArrayList<RiskFactor>(0);
		riskFactorArrays = new ArrayList<RiskFactorArray>(0);
		riskFactorGroups = new ArrayList<RiskFactorGroup>(0);
		riskFactorDrivers = new ArrayList<RiskFactorDriver>(0);
		instrumentVariables = new ArrayList<TypedVariable>(0);
	}
	
	/**
	 * Stays 1 unless setVersion is called.
	 */
	private int version = 1;
	private List<CubeInfo> cubeInfos;
	private List<RiskFactor> riskFactors;
	private List<RiskFactorArray> riskFactorArrays;
	private List<RiskFactorGroup> riskFactorGroups;
	private List<RiskFactorDriver> riskFactorDrivers;
	private List<TypedVariable> instrumentVariables;
	
	public int getVersion()
	{
		return version;
	}
	
	public void setVersion(int version)
	{
		this.version = version;
	}

	public List<CubeInfo> getCubeInfos()
	{
		return cubeInfos;
	}

	/**
	 * Stores the caller's list itself, so later changes the caller makes show up here; the other
	 * typed setters work the same way.
	 */
	public void setCubeInfos(List<CubeInfo> cubeInfos)
	{
		this.cubeInfos = cubeInfos;
	}

	public List<RiskFactor> getRiskFactors()
	{
		return riskFactors;
	}

	public void setRiskFactors(List<RiskFactor> riskFactors)
	{
		this.riskFactors = riskFactors;
	}

	public List<RiskFactorArray> getRiskFactorArrays()
	{
		return riskFactorArrays;
	}

	public void setRiskFactorArrays(List<RiskFactorArray> riskFactorArrays)
	{
		this.riskFactorArrays = riskFactorArrays;
	}

	public List<RiskFactorGroup> getRiskFactorGroups()
	{
		return riskFactorGroups;
	}

	public void setRiskFactorGroups(List<RiskFactorGroup> riskFactorGroups)
	{
		this.riskFactorGroups = riskFactorGroups;
	}
	
	public List<RiskFactorDriver> getRiskFactorDrivers()
	{
		return riskFactorDrivers;
	}

	public void setRiskFactorDrivers(List<RiskFactorDriver> riskFactorDrivers)
	{
		this.riskFactorDrivers = riskFactorDrivers;
	}

	public List<TypedVariable> getInstrumentVariables()
	{
		return instrumentVariables;
	}

	public void setInstrumentVariables(List<TypedVariable> instrumentVariables)
	{
		this.instrumentVariables = instrumentVariables;
	}
	
	// links
	private List<Link> links = new ArrayList<Link>();

	public List<Link> getLinks() {
		return links;
	}
	
	public void setLinks(List<Link> links) {
		// Clearing and refilling keeps the same list object, so a list returned earlier by
		// getLinks reflects the new links. A null argument makes addAll throw after clear has
		// already emptied the list.
		this.links.clear();
		this.links.addAll(links);
	}
}
