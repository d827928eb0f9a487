/*
 * Holds the metadata of one cube as a bean: a version, a details object, typed lists of info
 * entries, risk factors, arrays, groups, drivers, instrument variables and filters, plus links.
 * JSON input is built by MetadataReader, which creates an instance with the no-argument
 * constructor and calls setters only for the sections the document contains.
 */
package com.ralnoro.analytics.riskhp.api;

import com.ralnoro.commons.rest.links.Link;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.annotate.JsonDeserialize;

/**
 * Routes Jackson deserialization through MetadataReader, so the field names that reader looks up,
 * not these property names, decide what input is accepted.
 */
@JsonDeserialize(using=MetadataReader.class)
public class CubeMetadata
{
  /**
   * Starts at 1, but MetadataReader always calls setVersion and passes 0 when the input has no
   * "version" field, so a parsed instance never keeps this default.
   */
  private int version = 1;
  
  private CubeDetails cubeDetails;
  
  public int getVersion()
  {
    return version;
  }

  public void setVersion(int version)
  {
    this.version = version;
  }

  public CubeDetails getCubeDetails()
  {
    return cubeDetails;
  }

  public void setCubeDetails(CubeDetails cubeDetails)
  {
    this.cubeDetails = cubeDetails;
  }

  private List<CubeInfo> cubeInfos;

  public List<CubeInfo> getCubeInfos()
  {
    return cubeInfos;
  }

  public void setCubeInfos(List<CubeInfo> cubeInfos)
  {
    this.cubeInfos = cubeInfos;
  }

  private List<RiskFactor> riskFactors;
  
  public List<RiskFactor> getRiskFactors()
  {
    return riskFactors;
  }

  public void setRiskFactors(List<RiskFactor> riskFactors)
  {
    this.riskFactors = riskFactors;
  }

  private List<RiskFactorArray> riskFactorArrays;

  public List<RiskFactorArray> getRiskFactorArrays()
  {
    return riskFactorArrays;
  }

  public void setRiskFactorArrays(List<RiskFactorArray> riskFactorArrays)
  {
    this.riskFactorArrays = riskFactorArrays;
  }

  private List<RiskFactorGroup> riskFactorGroups;

  public List<RiskFactorGroup> getRiskFactorGroups()
  {
    return riskFactorGroups;
  }

  public void setRiskFactorGroups(List<RiskFactorGroup> riskFactorGroups)
  {
    this.riskFactorGroups = riskFactorGroups;
  }

  private List<RiskFactorDriver> riskFactorDrivers;

  public List<RiskFactorDriver> getRiskFactorDrivers()
  {
    return riskFactorDrivers;
  }

  public void setRiskFactorDrivers(List<RiskFactorDriver> riskFactorDrivers)
  {
    this.riskFactorDrivers = riskFactorDrivers;
  }

  private List<Map<String,String>> filters;
  
  public List<Map<String,String>> getFilters()
  {
    return filters;
  }

  public void setFilters(List<Map<String,String>> filters)
  {
    this.filters = filters;
  }

  private List<TypedVariable> instrumentVariables;
  
  public List<TypedVariable> getInstrumentVariables()
  {
    return instrumentVariables;
  }

  public void setInstrumentVariables(List<TypedVariable> instrumentVariables)
  {
    this.instrumentVariables = instrumentVariables;
  }

  private List<Link> links = new ArrayList<Link>();
  
  public List<Link> getLinks()
  {
    return links;
  }
  
  /**
   * Copies into the existing list instead of replacing it, so a list obtained earlier from
   * getLinks sees the new contents; a null argument makes addAll throw NullPointerException.
   */
  public void setLinks(List<Link> links)
  {
    this.links.clear();
    this.links.addAll(links);
  }
  
  /**
   * Gives each typed section an empty list so callers can iterate without null checks when the
   * section is absent; links is created at its declaration, while filters is left null until
   * setFilters runs.
   */
  public CubeMetadata()
  {
    cubeInfos = new ArrayList<CubeInfo>(0);
    riskFactors = new ArrayList<RiskFactor>(0);
    riskFactorArrays = new ArrayList<RiskFactorArray>(0);
    riskFactorGroups = new ArrayList<RiskFactorGroup>(0);
    riskFactorDrivers = new ArrayList<RiskFactorDriver>(0);
    instrumentVariables = new ArrayList<TypedVariable>(0);
  }

}
