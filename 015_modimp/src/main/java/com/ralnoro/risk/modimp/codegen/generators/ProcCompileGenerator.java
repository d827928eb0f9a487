package com.ralnoro.risk.modimp.codegen.generators;

import com.ralnoro.risk.modimp.codegen.CodeGenContext;
import com.ralnoro.risk.modimp.codegen.CodeGenError;
import com.ralnoro.risk.modimp.codegen.CodeGenErrorType;
import com.ralnoro.risk.modimp.codegen.CodeGenSteps;
import com.ralnoro.risk.modimp.rest.reps.CodeFailureEntity;
import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.model.reps.ModelCodeRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupCodeRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.text.Message;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Generates proc compile code.
 *
 */
public class ProcCompileGenerator extends CodeGenBaseHelper {

    /**
     * This is a constructor for ProcCompileGenerator class.
     * <p> 
     * @param cgContext The CodeGenContext object
     * @param isDebugOn The boolean value if isDebugOn
     * @param hasPreExecutionProgram The flag if has pre-execution program
     */
    public ProcCompileGenerator(final CodeGenContext cgContext, final boolean isDebugOn, final boolean hasPreExecutionProgram) {
        super(cgContext, isDebugOn, hasPreExecutionProgram);
    }

    /**
     * This method is to generate proc compile code for the specified model groups.
     * <p>
     * The compile code for all model groups in <code>modelGroups</code> will be generated
     * and saved in <code>modelGroupCodeMap</code> keyed by model group id.
     * The returned value is false if any model group had code generation failures.
     *
     * @param modelGroups a list of model groups for which compile code is generated. 
     * @param environmentFullName a complete name of the compile environment.
     * @param numMaxHorizons The number of maxMaxHorizons in the session to preserve the order of the model.
     *        If value is <= 0, then ignore.
     * @param modelGroupCodeMap the map to save the generated code for each model group.
     * @param modelGroupCodeHeaderMap the map to save model group header's code for each model group; may be null.
     * @param prefixSupportCode the String buffer to save the support code that is generated prior to the model group code.
              It includes %let MAXHORIZON = #; when numMaxHorizons is positive.
     * @return true if code generation is successful; otherwise, return false
     */
    public boolean generateProcCompileCode(final List<ModelGroupRep> modelGroups,
                                           final String environmentFullName,
                                           final int numMaxHorizons,
                                           final Map<Integer, String> modelGroupCodeMap,
                                           final Map<Integer, String> modelGroupCodeHeaderMap,
                                           final StringBuilder prefixSupportCode) {
        int totalFailureCount = 0;
        writeInfoMsgUserLog(CodeGenSteps.cgCompile.getMessage(), null);

        // Only a positive horizon count emits the MAXHORIZON macro variable; zero or a negative
        // value leaves the prefix code without it.
        if (numMaxHorizons > 0) {
            prefixSupportCode.append("\n%let MAXHORIZON = " + numMaxHorizons + ";\n");
        }

        StringBuilder writeErrors = new StringBuilder();
        // writeErrors is appended while still empty and nothing in this method writes to it, so
        // the append adds no text and the emptiness check in the return stays true unless another
        // holder of this builder fills it.
        prefixSupportCode.append(writeErrors);

        // A null list is treated like an empty one: nothing is generated and the method returns
        // true.
        if (modelGroups != null) {
            for (int i = 0; i < modelGroups.size(); i++) {
                final ModelGroupRep mg = modelGroups.get(i);

                StringBuilder writeCodeInto = new StringBuilder(1000);
                StringBuilder header = new StringBuilder(100);
                // The failure count covers both a failed inventory retrieval, counted as 1, and
                // the number of per-model failures reported for the group.
                final int failureCnt = getModelGroupCode(mg, environmentFullName, writeCodeInto, header);
                final int modelId = mg.getId();

                // save the code for the model group to the map
                modelGroupCodeMap.put(modelId, writeCodeInto.toString());
                // The header map is optional; callers that only need the combined code pass null.
                if (modelGroupCodeHeaderMap != null) {
                    modelGroupCodeHeaderMap.put(modelId, header.toString());
                }

                totalFailureCount += failureCnt;
            } // for
        } // if modelGroups != null

        // True only when every group reported zero failures; code is still stored for groups that
        // failed, so the maps are filled either way.
        return (writeErrors.length() == 0 && totalFailureCount == 0);
    }

    /**
     * This method is to generate proc compile code for the specified list of model groups.
     * <p>
     * The compile code for all model groups in <code>modelGroups</code> is generated and
     * appended to <code>writeCodeInto</code> ordered by model group id.
     *
     * @param modelGroups the list of model groups
     * @param environmentFullName a complete name of the compile environment.
     * @param numMaxHorizons The number of maxMaxHorizons in the session to preserve the order of the model.
     *        If value is <= 0, then ignore.
     * @param writeCodeInto the generated proc compile code for one generation
     * @return true if code generation is successful; otherwise, return false
     */
    public boolean generateProcCompileCode(final List<ModelGroupRep> modelGroups,
                                           final String environmentFullName,
                                           final int numMaxHorizons,
                                           final StringBuilder writeCodeInto) {

        StringBuilder code = new StringBuilder(1000);

        // A HashMap gives no iteration order, so the ids are copied out and sorted below to make
        // the emitted order independent of input order.
        Map<Integer, String> modelGroupCodeMap = new HashMap<Integer, String>();
        StringBuilder prefixSupportCode = new StringBuilder(500);
        final boolean success = generateProcCompileCode(modelGroups, environmentFullName, numMaxHorizons, 
                modelGroupCodeMap, null, prefixSupportCode);
        // The support code, such as the MAXHORIZON macro variable, goes ahead of all group blocks
        // so that it is defined before any proc compile step runs.
        code.append(prefixSupportCode);
        code.append("\n");

        List<Integer> mgIDS = new ArrayList<Integer>();
        mgIDS.addAll(modelGroupCodeMap.keySet());
        // Ascending group id decides the output order, for example ids 7, 2, 5 are written as 2,
        // 5, 7, whatever the input list order.
        Collections.sort(mgIDS);

        for (int i = 0; i < mgIDS.size(); i++) {
            final int id = mgIDS.get(i);
            code.append(modelGroupCodeMap.get(id));
            code.append("\n");
        }

        // Output is built in a local buffer and appended once at the end, so writeCodeInto only
        // receives text after every group has been processed.
        writeCodeInto.append(code);
        return success;
    }

    /**
     * Generate the proc compile code for the specified model group.
     *
     * @param mg the model group to write the code into
     * @param environmentFullName a complete name of the compile environment.
     * @param writeCodeInto the generated proc compile code for one generation
     * @param header the string buffer to save model group header information
     * @return a the number of failed or unsaved models for a model group
     */
    protected int getModelGroupCode(final ModelGroupRep mg,
                                    final String environmentFullName,
                                    final StringBuilder writeCodeInto,
                                    final StringBuilder header) {
        // First, generate code for the model group.
        StringBuilder mgCode = new StringBuilder(1000);

        final ModelGroupCodeRep mgcr = new ModelGroupCodeRep();
        final int modelGroupId = mg.getId();
        mgcr.setId(modelGroupId);
        mgcr.setModelGroup(mg);
        // Label generation is turned off for compile code before the representation is handed to
        // the inventory service.
        mgcr.setLabelGenerateEnabled(false);

        // generate code for model group
        final int failureCnt = getModelGroupCode(mgcr, mgCode);
        // The header is built after generation because it reports the failure count of this group.
        final String groupHeader = createGroupHeader(mg, failureCnt) + '\n';
        if (header != null) { // populate a string  builder for model group header
            header.append(groupHeader);
        }

        writeCodeInto.append(groupHeader);
        writeCodeInto.append('\n');
        // The same environment name fills both env and outlib through the shared {0} placeholder.
        writeCodeInto.append(Message.format("proc compile env={0}  outlib={0} package=func;\n", environmentFullName));
        writeCodeInto.append(mgCode);
        // Every group gets its own proc compile step closed by run and quit, even when its body
        // holds only error text.
        writeCodeInto.append("\nrun;quit;\n");

        return failureCnt;
    }

    /**
     * Generate the proc compile code for the specified model group codegeneration object.
     *
     * @param mgcr a model group code object
     * @param mgCode the generated proc compile code for one generation
     * @return a the number of failed or unsaved models for a model group
     */
    protected int getModelGroupCode(final ModelGroupCodeRep mgcr,
                                    final StringBuilder mgCode) {

        final String name = mgcr.getModelGroup().getName();
        writeInfoMsgUserLog("\n\n" + CodeGenSteps.cgCompileModeGroup.getMessage(name), null);

        ModelGroupCodeRep results = null;
        try {
            // Any exception during retrieval, checked or unchecked, is logged into the group's
            // code and counted as one failure, so generation moves on to the next group.
            results = this.getCodeGenContext().getInventoryService().getModelGroupCodeRep(mgcr, this.getMethodNameMap());
        } catch (Exception e) {
            CodeGenError errorCode = new CodeGenError(CodeGenErrorType.modelGroupRetrieveFailed, e, new Object[] { name });

            // For a MimException its own message is attached as a cause, so the service's text
            // appears in the log under the generic retrieval error.
            if (e instanceof MimException) {
                CodeGenError cge = new CodeGenError(CodeGenErrorType.modelGroupRetrieveFailed, e);
                cge.setMessage(e.getMessage());
                errorCode.setCauses(Arrays.asList(cge));
            }
            writeErrorMsgUserLog(errorCode, mgCode);
            return 1;
        }

        final List<CodeFailureEntity> failures = results.getFailures();
        // Failure text is written ahead of the generated code, so it comes first in the group's
        // block.
        writeCodeFailuresForModelGroup(name, failures, mgCode);

        // append the generated code of the modelgroup to the code
        String mgCodeText = results.getGeneratedCode();
        // A null or empty generated code text adds nothing; the header and proc compile wrapper
        // are still emitted around it.
        if (!isEmpty(mgCodeText)) {
            mgCode.append(mgCodeText);
        }

        final List<ModelCodeRep> success = results.getGeneratedModelCode();
        if (success != null && success.size() > 0) {
            final String header = MessageFormat.format(
                    Messages.getString("code_gen.logmsg.modelGroup.success.header.fmt.txt"), name);
            // The capacity is a sizing guess of about 80 characters per model line and does not
            // limit the text.
            StringBuilder successBuffer = new StringBuilder(success.size() * 80);
            successBuffer.append('\n');
            successBuffer.append(header);
            successBuffer.append('\n');
            String key = Messages.getString("code_gen.logmsg.modelGenerationSuccess.fmt.txt");
            for (int i = 0; i < success.size(); i++) {
                ModelCodeRep modelCode = success.get(i);
                successBuffer.append("\t\t");
                successBuffer.append(MessageFormat.format(key, modelCode.getName(), modelCode.getId()));
                successBuffer.append('\n');
            }
            writeInfoMsgUserLog(successBuffer.toString(), null);
        }

        // A null failure list counts as zero failures, the same as an empty one.
        int failureCount = (failures == null) ? 0 : failures.size();
        if (failureCount == 0)
            writeInfoMsgUserLog(CodeGenSteps.cgCompileModeGroup.getSuccessMessage(name), null);
        return failureCount;
    }

    /**
     * Create code failures for the specified model group.
     *
     * @param modelGroupName the model group name
     * @param failures the code failures for the model group
     * @param code the generated proc compile code for the modelGroup
     */
    protected void writeCodeFailuresForModelGroup(final String modelGroupName,
                                                  final List<CodeFailureEntity> failures,
                                                  final StringBuilder code) {
        // With no failures nothing is logged or written, so successful groups get no error block.
        if (failures == null || failures.size() == 0) {
            return;
        }

        final List<CodeGenError> generationErrors = new ArrayList<>();

        for (int i = 0; i < failures.size(); i++) {
            CodeFailureEntity cfe = failures.get(i);
            String txt = cfe.getErrorMsg();
            CodeGenError err = new CodeGenError(CodeGenErrorType.codeGenerationFailed);
            err.setMessage(txt);
            generationErrors.add(err);
        }
        // The per-model failures become causes of one group-level error, so they are reported
        // together under the group name with the total count.
        CodeGenError mainError = new CodeGenError(CodeGenErrorType.modelGroupGenericFail, null, new Object[] { modelGroupName });
        mainError.setCauses(generationErrors);
        String totalFailureText = MessageFormat.format(Messages.getString("code_gen.error.totalFailureCount.fmt.txt"),
                generationErrors.size());
        mainError.setSecondaryMessage(totalFailureText);
        writeErrorMsgUserLog(mainError, code);
    }

    /**
     * Create the header text for the modelgroup entity.
     *
     * @param mg the model group entity 
     * @param failures the failures count of the model group
     * @return the header text for the modelgroup
     */
    protected String createGroupHeader(final ModelGroupRep mg, final int failures) {
        writeInfoMsgUserLog(CodeGenSteps.cgGroupHeaderB.getMessage(mg.getName()), null);
        try {
            StringBuilder mgcomment = new StringBuilder();
            String headerFmt = Messages.getString("code_gen.program.modelgroup.header.fmt.txt");
            mgcomment.append(MessageFormat.format(headerFmt, mg.getName()));

            if (!(isEmpty(mg.getModelingSystemNameForCodeGen()))) {
                headerFmt = Messages.getString("ModelingSystem.header.sas.fmt.txt");
                mgcomment.append("\n");
                mgcomment.append(MessageFormat.format(headerFmt, mg.getModelingSystemNameForCodeGen(),
                        mg.getModelingSystemVersionForCodeGen()));
            }

            String desc = mg.getDescription();
            if (!(isEmpty(desc))) {
                // Comment delimiters in the description are replaced with a single asterisk, so
                // user text cannot close or open a comment inside the generated header.
                desc = desc.replaceAll("(/\\*|\\*/)", "\\*"); // for description contain the comment line
                headerFmt = Messages.getString("Description.header.sas.fmt.txt");
                mgcomment.append("\n");
                mgcomment.append(MessageFormat.format(headerFmt, desc));
            }

            headerFmt = Messages.getString("code_gen.program.modelgroup.header.detail.fmt.txt");
            mgcomment.append("\n");
            mgcomment.append(MessageFormat.format(headerFmt, mg.getModelCount(), failures, mg.getModifiedByName(),
                    mg.getModifiedTimeStamp()));

            // mgcomment is always a new builder here, so this branch is never taken.
            if (mgcomment == null) {
                return "";
            }

            final String commentText = new StringBuilder().append("---------------------------------------------\n")
                                    .append(mgcomment).append('\n').append(
                            "----------------------------------------------").toString();

            // now format into macro comment if not null.
            String txt = formatAsMacroComment(commentText);

            return txt;
        } catch (Exception e) {
            writeErrorMsgUserLog(
                    CodeGenSteps.cgGroupHeaderB.getFailureMessage(mg.getName()) + 
                    ' ' + e.getMessage(),
                    e);
        }

        return "";
    }
}
