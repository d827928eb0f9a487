/*
 * Describes a process definition as a named item of type ProcessDefinition, carrying its nodes,
 * the processes that use it, a transitory-capabilities flag and collected error messages. In JSON
 * the same node list appears under both nodes and processDefnNodes. For archiving, getDependencies
 * reports every script that its nodes refer to.
 */
package com.ralnoro.stress.process.bean;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.stress.rest.reps.NameItem;
import com.ralnoro.stress.rest.services.archive.ArchDep;
import com.ralnoro.stress.rest.services.archive.ArchDepResources;
import com.ralnoro.stress.rest.services.archive.ArchUtils;
import com.ralnoro.stress.rest.services.archive.Archivable;
import com.ralnoro.stress.rest.services.archive.ObjRelationship;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * POJO class defining a Process Definition. Holds the nodes of the process
 * and the processes using the definition.
 */
public class ProcessDefinition extends NameItem implements Serializable, Archivable {

    private static final long serialVersionUID = -5126490140887144628L;

    public static final String TASK_MEDIA_TYPE = "application/vnd.sas.stress.rest.process.task";
    public static final String TASK_PROCESS_MEDIA_TYPE = "application/vnd.sas.stress.rest.process";
    public static final String TASK_NODE_MEDIA_TYPE = "application/vnd.sas.stress.rest.process.task.node";

    private List<Process> listProcesses;
    
    private List<ProcessDefnNode> nodes;

    private boolean transitoryCapabilitiesExist;
    
    private List<String> errors;
    
    @JsonIgnore
    private Links plinks = new Links();

    public ProcessDefinition() {
    }

    /**
     * Only this constructor adds a self link, to /tasks/definitions/{key} with the +json type. The
     * no-arg constructor leaves the set empty, so getLinks later builds a different
     * /definitions/{id} link.
     */
    public ProcessDefinition(int processKey, String name) {
        super(ObjectType.ProcessDefinition, processKey, name);
        Link selfLink = new Link("GET", "self", "/tasks/definitions/"+processKey);
        selfLink.setType("application/vnd.sas.stress.rest.process.task+json");
        plinks.add(selfLink);
    }

    public List<Process> getProcesses() {
        return listProcesses;
    }

    public void setProcesses(List<Process> listProcesses) {
        this.listProcesses = listProcesses;
    }

    public List<ProcessDefnNode> getNodes() {
        return nodes;
    }

    public void setNodes(List<ProcessDefnNode> nodes) {
        this.nodes = nodes;
    }

    /**
     * The link is built once, on the first call with an empty set, from getId and getName of the
     * parent item; later calls return that same link.
     */
    public List<Link> getLinks() {
        if (plinks.size() == 0) {
            Link link = new Link("GET", "self", "/definitions/"+getId());
            link.setTitle(getName());
            link.setType("application/vnd.sas.stress.rest.process.task");
            plinks.add(link);
        }
        return plinks.getLinks();
    }

    @JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
    public List<ProcessDefnNode> getProcessDefnNodes() {
        return nodes;
    }

    /**
     * Input is discarded, so on JSON read only the nodes property fills the list. The getter above
     * is left out of output when the list is null or empty.
     */
    public void setProcessDefnNodes(List<ProcessDefnNode> nodes) {
        // ignored
    }


    public void setTransitoryCapabilitiesExist(boolean b) {
        this.transitoryCapabilitiesExist = b;
    }
    
    public boolean getTransitoryCapabilitiesExist() {
        return transitoryCapabilitiesExist;
    }

    /**
     * Gives "1" for true and "0" for false, and stays out of JSON.
     */
    @JsonIgnore
    public String getTransitoryCapabilitiesExistAsChar() {
        return (transitoryCapabilitiesExist) ?  "1" : "0";
    }


    /**
    * Implement the Archivable interface to return dependencies between object types.
    */
    @Override
    @JsonIgnore
    public List<ArchDep> getDependencies(final ArchDepResources resources) {
        final List<ArchDep> dependencies = new ArrayList<ArchDep>();

        List<Integer> ids = new ArrayList<Integer>();

        // Nodes must already be set, since the loop reads the list directly. Only positive script
        // keys count, and duplicates are kept: keys 5, 0 and 5 give ids [5, 5].
        for ( ProcessDefnNode defnode : getNodes() ) {
            int scriptId = defnode.getScriptKey();
            if (scriptId > 0) {
                ids.add(scriptId);
            }
        }
    
        ArchUtils.addDependency(dependencies, ObjRelationship.PROCESS_NODE_SCRIPTS, ObjectType.Script, ids);
        return dependencies;
    }
    
    
    /**
     * Creates the list on first use, so getErrors returns null until an error has been added.
     */
    public synchronized void addError(String msg){
        if(errors== null){
            errors = new ArrayList<String>();
        }
        errors.add(msg);
    }
    
    
    public List<String> getErrors() {
        return errors;
    }

}
