package com.ralnoro.risk.modimp.codegen;

import com.ralnoro.risk.modinv.rest.reps.types.RiskVarType;
import com.ralnoro.risk.modimp.codegen.generators.LoanProductMappingGenerator;
import com.ralnoro.risk.modimp.codegen.generators.ProcCompileGenerator;
import com.ralnoro.risk.modimp.codegen.generators.VariableUtil;
import com.ralnoro.risk.modimp.services.OutputLocation;
import com.ralnoro.risk.modimp.services.OutputLocationHelper;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.OutputVariableRep;
import com.ralnoro.risk.modimp.services.model.reps.ProductModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.RiskVarTypeEntityRep;
import com.ralnoro.risk.modimp.services.modelgroupmap.reps.ModelGroupMapRep;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Define a utility method to extract the model group and model group mapping
 * data that is not coded based on an instrument or a model group map. Basically
 * getting the model to model group mapping and creating a list of models. The
 * macros require a data file for each program.
 */
public class CodeGenForMGMacro extends RunInstanceRiskConfigCodeGenerator {

    // work libname is a constant for all temp io used by this.
    private static final String WORK_LIBNAME = "WORK";
    /**
     * Template for a PROC SQL step: the first %s takes the CREATE statement, the second the INSERT
     * statements. An empty second argument leaves a lone ";" line.
     */
    private static final String SAS_PROC_SQL = "\n\nproc sql;\n  %s;\n  %s;\n quit;\n";
    private static final String SQL_INDENT = "     ";
    /**
     * Static counter shared by all instances and incremented without synchronization; each
     * instance's tag names its default temp directory, e.g. the first instance gets
     * "mimpl_tmpdir_0".
     */
    private static int cnt = 0;
    private int tag = cnt++;

    public CodeGenForMGMacro(RunInstanceCodeGenSpec gspec, ModelGroupMapRep mgmr, CodeGenContext context) {
        super(gspec, mgmr, null, null, null, context, null);
    }

    public void setup() throws Exception {
        //use the given name or create a name for a temp directory in the SAS WORK library
        String jobName = super.getName();
        if (isEmpty(jobName)) {
            jobName = "mimpl_tmpdir_" + tag;
            super.setName(jobName);
        }

        // Uses the first directory path of the WORK library; this fails if no path is returned.
        String targetPath = getDirectoryService().getSASLibrefDirectoryPaths(WORK_LIBNAME).get(0);
        OutputLocationHelper ohelper = new OutputLocationHelper(getWorkspaceServiceInterface());
        OutputLocation outputArea = ohelper.createOutputLocation(targetPath, jobName);
        setOutputDirectories(outputArea);
    }

    @Override
    public String generateCode() throws Exception {
        StringBuilder outcode = new StringBuilder();

        ModelGroupMapRep mgmr = getModelGroupMapping();
        // A missing mapping is recorded as an error, and formatted error text is returned in place
        // of SAS code.
        if (mgmr == null) {
            addCodeGenerationErrors(CodeGenErrorType.noModelGroupMapping, null, null);
            return formatCodeError(CodeGenErrorType.noModelGroupMapping);
        }
        // Collects the model groups from the mapping entries before anything is written, though
        // proc compile later reads getModelGroups() again.
        List<ModelGroupRep> modelGroups = getModelGroups(mgmr.getMapEntries());

        //retrieve the output variables from the model group list
        outcode.append(writeOutVarsAsSAS(mgmr));

        // populate the model group to model mapping  & create the schema for it.
        outcode.append(writeModelGroupToModelDSCode(modelGroups));

        // generate the proc compile code for the models.
        String procCompile = generateProcCompileCode();
        outcode.append("\n\n\n");
        outcode.append(procCompile);

        return outcode.toString();
    }

    /**
     * Retrieve all the output Variables from all the model groups
     */
    protected String writeOutVarsAsSAS(ModelGroupMapRep mgmr) throws Exception {
        StringBuilder code = new StringBuilder();
        String datalib = getLibrefs().getGeneratedDataLibname();
        // Falls back to WORK when no generated data library is configured.
        if (isEmpty(datalib)) {
            datalib = WORK_LIBNAME;
        }
        String outvarname = getOutputDatasets().getOutvarReadVarDS();
        // With no output-variable dataset name, no table is created at all.
        if (isEmpty(outvarname)) {
            return "";
        }

        String riskVarReadVarsDS = datalib + "." + outvarname;
        VariableUtil riskvarCG = new VariableUtil();

        String createTableSQL = generateOutVarDSCreateSQL(riskVarReadVarsDS);

        // Retrieve the model group
        Collection<ProductModelGroupRep> pmg = mgmr.getMapEntries();
        // Empty mappings still produce an empty table, so later steps that read it can find it.
        if (pmg == null || pmg.size() == 0) {
            code.append(String.format(SAS_PROC_SQL, createTableSQL, ""));
            return code.toString();
        }
        List<OutputVariableRep> outvars = getOutputVarListFromModelGroup(pmg);

        // augment the riskvars and output variables for the mapping & datasets
        updateRiskVars(outvars);

        // write out the dataset
        code.append(generateOutVarReadVarDS(riskvarCG, outvars, riskVarReadVarsDS, createTableSQL));
        return code.toString();

    }

    /**
     * Generate the creation SQL for the output variable dataset
     */
    protected String generateOutVarDSCreateSQL(String riskVarReadVarsDS) {
        if (isEmpty(riskVarReadVarsDS)) {
            log.error("No dataset name was given for writing the output variables.");
            return "";
        }

        // write out the dataset proc sql
        String createTableSQL = VariableUtil.getShortReadVarDSCreateString(riskVarReadVarsDS);
        // Semicolon ends the CREATE statement; later lines are indented to sit inside the PROC SQL
        // block.
        createTableSQL = (createTableSQL + ';');
        createTableSQL = createTableSQL.trim().replace("\n", "\n" + SQL_INDENT);
        return createTableSQL;
    }

    /**
     * Write out the output variables into the table. Apply the SAS Indent.
     */
    protected String generateOutVarReadVarDS(VariableUtil riskvarCG, List<OutputVariableRep> outvars, String riskVarReadVarsDS, String createTableSQL) throws Exception {
        if (isEmpty(riskVarReadVarsDS)) {
            log.error("No dataset name was given for writing the output variables.");
            return "";
        }

        StringBuilder insertText = new StringBuilder(INITIAL_BUFFER_CAPACITY);
        riskvarCG.populateOutVarSASCode(getWorkspaceServiceInterface(),
                WORK_LIBNAME, getSASJDBCConnection(), riskVarReadVarsDS, outvars, insertText);
        String insertT = insertText.toString().trim().replace("\n", "\n" + SQL_INDENT);
        Logger.getLogger(this.getClass()).debug("generateOutVarReadVarDS sql=" + insertT);

        return String.format(SAS_PROC_SQL, createTableSQL, insertT);
    }

    /**
     * Extract the risk variables from the variable types and add to the risk vars
     */
    protected void updateRiskVars(List<OutputVariableRep> outvars) throws Exception {
        // retrieve the riskvars and add the output vars to them.
        List<RiskVarTypeEntityRep> riskVars = getRiskVarTypeList();
        // A missing list is created and stored so that the additions below persist on this
        // generator.
        if (riskVars == null) {
            riskVars = new ArrayList<>();
            setRiskVarTypeList(riskVars);
        }

        if (outvars == null || outvars.size() == 0) {
            return;
        }
        Map<String, RiskVarType> xref = new HashMap<>();
        for (int i = 0; i < riskVars.size(); i++) {
            RiskVarTypeEntityRep rv = riskVars.get(i);
            // Names are compared trimmed and upper-cased, and a null name becomes ""; existing
            // entries keep their type.
            xref.put(key(rv.getVariableName()), rv.getRiskVarType());
        }
        for (int i = 0; i < outvars.size(); i++) {
            OutputVariableRep ov = outvars.get(i);
            String varname = ov.getName();
            // The map is not updated inside this loop, so duplicate names in outvars are added
            // more than once.
            if (xref.containsKey(key(varname))) {
                // entry already exists  Do nothing
            } else {
                RiskVarTypeEntityRep rter = new RiskVarTypeEntityRep();
                rter.setRiskVarType(RiskVarType.output);
                rter.setVariableName(varname);
                riskVars.add(rter);
            }
        }
    }

    /**
     * Normalizes a name for case-insensitive matching, e.g. " rate " gives "RATE".
     */
    protected static String key(String s) {
        return s == null ? "" : s.trim().toUpperCase();
    }

    /**
     * Retrieve all the model group to model mapping and generate the code for
     * it.
     */
    protected String writeModelGroupToModelDSCode(List<ModelGroupRep> modelGroups) throws Exception {
        if (modelGroups == null) {
            return "";
        }
        String datalib = getLibrefs().getGeneratedDataLibname();
        String shortName = getOutputDatasets().getModelGroupToModelMappingDS();
        //if they aren't set, just return.
        if (isEmpty(datalib) || isEmpty(shortName)) {
            return "";
        }
        String modelGroupToModelDS = datalib + '.' + shortName;

        StringBuilder code = new StringBuilder(INITIAL_BUFFER2_CAPACITY);
        LoanProductMappingGenerator cgm = new LoanProductMappingGenerator(getCodeGenContext(), false, false);
        cgm.populateModelGroupToModelMappingCreateSQL(code, modelGroupToModelDS);
        // Only a nonempty CREATE statement is terminated here; the closing ';' before quit ends
        // the last insert.
        if (code.length() > 0) {
            code.append(";\n"); // terminate the create table sql stmt.
        }
        StringBuilder errors = new StringBuilder();
        cgm.populateModelGroupToModelInsertSQL(modelGroupToModelDS, modelGroups, code, errors);
        String sql = "";
        if (code.length() > 0) {
            sql = "\nproc sql; " + '\n' + code.toString() + ';' + '\n' + "quit;";
        }
        if (errors.length() > 0) {
            // Error text from the generator is placed ahead of the SQL in the returned code.
            sql = errors.toString() + '\n' + sql;
        }
        Logger.getLogger(this.getClass()).debug("writeModelGroupToModelDSCode sql=" + sql);

        return sql;
    }

    /**
     * Generate the proc compile program for the model & model group
     */
    protected String generateProcCompileCode() throws Exception {
        ProcCompileGenerator cgpc = new ProcCompileGenerator(getCodeGenContext(), isDebugOn(), hasPreExecutionProgram());
        List<ModelGroupRep> modelGroups = getModelGroups();
        List<CodeGenError> errors = new ArrayList<CodeGenError>();
        Exception failure = null;
        StringBuilder code = new StringBuilder(INITIAL_BUFFER2_CAPACITY);
        try {
            cgpc.setCodeGenerationErrors(errors);
            // Errors go both into the list and through exceptions; either kind is wrapped below
            // into one codeGenerationFailed entry with the list as causes.
            cgpc.generateProcCompileCode(modelGroups,
                    getEnvFullName(), getMaxHorizons(), code);
        } catch (Exception e) {
            failure = e;
        }

        if (failure != null || errors.size() > 0) {
            CodeGenError cge = new CodeGenError(
                    CodeGenErrorType.codeGenerationFailed, failure);
            cge.setCauses(errors);
            getCodeGenerationErrors().add(cge);
        }
        String codeStr = code.toString();
        // Any partial code is still returned after a failure, after its indentation is corrected.
        codeStr = correctIndent(codeStr);
        return codeStr;
    }

}
