/*
 * Contract for reserving a scenario version for a run instance, registering its scenarios on a
 * separate thread, undoing that registration, removing the reservation and writing registration
 * failures to a log file.
 */
package com.ralnoro.risk.modimp.services.scenariorepo;

import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceRep;

public interface ScenarioRegistrationService {

    public static final String REPORT_MEDIA_TYPE_VALUE = "application/vnd.sas.risk.scenario.report+json;charset=utf-8";
    
    String preRegisterScenarios(RunInstanceRep runInstance) throws Exception;
    Thread registerScenarios(String scenarioVersion, RunInstanceRep runInstance);
    void unRegisterScenarios(RunInstanceRep runInstance);
    void deleteVersionPlaceholderEntry(RunInstanceRep runInstanceRep);
    void logRegistrationException(Exception scenarioRegistrationException,
            RunInstanceRep runInstanceRep, String logDirPath);

}
