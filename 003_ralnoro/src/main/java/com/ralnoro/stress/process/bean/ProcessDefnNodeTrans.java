/*
 * Describes one transition between two nodes of a process definition, running from the predecessor
 * node (JSON "sourceId") to the target node (JSON "targetId"). It also carries an optional
 * expression, a sync group number and display data: status, value, status and action labels, and
 * an icon. The constructor fills the structural fields, and the display fields are set afterwards
 * through setters. Equality and hashing use only the source id, the target id and the action key,
 * so transitions that differ only in other fields count as duplicates in sets and maps.
 */
package com.ralnoro.stress.process.bean;

import com.ralnoro.stress.util.Utils;

import java.io.Serializable;
import java.util.Objects;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize
public class ProcessDefnNodeTrans implements Serializable
{
	private static final long serialVersionUID = 698719097308792278L;

	@JsonProperty("id")
	private int processDefnPredNode_sk;
	@JsonIgnore private int processDefnKey; 
	@JsonProperty("sourceId")
	private String processDefnPredNodeId;
	@JsonProperty("targetId")
	private String processNodeId;
	
	private String expression;
	
	private int syncGroup;
	
	@JsonIgnore private int actionKey;
	
	private EProcessDefnStatus status;
	
	private String value;
	
	private String statusLabel;
	private String actionLabel;
	private String icon;

	/**
	 * Leaves every field at its default, so reflective tools such as Jackson can create an
	 * instance before filling it through setters.
	 */
	@SuppressWarnings("unused")
	private ProcessDefnNodeTrans() {
		super();
	}
	
	/**
	 * Note the argument order: the target node id comes before the predecessor (source) id.
	 * Status, value, labels, icon and actionKey stay unset.
	 */
	public ProcessDefnNodeTrans(int processDefnPredNode_sk, int processDefnKey, String processNodeId, 
			String processDefnPredNodeId, String expression, int syncGroup )
	{
		this.processDefnPredNode_sk = processDefnPredNode_sk;
		this.processDefnKey = processDefnKey; 
		this.processNodeId = processNodeId;
		this.processDefnPredNodeId = processDefnPredNodeId;
		this.expression = expression;
		this.syncGroup = syncGroup;
	}
	
	public int getProcessDefnPredNode_sk()
	{
		return processDefnPredNode_sk;
	}

	public void setProcessDefnPredNode_sk(int processDefnPredNode_sk)
	{
		this.processDefnPredNode_sk = processDefnPredNode_sk;
	}

	public int getProcessDefnKey()
	{
		return processDefnKey;
	}

	public void setProcessDefnKey(int processDefnKey)
	{
		this.processDefnKey = processDefnKey;
	}

	public int getActionKey() {
		return actionKey;
	}

	public void setActionKey(int actionKey) {
		this.actionKey = actionKey;
	}

	public String getProcessNodeId()
	{
		return processNodeId;
	}

	public void setProcessNodeId(String processNodeId)
	{
		this.processNodeId = processNodeId;
	}

	public String getProcessDefnPredNodeId()
	{
		return processDefnPredNodeId;
	}

	public void setProcessDefnPredNodeId(String processDefnPredNodeId)
	{
		this.processDefnPredNodeId = processDefnPredNodeId;
	}

	/**
	 * Left out of JSON while the expression is null.
	 */
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL )
	public String getExpression()
	{
		return expression;
	}

	public void setExpression(String expression)
	{
		this.expression = expression;
	}
	
	public int getSyncGroup()
	{
		return syncGroup;
	}

	public void setSyncGroup(int syncGroup)
	{
		this.syncGroup = syncGroup;
	}

	public EProcessDefnStatus getStatus() {
		return status;
	}

	public void setStatus(EProcessDefnStatus status) {
		this.status = status;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getStatusLabel() {
		return statusLabel;
	}

	public void setStatusLabel(String statusLabel) {
		this.statusLabel = statusLabel;
	}

	public String getActionLabel() {
		return actionLabel;
	}

	public void setActionLabel(String actionLabel) {
		this.actionLabel = actionLabel;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	@Override
	public String toString()
	{
		return Utils.toLogString(this);
	}
	
	/**
	 * Combines the same three fields that equals compares, so equal objects hash alike. With both
	 * ids null and actionKey 5, the result goes 31*1+0 = 31, then 31*31+0 = 961, then 961*31+5 =
	 * 29796.
	 */
	@Override
	public int hashCode() 
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ( ( processDefnPredNodeId == null ) ? 0 : processDefnPredNodeId.hashCode() );
		result = prime * result + ( ( processNodeId == null ) ? 0 : processNodeId.hashCode() );
		result = prime * result + actionKey;
		return result;
	}

	@Override
	public boolean equals(Object obj) 
	{
		// The instanceof test already rejects null, and Objects.equals lets two null ids match.
		if (obj != null && obj instanceof ProcessDefnNodeTrans)
		{
			ProcessDefnNodeTrans other = (ProcessDefnNodeTrans) obj;
			
			return  Objects.equals(processDefnPredNodeId, other.processDefnPredNodeId) && 
					Objects.equals(processNodeId, other.processNodeId) &&
					actionKey == other.actionKey;
		}
		
		return false;
	}
	
	
	
}
