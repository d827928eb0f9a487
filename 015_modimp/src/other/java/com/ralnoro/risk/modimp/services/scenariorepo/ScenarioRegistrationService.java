/*
 * Contract for pre-registering, registering on a background thread, and unregistering a run
 * instance's scenarios with the scenario repository.
 */
package com.ralnoro.risk.modimp.services.scenariorepo;

import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceRep;

public interface ScenarioRegistrationService
{
    
    String REPORT_MEDIA_TYPE_VALUE = "application/vnd.sas.risk.scenario.report+json;charset=utf-8";

    String preRegisterScenarios(RunInstanceRep runInstanceRep);

	Thread registerScenarios(String version, RunInstanceRep runInstanceRep );
	
	void unRegisterScenarios( RunInstanceRep runInstanceRep );
	
}
