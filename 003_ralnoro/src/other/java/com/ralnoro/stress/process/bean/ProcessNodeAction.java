/*
 * Holds the data for one action available at a process node: the definition key and node id,
 * status key, code, id and label, the action label and icon name, and an audit-changes code kept
 * as a plain int. The nested enum pairs YES and NO with the codes 1 and 0. All fields are filled
 * through setters, since only the default constructor exists.
 */
package com.ralnoro.stress.process.bean;

import com.ralnoro.stress.util.EnumWithCode;
import com.ralnoro.stress.util.Utils;

import java.io.Serializable;

public class ProcessNodeAction implements Serializable {
	public enum EProcessNodeActionAuditChanges implements
			EnumWithCode<EProcessNodeActionAuditChanges, Integer> {

		YES(1), NO(0);

		private final Integer	code;

		EProcessNodeActionAuditChanges(Integer code) {
			this.code = code;
		}

		@Override
		public Integer getCode() {
			return this.code;
		}
		
		/**
		 * Looks the code up among the constants through Utils.valueOfCode, passing NO as the
		 * default argument where TaskMode passes null.
		 */
		public static EProcessNodeActionAuditChanges valueOfCode(Integer code) {
			return Utils.valueOfCode(code, values(), NO);
		}
	}
	
	private static final long serialVersionUID = -2303712181417477723L;
	private int processDefnKey;
	private String processNodeId;
	private int statusKey;
	private int statusCode;
	private String statusId;
	private String statusLabel;
	private String actionLabel;
	private String iconName;
	/**
	 * Stored as a raw int; EProcessNodeActionAuditChanges.valueOfCode can turn 1 into YES and 0
	 * into NO.
	 */
	private int auditChangesCode;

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

	public int getStatusKey() {
		return statusKey;
	}

	public void setStatusKey(int statusKey) {
		this.statusKey = statusKey;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public String getStatusLabel() {
		return statusLabel;
	}

	public void setStatusLabel(String statusLabel) {
		this.statusLabel = statusLabel;
	}

	public String getStatusId() {
		return statusId;
	}

	public void setStatusId(String statusId) {
		this.statusId = statusId;
	}

	public String getActionLabel() {
		return actionLabel;
	}

	public void setActionLabel(String actionLabel) {
		this.actionLabel = actionLabel;
	}

	public String getIconName() {
		return iconName;
	}

	public void setIconName(String iconName) {
		this.iconName = iconName;
	}
	
	public int getAuditChangesCode() {
		return auditChangesCode;
	}

	public void setAuditChangesCode(int auditChangesCode) {
		this.auditChangesCode = auditChangesCode;
	}

	@Override
	public String toString() {
		return Utils.toLogString(this, "statusId");
	}
	
}
