/*
 * Defines one node of a process definition: its role, type, label, task mode, implementation and
 * parameter strings, notification settings, due days, script key, entry and exit directive
 * strings, and the transitions that lead into it. A REST "self" link is built from the definition
 * key and node id, either in the full constructor or lazily in getLinks. Several string getters
 * return "" in place of null, and the predecessor list is created on first access, so callers can
 * use the returned values without null checks.
 */
package com.ralnoro.stress.process.bean;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.stress.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

public class ProcessDefnNode implements Serializable
{
	private static final long serialVersionUID = -2216838756285836876L;

	/**
	 * The full constructor tags its self link with the node media type plus "+json", while
	 * getLinks uses the definition media type with no suffix.
	 */
	public static final String PROCESS_DEFN_MEDIA_TYPE = "application/vnd.sas.stress.rest.task.process.definition";
	public static final String PROCESS_DEFN_NODE_MEDIA_TYPE = "application/vnd.sas.stress.rest.task.process.definition.node";

	private int processDefnKey;
	private String processNodeId;
	private String userRole;
	private int nodeType;
	private String nodeLabel;
	private String description;
	private ProcessTask.TaskMode mode;
	private int notificationType;
	private String notificationParms;
	private int dueInDays;
	private String nodeImpl;
	private String nodeParms;

	private int scriptKey;
	
	private String predecessorProcessNodeId;
	
	private List<ProcessDefnNodeTrans> predecessorNodes;
	
	private String onEnterDirectives;
	private String onExitDirectives;
	
	/**
	 * Starts empty and is kept out of JSON directly; its links reach output through getLinks.
	 */
	@JsonIgnore private Links plinks = new Links();

	public ProcessDefnNode()
	{
		super();
	}

	public ProcessDefnNode(int processDefnKey, String processNodeId)
	{
		// Delegates to the full constructor with no role, label, implementation or parameters,
		// node type 0 and TaskMode.None, so this path also gets a self link.
		this (processDefnKey, processNodeId, null, 0, null, 
				ProcessTask.TaskMode.None, null, null );
	}
	
	public ProcessDefnNode(int processDefnKey, String processNodeId, String role, int nodeType, String nodeLabel, ProcessTask.TaskMode mode, String impl, String parms )
	{
		this.processDefnKey = processDefnKey;
		this.processNodeId = processNodeId;
		this.userRole = role;
		this.nodeType = nodeType;
		this.nodeLabel = nodeLabel;
		this.mode = mode;
		this.nodeImpl = impl;
		this.nodeParms = parms;

		// The path is fixed here from the key and node id at construction time, and later setter
		// calls do not change it. For key 7 and node "n1", the path ends in /processes/7/nodes/n1.
		Link link = new Link("GET", "self", "/SASRiskandFinanceWorkbench/rest/tasks/processes/"+getProcessDefnKey()+"/nodes/"+getProcessNodeId());
		link.setType(PROCESS_DEFN_NODE_MEDIA_TYPE+"+json");
		plinks.add(link);	
	}

	/**
	 * Returns "" instead of null; getNodeImpl, getNodeParms and both directive getters follow the
	 * same rule, while role, label and notification parameters may still return null.
	 */
	public String getDescription()
	{
		return (description == null) ? "" : description;
	}

	public void setDescription(String description)
	{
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
	 * Needs a non-null mode: the no-argument constructor leaves mode null, so calling this before
	 * setMode throws a NullPointerException.
	 */
	@JsonIgnore
	public int getModeCode() {
		return mode.getCode();
	}

	public void setMode(ProcessTask.TaskMode mode) {
		this.mode = mode;
	}

	public String getNodeImpl()
	{
		return (nodeImpl == null) ? "" : nodeImpl;
	}

	public void setNodeImpl(String nodeImpl)
	{
		this.nodeImpl = nodeImpl;
	}

	public String getNodeParms()
	{
		return (nodeParms == null) ? "" : nodeParms;
	}

	public void setNodeParms(String nodelParms)
	{
		this.nodeParms = nodelParms;
	}

	public int getScriptKey()
	{
		return scriptKey;
	}

	public void setScriptKey(int scriptKey)
	{
		this.scriptKey = scriptKey;
	}

	public String getPredecessorProcessNodeId()
	{
		return predecessorProcessNodeId;
	}

	public void setPredecessorProcessNodeId(String predecessorProcessNodeId)
	{
		this.predecessorProcessNodeId = predecessorProcessNodeId;
	}
	
	/**
	 * Creates the list on first use and returns the live field, not a copy, so callers can add to
	 * it directly.
	 */
	public List<ProcessDefnNodeTrans> getPredecessorNodes()
	{
		if( predecessorNodes == null )
		{
			predecessorNodes = new ArrayList<ProcessDefnNodeTrans>();
		}
		return predecessorNodes;
	}

	public void setPredecessorNodes(List<ProcessDefnNodeTrans> predecessorNodes)
	{
		this.predecessorNodes = predecessorNodes;
	}
	
	/**
	 * Uses the same lazy creation; a list passed to setPredecessorNodes is appended to in place,
	 * so it must be modifiable.
	 */
	public void addPredecessorNode( ProcessDefnNodeTrans predecessorNode )
	{
		if( predecessorNodes == null )
		{
			predecessorNodes = new ArrayList<ProcessDefnNodeTrans>();
		}
		predecessorNodes.add(predecessorNode);
	}

	public int getDueInDays()
	{
		return this.dueInDays;
	}

	public void setDueInDays(int dueInDays)
	{
		this.dueInDays = dueInDays;
	}

	public void setNotificationType(int notificationType)
	{
		this.notificationType = notificationType;
	}

	public int getNotificationType()
	{
		return notificationType;
	}

	public void setNotificationParms(String notificationParms)
	{
		this.notificationParms = notificationParms;
	}

	public String getNotificationParms()
	{
		return notificationParms;
	}

	public List<Link> getLinks()
	{
		// Links are empty here when the instance was built by the no-argument constructor. The
		// link added then uses the current key and node id and the definition media type, and
		// because it stays in plinks, later calls reuse it.
		if (plinks.size() == 0) {
			Link link = new Link("GET", "self", "/SASRiskandFinanceWorkbench/rest/tasks/processes/"+getProcessDefnKey()+"/nodes/"+getProcessNodeId());
			link.setType(PROCESS_DEFN_MEDIA_TYPE);
			plinks.add(link);
		}
		return plinks.getLinks();
	}

	public String getOnExitDirectives() {
		return onExitDirectives == null ? "" : onExitDirectives;
	}

	public void setOnExitDirectives(String onExitDirectives) {
		this.onExitDirectives = onExitDirectives;
	}

	public String getOnEnterDirectives() {
		return onEnterDirectives == null ? "" : onEnterDirectives;
	}

	public void setOnEnterDirectives(String onEnterDirectives) {
		this.onEnterDirectives = onEnterDirectives;
	}
	
	@Override
	public String toString()
	{
		return Utils.toLogString(this);
	}
}
