package com.ralnoro.risk.modimp.codegen.generators;

import com.ralnoro.risk.modinv.rest.reps.types.ModelFormType;
import com.ralnoro.risk.modimp.codegen.CodeGenContext;
import com.ralnoro.risk.modimp.codegen.CodeGenError;
import com.ralnoro.risk.modimp.codegen.CodeGenErrorType;
import com.ralnoro.risk.modimp.codegen.CodeGenSteps;
import com.ralnoro.risk.modimp.codegen.util.ConfigEntry;
import com.ralnoro.risk.modimp.codegen.util.ConfigEntryKeys;
import com.ralnoro.risk.modimp.codegen.util.MethodNameConflictMessageHelper;
import com.ralnoro.risk.modimp.codegen.util.MethodNameKey;
import com.ralnoro.risk.modimp.codegen.util.MethodNameMap;
import com.ralnoro.risk.modimp.codegen.util.SASCommentFormatter;
import com.ralnoro.risk.modimp.rest.reps.CodeFailureEntity;
import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.directory.DirectoryService;
import com.ralnoro.risk.modimp.services.directory.DirectoryType;
import com.ralnoro.risk.modimp.services.model.reps.ModelCodeRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupCodeRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupModelRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelRep;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.text.Message;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

/**
 *
 * Class that generates code for a model groups passed in.
 *
 *
 *
 */
public class ModelGroupGenerator extends CodeGenBaseHelper {

    private static final String CONTENT_PACKAGE_LIB_NAME_PREFIC = "_mipbb";

    /**
     * SQL to create the TMX model summary table
     */
    protected static final String CREATE_TMX_MODEL_SUMMARY_TABLE = "  create table %s "
            + "(model_group varchar(32), "
            + " model varchar(32) ,"
            + " model_id varchar(32),"
            + " modeling_system_name varchar(32),"
            + " modeling_system_version varchar(32),"
            + " content_package_name varchar(32),"
            + " content_package_version varchar(32))" ;
    /**
     * SQL insert statement for the TMX model summary table
     */
    protected static final String INSERT_TMX_MODEL_SUMMARY_TABLE = " insert into %s "
            + "(model_group, model, model_id, modeling_system_name, modeling_system_version, "
            + "content_package_name, content_package_version)\n";
    /**
     * SQL values clause for the TMX model summary table
     */
    protected static final String INSERT_TMX_MODEL_SUMMARY_TABLE_VALUES = "    values (%s, %s, %s, %s, %s, %s, %s)\n";

    private Logger log = org.apache.log4j.Logger.getLogger(ModelGroupGenerator.class);

    public ModelGroupGenerator(CodeGenContext cgContext, boolean isDebugOn, boolean hasPreExecutionProgram) {
        super(cgContext, isDebugOn, hasPreExecutionProgram);
    }

    /**
     * Generate code for a model group list
     *
     * @param modelGroups
     *            the model groups for which code are to be generated
     * @param environmentFullName
     *            fully qualified environment name
     * @param modelGroupCodeMap
     *            return map: key=model group id, value=code
     * @param modelGroupCodeHeaderMap
     *            return map: key=model group id, value=header
     * @return true if code generation is successful
     */
    public boolean generateModelGroupCode(List<ModelGroupRep> modelGroups, String environmentFullName,

        Map<Integer, String> modelGroupCodeMap, Map<Integer, String> modelGroupCodeHeaderMap) {

        int totalFailureCount = 0;

        // Each group gets its own code buffer and header buffer, keyed by its sk in the output
        // maps. A later group with the same sk overwrites an earlier entry.
        if (null != modelGroups) {
            for (ModelGroupRep mg : modelGroups) {
                StringBuilder writeCodeInto = new StringBuilder(1000);
                StringBuilder header = new StringBuilder(100);
                int failureCnt = getModelGroupCode(mg, environmentFullName, writeCodeInto, header);

                int modelGroupId = mg.getSk();
                // Override methods are compiled in a separate proc compile block appended after
                // the group's main code, separated by a blank line.
                String overrideCode = generateModelGroupOverrideCode(mg, environmentFullName);
                if (!isEmpty(overrideCode)) {
                    writeCodeInto.append("\n\n");
                    writeCodeInto.append(overrideCode);
                }

                modelGroupCodeMap.put(modelGroupId, writeCodeInto.toString());

                // The header map is optional. Code is always stored.
                if (null != modelGroupCodeHeaderMap) {
                    modelGroupCodeHeaderMap.put(modelGroupId, header.toString());
                }

                // Override generation adds nothing to the failure total.
                totalFailureCount += failureCnt;

            }
            // Record the configurations collected from black box content packages.

            if (CollectionUtils.isNotEmpty(getCodeGenConfigs())) {
                // The configs are collected by getHiddenModelGroupCode for every hidden group and
                // are recorded once, after all groups are processed.
                recordConfigDataSummary(CodeGenSteps.cgConfigLibrefsBlackBox.getMessage(), getCodeGenConfigs());
            }
        }
        // True only when no group reported failures. A null list generates nothing and also
        // returns true.
        return totalFailureCount == 0;
    }

    /**
     * Get the model group code.
     *
     * @param mg
     *            the model group to get the code for
     * @param environmentFullName
     *            the full environment name
     * @param writeCodeInto
     *            return buffer containing the model group code
     * @param header
     *            return buffer containing the model group header
     * @return the number of failures when generating the model group code and methods
     */
    protected int getModelGroupCode(ModelGroupRep mg, String environmentFullName, StringBuilder writeCodeInto,
        StringBuilder header) {
        // Hidden groups are built from a content package on disk. Other groups get their method
        // code from the inventory service.
        if (mg.isHidden()) {
            return getHiddenModelGroupCode(mg, environmentFullName, writeCodeInto, header);
        } else {
            return getNonHiddenModelGroupCode(mg, environmentFullName, writeCodeInto, header);
        }
    }

    protected int getNonHiddenModelGroupCode(ModelGroupRep mg, String environmentFullName, StringBuilder writeCodeInto,
        StringBuilder header) {
        // Generate the model group transition matrix code
        boolean success = this.generateTransmatCodeAndDataSets(writeCodeInto, mg, getLibrefs().getGeneratedDataLibname(), environmentFullName, true);

        // get generated code from the server
        StringBuilder mgCode = new StringBuilder(1000);
        ModelGroupCodeRep mgcr = new ModelGroupCodeRep();
        int modelGroupId = mg.getSk();

        mgcr.setId(modelGroupId);
        mgcr.setModelGroup(mg);
        // Label generation is turned off for code requested from the inventory service.
        mgcr.setLabelGenerateEnabled(false);

        int failureCnt = getModelMethodAndUDLCode(mgcr, mgCode);

        // complete the writeCodeInto for the model group
        String h = createGroupHeader(mg, failureCnt) + '\n';
        if (header != null) {
            header.append(h);
        }

        writeCodeInto.append(h);
        writeCodeInto.append('\n');

        // The same environment serves as both env and outlib, so compiled methods are stored back
        // into it.
        writeCodeInto.append(Message.format("proc compile env={0}  outlib={0} package=func;\n", environmentFullName));
        writeCodeInto.append(mgCode);
        writeCodeInto.append("\nrun;quit;\n");
        // A transition matrix failure adds exactly one to the failure count, on top of the method
        // failures reported by the service.
        if (false == success) {
            failureCnt++;
        }

        return failureCnt;
    }

    /**
     * Returns 1 when the service call itself fails. Otherwise it returns the number of failures
     * the service reported, counting null as 0.
     */
    protected int getModelMethodAndUDLCode(ModelGroupCodeRep mgcr, StringBuilder mgCode) {
        String name = mgcr.getModelGroup().getName();
        writeInfoMsgUserLog("\n\n" + CodeGenSteps.cgCompileModeGroup.getMessage(name), null);

        ModelGroupCodeRep results = null;
        try {
            results = getCodeGenContext().getInventoryService().getModelGroupCodeRep(mgcr, getMethodNameMap());
        } catch (Exception e) {
            CodeGenError errorCode = new CodeGenError(CodeGenErrorType.modelGroupRetrieveFailed, e, new Object[] { name });
            // For a MimException its own message is attached as a cause, in addition to the
            // formatted group error.
            if (e instanceof MimException) {
                CodeGenError cge = new CodeGenError(CodeGenErrorType.modelGroupRetrieveFailed, e);
                cge.setMessage(e.getMessage());
                errorCode.setCauses(Arrays.asList(new CodeGenError[] { cge }));
            }
            writeErrorMsgUserLog(errorCode, mgCode);
            return 1;
        }

        // get failures
        List<CodeFailureEntity> failures = results.getFailures();
        // Failure messages are written into the code buffer ahead of the generated method code.
        writeCodeFailuresForModelGroup(name, failures, mgCode);

        // get code string
        String mgCodeText = results.getGeneratedCode();
        if (!isEmpty(mgCodeText)) {
            mgCode.append(mgCodeText);
        }

        // log model code successfully generated
        List<ModelCodeRep> success = results.getGeneratedModelCode();
        if (success != null && success.size() > 0) {
            String header = MessageFormat.format( Messages.getString("code_gen.logmsg.modelGroup.success.header.fmt"), name);
            StringBuilder successBuffer = new StringBuilder(success.size() * 80);
            successBuffer.append('\n');
            successBuffer.append(header);
            successBuffer.append('\n');
            String key = Messages.getString("code_gen.logmsg.modelGenerationSuccess.fmt");
            for (int i = 0; i < success.size(); i++) {
                ModelCodeRep modelCode = success.get(i);
                successBuffer.append("\t\t");
                successBuffer.append(MessageFormat.format(key, modelCode.getName(), modelCode.getId()));
                successBuffer.append('\n');
            }
            writeInfoMsgUserLog(successBuffer.toString(), null);
        }

        // return failure count, if failures is not null
        int failureCount = (failures == null ? 0 : failures.size());
        // The success message is logged only when the service reported no failures.
        if (failureCount == 0) {
            writeInfoMsgUserLog(CodeGenSteps.cgCompileModeGroup.getSuccessMessage(name), null);
        }
        return failureCount;

    }

    protected void writeCodeFailuresForModelGroup(String modelGroupName, List<CodeFailureEntity> failures, StringBuilder code) {
        if (failures == null || failures.size() == 0) {
            return;
        }

        List<CodeGenError> generationErrors = new ArrayList<>();

        for (int i = 0; i < failures.size(); i++) {
            CodeFailureEntity cfe = failures.get(i);
            String txt = cfe.getErrorMsg();
            CodeGenError err = new CodeGenError(CodeGenErrorType.codeGenerationFailed);
            err.setMessage(txt);
            generationErrors.add(err);

        }
        // All service failures are reported under one group error, with their count as the
        // secondary message.
        CodeGenError mainError = new CodeGenError(CodeGenErrorType.modelGroupGenericFail, null, new Object[] { modelGroupName });
        mainError.setCauses(generationErrors);
        String txt = MessageFormat.format(Messages.getString("code_gen.error.totalFailureCount.fmt"), generationErrors.size());
        mainError.setSecondaryMessage(txt);
        writeErrorMsgUserLog(mainError, code);
    }

    /**
     * Create the model group header
     *
     * @param mg
     * @param failures
     * @return box comment containing the model group header infomation
     */
    protected String createGroupHeader(ModelGroupRep mg, int failures) {

        // Any exception while formatting yields an empty header. The failure is logged and code
        // generation continues.
        writeInfoMsgUserLog(CodeGenSteps.cgGroupHeaderB.getMessage(mg.getName()), null);
        try {
            StringBuilder mgcomment = new StringBuilder();
            String headerFmt = Messages.getString("code_gen.program.modelgroup.header.fmt");
            mgcomment.append(MessageFormat.format(headerFmt, mg.getName()));

            // comment - modeling system information here.
            if (!isEmpty(mg.getModelingSystemName())) {
                headerFmt = Messages.getString("ModelingSystem.header.sas.fmt");
                mgcomment.append("\n");
                mgcomment.append(MessageFormat.format(headerFmt, mg.getModelingSystemName(), mg.getModelingSystemVersion()));
            }

            // comment - the description here.
            String desc = mg.getDescription();
            if (!isEmpty(desc)) {                
                desc = desc.replaceAll("(/\\*|\\*/)", "\\*");
                headerFmt = Messages.getString("Description.header.sas.fmt");
                mgcomment.append("\n");
                mgcomment.append(MessageFormat.format(headerFmt, desc));
            }

            // grab the detail
            headerFmt = Messages.getString("code_gen.program.modelgroup.header.detail.fmt");
            // Missing modifier name or timestamp are shown as empty text rather than "null".
            String modifiedBy = mg.getModifiedByName() == null ? "" : mg.getModifiedByName();
            String modifiedOn = mg.getModifiedTimeStamp() == null ? "" : mg.getModifiedTimeStamp();

            mgcomment.append("\n");
            mgcomment.append(MessageFormat.format(headerFmt, mg.getModelCount(), failures, modifiedBy, modifiedOn));
            if (null == mgcomment) {
                return "";
            } else {
                String commentBlock = "---------------------------------------------\n" + mgcomment + '\n'
                    + "----------------------------------------------";
                String txt = formatAsMacroComment(commentBlock);
                return txt;
            }
        } catch (Exception e) {
            writeErrorMsgUserLog(CodeGenSteps.cgGroupHeaderB.getFailureMessage(mg.getName()) + ' ' + e.getMessage(), e);
            return "";
        }

    }

    /**
     * Get the black box model group code.
     *
     * @param mg
     *            the model group to get the code for
     * @param environmentFullName
     *            the full environment name
     * @param writeCodeInto
     *            return buffer containing the model group code
     * @param header
     *            return buffer containing the model group header
     * @return the number of failures when generating the model group code and methods
     */
    protected int getHiddenModelGroupCode(ModelGroupRep mg, String environmentFullName, StringBuilder writeCodeInto,
        StringBuilder header) {
        // The method name conflicts found while registering the group and its models become this
        // group's failure count before transmat failures are added.
        int conflictCnt = registerMethodsForHiddenModelGroup(mg, writeCodeInto);
        // complete the writeCodeInto for the model group

        String h = createGroupHeader(mg, conflictCnt) + '\n';
        if (header != null) {
            header.append(h);
        }

        writeCodeInto.append(h);
        writeCodeInto.append('\n');

        String contentPackageDir = getContentPackageDirPath(mg);
        // The content library name is generated from the prefix through the multi-name context.
        String contenLib = this.getMultiNameContext().genGlobalName(CONTENT_PACKAGE_LIB_NAME_PREFIC);

        // The libname must come before the transition matrix code and proc risk, because both
        // refer to this library.
        writeCodeInto.append(Message.format("libname {0} {1};\n", new Object[] { contenLib, quote(contentPackageDir) }));

        // Generate the model group transition matrix code
        boolean success = this.generateTransmatCodeAndDataSets(writeCodeInto, mg, contenLib, environmentFullName, false);
        if (false == success) {
            conflictCnt++;
        }
        writeCodeInto.append("proc risk;\n");
        writeCodeInto.append("   ");
        // Opening the environment with the package's cmpsubs member and saving it makes the black
        // box methods available in the environment.
        writeCodeInto.append(Message.format("env open={0}  include=({1}.{2});\n", new Object[] { environmentFullName, contenLib, "cmpsubs" }));
        writeCodeInto.append("   ");
        writeCodeInto.append("env save;\n");
        writeCodeInto.append("run;\n");

        // block box model configs
        ConfigEntry[] config = new ConfigEntry[] { new ConfigEntry(ConfigEntryKeys.LIB_BLACKBOX, contenLib, null, contenLib, "", contentPackageDir) };

        this.addCodeGenConfigs(config);

        return conflictCnt;
    }

    /**
     * Get the content package library directory path. The work group root directory in the path is replaced with a macro variable.
     *
     * @param mg
     *            model group.
     * @return directory containing content package.
     */
    private String getContentPackageDirPath(ModelGroupRep mg) {
        DirectoryService directoryService = getDirectoryService();
        String contentPackageDir = directoryService.getContentPackageDirPath(mg.getContentPackageName(), mg.getContentPackageVersion());
        String contentDir = directoryService.getDirPath(DirectoryType.CONTENT);
        String wrkGrpRootDir = directoryService.getDirPath(DirectoryType.WORK_GROUP_BASE);
        String macroWrkGrpRootVar = getMacroWrkGrpRootDirVar();
        // quote the content package directory if it has directories
        if (contentPackageDir.length() > contentDir.length() + 1) {
            String packageSubDir = "%nrstr(" + contentPackageDir.substring(contentDir.length() + 1) + ")";
            contentPackageDir = contentPackageDir.substring(0, contentDir.length() + 1) + packageSubDir;
        }

        // substitute the work group root directory with the macro variable
        contentPackageDir = replacePathWithVar(macroWrkGrpRootVar, contentPackageDir, wrkGrpRootDir);

        return contentPackageDir;
    }

    private int registerMethodsForHiddenModelGroup(ModelGroupRep mg, StringBuilder code) {
        MethodNameMap methodNameMap = getMethodNameMap();
        DirectoryService directoryService = getDirectoryService();
        // If reading the package's method names fails, only a warning is logged. The group and
        // model names are still registered and checked for conflicts below.
        try {
            methodNameMap.registerMethodsForBlackBoxModelGroup(mg, directoryService);
        } catch (Exception e) {
            String msg = MessageFormat.format(Messages.getString("code_gen.warning.failed.read.methodNames.blackbox.modelgroup.fmt"),
                mg.getContentPackageName(), mg.getContentPackageVersion());

            writeWarningMsgUserLog(msg, e);
        }

        int conflictCnt = 0;
        // The group's own method name is registered before its models' names, and each one that
        // clashes counts as one conflict.
        String methodName = methodNameMap.registerMethod(mg);
        if (methodNameMap.hasConflict(methodName)) {
            List<MethodNameKey> methodNameKeys = methodNameMap.getKey(methodName);

            // The first and last keys registered under the clashing name are reported as the two
            // parties in the conflict message.
            String txt1 = MethodNameConflictMessageHelper.getMessage(methodNameKeys.get(0));
            String txt2 = MethodNameConflictMessageHelper.getMessage(methodNameKeys.get(methodNameKeys.size() - 1));

            CodeGenError errorCode = new CodeGenError(CodeGenErrorType.methodNameConflict, null, new Object[] { txt1, txt2 });
            writeErrorMsgUserLog(errorCode, code);
            conflictCnt++;
        }

        for (ModelGroupModelRep modelGroupModel : mg.getModelGroupModels()) {
            ModelRep model = modelGroupModel.getModel();
            methodName = methodNameMap.registerMethod(model);
            if (methodNameMap.hasConflict(methodName)) {
                List<MethodNameKey> methodNameKeys = methodNameMap.getKey(methodName);

                String txt1 = MethodNameConflictMessageHelper.getMessage(methodNameKeys.get(0));
                String txt2 = MethodNameConflictMessageHelper.getMessage(methodNameKeys.get(methodNameKeys.size() - 1));

                CodeGenError errorCode = new CodeGenError(CodeGenErrorType.methodNameConflict, null, new Object[] { txt1, txt2 });
                writeErrorMsgUserLog(errorCode, code);
                conflictCnt++;
            }
        }

        return conflictCnt;
    }

    /**
     * Generate transition matrix code and data sets. Error messages and SAS code are appended to sasCode.
     *
     * @param sasCode
     *            return buffer for generated SAS code and error messages.
     * @param modelGroup
     * @param createTmxDataSet
     * @return true if code generation is successful.
     */
    protected boolean generateTransmatCodeAndDataSets(StringBuilder sasCode, ModelGroupRep modelGroup, String libname,
        String envName, boolean createTmxDataSet) {
        // The helper generator shares this generator's error list, method names, multi-name
        // context and risk object names, so names and errors stay consistent across both.
        TransitionMatrixGenerator cg = new TransitionMatrixGenerator(getCodeGenContext(), isDebugOn(), hasPreExecutionProgram());
        cg.setCodeGenerationErrors(getCodeGenerationErrors());
        cg.setMethodNameMap(getMethodNameMap());
        cg.setMultiNameContext(getMultiNameContext());
        cg.setRiskObjectNameMap(getRiskObjectNameMap());
        cg.setTransmatIndent("   ");

        StringBuilder transmatCode = new StringBuilder();
        StringBuilder errorCode = new StringBuilder();
        transmatCode.append(cg.generateCodeForModelTypeTmx(errorCode, modelGroup));
        transmatCode.append(cg.generateCodeForNonModelTypeTmx(errorCode, modelGroup, libname, createTmxDataSet));

        // append the errors, then the transition matrix code if any
        sasCode.append(errorCode);
        if (transmatCode.length() > 0) {
            sasCode.append("\n");
            this.generateEnvStatement(sasCode, envName, transmatCode.toString(), false, null, false);
            sasCode.append("\n");
        }

        // Both transition matrix generators report problems only by writing into errorCode, so any
        // error text at all counts as failure.
        return errorCode.length() == 0;
    }

    /**
     * Generate overridden code for a model group.
     *
     * @param modelGroup
     *            the model group for which code is to be generated
     * @param environmentFullName
     *            fully qualified environment name
     * @return the override code, or an empty string if the model group has no override methods
     */
    public String generateModelGroupOverrideCode(ModelGroupRep modelGroup, String environmentFullName) {

        // An empty result means no model has an override method, and no proc compile block is
        // emitted.
        String overrideCode = generateModelGroupOverrideCode(modelGroup);
        if (isEmpty(overrideCode)) {
            return "";
        }
        writeInfoMsgUserLog("\n\n" + CodeGenSteps.cgCompileModeGroupOverride.getMessage(modelGroup.getName()), null);

        StringBuilder code = new StringBuilder();
        String header = createGroupOverrideHeader(modelGroup);
        code.append(header);
        code.append("\n");
        // Both env and outlib take the environment name, matching the main group compile block.
        String procCompileLine = String.format("proc compile env=%s  outlib=%s package=func;\n", environmentFullName, environmentFullName);
        code.append(procCompileLine);
        code.append("\n");
        code.append(overrideCode);
        code.append("\n");
        code.append("run;quit;\n");

        return code.toString();
    }

    /**
     * Generate overridden code for a model group.
     *
     * @param modelGroup
     *            the model group for which code is to be generated
     * @return String represent the model group override code.
     */
    protected String generateModelGroupOverrideCode(ModelGroupRep modelGroup) {
        StringBuilder code = new StringBuilder(1000);

        List<ModelGroupModelRep> models = modelGroup.getModelGroupModels();

        // Only models with an override method produce code. The group must have a non-null model
        // list.
        for (ModelGroupModelRep model : models) {
            if (!model.hasOverrideMethod()) {
                continue;
            }

            // method name
            String methodName = this.getMethodNameMap().registerMethod(modelGroup, model);

            // header comment
            String header = createModelOverrideHeader(model);
            code.append(header);

            code.append("   " + String.format("method %s kind=model_override;\n", methodName));
            // The user's override text is indented by three spaces to sit inside the method block.
            code.append(SASCommentFormatter.formatText(model.getOverrideMethod(), "   "));
            code.append("\n");
            code.append("   endmethod;\n");

        }

        return code.toString();
    }

    /**
     * Create the model group override header.
     *
     * @param mg
     *            model group.
     * @return Header
     */
    protected String createGroupOverrideHeader(ModelGroupRep mg) {
        StringBuilder mgcomment = new StringBuilder();
        String headerFmt = Messages.getString("code_gen.program.modelgroup.header.fmt");
        mgcomment.append(MessageFormat.format(headerFmt, mg.getName()));
 
        // grab the detail
        headerFmt = Messages.getString("code_gen.program.modelgroup.override.header.detail.fmt");

        // Uses the same hasOverrideMethod test as the code generator, so the header count matches
        // the number of methods emitted.
        int overrideMethodCount = getOverrideMethodsCount(mg);

        mgcomment.append("\n");
        mgcomment.append(MessageFormat.format(headerFmt, overrideMethodCount));
 
        String commentBlock = "---------------------------------------------\n" + mgcomment + '\n'
                + "----------------------------------------------";
        String txt = formatAsMacroComment(commentBlock);
        return txt;

    }

    protected String createModelOverrideHeader(ModelGroupModelRep model) {
        StringBuilder mgcomment = new StringBuilder();
        String headerFmt = Messages.getString("code_gen.program.model.override.header.fmt");
        // The ID used in the header is the model dev ID.
        mgcomment.append(MessageFormat.format(headerFmt, model.getModel().getModelId()));
        
        String commentBlock = "----------------------------------------------------------------\n" + mgcomment
                + '\n' + "----------------------------------------------------------------";

        String txt = formatAsMacroComment(commentBlock);
        return txt;
    }

    protected int getOverrideMethodsCount(ModelGroupRep mg) {
        int count = 0;
        List<ModelGroupModelRep> models = mg.getModelGroupModels();
        for (ModelGroupModelRep model : models) {
            if (model.hasOverrideMethod()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Generate TMX model summary table.
     *
     * @param modelGroups
     *            the model groups.
     * @param libname
     *            TMX mode summary table library name.
     * @param dataSetName
     *            TMX mode summary table.
     *
     */
    public void generateTMXModelSummaryTable(List<ModelGroupRep> modelGroups, String libname, String dataSetName) throws Exception {
        // Nothing is executed when no group has TMX models or no data set name is given. An empty
        // libname means the bare data set name is used.
        if ((!hasTMXModels(modelGroups)) || isEmpty(dataSetName)) {
            return;
        }
        // For example, libname "work" and data set "tmxsum" give "work.tmxsum".
        String fullDataSetName = isEmpty(libname) ? dataSetName : libname + "." + dataSetName;

        // create the table if not exists.
        boolean tmxModelsSummaryTableExist = false;

        // If the existence check throws, the table is treated as missing and the create statement
        // is issued anyway.
        try {
            tmxModelsSummaryTableExist = this.getDirectoryService().doesDatasetExist(fullDataSetName);
        } catch (Exception e) {
            log.error(String.format("Cannot identify if %s exists, overwriting.", fullDataSetName) + e.getMessage(), e);
        }

        if (!tmxModelsSummaryTableExist) {
            String sql = String.format(CREATE_TMX_MODEL_SUMMARY_TABLE, fullDataSetName);
            VariableUtil.executeSql(this.getSASJDBCConnection(), sql);
        }

        // insert SQL statements.
        StringBuilder insetSql = new StringBuilder();
        populateInsetSQLForTMXModelSummaryTable(insetSql, fullDataSetName, modelGroups);

        // All value rows go into one insert statement built after the table is known to exist or
        // has been created.
        VariableUtil.executeSql(this.getSASJDBCConnection(), insetSql.toString());
    }



    /**
     * Check if any of the model groups has TMX models.
     * @param modelGroups
     * @return true if at least one model group has TMX models
     */
    public boolean hasTMXModels(List<ModelGroupRep> modelGroups) {
        // A null or empty list is treated as having no TMX models.
        if (CollectionUtils.isEmpty(modelGroups)) {
            return false;
        }
        for (ModelGroupRep modelGroup : modelGroups) {
            if (modelGroup.hasTmxModels())  {
                return true;
            }
        }
        return false;
    }

    /**
     * Fill in the inset statements for TMX model summary table.
     *
     * @param code
     *            Buffer to append to.
     * @param modelGroups
     *            Model groups to generate code for.
     *
     */
    private void populateInsetSQLForTMXModelSummaryTable(StringBuilder code, String dataSetName, List<ModelGroupRep> modelGroups) {

        List<Integer> modelGroupSks = new ArrayList<Integer>();
        code.append(String.format(INSERT_TMX_MODEL_SUMMARY_TABLE, dataSetName));

        for (ModelGroupRep modelGroup : modelGroups) {

            // Duplicate model groups (same sk) in the list contribute rows only once. The sk is
            // recorded after the group's rows are appended.
            if (modelGroupSks.contains(modelGroup.getSk())) {
                continue;
            }

            if (!modelGroup.hasTmxModels()) {
                continue;
            }
            String modelGroupMethodName = this.getMethodNameMap().registerMethod(modelGroup);

            for (ModelGroupModelRep modelGroupModel : modelGroup.getModelGroupModels()) {
                if (modelGroupModel == null) {
                    continue;
                }

                ModelRep model = modelGroupModel.getModel();
                // Only transition matrix models become rows. A group that has TMX models may still
                // contribute nothing here if its entries are null.
                if (model == null || model.getFormType() != ModelFormType.transitionMatrix) {
                    continue;
                }
                String modelName = model.getName();
                String modelId = model.getModelId();

                // replace null values with empty string
                String msName = com.ralnoro.risk.modimp.common.CollectionUtils.emptyIfNull(model.getModelingSystemName());
                String msVer = com.ralnoro.risk.modimp.common.CollectionUtils.emptyIfNull(model.getModelingSystemVersion());
                String contPkgName = com.ralnoro.risk.modimp.common.CollectionUtils.emptyIfNull(model.getContentPackageName());
                String contPkgVer = com.ralnoro.risk.modimp.common.CollectionUtils.emptyIfNull(model.getContentPackageVersion());

                String insetSql = String.format(INSERT_TMX_MODEL_SUMMARY_TABLE_VALUES,
                        quote(modelGroupMethodName), quote(modelName), quote(modelId), quote(msName),
                        quote(msVer), quote(contPkgName), quote(contPkgVer));

                code.append(insetSql);
            }
            modelGroupSks.add(modelGroup.getSk());
        }
    }
}
