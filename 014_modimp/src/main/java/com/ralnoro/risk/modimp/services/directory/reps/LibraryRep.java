/*
 * Plain bean of a library's name, label, category, type and links, with no checks. Unlike
 * DataRepBase it keeps Object's identity equals and hashCode, so two reps with the same fields are
 * not equal.
 */
package com.ralnoro.risk.modimp.services.directory.reps;

import com.ralnoro.commons.rest.links.Link;
import java.util.List;

/**
 * A library of data the model implementation reads (a folder or a built-in library).
 */
public class LibraryRep {

    private String name;
    private String label;
    private LibraryCategory category;
    private LibraryType type;
    /**
     * setLinks stores the given list itself; it does not copy it.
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

    public LibraryCategory getCategory() {
        return category;
    }

    public void setCategory(LibraryCategory category) {
        this.category = category;
    }

    public LibraryType getType() {
        return type;
    }

    public void setType(LibraryType type) {
        this.type = type;
    }

    public List<Link> getLinks() {
        return links;
    }

    public void setLinks(List<Link> links) {
        this.links = links;
    }
}
