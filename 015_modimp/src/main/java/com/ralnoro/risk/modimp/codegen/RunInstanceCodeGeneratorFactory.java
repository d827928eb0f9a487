/*
 * Picks the risk code generator for a run instance from its type. createPortfolioCube,
 * runScenarios and runEconSimulation each get their own generator, and every other type falls
 * through to the general RunInstanceRiskCodeGenerator. Each branch forwards only the inputs that
 * its generator's constructor takes and drops the rest.
 */
package com.ralnoro.risk.modimp.codegen;

import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceType;
import com.ralnoro.risk.modimp.services.GridConfigurationService;
import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapRep;
import com.ralnoro.risk.modimp.services.modelgroupmap.reps.ModelGroupMapRep;

import java.util.List;

public class RunInstanceCodeGeneratorFactory {

	/**
	 * Returns a code generator based on the Run Instance type. CreatePortfolioCubeCodeGenerator,
	 * RunScenariosCodeGenerator and RunSimulationCodeGenerator are returned for their run instance
	 * types; RunInstanceRiskCodeGenerator is the default.  
	 */
	public RunInstanceRiskCodeGenerator getRiskCodeGenerator(RunInstanceType runInstanceType,
			RunInstanceCodeGenSpec runInstanceCodeGenSpec, RunInstanceCodeGenSpec sourceCubeCodeGenSpec,
			ModelGroupMapRep modelGroupMappingRep, ModelGroupMapRep scoringModelGroupMappingRep,
			MitigationMapRep mitigationMapping, List<String> functionSetNames,
			GridConfigurationService gridConfigurationService, CodeGenContext cgContext) {
		
		// A null type matches none of the checks and reaches the default generator.
		if (runInstanceType == RunInstanceType.createPortfolioCube) {
			
			// Portfolio cube creation needs only the run spec, the grid configuration and the
			// context, so mappings, mitigation and function sets are ignored here.
			return new CreatePortfolioCubeCodeGenerator(
								runInstanceCodeGenSpec, 
							 	gridConfigurationService,
								cgContext);
		}
		
		if (runInstanceType == RunInstanceType.runScenarios) {
			
			// Scenario runs receive both the run spec and the source cube spec, together with both
			// model group mappings.
			return new RunScenariosCodeGenerator(
								runInstanceCodeGenSpec,
								sourceCubeCodeGenSpec, 
								modelGroupMappingRep, 
								scoringModelGroupMappingRep,
								mitigationMapping,
								functionSetNames, 
								gridConfigurationService, 
								cgContext);
		} 
		
		if (runInstanceType == RunInstanceType.runEconSimulation) {

			// sourceCubeCodeGenSpec is not passed on this path, so any value given for it has no
			// effect on simulation runs.
			return new RunSimulationCodeGenerator(
							runInstanceCodeGenSpec, 
							modelGroupMappingRep, 
							scoringModelGroupMappingRep,
							mitigationMapping,
							functionSetNames, 
							gridConfigurationService, 
							cgContext);
		}

		// This constructor takes the mappings first and the specs last, in a different order from
		// the other generators, so keep the argument order in mind when editing.
		return new RunInstanceRiskCodeGenerator(
							modelGroupMappingRep, 
							scoringModelGroupMappingRep,
							mitigationMapping, 
							functionSetNames,
							runInstanceCodeGenSpec, 
							sourceCubeCodeGenSpec,
							gridConfigurationService, 
							cgContext);
	}
	
}
