/*
 * Builds the SAS program text for a data-sufficiency report. Macro values come from the project's
 * as-of date and the run parameters, and the landing-area dataset is located from the configured
 * file id. The returned code initialises the session and calls the data-sufficiency macro, which
 * writes its HTML into the SAS WORK directory.
 */
package com.ralnoro.risk.output.generators;

import com.ralnoro.stress.config.bean.ServerFile;
import com.ralnoro.stress.jdbc.LandingAreaUtil;
import com.ralnoro.stress.util.Utils;
import com.ralnoro.text.SASFormat;

import java.util.HashMap;
import java.util.Map;

public class DataSufficiencyGenerator extends SasGenerator {
  
  public static final String MODULE_ID="MODULE_ID";
  public static final String REPORTING_DT="REPORTING_DT";
  public static final String CURRENCY_CD="CURRENCY_CD";
  public static final String LEGAL_ENTITY_ID="LEGAL_ENTITY_ID";
  public static final String LA_DS_NM="LA_DS_NM";
  public static final String PACKAGE_NM="PACKAGE_NM";
  
  @Override
  protected String getCode() throws Exception {
    Map<String, String> macroVars = new HashMap<String, String>();
    SASFormat dateFormatter = SASFormat.getInstance("DATE9");
    // The as-of date is formatted with the SAS DATE9 format and stored first, so a run parameter
    // named REPORTING_DT can replace it in the loop below.
    String reportingDate = dateFormatter.format(getConfig().getProject().getAsOfDate()).toString();
    
    macroVars.put(REPORTING_DT, reportingDate);
    
    // Override VARIABLES
    for (String[] macroVar : getParm().getMacroVariables()) {
      macroVars.put(macroVar[0], macroVar[1]);
    }
    
    String filePath = "";
    String fileName = "";
    String fileId = getConfig().getFileId();
    if (fileId != null) {
      ServerFile file = LandingAreaUtil.getServerFile(fileId);
      if (file != null) {
        filePath = file.getPath();
        // Strips the last nine characters, the length of ".sas7bdat", so "loans.sas7bdat" yields
        // "loans". With no file id or no matching server file, both path and name remain empty.
        fileName = file.getName().substring(0, file.getName().length()-".sas7bdat".length());
      }
    }
    
    // REPORTING_DT and LA_DS_NM are inserted as they are, while the other values pass through
    // fixupSasLiteralValue.
    return "%ssrinit;\n"
    + "%ssr_postinit;\n"
    + "%ssr_gen_datasufficncy_frm_la("+
        MODULE_ID +"="+ Utils.fixupSasLiteralValue(macroVars.get(MODULE_ID)) + ","
        +REPORTING_DT+"="+ macroVars.get(REPORTING_DT) + ","
        +CURRENCY_CD+"="+ Utils.fixupSasLiteralValue(macroVars.get(CURRENCY_CD))+","
        +LEGAL_ENTITY_ID+"="+ Utils.fixupSasLiteralValue(macroVars.get(LEGAL_ENTITY_ID)) + ","
        +"LA_DS_PATH="+ Utils.fixupSasLiteralValue(filePath) + ","
        +LA_DS_NM +"="+ fileName  + ","
        +PACKAGE_NM +"="+ Utils.fixupSasLiteralValue(macroVars.get(PACKAGE_NM))  + ","
        +"HTML_LOC_PATH=%sysfunc(getoption(work))"+ ","
        + "HTML_FILE_NM=data_sufficiency"
    +");"+ "\n" +
      "%put OUTPUT FILE: %sysfunc(getoption(work))/data_sufficiency.html;";
    
  }

  

  @Override
  protected void applyMacroVariables() {
  }

  @Override
  protected void setOutputName(String fileName) {
    // Sets the output name to the configured report name with ".html" appended, matching the HTML
    // file the SAS code produces.
    getConfig().setOutputName(getConfig().getReportName() + ".html");
  }

}
