/*
 * Builds SAS code that runs the data sufficiency macro against a landing-area data set. getCode
 * gathers macro values (the project's as-of date in DATE9 form, then the parm's macro variables),
 * looks up the file named by the config's file id, and emits the macro call. It then emits a %put
 * of the HTML output path in the WORK library.
 */
package com.ralnoro.risk.output.generators;

import com.ralnoro.stress.config.bean.ServerFile;
import com.ralnoro.stress.jdbc.LandingAreaUtil;
import com.ralnoro.stress.rest.services.model_group.CodeGenForExecMg;
import com.ralnoro.text.SASFormat;

import java.util.HashMap;
import java.util.Map;

public class DataSufficiencyGenerator extends SasGenerator
{
	public static final String MODULE_ID = "MODULE_ID";
	public static final String REPORTING_DT = "REPORTING_DT";
	public static final String CURRENCY_CD = "CURRENCY_CD";
	public static final String LEGAL_ENTITY_ID = "LEGAL_ENTITY_ID";
	public static final String LA_DS_NM = "LA_DS_NM";

	@Override
	protected void applyMacroVariables() {

	}

	@Override
	protected String getCode()
		throws Exception
	{
		Map<String,String> macroVars = new HashMap<String,String>();
		SASFormat dateFormatter = SASFormat.getInstance("DATE9");
		String reportingDate = dateFormatter.format(getConfig().getProject().getAsOfDate()).toString();
		macroVars.put(REPORTING_DT, reportingDate);

		// Parm pairs go in after REPORTING_DT, so a REPORTING_DT pair replaces the computed date.
		for (String mv[] : getParm().getMacroVariables()) {
			macroVars.put(mv[0], mv[1]);
		}

		// Both stay empty when there is no file id or no matching file, so the call passes an
		// empty path and name.
		String filePath = "";
		String fileName = "";
		String id = getConfig().getFileId();
		if (id != null) {
			ServerFile file = LandingAreaUtil.getServerFile(id);
			if (file != null) {
				filePath = file.getPath();
				// Drops the suffix length from the name, e.g. loans.sas7bdat gives loans.
				fileName = file.getName().substring(0, file.getName().length() - ".sas7bdat".length());
			}
		}

		StringBuilder code = new StringBuilder();

		code.append("%ssrinit;\n%ssr_postinit;\n");
		code.append("%ssr_gen_datasufficncy_frm_la(")
 		           .append(MODULE_ID).append('=').append(quoteMacroValue(macroVars.get(MODULE_ID))).append(',')
				   .append(REPORTING_DT).append('=').append(quoteMacroValue(macroVars.get(REPORTING_DT))).append(',')
				   .append(CURRENCY_CD).append('=').append(quoteMacroValue(macroVars.get(CURRENCY_CD))).append(',')
				   .append(LEGAL_ENTITY_ID).append('=').append(quoteMacroValue(macroVars.get(LEGAL_ENTITY_ID))).append(',')
				   .append("LA_DS_PATH=").append("%nrstr(").append(CodeGenForExecMg.escapeSasMacroLiteralValue(filePath)).append(")").append(',')
				   .append(LA_DS_NM).append('=').append(quoteMacroValue(fileName)).append(',')
				   .append("HTML_LOC_PATH=%sysfunc(getoption(work))").append(',')
				   .append("HTML_FILE_NM=data_sufficiency")
				   .append(");\n");

		code.append("%put OUTPUT FILE: %sysfunc(getoption(work))/data_sufficiency.html;");

		return code.toString();
	}

	/**
	 * String.valueOf turns a missing map value into the text null; %nrstr masks macro triggers in
	 * the escaped value.
	 */
	private static String quoteMacroValue(String value) {
		return "%nrstr(" + CodeGenForExecMg.escapeSasMacroLiteralValue(String.valueOf(value)) + ")";
	}
}
