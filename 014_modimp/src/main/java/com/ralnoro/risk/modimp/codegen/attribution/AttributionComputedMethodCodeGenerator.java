package com.ralnoro.risk.modimp.codegen.attribution;

import com.ralnoro.risk.modimp.codegen.CodeSegmentType;
import com.ralnoro.risk.modimp.codegen.util.CodeGenLibrefs;
import com.ralnoro.risk.modimp.services.directory.DirectoryService;
import com.ralnoro.risk.modimp.services.runinstance.RunDirectoryStructure;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceRep;
import com.ralnoro.text.Message;

import org.apache.log4j.Logger;

/**
 * The generator used during code generation for scenario generation to pull out the computed method code segment that
 * would normally be used for a computed method run (ie model implementation). We reuse that code here.
 *
 */
public class AttributionComputedMethodCodeGenerator {

    private final static Logger log = Logger.getLogger(AttributionComputedMethodCodeGenerator.class);
    /**
     * {0}.{1} is used for both env and outlib, so the compiled environment overwrites itself in
     * the same library.
     */
    private final static String PROC_COMPILE_HEADER_FMT = "\n   proc compile env={0}.{1}  outlib={0}.{1};\n";

    /**
     * Generate the computed methods segment code for this scenario generation run.
     *
     * @param run
     * @param directoryService
     * @throws Exception
     */
    public static String generateComputedMethodCode(RunInstanceRep run, DirectoryService directoryService)
            throws Exception {
        // The code segment is read as is; only its first proc compile statement is then replaced by one that uses
        // the attribution analysis environment library.
        StringBuilder buffer = new StringBuilder(1000);

        try {
            String computedMethodSegmentCodePath = getComputedMethodSegmentCodeFilePath(run, directoryService);

            // The whole segment file is read into the buffer before any replacement is made.
            directoryService.readFromServerFile(computedMethodSegmentCodePath, buffer);
        } catch (Exception e) {
            log.error(String.format("Exception encountered attempting to read computed method code for run %s: %s",
                    run.getName(),
                    e.getMessage()), e);
            // Rethrowing keeps a read failure from producing a run with no computed method code.
            throw e; // dont return an empty string for a failure
        }

        CodeGenLibrefs librefs = new CodeGenLibrefs();
        // The environment name stays risk_env; only the library is switched to the attribution
        // analysis environment library.
        String replaceProcCompileCode = Message.format(PROC_COMPILE_HEADER_FMT,
                new Object[] { librefs.getAttributionAnalysisRiskEnvLibname(), "risk_env" });

        // replace the PROC compile step with the modified version that points to the expected environment
        String code = buffer.toString().replaceFirst("\n *proc compile env=mipenv.risk_env +outlib=mipenv.risk_env;\n",
                replaceProcCompileCode);

        return code;
    }

    /**
     * This method determines the code segment file that contains the computed method code blob
     *
     * @param run
     * @param directoryService
     *
     * @return - the path of the computed method code segment
     * @throws Exception
     */
    private static String getComputedMethodSegmentCodeFilePath(RunInstanceRep run, DirectoryService directoryService)
            throws Exception {
        RunDirectoryStructure runDirs = directoryService.getRunInstanceDirectoryStructure(run.getName(),
                run.getWorkGroupName());
        // The code segment index is looked up in the run's "sections" directory.
        String
            codeSegmentPath =
                runDirs.getDirectoryPath("sections");
        String
            computedMethodSegmentFilePath =
                directoryService.getCodeSegmentFilePath("code_segment_index", codeSegmentPath,
                    CodeSegmentType.computed_code);
        return computedMethodSegmentFilePath;
    }

}
