/*
 * Holder that the export code fills and ExportSummaryWriter turns into JSON, as the class
 * annotation names. Both lists start empty, so a new summary holds empty lists rather than null.
 * Getters return the live lists, so scenarios and links are added in place, and setters replace a
 * list by reference rather than copying it.
 */
package com.ralnoro.risk.scenariorepo.api;

import com.ralnoro.commons.rest.links.Link;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Result of a scenario export: where the scenarios went (location, its type, file name), which
 * scenarios were exported, a status message and links to fetch or delete the exported file.
 */
@JsonSerialize(using = ExportSummaryWriter.class)
public class ExportSummary {

    private String location;
    /**
     * Says what kind of place location names, so the two are read together.
     */
    private ServerLocationType locationType;
    private String fileName;
    /**
     * Free text for the reader of the summary; nothing in this class sets or checks it.
     */
    private String statusMessage;
    /**
     * One entry per scenario that went into the exported file; it stays empty until the producer
     * adds to it.
     */
    private List<ScenarioDetails> scenariosExported = new ArrayList<ScenarioDetails>();
    private List<Link> links = new ArrayList<Link>();

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public ServerLocationType getLocationType() {
        return locationType;
    }

    public void setLocationType(ServerLocationType locationType) {
        this.locationType = locationType;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public List<ScenarioDetails> getScenariosExported() {
        return scenariosExported;
    }

    public void setScenariosExported(List<ScenarioDetails> scenariosExported) {
        this.scenariosExported = scenariosExported;
    }

    public List<Link> getLinks() {
        return links;
    }

    public void setLinks(List<Link> links) {
        this.links = links;
    }
}
