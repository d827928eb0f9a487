package com.ralnoro.risk.scenariorepo.services.importexport;

import com.ralnoro.risk.scenariorepo.api.ServerLocationType;
import com.ralnoro.risk.scenariorepo.services.IScenarioRepoService;

/**
 * Dataset file scenario writer.
 * This writer is specific to exporting scenario data to a SAS Server directory domain 
 */
public class DatasetScenarioWriter extends ScenarioWriter {

    public DatasetScenarioWriter(IScenarioRepoService scenarioRepoService) {
        super(scenarioRepoService);
    }

    @Override
    public ScenarioWriterHelper getHelper(ExportReport targetReport) {
        IScenarioRepoService scenRepo = getScenarioRepoService();
        ServerLocationType locType = getLocationType();
        
        //Assign the correct helper based upon the external file or path
        if (locType.equals(ServerLocationType.PATH)) {
            return new DatasetScenWritePathHelper(  scenRepo, getSASWorkspaceHandler(), targetReport );
        } else {
            return new DatasetScenWriteHelper(  scenRepo, getSASWorkspaceHandler(), targetReport );
        }
    }

}
