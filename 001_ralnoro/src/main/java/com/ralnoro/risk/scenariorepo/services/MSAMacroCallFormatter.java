package com.ralnoro.risk.scenariorepo.services;

import com.ralnoro.risk.scenariorepo.beans.MSAConfiguration;
import com.ralnoro.risk.scenariorepo.beans.MSAConfigurationWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.SerializerProvider;

/**
 * This class handles formatting the SAS Macro and the macro parameters that will be used
 * to invoke the macro hpr_create_sensitivity_pkg.  See that macro for documentation on the parameters
 * and the structure of the JSON document for the SHOCKS parameter
 */
public class MSAMacroCallFormatter {
	
	private static final String INIT_MACRO_NAME = "%hprisk";
	private static final String MACRO_NAME = "%hpr_create_sensitivity_pkg";
	private static final String INDENT = "   ";

	private static final String SCENARIO_DS = "SCENARIO_DS";
	private static final String SENSITIVITY_OUTPUT_DS = "SENSITIVITY_OUTPUT_DS";
	private static final String PERTURB_BASESCENARIO = "PERTURB_BASESCENARIO";
	private static final String SHOCKS = "SHOCKS";
	private final MSAConfiguration config;
	
	/**
	 * Translate the information in the configuration object into JSON that conforms to the structure defined
	 * for the SHOCKS parameter in the macro hpr_create_sensitivity_pkg.
	 * @param config
	 * @return
	 * @throws IOException
	 */
	static String getShocks(MSAConfiguration config) throws IOException {
        Writer out = new StringWriter();
        JsonFactory factory = new JsonFactory();
        JsonGenerator generator = factory.createJsonGenerator( out );
        generator.useDefaultPrettyPrinter();
        SerializerProvider serializationProvider = null;
        MSAConfigurationWriter writer = new MSAConfigurationWriter();
        writer.serialize(config, generator, serializationProvider);
        generator.flush();
        out.close();
        String output = out.toString();
		return output;
	}
	
	public MSAMacroCallFormatter(MSAConfiguration config) {
		this.config = config;
	}

	/**
	 * Split the config into separate pieces and assemble the formatting to call SAS macro (with parameter values)
	 * @return
	 * @throws IOException
	 */
	public String[] getSASCodeLines() throws IOException {
		// The order matters. %hprisk runs first, then the libname statements define test_in and
		// test_out before the macro call refers to them. A blank baseline or output path makes
		// MSAPathSplitter throw IOException.
		List<String> list = new ArrayList<String>();
		
		// call the macro and initialize the package
		list.add(INIT_MACRO_NAME + ";");
		list.add("");

		// create libname statements
		MSAPathSplitter inputDS = new MSAPathSplitter(config.getBaselineDataSet(), "test_in");
		list.add(inputDS.getLibnameStatement());
		
		MSAPathSplitter outputDS = new MSAPathSplitter(config.getOutputDataSet(), "test_out");
		list.add(outputDS.getLibnameStatement());
		list.add("");
		
		// invoke the macro
		list.add(MACRO_NAME+"(");
	    // Every value goes through macroQuote, so paths, names and JSON containing quotes, commas
	    // or parentheses stay one argument.
	    list.add(INDENT + getScenarioDS(inputDS) + ",");
	    list.add(INDENT + getSensitivityOutputDS(outputDS) + ",");
		list.add(INDENT + getPerturbBaseScenario() + ",");
		// SHOCKS is the last argument, so it has no trailing comma.
		list.add(INDENT + getShocks());
		list.add(INDENT + ");");
		
		String[] codeLines = list.toArray(new String[list.size()]);
		return codeLines; 
	}
	
	private String getScenarioDS(MSAPathSplitter inputDS) {
		return String.format("%s=%s", SCENARIO_DS, macroQuote(inputDS.getLibnameMemname()) );
	}
	
	private String getSensitivityOutputDS(MSAPathSplitter outputDS) {
	    return String.format("%s=%s", SENSITIVITY_OUTPUT_DS, macroQuote(outputDS.getLibnameMemname()) );
	}
	
	private String getShocks() throws IOException {
		return SHOCKS+"="+macroQuote(getShocks(config));
	}
	
	private String getPerturbBaseScenario() {
		return PERTURB_BASESCENARIO+"="+macroQuote(config.getBaselineName());
	}
	
	/**
	 * Wrap a value in %NRSTR, marking quotes, parentheses and percent signs with a preceding %
	 * so the value is passed to the macro as literal text.
	 */
	private static String macroQuote(String value) {
		// A null value becomes the text "null". Example: a'b(c) becomes %NRSTR(a%'b%(c%)). The
		// extra 16 characters of capacity leave room for the wrapper and a few markers.
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length() + 16);
		sb.append("%NRSTR(");
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if ("'\"()%".indexOf(c) >= 0) {
				sb.append('%');
			}
			sb.append(c);
		}
		sb.append(')');
		return sb.toString();
	}
	
}
