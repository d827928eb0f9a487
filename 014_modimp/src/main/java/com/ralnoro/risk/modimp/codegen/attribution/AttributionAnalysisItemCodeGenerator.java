/*
 * Builds the generated program text for analyzing one attribution item. The text is assembled in a
 * fixed order: an optional new environment, an environment block of readvars/readrefs statements,
 * risk data object code, the re-indented computed method code, an environment export and finally
 * one macro call. generateCodeForItemAnalysis drives the other methods, and each of them returns a
 * string that it appends. Failures derived from Exception are turned into message text that is
 * placed ahead of the generated code rather than thrown.
 */
package com.ralnoro.risk.modimp.codegen.attribution;

import com.ralnoro.risk.modimp.codegen.CodeGenContext;
import com.ralnoro.risk.modimp.codegen.CodeGenError;
import com.ralnoro.risk.modimp.codegen.CodeGenErrorType;
import com.ralnoro.risk.modimp.codegen.generators.CodeGenBaseHelper;
import com.ralnoro.risk.modimp.codegen.generators.HPRiskGeneratorWLua;
import com.ralnoro.risk.modimp.codegen.generators.RiskDataObjectGenerator;
import com.ralnoro.risk.modimp.services.runinstance.reps.RiskDataMapRep;
import com.ralnoro.text.Message;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 *
 * Producing the code segment required by analyzing one item in a scenario generation.
 *
 */
public class AttributionAnalysisItemCodeGenerator extends CodeGenBaseHelper {

    /**
     * The %s is filled with a dataset name, so "lib.port" yields "readvars data = lib.port;\n".
     */
    private final static String READVARS_STATEMENT_FMT = "readvars data = %s;\n";
    private final static String READREFS_STATEMENT_FMT = "readrefs data = %s;\n";
    /**
     * Prefix for each statement placed inside an environment block.
     */
    private final static String PROC_STATEMENT_INDENT = "      ";

    public AttributionAnalysisItemCodeGenerator(CodeGenContext cgContext) {
        super(cgContext, false, false);
    }

    /**
     * Generate the code for analyzing one scenario item.
     *
     * @param codeGenInput
     * @return
     */
    public String generateCodeForItemAnalysis(AttributionAnalysisItemCodeGenInput codeGenInput) {
        StringBuilder code = new StringBuilder();
        StringBuilder errorBuffer = new StringBuilder();

        try {
            String envName = codeGenInput.getEnvName();
            // The new environment is written first with an empty body string, inheriting from
            // getInheritEnvName, ahead of the blocks that use the same envName.
            if (codeGenInput.createNewEnv())
                generateEnvStatement(code, envName, "", codeGenInput.createNewEnv(), codeGenInput.getInheritEnvName());

            // Returns an empty string when every dataset name is empty.
            String readVarsCode = generateCodeToDefineVars(
                    codeGenInput.getPorfolioReadVarsDatasetName(),
                    codeGenInput.getCounterpartyReadVarsDatasetName(),
                    codeGenInput.getMitgationReadVarsDatasetName(),
                    codeGenInput.getEconReadVarsDatasetName(),
                    codeGenInput.getReadRefsDatasetName(),
                    envName);

            String riskDataCode = generateRiskDataObjectCodeInternal(codeGenInput.getRiskDataMaps(), envName);
            // correctIndent may give null here; defaultString at the append turns null into
            // nothing.
            String computedMethodCodes = correctIndent(codeGenInput.getComputedMethodCode());

            code.append(readVarsCode);
            code.append(riskDataCode);
            code.append(StringUtils.defaultString(computedMethodCodes));
            // If only whitespace has been produced (no new environment, variables, risk data or
            // computed code), the export is skipped, but the macro call below is still appended.
            if (StringUtils.isNotEmpty(code.toString().trim())) {
                String hpExportcode = generateHPExportCode(codeGenInput);
                code.append(hpExportcode);
                code.append("\n");
            }

            code.append(generateHPRiskCall(codeGenInput));
        } catch (Exception e) {
            // An exception stops the remaining steps; code already appended is kept, and the error
            // message names the item.
            CodeGenError cge = new CodeGenError(CodeGenErrorType.attributionFactoAnalysisCodeGenFailure, e,
                    new Object[] { codeGenInput.getName() });
            writeErrorMsgUserLog(cge, errorBuffer);
        }
        // Error text comes first, then a newline, so a successful run returns code that starts
        // with "\n".
        return errorBuffer.toString() + "\n" + code.toString();
    }

    /**
     * Generate the code to define variables related with this scenario item.
     */
    private String generateCodeToDefineVars(
            String porfolioReadVarsDatasetName, String counterpartyReadVarsDatasetName, String mitgationReadVarsDatasetName,
            String econReadVarsDatasetName, String readRefsDatasetName, String envName) {

        // accumulate code for file definition of variables
        StringBuilder codeToDefineVars = new StringBuilder();
        // Up to five statements are emitted, always in this order: portfolio, counterparty,
        // mitigation and econ readvars, then readrefs; an empty or null name adds nothing.
        if (StringUtils.isNotEmpty(porfolioReadVarsDatasetName)) {
            codeToDefineVars.append(PROC_STATEMENT_INDENT
                    + String.format(READVARS_STATEMENT_FMT, porfolioReadVarsDatasetName));
        }

        if (StringUtils.isNotEmpty(counterpartyReadVarsDatasetName)) {
            codeToDefineVars.append(PROC_STATEMENT_INDENT
                    + String.format(READVARS_STATEMENT_FMT, counterpartyReadVarsDatasetName));
        }

        if (StringUtils.isNotEmpty(mitgationReadVarsDatasetName)) {
            codeToDefineVars.append(PROC_STATEMENT_INDENT
                    + String.format(READVARS_STATEMENT_FMT, mitgationReadVarsDatasetName));
        }

        if (StringUtils.isNotEmpty(econReadVarsDatasetName)) {
            codeToDefineVars.append(PROC_STATEMENT_INDENT
                    + String.format(READVARS_STATEMENT_FMT, econReadVarsDatasetName));
        }

        // Reference data uses the readrefs format instead of readvars.
        if (StringUtils.isNotEmpty(readRefsDatasetName)) {
            codeToDefineVars.append(PROC_STATEMENT_INDENT
                    + String.format(READREFS_STATEMENT_FMT, readRefsDatasetName));
        }

        // enclose it in environment definition if not empty
        StringBuilder code = new StringBuilder();
        // The environment block is written only when at least one statement was produced.
        if (StringUtils.isNotEmpty(codeToDefineVars.toString()))
            generateEnvStatement(code, envName, codeToDefineVars.toString(), false, null);
        return code.toString();
    }

    private String generateRiskDataObjectCodeInternal(List<RiskDataMapRep> riskDataMaps, String envName)
            throws Exception {

        StringBuilder errors = new StringBuilder();
        // The nested generator is given this helper's error collection, method name map,
        // multi-name context and risk object name map so that its names and errors are recorded in
        // the same places.
        RiskDataObjectGenerator rg = new RiskDataObjectGenerator(getCodeGenContext(), false, false);
        rg.setCodeGenerationErrors(getCodeGenerationErrors());
        rg.setMethodNameMap(getMethodNameMap());
        rg.setMultiNameContext(getMultiNameContext());
        rg.setRiskObjectNameMap(getRiskObjectNameMap());

        String riskDataObjectCode = rg.generateCodeForRiskDataObjects(riskDataMaps, errors);
        // When no risk data code is produced the method returns an empty string, so nothing from
        // the errors buffer is written.
        if (isEmpty(riskDataObjectCode))
            return "";
        StringBuilder sb = new StringBuilder(1000);
        // Messages collected by the nested generator are placed ahead of the environment block
        // that holds its code.
        sb.append(errors.toString());
        // enclose in "PROC Environment ..."
        generateEnvStatement(sb, envName, riskDataObjectCode, false, null);

        return sb.toString();
    }

    /**
     * Generate the HP export code.
     *
     * @param codeGenInput
     * @return
     */
    protected String generateHPExportCode(AttributionAnalysisItemCodeGenInput codeGenInput) {
        List<CodeGenError> errors = new ArrayList<>();
        StringBuilder writeCodeInto = new StringBuilder(1000);
        Exception w = null;
        boolean success = false;
        try {
            String envName = codeGenInput.getEnvName();
            String projectName = codeGenInput.getProjectName();
            String exportLibname = codeGenInput.getExportLibName();
            String statusDatasetName = codeGenInput.getStatusDatasetName();
            success = generateHPExportCodeWithLUA(writeCodeInto, envName, projectName, exportLibname, statusDatasetName);
        } catch (Exception e) {
            w = e;
        }

        StringBuilder errorBuffer = new StringBuilder();
        // A message is written when the export reports failure or throws; w stays null when it
        // only returned false.
        if (!success || errors.size() > 0 || w != null) {
            CodeGenError error = new CodeGenError(CodeGenErrorType.hpRiskCodeGenFailed, w, (String) null);
            error.setCauses(errors);
            writeErrorMsgBuffer(error, errorBuffer);
        }
        // Same layout as the item result: message text, a newline, then whatever export code was
        // written into the buffer.
        return errorBuffer.toString() + "\n" + writeCodeInto.toString();
    }

    /**
     * Generate the HP environment export code
     *
     * @param code - output buffer
     * @param envName - the environment name
     * @param projectName - the project name
     * @param exportLibname - the export library name
     * @param statudDatasetName - dataset for computation output data
     * @return
     * @throws Exception
     */
    protected boolean generateHPExportCodeWithLUA(
            StringBuilder code,
            String envName,
            String projectName, String exportLibname,
            String statudDatasetName)
            throws Exception {
        // The export generator gets a null second argument and this helper's debug and
        // pre-execution flags, and records its errors in this helper's error collection.
        HPRiskGeneratorWLua cg = new HPRiskGeneratorWLua(getCodeGenContext(), null, isDebugOn(), hasPreExecutionProgram());
        cg.setCodeGenerationErrors(getCodeGenerationErrors());

        boolean success = cg.generateHPRiskCodeEnvExport(code,
                null, envName,
                projectName, exportLibname,
                statudDatasetName);
        return success;
    }

    /**
     * Generate the cube query code for computed-method-only input, the stress run code otherwise.
     *
     * @param codeGenInput
     * @return
     */
    protected String generateHPRiskCall(AttributionAnalysisItemCodeGenInput codeGenInput) {
        // Input flagged as computed-method-only gets a cube query; all other input gets a stress
        // run.
        return codeGenInput.isComputedMethodOnly() ? generateHPRiskQueryCode(codeGenInput) : generateHPRiskStressRunCode(
                codeGenInput);
    }

    /**
     * Generate the code to run HPRiskStressRun?
     *
     * @param codeGenInput
     * @return
     */
    protected String generateHPRiskStressRunCode(AttributionAnalysisItemCodeGenInput codeGenInput) {
        StringBuilder code = new StringBuilder();
        String indent = "                                  ";
        // Placeholders {0} to {13} are filled by Message.format, in array order, below; the indent
        // aligns each continuation argument under the first one.
        String macroFmt = new StringBuilder()
                .append("   %rskmimpl_aa_hprisk_stress_run(rskmimpl_aa_cube_name={0},\n")
                .append(indent).append("rskmimpl_aa_result_set_name={1}").append(",\n")
                .append(indent).append("rskmimpl_aa_cube_desc_path={2}").append(",\n")
                .append(indent).append("rskmimpl_aa_cube_fileprefix_path={3}").append(",\n")
                .append(indent).append("rskmimpl_aa_progress_ds={4}").append(",\n")
                .append(indent).append("rskmimpl_aa_export_lib={5}").append(",\n")
                .append(indent).append("rskmimpl_aa_current_ds={6}").append(",\n")
                .append(indent).append("rskmimpl_aa_history_ds={7}").append(",\n")
                .append(indent).append("rskmimpl_aa_scenarios_ds={8}").append(",\n")
                .append(indent).append("rskmimpl_aa_outvars={9}").append(",\n")
                .append(indent).append("rskmimpl_aa_max_horizon={10}").append(",\n")
                .append(indent).append("rskmimpl_aa_scentrans_ds={11}").append(",\n")
                .append(indent).append("rskmimpl_aa_clean_cube={12}").append(",\n")
                .append(indent).append("rskmimpl_aa_basecell={13}")
                .toString();

        // Passed as placeholder {12}.
        String cleanCube = codeGenInput.isCleanCube() ? "yes" : "no";
        // {9} joins the cube and scoring output variable names with one space, e.g. "a b" and "c"
        // give "a b c"; {13} is "no" when the rollup is computed and "yes" otherwise; the two
        // directory paths are passed through bquote.
        String baseCode = Message.format(macroFmt, new Object[] {
                codeGenInput.getCubeName(),
                codeGenInput.getName(),
                bquote(codeGenInput.getCubeDescDirPath()),
                bquote(codeGenInput.getCubeFileDirPath()),
                codeGenInput.getStatusDatasetName(),
                codeGenInput.getExportLibName(),
                codeGenInput.getCurrentDatasetName(),
                codeGenInput.getHistoryDatasetName(),
                codeGenInput.getScenariosDatasetName(),
                codeGenInput.getCubeOutputVarNames() + " " + codeGenInput.getScoringOutputVarNames(),
                codeGenInput.getMaxHorizon(),
                codeGenInput.getOutputScentransDsName(),
                cleanCube,
                codeGenInput.isComputedRollup() ? "no" : "yes"
        });
        code.append(baseCode);
        // Each optional argument is appended only when its value is non-empty, as ",\n" + indent +
        // "name=value"; for example, source cube "c1" adds "rskmimpl_aa_source_cube_name=c1".
        String argFmt = ",\n" + indent + "%s=%s";
        if (StringUtils.isNotEmpty(codeGenInput.getSourceCubeName())) {
            code.append(String.format(argFmt, "rskmimpl_aa_source_cube_name", codeGenInput.getSourceCubeName()));
        }
        if (StringUtils.isNotEmpty(codeGenInput.getPortfolioDatasetName())) {
            code.append(String.format(argFmt, "rskmimpl_aa_portfolio_ds", codeGenInput.getPortfolioDatasetName()));
        }
        if (StringUtils.isNotEmpty(codeGenInput.getCounterpartyDatasetName())) {
            code.append(String.format(argFmt, "rskmimpl_aa_counterparty_ds", codeGenInput.getCounterpartyDatasetName()));
        }
        if (StringUtils.isNotEmpty(codeGenInput.getMitigationDatasetName())) {
            code.append(String.format(argFmt, "rskmimpl_aa_mitigation_ds", codeGenInput.getMitigationDatasetName()));
        }
        if (StringUtils.isNotEmpty(codeGenInput.getRunAsOfDate())) {
            code.append(String.format(argFmt, "rskmimpl_aa_rundate", codeGenInput.getRunAsOfDate()));
        }
        if (StringUtils.isNotEmpty(codeGenInput.getNumberNodes())) {
            code.append(String.format(argFmt, "rskmimpl_aa_nnodes", codeGenInput.getNumberNodes()));
        }
        if (StringUtils.isNotEmpty(codeGenInput.getNumberThreads())) {
            code.append(String.format(argFmt, "rskmimpl_aa_nthreads", codeGenInput.getNumberThreads()));
        }
        if (StringUtils.isNotEmpty(codeGenInput.getNodeDatasetName())) {
            code.append(String.format(argFmt, "rskmimpl_aa_node_ds", codeGenInput.getNodeDatasetName()));
        }
        if (StringUtils.isNotEmpty(codeGenInput.getCrossClassVarNames())) {
            code.append(String.format(argFmt, "rskmimpl_aa_ccvars", codeGenInput.getCrossClassVarNames()));
        }
        if (StringUtils.isNotEmpty(codeGenInput.getNumberOfSimulations())) {
            code.append(String.format(argFmt, "rskmimpl_aa_num_simulations", codeGenInput.getNumberOfSimulations()));
        }
        if (StringUtils.isNotEmpty(codeGenInput.getCurrencyCode())) {
            code.append(String.format(argFmt, "rskmimpl_aa_currency", codeGenInput.getCurrencyCode()));
        }
        // Closes the macro call that was left open after the last base or optional argument.
        code.append(");\n");

        return code.toString();
    }

    /**
     * Generate the code to run HPRiskQuery?
     *
     * @param codeGenInput
     * @return
     */
    protected String generateHPRiskQueryCode(AttributionAnalysisItemCodeGenInput codeGenInput) {

        // Shorter indent than the stress run because the macro name is shorter.
        String indent = "                           ";
        String queryFmt = new StringBuilder()
                .append("   %rskmimpl_aa_query_cube(rskmimpl_aa_cube_quoted={0},\n")
                .append(indent).append("rskmimpl_aa_output={1}").append(",\n")
                .append(indent).append("rskmimpl_aa_query={2}").append(",\n")
                .append(indent).append("rskmimpl_aa_expprojlib={3}").append(",\n")
                .append(indent).append("rskmimpl_aa_outvars={4});\n")
                .toString();

        // With output dataset "out.st" this yields "%str(scentrans = out.st)"; the query argument
        // is always the literal "%str(query;)".
        String output = "%str(scentrans = " + codeGenInput.getOutputScentransDsName() + ")";
        return Message.format(queryFmt, new Object[] {
                quote(codeGenInput.getSourceCubeDescFullPath()),
                output,
                "%str(query;)",
                codeGenInput.getExportLibName(),
                codeGenInput.getCubeOutputVarNames()});
    }

}
