/*
 * Describes one node of a process definition, from its identity, parent and role to its task mode,
 * notification, scheduling and script settings, plus the transitions that lead into it. Some
 * string getters replace null with an empty string, while others return the stored value
 * unchanged, so callers need to know which kind they are using. ProcessDefinition reads scriptKey
 * from each node to list archive dependencies.
 */
package com.ralnoro.stress.process.bean;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.stress.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * POJO class defining a Process Definition Node. 
 */
public class ProcessDefnNode implements Serializable {

    private static final long serialVersionUID = -2216838756285836876L;
    public static final String PROCESS_DEFN_MEDIA_TYPE = "application/vnd.sas.stress.rest.task.process.definition";
    public static final String PROCESS_DEFN_NODE_MEDIA_TYPE = "application/vnd.sas.stress.rest.task.process.definition.node";

    private int processDefnKey;
    private String processNodeId;
    private String parentNodeId;
    private String userRole;
    /**
     * The codes match ENodeType (0 start, 1 end, 2 other); an unset field reads 0, which is the
     * start code.
     */
    private int nodeType; // 0 beginning; 1 ending; 2 other
    private String nodeLabel;
    private String description;
    /**
     * Set by the full constructor; the no-arg constructor leaves it null.
     */
    private ProcessTask.TaskMode mode;
    private int notificationType;
    private String notificationParms;
    private int dueInDays;
    private String nodeImpl;
    private String  nodeParms;
    /**
     * Zero, the default, means no script to ProcessDefinition.getDependencies, which collects only
     * keys above zero.
     */
    private int scriptKey;
    private String predecessorProcessNodeId;
    /**
     * Transitions into this node; the list is created on the first read or add.
     */
    private List<ProcessDefnNodeTrans> predecessorNodes;
    private String onEnterDirectives;
    private String onExitDirectives;
    private boolean isTaskGroup;
    
    @JsonIgnore
    private Links plinks = new Links();
    
    private Date plannedStartDate;

    private Date plannedEndDate;

    public ProcessDefnNode() {
        
    }

    /**
     * Defaults to no role, label, implementation or parameters, mode None and node type 0, which
     * ENodeType reads as START, not MANUAL.
     */
    public ProcessDefnNode(int processDefnKey, String processNodeId) {
        this(processDefnKey, processNodeId, null, 0, null, ProcessTask.TaskMode.None, null, null);
    }

    /**
     * Values are stored as given, including a null mode; nodelParms fills nodeParms.
     */
    public ProcessDefnNode(int processDefnKey, String processNodeId, String userRole, int nodeType, String nodeLabel, ProcessTask.TaskMode mode, String nodeImpl, String nodelParms) {
        this.processDefnKey = processDefnKey;
        this.processNodeId = processNodeId;
        this.userRole = userRole;
        this.nodeType = nodeType;
        this.nodeLabel = nodeLabel;
        this.mode = mode;
        this.nodeImpl = nodeImpl;
        this.nodeParms = nodelParms;
    }

    /**
     * Description of this ProcessDefn Node
     * @return description or an empty string if not set on task
     */
    public String getDescription() {
        return (description == null ? "" : description);
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getProcessDefnKey() {
        return processDefnKey;
    }

    public void setProcessDefnKey(int processDefnKey) {
        this.processDefnKey = processDefnKey;
    }

    public String getProcessNodeId() {
        return processNodeId;
    }

    public void setProcessNodeId(String processNodeId) {
        this.processNodeId = processNodeId;
    }

    public String getUserRole() {
        return userRole;
    }

    public void setUserRole(String userRole) {
        this.userRole = userRole;
    }

    public int getNodeType() {
        return nodeType;
    }

    public void setNodeType(int nodeType) {
        this.nodeType = nodeType;
    }

    public String getNodeLabel() {
        return nodeLabel;
    }

    public void setNodeLabel(String nodeLabel) {
        this.nodeLabel = nodeLabel;
    }

    public ProcessTask.TaskMode getMode() {
        return mode;
    }

    /**
     * Requires mode to be set: after the no-arg constructor, mode is null and this call throws a
     * NullPointerException. The code is kept out of JSON.
     */
    @JsonIgnore
    public int getModeCode() {
        return mode.getCode();
    }

    public void setMode(ProcessTask.TaskMode mode) {
        this.mode = mode;
    }

    /**
     * Returns an empty string for null, as do getNodeParms, getDescription and the directive
     * getters; userRole, nodeLabel, notificationParms and the id getters return null as stored.
     */
    public String getNodeImpl() {
        return (nodeImpl == null ? "" : nodeImpl);
    }

    public void setNodeImpl(String nodeImpl) {
        this.nodeImpl = nodeImpl;
    }

    public String getNodeParms() {
        return (nodeParms == null ? "" : nodeParms);
    }

    public void setNodeParms(String nodelParms) {
        this.nodeParms = nodelParms;
    }

    public int getScriptKey() {
        return scriptKey;
    }

    public void setScriptKey(int scriptKey) {
        this.scriptKey = scriptKey;
    }

    public String getPredecessorProcessNodeId() {
        return predecessorProcessNodeId;
    }

    public void setPredecessorProcessNodeId(String predecessorProcessNodeId) {
        this.predecessorProcessNodeId = predecessorProcessNodeId;
    }

    /**
     * Never returns null: a missing list, including one cleared by setPredecessorNodes(null), is
     * replaced by a stored empty list, so additions made to the returned list persist.
     */
    public List<ProcessDefnNodeTrans> getPredecessorNodes() {
        if (predecessorNodes == null) {
            predecessorNodes = new ArrayList<ProcessDefnNodeTrans>();
        }
        return predecessorNodes;
    }

    public void setPredecessorNodes(List<ProcessDefnNodeTrans> predecessorNodes) {
        this.predecessorNodes = predecessorNodes;
    }

    /**
     * Uses the same lazy creation as the getter, so adding works before any list has been set.
     */
    public void addPredecessorNode(ProcessDefnNodeTrans predecessorNode) {
        if (predecessorNodes == null) {
            predecessorNodes = new ArrayList<ProcessDefnNodeTrans>();
        }
        predecessorNodes.add(predecessorNode);
    }

    public int getDueInDays() {
        return this.dueInDays;
    }

    public void setDueInDays(int dueInDays) {
        this.dueInDays = dueInDays;
    }

    public void setNotificationType(int notificationType) {
        this.notificationType = notificationType;
    }

    public int getNotificationType() {
        return this.notificationType;
    }

    public void setNotificationParms(String notificationParms) {
        this.notificationParms = notificationParms;
    }

    public String getNotificationParms() {
        return this.notificationParms;
    }


    public List<Link> getLinks() {
        if (plinks.size() == 0) {
        }
        return plinks.getLinks();
    }

    public String getOnExitDirectives() {
        return (onExitDirectives == null ? "" : onExitDirectives);
    }

    public void setOnExitDirectives(String onExitDirectives) {
        this.onExitDirectives = onExitDirectives;
    }

    public String getOnEnterDirectives() {
        return (onEnterDirectives == null ? "" : onEnterDirectives);
    }

    public void setOnEnterDirectives(String onEnterDirectives) {
        this.onEnterDirectives = onEnterDirectives;
    }

    @Override
    public String toString() {
        return Utils.toLogString(this);
    }

    public void setParentNodeId(String parentNodeId) {
        this.parentNodeId = parentNodeId;
    }

    public String getParentNodeId() {
        return parentNodeId;
    }

    /**
     * Defaults to false. Because the getter is named isTaskGroup, bean tools see a property called
     * taskGroup.
     */
    public boolean isTaskGroup() {
        return isTaskGroup;
    }

    public void setTaskGroup(boolean isTaskGroup) {
        this.isTaskGroup = isTaskGroup;
    }

    /**
     * Dates are stored and returned as the same objects, not copies, so changing a returned Date
     * changes this node.
     */
    public Date getPlannedStartDate() {
        return plannedStartDate;
    }

    public void setPlannedStartDate(Date plannedStartDate) {
        this.plannedStartDate = plannedStartDate;
    }

    public Date getPlannedEndDate() {
        return plannedEndDate;
    }

    public void setPlannedEndDate(Date plannedEndDate) {
        this.plannedEndDate = plannedEndDate;
    }


}
