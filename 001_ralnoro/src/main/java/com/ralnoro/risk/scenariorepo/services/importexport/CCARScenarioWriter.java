/*
 * A Spring component whose getHelper builds a new CCARScenWriteHelper on every call, from the
 * injected scenario service and this writer's SAS workspace handler, so line buffers are never
 * shared between exports.
 */
package com.ralnoro.risk.scenariorepo.services.importexport;

import com.ralnoro.risk.scenariorepo.services.IScenarioRepoService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CCARScenarioWriter extends ScenarioWriter
{
    @Autowired
    public CCARScenarioWriter(IScenarioRepoService scenarioRepoService)
    {
        super(scenarioRepoService);
    }

    @Override
    public ScenarioWriterHelper getHelper(ExportReport targetReport)
    {
        IScenarioRepoService scenRepo = this.getScenarioRepoService();
        return new CCARScenWriteHelper(scenRepo, this.getSASWorkspaceHandler(), targetReport);
    }
}
