/*
 * Holds one node of a running process: a node id, the key of the process it belongs to and an
 * integer status, each with a plain getter and setter. The private no-argument constructor allows
 * only reflective creation, so other code must supply all three values.
 */
package com.ralnoro.stress.process.bean;

import java.io.Serializable;

public class ProcessNode implements Serializable {

	private static final long serialVersionUID = 7637961531746595323L;
	private String processNodeId;
	private int processKey;
	private int status;

	private ProcessNode() {
		super();
	}

	public ProcessNode(String processNodeId, int processKey, int status) {
		this.processNodeId = processNodeId;
		this.processKey = processKey;
		this.status = status;
	}

	public String getProcessNodeId() {
		return processNodeId;
	}

	public void setProcessNodeId(String processNodeId) {
		this.processNodeId = processNodeId;
	}

	public int getProcessKey() {
		return processKey;
	}

	public void setProcessKey(int processKey) {
		this.processKey = processKey;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
