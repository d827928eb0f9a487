/*
 * Holds upper-case string tags for risk options, sorted under comment headings into static method,
 * instrument and value, risk summary, run summary, cleanup, cube and system, and expert groups,
 * and declares four getters for analysis, output, system and optimization option maps. Every tag's
 * value equals its constant name except SIMEXPMEAS, whose value is EXPMEAS. No two tags share a
 * value. Nothing here ties any tag to any map; the interface only supplies the names.
 */
package com.ralnoro.risk.common.dimensions.options;

import java.util.Map;

public interface RiskDimRiskOptions
{
  // static method name tag constants
  public static final String PCA                = "PCA";
  /**
   * Interface fields are implicitly static and final, and these are compile-time constants, so
   * classes that use them copy the string in at build time; changing a value means rebuilding
   * those classes.
   */
  public static final String COMPRESS           = "COMPRESS";
  public static final String KERNEL             = "KERNEL";
  public static final String VARDEF             = "VARDEF";
  public static final String ALPHA              = "ALPHA";
  public static final String EPSILON            = "EPSILON";
  public static final String HLWBND	            = "HLWBND";
  public static final String BANDWIDTH	        = "BANDWIDTH";
  public static final String NDENSITY	        = "NDENSITY";
  public static final String NBOOT	            = "NBOOT";
  public static final String EVTCUTOFF	        = "EVTCUTOFF";
  public static final String VAROPTDROP	        = "VAROPTDROP";
  public static final String BRUTEVAROPT  	    = "BRUTEVAROPT";
  public static final String PCTLDEF 	        = "PCTLDEF";
  public static final String PSDMETHOD	        = "PSDMETHOD";
  public static final String CPTYPOSMATCH       = "CPTYPOSMATCH";
  
  /**
   * This run follows the first with no heading of its own and keeps the same rule that each value
   * equals its name.
   */
  public static final String MKTRATES           = "MKTRATES";
  public static final String MKTSTATE           = "MKTSTATE";
  public static final String CHOLESKY           = "CHOLESKY";
  public static final String FIXED              = "FIXED";
  public static final String COVARIANCE         = "COVARIANCE";
  public static final String STATES             = "STATES";
  public static final String SHOCKS             = "SHOCKS";
  public static final String MODCOV             = "MODCOV";
  public static final String SIMSTATE           = "SIMSTATE";
  public static final String OUTRE              = "OUTRE";
  
  // Inst & Value
  public static final String INSTVALS           = "INSTVALS";
  public static final String INSTARRAYS         = "INSTARRAYS";
  public static final String VALUESTATS         = "VALUESTATS";
  /**
   * ERROR is only a tag string like its neighbours; it carries no error handling.
   */
  public static final String ERROR              = "ERROR";
  public static final String ALLPRICE           = "ALLPRICE";
  public static final String ALLCASHFLOW        = "ALLCASHFLOW";
  public static final String ALLSCORE           = "ALLSCORE";
  public static final String ALLMITIGATION      = "ALLMITIGATION";
  public static final String PRICESKIPS         = "PRICESKIPS";
  public static final String AGS                = "AGS";

  /**
   * OPTVALUE through SIMSTAT come before the next heading, so they belong to the Inst & Value
   * group too.
   */
  public static final String OPTVALUE           = "OPTVALUE";
  public static final String SIMVALUE           = "SIMVALUE";
  public static final String COMBINE            = "COMBINE";
  public static final String SENS2              = "SENS2"; 
  public static final String OPTSUM             = "OPTSUM"; 
  public static final String SIMSTAT            = "SIMSTAT";
  
  // Risk summary
  public static final String DETAILED          = "DETAILED";
  public static final String RSKMWO            = "RSKMWO";
  public static final String COMPVAR           = "COMPVAR";
  /**
   * COMPVAR_NUM and COMPVAR_PCT are separate keys from COMPVAR: an equals test against COMPVAR
   * matches neither, while a startsWith test on COMPVAR matches all three.
   */
  public static final String COMPVAR_NUM       = "COMPVAR_NUM";
  public static final String COMPVAR_PCT       = "COMPVAR_PCT";
  public static final String EVTSTATS          = "EVTSTATS";
  public static final String SIMDENS           = "SIMDENS"; 
  public static final String SIMRFIM           = "SIMRFIM"; 
  public static final String SIMRFS            = "SIMRFS"; 
  
  // expected measures (expmeas within simstat)
  public static final String SIMEXPMEAS         = "EXPMEAS";

  // run summary
  public static final String RUNSUMMARY         = "RUNSUMMARY";  
  
  // General Program Cleanup Option
  public static final String ARCHIVELIB          = "ARCHIVELIB";
  
  /**
   * DETAILTIME and the FMT tags come after ARCHIVELIB under the cleanup heading, because no other
   * heading separates them.
   */
  public static final String DETAILTIME          = "DETAILTIME";
  public static final String FMTDATE             = "FMTDATE";
  public static final String FMTTIME             = "FMTTIME";
  public static final String FMTDATETIME         = "FMTDATETIME";
  public static final String FMTVALUE            = "FMTVALUE";
  public static final String FMTPERCENT          = "FMTPERCENT";
  public static final String FMTNUMERIC          = "FMTNUMERIC";
  public static final String FMTCFNOTE           = "FMTCFNOTE";
  

  // Cube, metadata and system options
  public static final String CUBE               = "CUBE";
  /**
   * CUBE_NAME, CUBE_DATALIB, CUBE_METAREF and CUBE_PATH each begin with CUBE, so a prefix test on
   * CUBE would match all five; compare whole values.
   */
  public static final String CUBE_NAME          = "CUBE_NAME";
  public static final String OUTMETALIB	        = "OUTMETALIB";
  public static final String OLAPSCHEMA         = "OLAPSCHEMA";
  public static final String OUTFOLDER          = "OUTFOLDER";
  public static final String METASUFFIX         = "METASUFFIX";
  public static final String KEEPLIB            = "KEEPLIB";
  public static final String AUTOSAVE           = "AUTOSAVE";
  public static final String AUTORES            = "AUTORES";
  public static final String BACKSAVE           = "BACKSAVE";
  public static final String SEARCH             = "SEARCH";
  public static final String PRGSNOTE           = "PRGSNOTE";
  /**
   * The five OPT_ tags keep their underscores in the value, just as the Java names do.
   */
  public static final String OPT_RF_TRANS       = "OPT_RF_TRANS";
  public static final String OPT_DROP_RFS       = "OPT_DROP_RFS";
  public static final String OPT_CP_TO_OUT      = "OPT_CP_TO_OUT";
  public static final String OPT_DROP_OUT       = "OPT_DROP_OUT"; 
  public static final String OPT_CACHE_OUT      = "OPT_CACHE_OUT"; 
  
  public static final String TRDSUBGRPSIZE      = "TRDSUBGRPSIZE";
  public static final String FORMATS            = "FORMATS";
  public static final String OUTALL			    = "OUTALL";  
  public static final String OLAP_PROPERTY      = "OLAP_PROPERTY";
  public static final String AUTH_DOMAIN        = "AUTH_DOMAIN";
  public static final String CUBE_DATALIB       = "CUBE_DATALIB";
  public static final String CUBE_METAREF       = "CUBE_METAREF";
  public static final String CUBE_PATH          = "CUBE_PATH";
  public static final String ENVCOPY            = "ENVCOPY";
  public static final String MAXTHREADS         = "MAXTHREADS";
  public static final String MDDB               = "MDDB"; 
  public static final String OLAP_HOST          = "OLAP_HOST";
  


  // Expert options
  public static final String SIMADJUST          = "SIMADJUST";
  /**
   * STATS is distinct from SIMSTAT, VALUESTATS and EVTSTATS; each is its own tag.
   */
  public static final String STATS              = "STATS";
  public static final String POSNEG             = "POSNEG";
  
  /**
   * The maps are raw types, so keys and values come back as Object and need casts; nothing here
   * fixes which tags each map holds.
   */
  public abstract Map getAnalysisOptions();
  public abstract Map getOutputOptions();
  public abstract Map getSystemOptions();
  /**
   * Unlike the environment and project option interfaces, this one adds an optimization map to the
   * analysis, output and system maps.
   */
  public abstract Map getOptimizationOptions();
}
