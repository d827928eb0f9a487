package com.ralnoro.risk.modimp.services.directory.reps;

import com.ralnoro.commons.rest.links.Link;
import java.util.List;

/**
 * Base of the data sets and folders of a library: its name, label, library, full name, path and links.
 */
public class DataRepBase {

    private String name;
    private String label;
    private String libref;
    private String fullName;
    private String filePath;
    private List<Link> links;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLibref() {
        return libref;
    }

    public void setLibref(String libref) {
        this.libref = libref;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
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
