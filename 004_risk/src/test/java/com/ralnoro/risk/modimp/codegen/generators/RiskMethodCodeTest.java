/*
 * RiskMethodGenerator is driven directly with program reps built in memory, and the tests check
 * the text it appends to a StringBuilder the caller supplies. The helper computed builds those
 * reps. The first test checks the order of the compile header and the methods by comparing indexOf
 * positions, after calling setCodeGenMaps and before generating. The second test passes an error
 * to writeErrorMsgUserLog and then checks that the generator reports failure.
 */
package com.ralnoro.risk.modimp.codegen.generators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnoro.risk.modimp.codegen.CodeGenContext;
import com.ralnoro.risk.modimp.codegen.CodeGenError;
import com.ralnoro.risk.modimp.codegen.CodeGenErrorType;
import com.ralnoro.risk.modimp.codegen.services.MimCodeGenException;
import com.ralnoro.risk.modimp.codegen.generators.RiskMethodGenerator.RiskMethodKind;
import com.ralnoro.risk.modimp.codegen.util.MethodNameMap;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramType;

import java.util.Arrays;

import org.junit.Test;

/**
 * The proc compile block the risk method generator writes for computed methods: one method per
 * program (a program listed twice is written once), of kind computed_rollup for rollups, labelled
 * when it is a backtesting metric with a description, under a comment its description cannot close.
 */
public class RiskMethodCodeTest {

    /**
     * Builds a computed method program; the rollup flag selects kind=computed_rollup rather than
     * kind=computed in the expected output.
     */
    private static MipProgramRep computed(int sk, String name, boolean rollup, String code) {
        MipProgramRep program = new MipProgramRep();
        program.setSk(sk);
        program.setName(name);
        program.setType(MipProgramType.computedMethod);
        program.setRollup(rollup);
        program.setCode(code);
        return program;
    }

    @Test
    public void computedMethodsInOneProcCompileBlock() throws Exception {
        MipProgramRep total = computed(1, "total_loss", true, "total = sum(loss);");
        // Two code lines; the expected text indents each of them by three spaces, so a body with
        // several lines is indented line by line.
        MipProgramRep hitRate = computed(2, "hit_rate", false, "rate = hits/n;\nif n=0 then rate=.;");
        hitRate.setBacktestingMetric(true);
        hitRate.setDescription("Share of hits */ per period");

        RiskMethodGenerator generator = new RiskMethodGenerator(new CodeGenContext(), false, false, RiskMethodKind.computed);
        generator.setCodeGenMaps(new MethodNameMap(), null, null);
        StringBuilder code = new StringBuilder();
        // The list repeats total and ends with null; the assertions below expect total to be
        // written once and two names to be recorded.
        assertTrue(generator.generatedRiskMethodCode("work.env", Arrays.asList(total, hitRate, total, null), code));

        String text = code.toString();
        int compileAt = text.indexOf("proc compile env=work.env  outlib=work.env;\n");
        int totalAt = text.indexOf("  method total_loss kind=computed_rollup;\n\n   total = sum(loss);\n");
        int hitRateAt = text.indexOf("  method hit_rate kind=computed label=\"Share of hits */ per period\";\n\n"
            + "   rate = hits/n;\n   if n=0 then rate=.;\n");
        // The positions must rise, header then total_loss then hit_rate, matching the input order;
        // 0 < compileAt also requires some text before the header.
        assertTrue(text, 0 < compileAt && compileAt < totalAt && totalAt < hitRateAt);
        assertTrue(text, text.endsWith("  endmethod;\n\nrun;quit;\n\n\n"));
        assertEquals("a program listed twice is written once", text.indexOf("method total_loss"), text.lastIndexOf("method total_loss"));
        // The slice between the two method headers holds hit_rate's comment block, because each
        // comment is written before its method.
        String hitRateComment = text.substring(totalAt, hitRateAt);
        assertTrue(hitRateComment, hitRateComment.contains("  * Description: Share of hits * per period\n"));
        assertEquals(hitRateComment.indexOf("*/"), hitRateComment.lastIndexOf("*/"));
        // Names are recorded once each, in the order the methods were written.
        assertEquals(Arrays.asList("total_loss", "hit_rate"), generator.getRiskMethodNames());
    }

    @Test
    public void errorWithAProjectExceptionWithoutMessageIsWrittenToTheCode() {
        RiskMethodGenerator generator = new RiskMethodGenerator(new CodeGenContext(), false, false, RiskMethodKind.computed);
        StringBuilder code = new StringBuilder();
        // The wrapped exception has a null message, yet the expected log line still comes from the
        // error type with the data set name filled in.
        generator.writeErrorMsgUserLog(new CodeGenError(CodeGenErrorType.ouputVarDatasetWriteError,
            new MimCodeGenException(null, (String) null), new Object[] {"mdlgrp_output_readvars"}), code);

        assertTrue(code.toString(), code.toString().contains("The output variables could not be written to mdlgrp_output_readvars."));
        // Writing an error marks the generation as unsuccessful.
        assertFalse(generator.isGenerationSuccessful());
    }
}
