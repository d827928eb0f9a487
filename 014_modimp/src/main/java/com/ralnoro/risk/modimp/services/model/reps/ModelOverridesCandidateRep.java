/*
 * Describes a candidate by its name, file path and links, held as plain properties.
 */
package com.ralnoro.risk.modimp.services.model.reps;

import com.ralnoro.commons.rest.links.Link;
import java.util.List;

/**
 * A data set that can override a model group's models.
 */
public class ModelOverridesCandidateRep {

    private String name;
    private String filePath;
    /**
     * Stored as the caller's list itself, so later changes to that list show through getLinks.
     */
    private List<Link> links;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public List<Link> getLinks() {
        return links;
    }

    public void setLinks(List<Link> links) {
        this.links = links;
    }
}
