package com.ralnoro.risk.modimp.codegen;

import com.ralnoro.risk.modimp.codegen.generators.LoanProductMappingGenerator;
import com.ralnoro.risk.modimp.codegen.generators.VariableUtil;
import com.ralnoro.risk.modimp.rest.reps.ModelGroupMappingRep;
import com.ralnoro.risk.modimp.rest.reps.ProductModelGroupRep;
import com.ralnoro.risk.modimp.services.OutputLocation;
import com.ralnoro.risk.modimp.services.OutputLocationHelper;
import com.ralnoro.risk.modinv.rest.reps.OutputVariableRep;
import com.ralnoro.risk.modinv.rest.reps.RiskVarTypeEntityRep;
import com.ralnoro.risk.modinv.rest.reps.types.RiskVarType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * <code>CodeGenForMGMacro</code> will generate macro code for a Model Group
 * Mapping. The class is designed to generate code only, but will not handle
 * any other type of scoring.
 * 
 * 
 */
public class CodeGenForMGMacro extends RunInstanceCodeGenerator {

    /**
     * Instance counter shared by all generators; each new generator takes the next tag, giving 0,
     * 1, 2 and so on, for building default job names. The increment is not synchronized.
     */
    private static int cnt = 0;
    private int tag = cnt++;
    /**
     * Template with two slots, the CREATE TABLE statement and the insert statements; an empty
     * second argument yields a block that only creates the table.
     */
    private static final String SAS_PROC_SQL = "\n\nproc sql;\n  %s;\n  %s;\n run;\n";
    private static final String SQL_INDENT = "     ";

    /**
     * Construct a code generator to generate the SAS macro code from a given
     * Model Group Mapping.
     * 
     * @param jobName
     *            job name to which the generated executable code should be
     *            applied. If it is null or "", then a unique name will be
     *            chosen during setup.
     * @param mapping
     *            mapping of Products to Model Groups. If null is used, then
     *            a noModelGroupMapping error is recorded during generation
     *            (@see CodeGenErrorType.)
     * @param codeGenContext
     *            code execution context used to execute SAS code, record error
     *            status, and perform instrospection of environment.
     */
    public CodeGenForMGMacro(String jobName, ModelGroupMappingRep mapping,
            CodeGenContext codeGenContext) {
        // Only the job name, mapping and context are supplied; the other base-class arguments are
        // fixed to empty strings, null, -1 and false.
        super(jobName, mapping, "", "", "", null, -1, false, codeGenContext);
    }

    public void setup() throws Exception {
        String jobName = super.getName();
        // A missing job name becomes a name unique within this run, for example "mimpl_tmpdir_3"
        // for the fourth generator constructed.
        if (isEmpty(jobName)) {
            jobName = "mimpl_tmpdir_" + tag;
            super.setName(jobName);
        }
        // Only the first directory behind the WORK library is used; the output location is created
        // under it with the job name.
        String targetPath = (String) getDirectoryService().getSASLibrefDirectoryPaths(
                "WORK").get(0); // assume only one
        OutputLocationHelper ohelper = new OutputLocationHelper(
                getWorkspaceServiceInterface());
        OutputLocation outputArea = ohelper.createOutputLocation(targetPath,
                jobName);
        this.setOutputDirectories(outputArea);
    }

    @Override
    public String generateCode() throws Exception {
        StringBuilder outcode = new StringBuilder();
        ModelGroupMappingRep mgmr = getModelGroupMapping();
        // A missing mapping is recorded as an error and an error snippet is returned instead of
        // code, so callers still receive text rather than an exception.
        if (mgmr == null) {
            addCodeGenerationErrors(CodeGenErrorType.noModelGroupMapping, null,
                    null);
            return formatCodeError(CodeGenErrorType.noModelGroupMapping);
        }
        // Output variables are written first, then the group-to-model table, and the compile step
        // is appended after three blank lines.
        outcode.append(writeOutVarsAsSAS(mgmr));
        outcode.append(writeModelGroupToModelDSCode(mgmr));
        String procCompile = generateProcCompileCode();
        outcode.append("\n\n\n");
        outcode.append(procCompile);
        return outcode.toString();
    }

    /**
     * Convert the output variables found in the portfolio models into a SAS
     * dataset. This dataset is a superset of all output variables used in the
     * models.
     * 
     * @param mgmr
     *            Model Group Mapping object;
     * @return SAS code to convert the variables to SAS dataset which will be
     *         synchronized with the known variables in the model inventory.
     * @throws Exception
     */
    protected String writeOutVarsAsSAS(ModelGroupMappingRep mgmr)
            throws Exception {

        StringBuilder code = new StringBuilder();
        String datalib = getLibrefs().getGeneratedDataLibname();
        // Falls back to the WORK library when no generated-data library is configured.
        if (isEmpty(datalib)) {
            datalib = "WORK";
        }

        String outvarname = getOutvarReadVarDS();
        // Without a dataset name nothing can be written, so the whole output-variables step is
        // skipped and an empty string is returned.
        if (isEmpty(outvarname)) {
            // this is definitely an internal error
            return "";
        }
        String riskVarReadVarsDS = datalib + "." + outvarname;
        VariableUtil riskvarCG = new VariableUtil();
        String createTableSQL = generateOutVarDSCreateSQL(riskVarReadVarsDS);

        Collection<ProductModelGroupRep> pmg = mgmr.getProductModelGroups();
        // With no product model groups the dataset is still created, empty, so later steps that
        // read it find it present.
        if (pmg == null || pmg.size() == 0) {
            // no product model groups: only create the empty table
            code.append(String.format(SAS_PROC_SQL, createTableSQL, ""));
            return code.toString();
        }
        List<OutputVariableRep> outvars = getOutputVarListFromModelGroup(pmg);
        // Risk variables are synchronized before the insert code is generated, so every output
        // variable also appears in the risk variable list.
        updateRiskVars(outvars);
        code.append(this.generateOutVarReadVarDS(riskvarCG, outvars,
                riskVarReadVarsDS, createTableSQL));
        return code.toString();

    }

    /**
     * Build the CREATE TABLE statement for the output variables dataset.
     * 
     * @param riskVarReadVarsDS
     *            SAS dataset to which the output variables will be written.
     * @return SQL code used to convert output variable structure to a SAS
     *         dataset.
     * 
     */
    protected String generateOutVarDSCreateSQL(String riskVarReadVarsDS) {
        if (isEmpty(riskVarReadVarsDS)) {
            // this is definitely an internal error but not fatal
             log.error("No dataset name was given for writing the output variables.");            
            return "";
        }

        String createTableSQL = VariableUtil
                .getShortReadVarDSCreateString(riskVarReadVarsDS);
        // The statement is terminated, then every line break is indented so the text sits inside
        // the proc sql block of the template.
        createTableSQL = createTableSQL + ';';
        createTableSQL = createTableSQL.trim().replace("\n", "\n" + SQL_INDENT);
        return createTableSQL;
    }

    /**
     * Develop the SAS code to create the CREATE TABLE and insert statement for
     * making the output variables dataset.
     * 
     * @param riskvarCG
     *            risk variable code generator
     * @param outvars
     *            list of output variables.
     * @param riskVarReadVarsDS
     *            SAS dataset to which they will be written.
     * @param createTableSQL
     *            CREATE TABLE statement for the dataset.
     * @return SAS SQL statements for the task.
     * @throws Exception
     *             if an unexpected error occurs.
     */
    protected String generateOutVarReadVarDS(VariableUtil riskvarCG,
            List<OutputVariableRep> outvars, String riskVarReadVarsDS,
            String createTableSQL) throws Exception {

        if (isEmpty(riskVarReadVarsDS)) {
            // this is definitely an internal error but not fatal
            log.error("No dataset name was given for writing the output variables.");  
            return "";
        }
        StringBuilder insertText = new StringBuilder(1000);
        // Insert statements are appended to insertText; the WORK library and the shared JDBC
        // connection are passed to the variable utility.
        riskvarCG.populateOutVarSASCode(getWorkspaceServiceInterface(),
                "WORK", getSASJDBCConnection(), riskVarReadVarsDS, outvars,
                insertText);
        String insertT = insertText.toString().trim()
                .replace("\n", "\n" + SQL_INDENT);
        Logger.getLogger(getClass()).debug(
                "generateOutVarReadVarDS sql="+insertT);
        return String.format(SAS_PROC_SQL, createTableSQL, insertT);

    }

    /**
     * Search the risk var list and see if each of the specified names appears.
     * If it doesn't, then add the name as an output variable, so the risk vars
     * stay synchronized with the output variable dataset.
     * 
     * @param outvars
     *            list of output variables found from the model group mapping.
     */
    protected void updateRiskVars(List<OutputVariableRep> outvars)
            throws Exception {
        List<RiskVarTypeEntityRep> riskVars = this.getRiskVarTypeList();
        // An absent list is replaced by a new empty one stored back on the generator, so additions
        // below are kept even when outvars is empty.
        if (riskVars == null) {
            riskVars = new ArrayList<RiskVarTypeEntityRep>();
            this.setRiskVarTypeList(riskVars);
        }
        if (outvars == null || outvars.size() == 0) {
            return; // no effect
        }
        // construct the xref table so we don't have to scan risk vars every
        // time.
        Map<String, RiskVarType> xref = new HashMap<String, RiskVarType>();
        // Names are normalized with key, so matching ignores case and surrounding spaces; for
        // example " pd " and "PD" count as the same variable.
        for (int i = 0; i < riskVars.size(); i++) {
            RiskVarTypeEntityRep rv = riskVars.get(i);
            xref.put(key(rv.getVariableName()), rv.getRiskVarType());
        }
        for (int i = 0; i < outvars.size(); i++) {
            OutputVariableRep ov = outvars.get(i);
            String varname = ov.getName();
            // New names are added as output-type risk variables. A name appearing twice in outvars
            // is added twice, because the lookup table is not updated inside this loop.
            if (!xref.containsKey(key(varname))) {
                RiskVarTypeEntityRep rter = new RiskVarTypeEntityRep();
                rter.setRiskVarType(RiskVarType.output);
                rter.setVariableName(varname);
                riskVars.add(rter);
            }
        }
    }

    /**
     * Format a string for use in a hashtable index. This operation will trim
     * and convert all chars to uppercase.
     * 
     * @param s
     *            input string.
     * @return output string or "" if the input string was null.
     */
    protected static String key(String s) {
        return s == null ? "" : s.trim().toUpperCase();
    }

    /**
     * Construct the SAS code used to create the Model Group to Model Mapping
     * table and then to save all the mappings. The Model Group Mapping Object
     * is used as input.
     * 
     * @param mgmc
     *            Model Group Mapping to transfer to SAS datasets.
     * @return SAS code to convert these mappings to datasets or "" if there is
     *         nothing to write.
     * @throws Exception
     *             execution error.
     */
    protected String writeModelGroupToModelDSCode(ModelGroupMappingRep mgmc)
            throws Exception {
        if (mgmc == null) {
            return "";
        }
        String datalib = getLibrefs().getGeneratedDataLibname();
        String shortName = getModelGroupToModelMappingDS();
        // Without a library or a dataset name no table can be addressed, so no code is produced.
        if (isEmpty(datalib) || isEmpty(shortName)) {
            return "";
        }
        String modelGroupToModelDS = datalib + '.' + shortName;
        StringBuilder code = new StringBuilder(2000);
        LoanProductMappingGenerator cgm = new LoanProductMappingGenerator(
                getCodeGenContext(), false);
        cgm.populateModelGroupToModelMappingCreateSQL(code, modelGroupToModelDS);
        // Separates the CREATE statement from the inserts; nothing is added if no CREATE text was
        // produced.
        if (code.length() > 0) code.append(";\n");
        StringBuilder errors = new StringBuilder();
        cgm.populateModelGroupToModelInsertSQL(modelGroupToModelDS,
                mgmc.getProductModelGroups(), code, errors);
        String sql = "";
        if (code.length() > 0) {
            sql = "\nproc sql; \n" + code.toString() + ";\nrun;";
         }
        // Error text collected while generating inserts is placed ahead of the SQL, and is
        // returned even when no SQL was generated.
        if (errors.length() > 0) 
                sql = errors.toString() + '\n' + sql;
        Logger.getLogger(getClass()).debug(
                "writeModelGroupToModelDSCode sql="+sql);
        return sql;
    }

}
