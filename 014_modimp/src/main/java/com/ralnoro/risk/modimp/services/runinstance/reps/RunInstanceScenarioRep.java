/*
 * Names a scenario registered for a run instance by its id, name and version.
 */
package com.ralnoro.risk.modimp.services.runinstance.reps;

/**
 * A scenario registered for a run instance.
 */
public class RunInstanceScenarioRep {

    /**
     * A primitive int, so an unset id reads as 0.
     */
    private int scenarioId;
    private String scenarioName;
    private String scenarioVersion;

    public int getScenarioId() {
        return scenarioId;
    }

    public void setScenarioId(int scenarioId) {
        this.scenarioId = scenarioId;
    }

    public String getScenarioName() {
        return scenarioName;
    }

    public void setScenarioName(String scenarioName) {
        this.scenarioName = scenarioName;
    }

    public String getScenarioVersion() {
        return scenarioVersion;
    }

    public void setScenarioVersion(String scenarioVersion) {
        this.scenarioVersion = scenarioVersion;
    }
}
