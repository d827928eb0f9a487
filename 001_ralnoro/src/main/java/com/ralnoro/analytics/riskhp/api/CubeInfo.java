package com.ralnoro.analytics.riskhp.api;

import java.io.Serializable;

import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Represents cube information.
 */
@JsonSerialize(using=CubeInfoWriter.class)
@JsonDeserialize(using=CubeInfoReader.class)
public class CubeInfo implements Serializable
{
  /**
   * Changing this value makes Java-serialized CubeInfo objects written before the change
   * unreadable by this class.
   */
  private static final long serialVersionUID = -7950120993296744721L;

  // constants to represent supported join type values:
  public static final int JOINTYPE_NONE = 0;
  /**
   * CubeInfoReader and CubeInfoWriter map these numbers to the JSON tokens "aggregate" and
   * "sideBySide"; zero and any other number are written as "none".
   */
  public static final int JOINTYPE_AGGREGATE = 1;
  public static final int JOINTYPE_SIDEBYSIDE = 2;

  // constants to represent supported cube type values:
  public static final int CUBETYPE_UNKNOWN = 0;
  /**
   * The JSON tokens are "priceByState", "portfolio" and "priceByPosition"; zero or any other
   * number is written as "unknown" and read back as CUBETYPE_UNKNOWN.
   */
  public static final int CUBETYPE_PRICE_BYSTATE = 1;
  public static final int CUBETYPE_PORTFOLIO = 2;
  public static final int CUBETYPE_PRICE_BYPOS = 3;

  // constants to represent analysis type values:
  public static final int ANALYSISTYPE_AGGREGATION = -1;  // special "aggregation" type
  /**
   * The writer emits no "analysisType" field for this value or for any number outside the listed
   * constants, and the reader gives it for a missing or unknown token.
   */
  public static final int ANALYSISTYPE_NONE = 0;
  public static final int ANALYSISTYPE_COVARIANCE = 6;
  public static final int ANALYSISTYPE_MONTECARLO = 7;
  public static final int ANALYSISTYPE_HISTORICAL = 8;
  public static final int ANALYSISTYPE_SCENARIO = 9;
  public static final int ANALYSISTYPE_DELTANORMAL = 10;

  private String name;
  private String label;
  private boolean stressSupported;
  private boolean detailsSupported;
  private boolean instrumentsSupported;
  private boolean quadraticPositions;
  private boolean loadValues;
  private int cubeType;
  private int joinType;
  private int analysisType;
  /**
   * This field is absent from the constructors, from toString and from the JSON writer; the reader
   * takes "type", else the "analysisType" token.
   */
  private String type;
  /**
   * The four sas dates are held as doubles so that NaN can stand for "no date"; the writer's
   * staleness check depends on NaN surviving here.
   */
  private double sasServerDate;
  private double sasCreationDate;
  private double sasExpirationDate;
  private double sasAlertDate;
  private double runDate;
  private int numSubCubes;
  private int numSamples;
  private int positions;
  private String currency;
  /**
   * Nothing in this class defaults this field, so it stays null unless set; only CubeInfoReader
   * supplies "S" when the JSON lacks it.
   */
  private String alignment;
  private int filterPageSize;

  
  /**
   * Default constructor.
   */
  public CubeInfo()
  {
  }

  /**
   * Convenience constructor for most important cube attributes.
   * 
   * @param name
   * @param label
   * @param analysisType
   * @param sasServerDate
   * @param sasCreationDate
   * @param sasExpirationDate
   * @param sasAlertDate
   * @param runDate
   * @param numSamples
   * @param positions
   * @param currency
   * @param alignment
   */
  public CubeInfo(String name, String label, int analysisType, double sasServerDate,
      double sasCreationDate, double sasExpirationDate, double sasAlertDate,
      double runDate, int numSamples, int positions, String currency, String alignment) {
    // This constructor passes 0 for every flag and type it does not take, so the new object has
    // all flags false, cube type unknown, join type none and a filter page size of 0.
    this(name, label, 
        0, // stress supported
        0, // details supported
        0, // instruments supported
        0, // quadratic positions
        0, // loadValues
        0, // cubeType
        0, // joinType
        analysisType, 
        sasServerDate, sasCreationDate, sasExpirationDate, sasAlertDate, runDate,
        0, // numSubCubes
        numSamples, positions, currency, alignment, 
        0); // filterPageSize
  }

  /**
   * Flexible constructor for specifying all cube attributes.
   * 
   * @param name
   * @param label
   * @param stressSupported true (1) or false (0)
   * @param detailsSupported true (1) or false (0)
   * @param instrumentsSupported true (1) or false (0)
   * @param quadraticPositions true (1) or false (0)
   * @param loadValues true (1) or false (0)
   * @param cubeType
   * @param joinType
   * @param analysisType
   * @param sasServerDate
   * @param sasCreationDate
   * @param sasExpirationDate
   * @param sasAlertDate
   * @param runDate
   * @param numSubCubes
   * @param numSamples
   * @param positions
   * @param currency
   * @param alignment
   * @param filterPageSize
   */
  public CubeInfo(String name, String label, int stressSupported, int detailsSupported, int instrumentsSupported, int quadraticPositions, int loadValues, int cubeType, int joinType, int analysisType, double sasServerDate, double sasCreationDate, double sasExpirationDate, double sasAlertDate, double runDate, int numSubCubes, int numSamples, int positions, String currency, String alignment, int filterPageSize) {
    this.name = name;
    this.label = label;
    // Only exactly 1 means true; 0, 2, -1 or any other number gives false, so callers must not
    // pass other nonzero values expecting true.
    this.stressSupported = stressSupported == 1;
    this.detailsSupported = detailsSupported == 1;
    this.instrumentsSupported = instrumentsSupported == 1;
    this.quadraticPositions = quadraticPositions == 1;
    this.loadValues = loadValues == 1;
    this.cubeType = cubeType;
    this.joinType = joinType;
    this.analysisType = analysisType;
    this.sasServerDate = sasServerDate;
    this.sasCreationDate = sasCreationDate;
    this.sasExpirationDate = sasExpirationDate;
    this.sasAlertDate = sasAlertDate;
    this.runDate = runDate;
    this.numSubCubes = numSubCubes;
    this.numSamples = numSamples;
    this.positions = positions;
    this.currency = currency;
    this.alignment = alignment;
    this.filterPageSize = filterPageSize;
  }
  
  /**
   * Returns the name of the cube, in original case.
   * 
   * @return the name of the cube, in original case.
   */
  public String getName() {
    return name;
  }

  /**
   * Sets the name of the cube, in original case.
   * 
   * @param name the name of the cube, in original case.
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * Returns the label of the cube, as displayed in UIs.
   * 
   * @return the label of the cube, as displayed in UIs.
   */
  public String getLabel() {
    return label;
  }

  /**
   * Sets the label of the cube, as displayed in UIs.
   * 
   * @param label the label of the cube, as displayed in UIs.
   */
  public void setLabel(String label) {
    this.label = label;
  }

  /**
   * Returns whether the cube supports stressed values.
   * 
   * @return true if the cube supports stressed values.
   */
  public boolean getStressSupported() {
    return stressSupported;
  }

  /**
   * Sets whether the cube supports stressed values.
   * 
   * @param stressSupported true if the cube supports stressed values.
   */
  public void setStressSupported(boolean stressSupported) {
    this.stressSupported = stressSupported;
  }

  /**
   * Returns whether the cube supports trade details.
   * 
   * @return true if the cube supports trade details.
   */
  public boolean getDetailsSupported() {
    return detailsSupported;
  }

  /**
   * Sets whether the cube supports trade details.
   * 
   * @param detailsSupported true if the cube supports trade details.
   */
  public void setDetailsSupported(boolean detailsSupported) {
    this.detailsSupported = detailsSupported;
  }

  /**
   * Returns whether the cube supports financial instruments.
   * 
   * @return true if the cube supports financial instruments.
   */
  public boolean getInstrumentsSupported() {
    return instrumentsSupported;
  }

  /**
   * Sets whether the cube supports financial instruments.
   * 
   * @param instrumentsSupported true if the cube supports financial instruments.
   */
  public void setInstrumentsSupported(boolean instrumentsSupported) {
    this.instrumentsSupported = instrumentsSupported;
  }

  /**
   * Returns whether quadratic position values are supported.
   * 
   * @return true if quadratic position values are supported.
   */
  public boolean getQuadraticPositions() {
    return quadraticPositions;
  }

  /**
   * Sets whether quadratic position values are supported.
   * 
   * @param quadraticPositions true if quadratic position values are supported.
   */
  public void setQuadraticPositions(boolean quadraticPositions) {
    this.quadraticPositions = quadraticPositions;
  }

  /**
   * Returns whether load values are supported.
   * 
   * @return true if load values are supported.
   */
  public boolean getLoadValues() {
    return loadValues;
  }

  /**
   * Sets whether load values are supported.
   * 
   * @param loadValues true if load values are supported.
   */
  public void setLoadValues(boolean loadValues) {
    this.loadValues = loadValues;
  }

  /**
   * Returns the enumeration integer representing the cube type.
   * 
   * @return the enumeration integer representing the cube type.
   */
  public int getCubeType() {
    return cubeType;
  }

  /**
   * Sets the enumeration integer representing the cube type.
   * 
   * @param cubeType the enumeration integer representing the cube type.
   */
  public void setCubeType(int cubeType) {
    this.cubeType = cubeType;
  }

  /**
   * Returns the enumeration integer representing the join type.
   * 
   * @return the enumeration integer representing the join type.
   */
  public int getJoinType() {
    return joinType;
  }

  /**
   * Sets the enumeration integer representing the join type.
   * 
   * @param joinType the enumeration integer representing the join type.
   */
  public void setJoinType(int joinType) {
    this.joinType = joinType;
  }

  public int getAnalysisType() {
    return analysisType;
  }

  public void setAnalysisType(int analysisType) {
    this.analysisType = analysisType;
  }

  /**
   * Returns the String token representing the cube's type.
   * 
   * @return the String token representing the cube's type.
   */
  public String getType() {
    return type;
  }

  /**
   * Sets the String token representing the cube's type.
   * 
   * @param type the String token representing the cube's type.
   */
  public void setType(String type) {
    this.type = type;
  }

  /**
   * Returns the internal SAS system's server date (double).
   * 
   * @return the internal SAS system's server date (double).
   */
  public double getSasServerDate() {
    return sasServerDate;
  }

  /**
   * Sets the internal SAS system's server date (double).
   * 
   * @param sasServerDate the internal SAS system's server date (double).
   */
  public void setSasServerDate(double sasServerDate) {
    this.sasServerDate = sasServerDate;
  }

  /**
   * Returns the internal SAS system's creation date (double).
   * 
   * @return the internal SAS system's creation date (double).
   */
  public double getSasCreationDate() {
    return sasCreationDate;
  }

  /**
   * Sets the internal SAS system's creation date (double).
   * 
   * @param sasCreationDate the internal SAS system's creation date (double).
   */
  public void setSasCreationDate(double sasCreationDate) {
    this.sasCreationDate = sasCreationDate;
  }

  /**
   * Returns the internal SAS system's expiration date (double).
   * 
   * @return the internal SAS system's expiration date (double).
   */
  public double getSasExpirationDate() {
    return sasExpirationDate;
  }

  /**
   * Sets the internal SAS system's expiration date (double).
   * 
   * @param sasExpirationDate the internal SAS system's expiration date (double).
   */
  public void setSasExpirationDate(double sasExpirationDate) {
    this.sasExpirationDate = sasExpirationDate;
  }

  /**
   * Returns the internal SAS system's alert date (double).
   * 
   * @return the internal SAS system's alert date (double).
   */
  public double getSasAlertDate() {
    return sasAlertDate;
  }

  /**
   * Sets the internal SAS system's alert date (double).
   * 
   * @param sasAlertDate the internal SAS system's alert date (double).
   */
  public void setSasAlertDate(double sasAlertDate) {
    this.sasAlertDate = sasAlertDate;
  }

  /**
   * Returns the date (double) when the risk analysis process was last run
   * to generate this data cube.
   * 
   * @return the date (double) when the risk analysis process was last run
   * to generate this data cube.
   */
  public double getRunDate() {
    return runDate;
  }

  /**
   * Sets the date (double) when the risk analysis process was last run to
   * generate this data cube.
   * 
   * @param runDate the date (double) when the risk analysis process was
   * last run to generate this data cube.
   */
  public void setRunDate(double runDate) {
    this.runDate = runDate;
  }

  /**
   * Returns the number of sub-cubes associated with this cube.
   * 
   * @return the number of sub-cubes associated with this cube.
   */
  public int getNumSubCubes() {
    return numSubCubes;
  }

  /**
   * Sets the number of sub-cubes associated with this cube.
   * 
   * @param numSubCubes the number of sub-cubes associated with this cube.
   */
  public void setNumSubCubes(int numSubCubes) {
    this.numSubCubes = numSubCubes;
  }

  /**
   * Returns the number of samples associated with this cube.
   * 
   * @return the number of samples associated with this cube.
   */
  public int getNumSamples() {
    return numSamples;
  }

  /**
   * Sets the number of samples associated with this cube.
   * 
   * @param numSamples the number of samples associated with this cube.
   */
  public void setNumSamples(int numSamples) {
    this.numSamples = numSamples;
  }

  /**
   * Returns the number of positions associated with this cube.
   * 
   * @return the number of positions associated with this cube.
   */
  public int getPositions() {
    return positions;
  }

  /**
   * Sets the number of positions associated with this cube.
   * 
   * @param positions the number of positions associated with this cube.
   */
  public void setPositions(int positions) {
    this.positions = positions;
  }

  /**
   * Returns the currency code of the cube.
   * 
   * @return the currency code of the cube.
   */
  public String getCurrency() {
    return currency;
  }

  /**
   * Sets the currency code of the cube.
   * 
   * @param currency the currency code of the cube.
   */
  public void setCurrency(String currency) {
    this.currency = currency;
  }

  /**
   * Returns the date-alignment method of the cube, e.g. "S".
   * 
   * @return the date-alignment method of the cube, e.g. "S".
   */
  public String getAlignment() {
    return alignment;
  }

  /**
   * Sets the date-alignment method of the cube, e.g. "S".
   * 
   * @param alignment the date-alignment method of the cube, e.g. "S".
   */
  public void setAlignment(String alignment) {
    this.alignment = alignment;
  }

  /**
   * Returns the page size specified for filters that use paged-list mode.
   * 
   * @return the page size specified for filters that use paged-list mode.
   */
  public int getFilterPageSize() {
    return filterPageSize;
  }

  /**
   * Sets the page size specified for filters that use paged-list mode.
   * 
   * @param filterPageSize the page size specified for filters that use paged-list mode.
   */
  public void setFilterPageSize(int filterPageSize) {
    this.filterPageSize = filterPageSize;
  }

  /**
   * Alignment is left out of this text, so two objects differing only in alignment print the same.
   */
  @Override
  public String toString() {
    // The dates print through Double.toString, so a missing date shows as "NaN".
    StringBuffer sb = new StringBuffer();
    sb.append("name=").append(name);
    sb.append(" label=").append(label);
    sb.append(" stressSupported=").append(stressSupported ? "true" : "false");
    sb.append(" detailsSupported=").append(detailsSupported ? "true" : "false");
    sb.append(" instrumentsSupported=").append(instrumentsSupported ? "true" : "false");
    sb.append(" quadraticPositions=").append(quadraticPositions ? "true" : "false");
    sb.append(" loadValues=").append(loadValues ? "true" : "false");
    sb.append(" cubeType=").append(cubeType);
    sb.append(" joinType=").append(joinType);
    sb.append(" analysisType=").append(analysisType);
    sb.append(" sasServerDate=").append(Double.toString(sasServerDate));
    sb.append(" sasCreationDate=").append(Double.toString(sasCreationDate));
    sb.append(" sasExpirationDate=").append(Double.toString(sasExpirationDate));
    sb.append(" sasAlertDate=").append(Double.toString(sasAlertDate));
    sb.append(" runDate=").append(Double.toString(runDate));
    sb.append(" numSubCubes=").append(numSubCubes);
    sb.append(" numSamples=").append(numSamples);
    sb.append(" positions=").append(positions);
    sb.append(" currency=").append(currency);
    sb.append(" filterPageSize=").append(filterPageSize);
    return sb.toString();
  }

}
