/*
 * Bean with a name, label, libref, full name, file path and links. Its equality and hash use the
 * five text fields and leave the links out, so two reps that differ only in their links are equal
 * and share a hash.
 */
package com.ralnoro.risk.modimp.services.directory.reps;

import com.ralnoro.commons.rest.links.Link;
import java.util.List;
import java.util.Objects;

/**
 * Base of the data sets and folders of a library: its name, label, library, full name, path and links.
 */
public class DataRepBase {

    private String name;
    private String label;
    private String libref;
    private String fullName;
    private String filePath;
    /**
     * The links take no part in equals or hashCode.
     */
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

    /** The base fields but the links, as the subclasses' equals take them (FunctionSetRep). */
    @Override
    public int hashCode() {
        return Objects.hash(name, label, libref, fullName, filePath);
    }

    @Override
    public boolean equals(Object obj) {
        // Because of instanceof, a base rep can equal a subclass rep, or two subclasses can equal
        // each other, when the five fields match. A subclass with fields of its own stays equal in
        // this way unless it overrides both equals and hashCode.
        if (!(obj instanceof DataRepBase)) {
            return false;
        }
        DataRepBase other = (DataRepBase) obj;
        // Objects.equals counts two null fields as equal, which matches Objects.hash accepting
        // nulls.
        return Objects.equals(name, other.name) && Objects.equals(label, other.label) && Objects.equals(libref, other.libref)
            && Objects.equals(fullName, other.fullName) && Objects.equals(filePath, other.filePath);
    }
}
