/*
 * A mutable holder describing one cube: name and label, flags for which queries it supports, cube
 * and join kind codes, date values, counts, currency and a filter page size. Its media type is
 * given twice, as a MediaType object and as a String, and the two must name the same type. Setters
 * store values as given without checks, so callers must pass codes that match the constants
 * declared here. Fields left unset keep Java defaults, except version, which starts at 1.
 */
package com.ralnoro.risk.scenariorepo.beans;

import java.nio.charset.Charset;

import org.springframework.http.MediaType;

/**
 *  All date-derived fields are stored as floating-point SAS date values.
 */
public class CubeInfo
{
  /**
   * Codes for joinType. setJoinType accepts any int, so values outside 0 to 2 are stored
   * unchanged. Because 0 is both NONE and the field's default, a new instance reads as no join
   * until it is set.
   */
  public static final int JOINTYPE_NONE        = 0;
  public static final int JOINTYPE_AGGREGATE   = 1;
  public static final int JOINTYPE_SIDEBYSIDE = 2;
  
 /**
  * Codes for cubeType. As with joinType, they are not checked on set, and the default 0 means a
  * new instance reads as UNKNOWN.
  */
 public static final int CUBETYPE_UNKNOWN    = 0;
 public static final int CUBETYPE_PRICE_BYSTATE  = 1;
 public static final int CUBETYPE_PORTFOLIO  = 2;
 public static final int CUBETYPE_PRICE_BYPOS = 3;
  
  /**
   * Carries an explicit UTF-8 charset parameter, as MEDIA_TYPE_VALUE does. Editing one of the two
   * without the other makes them disagree.
   */
  public static final MediaType MEDIA_TYPE = new MediaType ("application", "vnd.sas.risk.cubeInfo+json", Charset.forName ("utf-8"));

  /**
   * The String form is a compile-time constant, so it can be used where a MediaType object cannot,
   * such as an annotation attribute.
   */
  public static final String MEDIA_TYPE_VALUE = "application/vnd.sas.risk.cubeInfo+json;charset=utf-8";

  /**
   * Only version has a non-default initial value. Every other field starts as null, false, 0 or
   * 0.0 until its setter runs.
   */
  private int            version = 1;
  private String         name;
  private String         label;
  private boolean        stressSupported;
  private boolean        detailsSupported;                   // true if this cube supports a details query
  private boolean        instrumentsSupported;// true if this cube supports an instruments query
  private boolean        quadraticPositions;                // true if this cube supports exposures
  private boolean        loadValues;                       // true if this cube has tasks to compute its own values
  private int            cubeType;
  private int            joinType;
  private String         type;
  /**
   * An unset date reads as 0.0, which cannot be told apart from a date explicitly set to 0.0.
   */
  private double         sasServerDate;
  private double         sasCreationDate;
  private double         sasExpirationDate;
  private double         sasAlertDate;
  private double         runDate;
  /**
   * These counts are plain ints with no range check, so zero or negative values are kept as given.
   */
  private int            numSubCubes;
  private int            numSamples;
  private int            positions;
  private String         currency;
  /**
   * It starts at 0 when not set, and callers reading it must handle that case.
   */
  private int            filterPageSize;

  public int getVersion ()
  {
    return version;
  }
  public void setVersion (int version)
  {
    this.version = version;
  }

  public String getName ()
  {
    return name;
  }

  public void setName (String name)
  {
    this.name = name;
  }

  public String getLabel ()
  {
    return label;
  }

  public void setLabel (String label)
  {
    this.label = label;
  }

  public boolean getStressSupported ()
  {
    return stressSupported;
  }

  public void setStressSupported (boolean stressSupported)
  {
    this.stressSupported = stressSupported;
  }

  public boolean getDetailsSupported ()
  {
    return detailsSupported;
  }

  public void setDetailsSupported (boolean detailsSupported)
  {
    this.detailsSupported = detailsSupported;
  }

  public boolean getInstrumentsSupported ()
  {
    return instrumentsSupported;
  }

  public void setInstrumentsSupported (boolean instrumentsSupported)
  {
    this.instrumentsSupported = instrumentsSupported;
  }

  public boolean getQuadraticPositions ()
  {
    return quadraticPositions;
  }

  public void setQuadraticPositions (boolean quadraticPositions)
  {
    this.quadraticPositions = quadraticPositions;
  }

  public boolean getLoadValues ()
  {
    return loadValues;
  }

  public void setLoadValues (boolean loadValues)
  {
    this.loadValues = loadValues;
  }

  public int getCubeType ()
  {
    return cubeType;
  }

  public void setCubeType (int cubeType)
  {
    this.cubeType = cubeType;
  }

  public int getJoinType ()
  {
    return joinType;
  }

  public void setJoinType (int joinType)
  {
    this.joinType = joinType;
  }

  public String getType ()
  {
    return type;
  }

  public void setType (String type)
  {
    this.type = type;
  }

  public double getSasServerDate ()
  {
    return sasServerDate;
  }

  public void setSasServerDate (double sasServerDate)
  {
    this.sasServerDate = sasServerDate;
  }

  public double getSasCreationDate ()
  {
    return sasCreationDate;
  }

  public void setSasCreationDate (double sasCreationDate)
  {
    this.sasCreationDate = sasCreationDate;
  }

  public double getSasExpirationDate ()
  {
    return sasExpirationDate;
  }

  public void setSasExpirationDate (double sasExpirationDate)
  {
    this.sasExpirationDate = sasExpirationDate;
  }

  public double getSasAlertDate ()
  {
    return sasAlertDate;
  }

  public void setSasAlertDate (double sasAlertDate)
  {
    this.sasAlertDate = sasAlertDate;
  }

  public double getRunDate ()
  {
    return runDate;
  }

  public void setRunDate (double runDate)
  {
    this.runDate = runDate;
  }

  public int getNumSubCubes ()
  {
    return numSubCubes;
  }

  public void setNumSubCubes (int numSubCubes)
  {
    this.numSubCubes = numSubCubes;
  }

  public int getNumSamples ()
  {
    return numSamples;
  }

  public void setNumSamples (int numSamples)
  {
    this.numSamples = numSamples;
  }

  public int getPositions ()
  {
    return positions;
  }

  public void setPositions (int positions)
  {
    this.positions = positions;
  }

  public String getCurrency ()
  {
    return currency;
  }

  public void setCurrency (String currency)
  {
    this.currency = currency;
  }

  public int getFilterPageSize ()
  {
    return filterPageSize;
  }

  public void setFilterPageSize (int filterPageSize)
  {
    this.filterPageSize = filterPageSize;
  }  
}
