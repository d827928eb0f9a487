package com.ralnoro.risk.modimp.codegen.generators;

import com.ralnoro.risk.modimp.codegen.CodeGenContext;
import com.ralnoro.risk.modimp.services.runinstance.reps.MSAConfigurationRep;
import com.ralnoro.text.Message;

import javax.annotation.Nonnull;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;

/**
 *
 * A class to generate the sas code that passes the jsonified MSA configuration to the
 * sensitivity package macro.
 *
 */
public class MSAScenarioGenerator extends CodeGenBaseHelper {

    /**
     * Text used to stand for a missing value.
     */
    public static final String MISSING_VALUE = "null";

    /**
     * constructor
     *
     * @param cgContext
     * @param isDebugOn
     * @param hasPreExecutionProgram
     */
    public MSAScenarioGenerator(CodeGenContext cgContext, boolean isDebugOn,
            boolean hasPreExecutionProgram) {
        super(cgContext, isDebugOn, hasPreExecutionProgram);

    }

    /**
     * Generate a SAS macro call that creates the sensitivity package for the scenario.
     *
     * @param sasJobs
     *            Add the generated SAS statements to this string build
     * @param inputScenarioDS
     *            input scenario data set
     * @param outputSensitivityDS
     *            output sensitivity data set
     * @param msaConfig
     *            config struture
     * @return true if successful
     * @throws Exception
     */
    public boolean writeScenarioData(StringBuilder sasJobs,
            @Nonnull String inputScenarioDS,
            @Nonnull String outputSensitivityDS,
            @Nonnull MSAConfigurationRep msaConfig) throws Exception {

        // The indent lines the continuation arguments up under the first macro parameter.
        String indent = "                               ";
        ObjectMapper mapper = new ObjectMapper();
        mapper.enable(SerializationConfig.Feature.INDENT_OUTPUT);
        String jsonString = mapper.writeValueAsString(msaConfig);

        // A null baseline name becomes an empty string before it is quoted.
        String baseLineName = msaConfig.getBaselineName() == null ? "" : msaConfig.getBaselineName();

        // MessageFormat placeholders; apostrophes in this pattern would be read as quoting, so
        // none may be added. The baseline name and the JSON go inside %NRSTR with their quotes,
        // parentheses and percent signs marked, so an unmatched one, a comma, & or % in a name
        // stays literal text of the argument.
        String msasMacroFmt =
                "   %hpr_create_sensitivity_pkg(SCENARIO_DS={0},\n" + indent
                        + "SENSITIVITY_OUTPUT_DS={1}" + ",\n" + indent
                        + "PERTURB_BASESCENARIO=%nrbquote(%nrstr({2}))" + ",\n" + indent
                        + "SHOCKS=%nrbquote(%nrstr({3}))" + "\n" + indent + ");";

        String msaCode =
                Message.format(msasMacroFmt, new Object[] {
                        inputScenarioDS,
                        outputSensitivityDS,
                        maskForNrstr(baseLineName),
                        maskForNrstr(jsonString)});

        sasJobs.append("\n");
        sasJobs.append(msaCode);
        sasJobs.append("\n");

        // Always returns true; serialization failures come out as exceptions instead.
        return true;

    }// end of method

    /**
     * Prefixes quotes, parentheses and percent signs with % so they stay literal inside %nrstr().
     */
    private static String maskForNrstr(String text) {
        return text.replaceAll("(['\"()%])", "%$1");
    }


}
