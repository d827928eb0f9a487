package com.ralnoro.risk.modimp.rest.reps;

/**
 * A model or UDL whose code could not be generated, with the error.
 */
public class CodeFailureEntity {

    private CodeObjectType entityType;
    private int id;
    private String errorMsg;
    private int errorCode;
    private String errorCodeAsTxt;

    public CodeObjectType getEntityType() {
        return entityType;
    }

    public void setEntityType(CodeObjectType entityType) {
        this.entityType = entityType;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorCodeAsTxt() {
        return errorCodeAsTxt;
    }

    public void setErrorCodeAsTxt(String errorCodeAsTxt) {
        this.errorCodeAsTxt = errorCodeAsTxt;
    }
}
