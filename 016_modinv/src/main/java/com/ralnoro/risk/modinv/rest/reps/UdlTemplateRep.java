/*
 * A bean that carries one user defined logic template to REST clients, with its creator, creation
 * time, output variables and navigation links; it meets SecurityObject through getCreatedBy.
 */
package com.ralnoro.risk.modinv.rest.reps;

import com.ralnoro.commons.rest.links.Link;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * REST view of a user defined logic template.
 */
public class UdlTemplateRep implements SecurityObject {

    /**
     * Hidden from Jackson on the field, while the annotated getLinks writes the list instead. It
     * starts empty, so it is null only if setLinks is given null.
     */
    @JsonIgnore
    private List<Link> _links = new ArrayList<Link>();

    private int id;

    private String name;

    private String label;

    private String text;

    private String createdBy;

    /**
     * Display form of the creator, kept apart from createdBy.
     */
    private String createdByName;

    private Timestamp createdTime;

    /**
     * Null until set; a new template has no output variables.
     */
    private Collection<OutputVariableRep> outputVars;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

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

    /**
     * Template text; read only when a single template is fetched.
     */
    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Implements SecurityObject, so code working through that interface sees this creator.
     */
    @Override
    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public String getCreatedByName() {
        return createdByName;
    }

    public void setCreatedByName(String createdByName) {
        this.createdByName = createdByName;
    }

    public Timestamp getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(Timestamp createdTime) {
        this.createdTime = createdTime;
    }

    /**
     * Output variables of the template.
     */
    public Collection<OutputVariableRep> getOutputVars() {
        return outputVars;
    }

    public void setOutputVars(Collection<OutputVariableRep> outputVars) {
        this.outputVars = outputVars;
    }

    public void setLinks(List<Link> links) {
        _links = links;
    }

    @JsonProperty
    public List<Link> getLinks() {
        return _links;
    }
}
