/*
 * Maps each work group REST error to a numeric return code, a message resource key and the HTTP
 * status to send, exposed through getters.
 */
package com.ralnoro.risk.workgroups.rest;

import org.springframework.http.HttpStatus;

public enum RiskWorkGroupTags {

    NO_WORKGROUP_FOUND(75110, "workgroup.not.found.fmt", HttpStatus.NOT_FOUND),
    NO_WORKGROUP_NAME(75111, "workgroup.not.specified.txt", HttpStatus.BAD_REQUEST),
    NO_SOLUTION_FOUND(75120, "solution.not.found.fmt", HttpStatus.NOT_FOUND),
    NO_SOLUTION_NAME(75121, "solution.not.specified.txt", HttpStatus.BAD_REQUEST),
    NO_USER_FOUND(75130, "user.not.found.fmt", HttpStatus.NOT_FOUND);

    
    private String resourceKey;
    private int returnCode;
    private HttpStatus httpStatus;

    /**
     * The arguments come in the order code, key, status, unlike the field order; codes ending in 0
     * pair with NOT_FOUND and codes ending in 1 with BAD_REQUEST.
     */
    RiskWorkGroupTags(int code, String key, HttpStatus status) {
        this.resourceKey = key;        
        this.returnCode = code;        
        this.httpStatus = status;        
    }
    
    public String getResourceKey() {
        return resourceKey;
    }
    
    public HttpStatus getHttpStatus() {
        return httpStatus;
    }

    public int getReturnCode() {
        return returnCode;
    }    
    
}
