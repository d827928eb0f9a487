/*
 * Exports scenarios as CSV by handing each export report to a CSV write helper built from the
 * repository service and the SAS workspace handler.
 */
package com.ralnoro.risk.scenariorepo.services.importexport;

import com.ralnoro.risk.scenariorepo.services.IScenarioRepoService;

public class CSVScenarioWriter extends ScenarioWriter
{
    
    public CSVScenarioWriter(IScenarioRepoService scenarioRepoService)
    {
        super(scenarioRepoService);
    }

    @Override
    public ScenarioWriterHelper getHelper(ExportReport targetReport)
    {
        IScenarioRepoService scenRepo = getScenarioRepoService();
        // Each call builds a fresh helper, so no helper state is shared between export reports.
        return new CSVScenWriteHelper(scenRepo, getSASWorkspaceHandler(), targetReport);
    }

}
