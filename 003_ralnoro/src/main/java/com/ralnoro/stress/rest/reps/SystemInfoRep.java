/*
 * Carries three link addresses, for SAS Studio, the scenario editor and hpriskUrl, as plain
 * mutable properties with no validation; each stays null until its setter runs.
 */
package com.ralnoro.stress.rest.reps;

import com.ralnoro.stress.util.Utils;

public class SystemInfoRep {

    /* Url to SAS Studio */
    private String sasStudioUrl;

    /* Url to the scenario editor */
    private String scenarioEditorUrl;

    private String hpriskUrl;


    public String getSasStudioUrl() {
        return sasStudioUrl;
    }

    public void setSasStudioUrl(String sasStudioUrl) {
        this.sasStudioUrl = sasStudioUrl;
    }

    public String getScenarioEditorUrl() {
        return scenarioEditorUrl;
    }

    public void setScenarioEditorUrl(String scenarioEditorUrl) {
        this.scenarioEditorUrl = scenarioEditorUrl;
    }

    public String getHpriskUrl() {
        return hpriskUrl;
    }

    public void setHpriskUrl(String hpriskUrl) {
        this.hpriskUrl = hpriskUrl;
    }

    /**
     * The text form comes from Utils.toLogString rather than a hand-written format.
     */
    @Override
    public String toString() {
        return Utils.toLogString(this);
    }
}
