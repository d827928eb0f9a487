/*
 * Holds the action offered for one node and status pair of a process definition, with its labels
 * and icon, plus an audit flag. The flag is kept as the integer code of the nested YES/NO enum
 * rather than as the constant itself.
 */
package com.ralnoro.stress.process.bean;

import com.ralnoro.stress.util.EnumWithCode;
import com.ralnoro.stress.util.Utils;

import java.io.Serializable;

/**
 * Define the options for a node/status combination.
 *
 */
public class ProcessNodeAction implements Serializable {

    private static final long serialVersionUID = -2303712181417477723L;

    /**
     * Maps the audit flag to 1/"Y" and 0/"N"; valueOfCode passes NO as its last argument to
     * Utils.valueOfCode.
     */
    public enum EProcessNodeActionAuditChanges implements EnumWithCode<EProcessNodeActionAuditChanges, Integer> {
        YES(1, "Y"),
        NO(0, "N");
        
        /**
         * A boxed Integer, which getCode returns without conversion, unlike the int fields of
         * ENodeType.
         */
        private final Integer code;
        private final String preferredSpreadsheetValue;
        
        EProcessNodeActionAuditChanges(Integer code, String preferredSpreadsheetValue) {
            this.code = code;
            this.preferredSpreadsheetValue = preferredSpreadsheetValue;
        }

        @Override
		public Integer getCode() {
        	return this.code;
        }

        public String getPreferredSpreadsheetValue() {
        	return this.preferredSpreadsheetValue;
        }

        public static EProcessNodeActionAuditChanges valueOfCode(Integer code) {
        	return Utils.valueOfCode(code, EProcessNodeActionAuditChanges.values(), NO);
        }
    }

    private int processDefnKey;
    private String processNodeId;
    private int statusKey;
    private int statusCode;
    private String statusId;
    private String statusLabel;
    private String actionLabel;
    private String iconName;
    /**
     * An unset field reads 0, which matches the code of NO.
     */
    private int auditChangesCode; // EProcessNodeActionAuditChanges code
     
    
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

    /**
     * Returns the raw int; EProcessNodeActionAuditChanges.valueOfCode turns it into the constant.
     */
    public int getAuditChangesCode() {
        return auditChangesCode;
    }
    public void setAuditChangesCode(int auditChangesCode) {
        this.auditChangesCode = auditChangesCode;
    }

    @Override
    public String toString() {
        // Passes "statusId" as an extra name to Utils.toLogString, which the toString methods of
        // Process and ProcessDefnNode do not.
        return Utils.toLogString(this, "statusId");
    }
}
