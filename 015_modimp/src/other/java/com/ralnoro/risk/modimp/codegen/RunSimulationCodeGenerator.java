/*
 * Builds the header and simulation code for a run-simulation risk program on a PRICE cube, reusing
 * RunInstanceRiskCodeGenerator for the shared work. The constructor passes the mappings, spec and
 * grid service to the parent. getHeaderText adds modeling-system and run-detail lines to the
 * parent header. generateHPRiskCodeWithLua hands code creation to HPRiskGeneratorWLua, and
 * generateSimulationProcRiskCode emits the scenario simulation block.
 */
package com.ralnoro.risk.modimp.codegen;

import com.ralnoro.risk.modimp.codegen.generators.HPRiskGeneratorWLua;
import com.ralnoro.risk.modimp.domain.RunInstanceCodeGenSpec;
import com.ralnoro.risk.modimp.services.GridConfigurationService;
import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapRep;
import com.ralnoro.risk.modimp.services.modelgroupmap.reps.ModelGroupMapRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.text.Message;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class RunSimulationCodeGenerator extends RunInstanceRiskCodeGenerator
{

    public RunSimulationCodeGenerator(RunInstanceCodeGenSpec spec,
            ModelGroupMapRep mapping, ModelGroupMapRep scoringMapping,
            MitigationMapRep mitigationMapping,
            List<MipProgramRep> postprocessMethods,
            GridConfigurationService gridConfigurationService,
            CodeGenContext cgContext)
    {
        super(mapping, scoringMapping, mitigationMapping, postprocessMethods,
              spec, null, gridConfigurationService,
              cgContext);

        // The cube type is set after super returns, and generateHPRiskCodeWithLua later reads it
        // through getCubeType when it records the job UI details.
        setCubeType("PRICE");
    }

    @Override
    protected String getHeaderText() throws Exception
    {

        StringBuilder header = new StringBuilder();
        header.append(super.getHeaderText());

        // Only the name decides whether the modeling-system line appears; the version is formatted
        // with it but never checked.
        if (!isEmpty(spec.getModelingSystemName())) {
            String modelingSystemHeader = Message.format(Messages
                    .getString("code_gen.program.modelingSystem.header.fmt.txt"),
                    new Object[]{spec.getModelingSystemName(),
                    spec.getModelingSystemVersion()});

            header.append("\n" + modelingSystemHeader);
        }

        String format = Messages
                .getString("code_gen.run_simulation.program.header.details.fmt.txt");
        // The pattern gives the day, an abbreviated month and a four-digit year. The fixed English
        // locale keeps the month abbreviation the same whatever the default locale is.
        SimpleDateFormat sdf = new SimpleDateFormat("ddMMMyyyy", Locale.ENGLISH);
        String datestr = sdf.format(spec.getRunAsOfDate());

        // The twelve values fill the format's placeholders by position, so their order must match
        // the message text.
        String details = Message.format(format, new Object[]{spec.getPortfolioDataName(),
                spec.getEconomicDataName(), spec.getEconSimulationDataName(),
                datestr,
                spec.getInterval(), spec.getHorizon(),
                spec.getNumberSimulations(), spec.getNumberNodes(),
                spec.getNumberThreads(), getCounterpartyDatasetName(),
                getOutputDirectories().getOutputCodeSectionDirPath(),
                getMitigationDatasetName()});

        header.append("\n" + details);

        return header.toString();
    }

    /**
     * Generates the run simulation HP risk code and records the UI details of the SAS jobs.
     */
    @Override
    public boolean generateHPRiskCodeWithLua(final StringBuilder code,
            final StringBuilder sasJobs,
            final CodeGenHPRiskInput options,
            List<CodeGenError> errors) throws Exception
    {
        HPRiskGeneratorWLua cg = new HPRiskGeneratorWLua(getCodeGenContext(),
                                                         gridConfigurationService,
                                                         isDebugOn(),
                                                         hasPreExecutionProgram());
        // The errors list is attached before generation so the generator can report problems into
        // the caller's list.
        cg.setCodeGenerationErrors(errors);

        boolean success = cg.generateHPRiskCodeRunSimulation(code, null, options);

        // UI details are recorded even when generation fails, and only afterwards is the success
        // flag returned.
        cg.recordHPRiskUIDetails(sasJobs, options, null, getCubeType());

        return success;
    }

    @Override
    protected String generateSimulationProcRiskCode()
    {
        StringBuilder simulationDefineCode = new StringBuilder(1000);

        // Each statement line starts on a new line, indented nine spaces under the six-space
        // simulation line.
        String simulationStmtIndent = "\n         ";

        simulationDefineCode.append("\n      "
                + Message.format("simulation {0}", "mimp_sim"));
        simulationDefineCode.append(simulationStmtIndent + "method = scenario");
        simulationDefineCode.append(simulationStmtIndent
                + Message.format("interval = {0}", getInterval()));
        simulationDefineCode.append(simulationStmtIndent + "align = same");

        // The horizon is not taken from the spec. It is a SAS macro call that uses the MAXHORIZON
        // macro variable, which is resolved when SAS runs.
        String horizonAssignment = "( %rskmimpl_set_horizons(mimpl_max_horizon=&MAXHORIZON) )";
        simulationDefineCode.append(simulationStmtIndent
                + "horizon = " + horizonAssignment);

        // The semicolon on its own line ends the whole multi-line simulation statement.
        simulationDefineCode.append(simulationStmtIndent + ";");

        return simulationDefineCode.toString();
    }

}
