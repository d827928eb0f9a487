/*
 * Holds one process of a project: its own key, its definition and project keys, its nodes, start
 * and end node ids, transitions, tasks and REST links. Links reach JSON through getLinks rather
 * than the plinks field. A self link to /definitions/{definition key}/processes/{process key} is
 * added either by the copy constructor or, lazily, by the first getLinks call on an empty link
 * set.
 */
package com.ralnoro.stress.process.bean;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.stress.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize
public class Process implements Serializable {

    private static final long serialVersionUID = -443013891536503961L;

    public static final String PROCESS_MEDIA_TYPE = "application/vnd.sas.stress.rest.process";

    private int processKey;
    private int processDefnKey;
    private int projectKey;
    @JsonIgnore
    private Links plinks = new Links();
    private List<ProcessNode> nodes;
    private String  startNodeId;
    private String endNodeId;
    private List<ProcessDefnNodeTrans> sequenceFlow;
    private List<ProcessTask> tasks;
    
    /**
     * Leaves nodes null, whereas both public constructors guarantee a node list.
     */
    @SuppressWarnings("unused")
    private Process() {
        // not allowed
    }
    /**
     * Start and end ids, sequenceFlow and tasks stay null until their setters are called.
     */
    public Process(int processKey, int defnKey, int projectKey) {
        this.processKey = processKey;
        this.processDefnKey = defnKey;
        this.projectKey = projectKey;
        this.nodes = new ArrayList<ProcessNode>();
        this.plinks = new Links();
    }
    public Process(int processKey, int defnKey, int projectKey, List<ProcessNode> processNodes, Links plinks) {
        this.processKey = processKey;
        this.processDefnKey = defnKey;
        this.projectKey = projectKey;
        // A caller's list is kept as given, not copied, so later changes to that list show through
        // getNodes.
        this.nodes = processNodes == null ? new ArrayList<ProcessNode>() : processNodes;
        this.plinks = plinks == null ? new Links() : plinks;
    }
    /**
     * The copy shares p's node list. It does not carry over p's start and end ids, transitions,
     * tasks or links, and it gets a fresh self link typed with the +json suffix.
     */
    public Process(Process p) {
        this(p.getProcessKey(), p.getProcessDefnKey(), p.getProjectKey(), p.getNodes(), null);
        Link selfLink = new Link("GET", "self", "/definitions/"+p.getProcessDefnKey()+"/processes/"+p.getProcessKey());
        selfLink.setType("application/vnd.sas.stress.rest.process+json");
        this.plinks.add(selfLink);
    }
    public int getProcessKey() {
        return processKey;
    }
    public void setProcessKey(int processKey) {
        this.processKey = processKey;
    }
    public int getProcessDefnKey() {
        return processDefnKey;
    }
    public void setProcessDefnKey(int processDefnKey) {
        this.processDefnKey = processDefnKey;
    }
    public int getProjectKey() {
        return projectKey;
    }
    public void setProjectKey(int projectKey) {
        this.projectKey = projectKey;
    }
    public List<ProcessNode> getNodes() {
        return nodes;
    }
    public void setNodes(List<ProcessNode> nodes) {
        this.nodes = nodes;
    }
    public String getStartNodeId() {
        return startNodeId;
    }
    public void setStartNodeId(String startNodeId) {
        this.startNodeId = startNodeId;
    }
    public String getEndNodeId() {
        return endNodeId;
    }
    public void setEndNodeId(String endNodeId) {
        this.endNodeId = endNodeId;
    }
    public List<ProcessDefnNodeTrans> getSequenceFlow() {
        return sequenceFlow;
    }
    public void setSequenceFlow(List<ProcessDefnNodeTrans> sequenceFlow) {
        this.sequenceFlow = sequenceFlow;
    }
    public List<ProcessTask> getTasks() {
        return tasks;
    }
    public void setTasks(List<ProcessTask> tasks) {
        this.tasks = tasks;
    }
    /**
     * Adds the self link only while the set is empty, so repeated calls return a single link; for
     * definition key 7 and process key 12 the href is /definitions/7/processes/12. A copy already
     * holds its +json self link, so it skips this branch.
     */
    public List<Link> getLinks() {
        if (plinks.size() == 0) {
            Link link = new Link("GET", "self", "/definitions/"+getProcessDefnKey()+"/processes/"+getProcessKey());
            link.setType("application/vnd.sas.stress.rest.process");
            plinks.add(link);
        }
        return plinks.getLinks();
    }
    @Override
    public String toString() {
        return Utils.toLogString(this);
    }
}
