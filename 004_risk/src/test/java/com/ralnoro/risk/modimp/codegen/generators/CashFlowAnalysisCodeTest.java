/*
 * Two code generators are tested by building rep objects in memory and comparing the program text
 * they produce against exact strings. The helpers points and leg build the time point and leg reps
 * that statementsOfTheAnalysis attaches to one scheme and one analysis. That test then changes the
 * scheme and runs the same generator instance a second time, so its second set of assertions
 * expects the getters to hold only the latest generateCode output. The second test answers
 * directory lookups through a dynamic proxy, so RunScenariosCodeGenerator can derive paths without
 * a real directory service.
 */
package com.ralnoro.risk.modimp.codegen.generators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnoro.risk.modimp.codegen.CodeGenContext;
import com.ralnoro.risk.modimp.codegen.RunInstanceCodeGenSpec;
import com.ralnoro.risk.modimp.codegen.RunScenariosCodeGenerator;
import com.ralnoro.risk.modimp.services.OutputLocation;
import com.ralnoro.risk.modimp.services.directory.DirectoryService;
import com.ralnoro.risk.modimp.services.model.reps.CashFlowLegRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.CashFlowAnalysisRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.CashFlowAnalysisRep.CashFlowAnalysisDuration;
import com.ralnoro.risk.modimp.services.runinstance.reps.CashFlowBucketType;
import com.ralnoro.risk.modimp.services.runinstance.reps.DistributionMethod;
import com.ralnoro.risk.modimp.services.runinstance.reps.Interval;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceType;
import com.ralnoro.risk.modimp.services.timebucket.rep.TimeBucketSchemeRep;
import com.ralnoro.risk.modimp.services.timebucket.rep.TimePointsRep;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/**
 * The cash flow statements a run's program gets from its cash flow analysis: the cashflow
 * statement (analysis only for economic simulations, bucket type when the scheme has one), the
 * time grid of the scheme's time points with their ranges expanded, the distribution and the named
 * cash flow legs bound to that grid.
 */
public class CashFlowAnalysisCodeTest {

    /**
     * Builds one time points entry from a unit and range expressions; the expected grid expands
     * each range into one point per value, so month "1-3" and "6" become
     * 1month,2month,3month,6month.
     */
    private static TimePointsRep points(Interval unit, String... ranges) {
        TimePointsRep points = new TimePointsRep();
        points.setUnit(unit);
        points.setRangeExpressions(new ArrayList<String>(Arrays.asList(ranges)));
        return points;
    }

    /**
     * A leg with the given name; the test passes a null name, and the expected cfbucketlist leaves
     * that leg out.
     */
    private static CashFlowLegRep leg(String name) {
        CashFlowLegRep leg = new CashFlowLegRep();
        leg.setName(name);
        return leg;
    }

    @Test
    public void statementsOfTheAnalysis() throws Exception {
        TimeBucketSchemeRep scheme = new TimeBucketSchemeRep();
        scheme.setBucketType(CashFlowBucketType.cumulative);
        scheme.setDefaultDistributionMethod(DistributionMethod.ratio);
        scheme.setDistributionRate(new BigDecimal("0.25"));
        // Month points come before year points in this list, and the expected grid keeps that
        // order rather than sorting by length of time.
        scheme.setTimePoints(Arrays.asList(points(Interval.month, "1-3", "6"), points(Interval.year, "1-2")));
        CashFlowAnalysisRep analysis = new CashFlowAnalysisRep();
        analysis.setTimeBucketScheme(scheme);
        analysis.setDuration(CashFlowAnalysisDuration.macaulay);
        analysis.setCashFlowLegs(Arrays.asList(leg("principal"), leg(null), leg("interest")));

        CashFlowAnalysisGenerator generator = new CashFlowAnalysisGenerator(new CodeGenContext());
        // runEconSimulation is the run type whose expected statement carries the analysis =
        // mimp_sim line; generateCode is expected to return true when it wrote code.
        assertTrue(generator.generateCode(analysis, RunInstanceType.runEconSimulation));
        assertEquals("      cashflow mimp_cf\n         analysis = mimp_sim\n         buckettype = cumulative\n"
            + "         duration = macaulay\n         ;", generator.getDefineCashFlowAnalysisCode());
        // Trace: month 1-3 gives 1month,2month,3month, month 6 gives 6month, and year 1-2 gives
        // 1year,2year, which makes six points in list order.
        assertEquals("      timegrid tg (1month,2month,3month,6month,1year,2year);", generator.getDefineTimeGridCode());
        // ratio carries the scheme's distribution rate as its argument, giving ratio(0.25), and
        // each named leg is bound to the grid name tg.
        assertEquals("         cfdist = ratio(0.25)\n         cfbucketlist = (principal(tg),interest(tg))",
            generator.getDefineProjectArgumentsCode());

        // The same analysis and generator are reused, so clearing the bucket type, switching to
        // forward and emptying the time points shows which lines drop out.
        scheme.setBucketType(null);
        scheme.setDefaultDistributionMethod(DistributionMethod.forward);
        scheme.setTimePoints(Arrays.<TimePointsRep>asList());
        // runScenarios is not an economic simulation, so the expected statement has no analysis
        // line, and with no bucket type the buckettype line is gone too.
        assertTrue(generator.generateCode(analysis, RunInstanceType.runScenarios));
        assertEquals("      cashflow mimp_cf\n         duration = macaulay\n         ;", generator.getDefineCashFlowAnalysisCode());
        assertEquals("a scheme without time points has no time grid", "", generator.getDefineTimeGridCode());
        // forward is written without a rate, unlike ratio; the legs still name tg even though no
        // time grid statement is written.
        assertEquals("         cfdist = forward\n         cfbucketlist = (principal(tg),interest(tg))",
            generator.getDefineProjectArgumentsCode());
    }

    @Test
    public void scenarioRunDefinesSourceCubeAndSourceInstance() throws Exception {
        // Output location of the source run; its paths share the /groups/g prefix that the proxied
        // getDirPath returns.
        final OutputLocation base = new OutputLocation();
        base.setOutputDirPath("/groups/g/runs/base");
        base.setOutputCubeDirPath("/groups/g/runs/base/cube");
        base.setFileSep("/");
        CodeGenContext context = new CodeGenContext();
        // The proxy answers only two DirectoryService methods: getDirPath gives the group root and
        // getOutputDirectories gives base, while every other method returns null.
        context.setDirectoryService((DirectoryService) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {DirectoryService.class}, (proxy, method, args) ->
                method.getName().equals("getDirPath") ? "/groups/g" : method.getName().equals("getOutputDirectories") ? base : null));
        RunInstanceCodeGenSpec run = new RunInstanceCodeGenSpec();
        run.setName("stressed");
        RunInstanceCodeGenSpec source = new RunInstanceCodeGenSpec();
        source.setName("base");
        source.setCubeDescriptor("base_cube");

        // Only run, source and context carry data for the source instance definition; the other
        // constructor arguments are null.
        String code = new RunScenariosCodeGenerator(run, source, null, null, null, null, null, context)
            .generateSourceInstanceMacroVarDefintion();
        // The group root /groups/g becomes the macro reference &MI_WORK_GROUP_ROOT, so the cube
        // path is base's output cube directory under that root, followed by the cube descriptor.
        assertTrue(code, code.contains("%let MI_SOURCE_CUBE = %bquote(&MI_WORK_GROUP_ROOT/runs/base/cube/base_cube);\n"));
        assertTrue(code, code.contains("%let MI_SOURCE_INSTANCE = %bquote(&MI_WORK_GROUP_ROOT/runs/base);\n"));
    }
}
