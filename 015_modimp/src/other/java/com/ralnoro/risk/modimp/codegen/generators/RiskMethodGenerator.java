package com.ralnoro.risk.modimp.codegen.generators;

import com.ralnoro.risk.modimp.codegen.CodeGenContext;
import com.ralnoro.risk.modimp.codegen.CodeGenErrorType;
import com.ralnoro.risk.modimp.codegen.CodeGenSteps;
import com.ralnoro.risk.modimp.codegen.util.MethodNameMap;
import com.ralnoro.risk.modimp.codegen.util.SASCommentFormatter;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.text.Message;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

public class RiskMethodGenerator extends CodeGenBaseHelper {
    private Logger log = Logger.getLogger(RiskMethodGenerator.class);
    
    /**
     * Each kind links a display name, a method source type for name registration, and the resource
     * keys for its method header and its overall header.
     */
    public static enum RiskMethodKind {
        postvar(Messages.getString("ComparableRep.PostprocessMethod.txt"), MethodNameMap.MethodSourceType.postProcessMethod,
                "Postprocess.method.header.sas.comment.fmt.txt", "code_gen.program.postprocess.header.fmt.txt"),
        mitigate(Messages.getString("ComparableRep.MitigationMethod.txt"), MethodNameMap.MethodSourceType.mitigationMethod,
                "Mitigation.method.header.sas.comment.fmt.txt", "code_gen.program.mitigation.header.fmt.txt");

        String methodDisplayName = null;
        MethodNameMap.MethodSourceType methodSourceType;
        String methodHeaderResourceKey;
        String mainHeaderResourceKey;
        
        RiskMethodKind(final String methodDisplayName, final MethodNameMap.MethodSourceType methodSourceType,
                       final String methodHeaderResourceKey, final String mainHeaderResourceKey) {
            this.methodDisplayName = methodDisplayName;
            this.methodSourceType = methodSourceType;
            this.methodHeaderResourceKey = methodHeaderResourceKey;
            this.mainHeaderResourceKey = mainHeaderResourceKey;
        }

        public String getMethodDisplayName() {
            return this.methodDisplayName;
        }

        public MethodNameMap.MethodSourceType getMethodSourceType() {
            return this.methodSourceType;
        }

        public String getMethodHeaderKey() {
            return this.methodHeaderResourceKey;
        }

        public String getMainHeaderKey() {
            return this.mainHeaderResourceKey;
        }
    };

    /** The method kind to be configured in the model functions */
    protected RiskMethodKind riskMethodKind;

    /** The list of risk method names. It is built when methods are generated */
    protected List<String> riskMethodNames = new ArrayList<String>();

    /**
     * Constructor for RiskMethodGenerator
     * @param cgContext a CodeGenContext
     * @param isDebugOn an boolean indicate if debug is on or not
     * @param hasPreExecutionProgram an indicate if pre-execution program exists or not
     * @param riskMethodKind the risk method kind
     */
    public RiskMethodGenerator(final CodeGenContext cgContext, final boolean isDebugOn, 
                                final boolean hasPreExecutionProgram, final RiskMethodKind riskMethodKind) {
        super(cgContext, isDebugOn, hasPreExecutionProgram);
        this.riskMethodKind = riskMethodKind;
    }

    /**
     * Returns the list of risk method names. It is built when methods are generated. 
     * This is to be used to configure the model functions.
     * @return the list of the risk method names
     */
    public List<String> getRiskMethodNames() {
        return riskMethodNames;
    }

    /**
     * This method is to generate risk method code.
     * <p>
     * @param environmentName a complete name of the compile environment.
     * @param mipPrograms the programs used as risk methods
     * @param writeCodeInto the generated proc compile code for one generation
     * @return true if code generation is successful; otherwise, return false
     * @throws Exception when underlying process failed
     */
    public boolean generatedRiskMethodCode(final String environmentName, final Collection<MipProgramRep> mipPrograms,
            final StringBuilder writeCodeInto) throws Exception {

        writeInfoMsgUserLog(CodeGenSteps.cgRiskMethodGen.getMessage(riskMethodKind.getMethodDisplayName()), null);

        // A null or empty collection writes nothing, not even the header or proc compile step, and
        // counts as success.
        if (mipPrograms == null || mipPrograms.size() == 0) {
            return true;
        }

        // add the general header
        String headerText = generateHeaderComment(mipPrograms.size());
        // The newline is added before the emptiness check, so the check never fails and an empty
        // header still writes a blank line.
        headerText += '\n';
        if (!isEmpty(headerText)) {
            writeCodeInto.append(headerText);
        }

        String riskMethodCode = generatedRiskMethodCode(mipPrograms);
        writeCodeInto.append('\n');
        // Unlike model group compiles, this proc compile step has no package option.
        writeCodeInto.append(Message.format("proc compile env={0}  outlib={0};\n", environmentName));
        writeCodeInto.append(riskMethodCode);
        writeCodeInto.append("\nrun;quit;\n");
        writeCodeInto.append("\n\n");

        // Success depends on the errors recorded through addCodeGenerationErrors; a skipped or
        // failed program leaves the compile step in place without that method.
        return isGenerationSuccessful();
    }

    /**
     * This method is to generate code for risk methods.
     * <p>
     * @param mipPrograms the collection of mipPrograms that are used as risk method.
     * @return the generated SAS method code
     */
    protected String generatedRiskMethodCode(final Collection<MipProgramRep> mipPrograms) {
        final StringBuilder code = new StringBuilder(1000);
        // generate code for risk methods
        SASCommentFormatter commentFormatter = new SASCommentFormatter();

        List<Integer> mipProgramIds = new ArrayList<Integer>();
        for (MipProgramRep mipProgram : mipPrograms) {
            if (mipProgram == null) {
                continue;
            }

            try {

                // skip programs whose id was already generated
                final int mipProgramId = mipProgram.getId();

                // Programs are deduplicated by id, so a program that appears twice yields one
                // method and one registered name.
                if (mipProgramIds.contains(mipProgramId)) {
                    continue;
                }
                mipProgramIds.add(mipProgramId);

                // generate code for the mipProgram entity
                final String mipProgramName = mipProgram.getName();
                final String modelingSystemName = mipProgram.getModelingSystemNameForCodeGen();
                final String modelingSystemVersion = mipProgram.getModelingSystemVersionForCodeGen();
                // The name comes from the shared method name map for this kind's source type, so
                // model function configuration and this code use the same registered name.
                final String riskMethodName = getMethodNameMap().registerMethod(riskMethodKind.getMethodSourceType(),
                        mipProgramName, modelingSystemName, modelingSystemVersion);
    
                // A program whose registered name is empty is logged and recorded as an error, and
                // no method block is written for it.
                if (isEmpty(riskMethodName)) {
                    writeErrorMsgUserLog(String.format("The name for MipProgramRep ID=%s is empty.", mipProgramId), null);
                    // log the errors, risk method name is not valid, or mip program has no name
                    addCodeGenerationErrors(CodeGenErrorType.riskMethodCode, null, new Object[] {
                            riskMethodKind.getMethodDisplayName(), mipProgram.getName() });
                    continue;
                }  
                
                // The name is recorded before the body is generated, so if a later step throws,
                // the list still holds a name with no method block behind it.
                riskMethodNames.add(riskMethodName);
                String methodHeader = generateMethodCommont(mipProgram);

                // The declaration uses the enum constant name, postvar or mitigate, as the kind
                // value.
                String methodSignature = "method %s kind=%s; "; // kind is the risk method kind name
                String methodDeclareLine = String.format(methodSignature, riskMethodName, riskMethodKind.name());

                String methodCode = formatCode(mipProgram.getCodeText());
                code.append('\n');
                code.append(methodHeader);
                code.append(commentFormatter.getCommentIndent());
                code.append(methodDeclareLine);
                code.append('\n');
                code.append(methodCode);
                code.append('\n');
                code.append(commentFormatter.getCommentIndent());
                code.append("endmethod;\n");
            } catch (Exception e) {
                addCodeGenerationErrors(CodeGenErrorType.riskMethodCode, e, new Object[] {
                        riskMethodKind.getMethodDisplayName(), mipProgram.getName() });
            }
        } // for
        return code.toString();
    }

    /**
     * Creates the header text for the risk methods, formatted as a macro comment.
     * @param numberOfRiskMethod  Number of the risk methods to generate
     * @return the header text, or an empty string on failure
     */
    protected String generateHeaderComment(int numberOfRiskMethod) {
        writeInfoMsgUserLog(CodeGenSteps.cgRiskMethodHeader.getMessage(riskMethodKind.getMethodDisplayName()), null);

        try {
            String headerFmt = Messages.getString(riskMethodKind.getMainHeaderKey());
            String header = MessageFormat.format(headerFmt, numberOfRiskMethod);
            // Kept only as a guard; the header is checked for null before it is wrapped.
            if (header == null) {
                return "";
            }

            final String commentText = new StringBuilder().append("---------------------------------------------\n")
                    .append(header).append('\n').append("----------------------------------------------").toString();
            // now format into macro comment if not null.
            String txt = formatAsMacroComment(commentText);

            return txt;
        } catch (Exception e) {
            addCodeGenerationErrors(CodeGenErrorType.riskMethodHeaderComment, e, new Object[] { riskMethodKind.getMethodDisplayName() });
        }

        return "";
    }

    /**
     * Generate comment for the risk method.
     * <p> The comment holds the method header, the modeling system (if any) and the description (if any).
     * @param mipProgram the program/method object to create the comment for
     * @return String the comment on the risk method
     */
    protected String generateMethodCommont(final MipProgramRep mipProgram) {

        List<String> headerLines = new ArrayList<String>();
        SASCommentFormatter commentFormatter = new SASCommentFormatter();

        try {
            final String mipProgramName = mipProgram.getName();

            final String modelingSystemName = mipProgram.getModelingSystemNameForCodeGen();
            final String modelingSystemVersion = mipProgram.getModelingSystemVersionForCodeGen();

            headerLines.add(MessageFormat.format(Messages.getString(
                    riskMethodKind.getMethodHeaderKey()), mipProgramName));

            if (!(isEmpty(modelingSystemName))) {
                headerLines.add(MessageFormat.format(Messages.getString("ModelingSystem.header.sas.fmt.txt"),
                        modelingSystemName, modelingSystemVersion));
            }
            String desc = mipProgram.getDescription();
            if (!(isEmpty(desc))) {
                // Comment delimiters in the description are replaced the same way as in group
                // headers, so the text cannot break the surrounding comment.
                desc = desc.replaceAll("(/\\*|\\*/)", "\\*"); // for description contain the comment line
                headerLines.add(MessageFormat.format(Messages.getString("Description.header.sas.fmt.txt"), desc));
            }

            return commentFormatter.formatCommentLines(headerLines, true);
        } catch (Exception e) {
            addCodeGenerationErrors(CodeGenErrorType.riskMethodComment, e, new Object[] { riskMethodKind.getMethodDisplayName(),
                    mipProgram.getName() });
        }

        return "";
    }
}
