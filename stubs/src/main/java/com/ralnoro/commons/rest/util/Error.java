// Stand-in for the platform's REST error body (a data type): HTTP status, error code, message, details, remedy, links.
package com.ralnoro.commons.rest.util;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class Error {
    private int version = 1;
    private int httpStatusCode;
    private int errorCode;
    private String message;
    private List<String> details;
    private String remediation;
    private List<Link> links = new ArrayList<Link>();
    private List<Error> causes;

    public Error() {
    }

    public Error(int httpStatusCode, int errorCode, String message) {
        this(httpStatusCode, errorCode, message, null, null, null);
    }

    public Error(int httpStatusCode, int errorCode, String message, List<String> details, String remediation, Links links) {
        this.httpStatusCode = httpStatusCode;
        this.errorCode = errorCode;
        this.message = message;
        this.details = details;
        this.remediation = remediation;
        if (links != null) {
            this.links = links.getLinks();
        }
    }

    /** The version of the error representation. */
    public int getVersion() { return version; }
    public void setVersion(int version) { this.version = version; }
    public int getHttpStatusCode() { return httpStatusCode; }
    public void setHttpStatusCode(int httpStatusCode) { this.httpStatusCode = httpStatusCode; }
    public int getErrorCode() { return errorCode; }
    public void setErrorCode(int errorCode) { this.errorCode = errorCode; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public List<String> getDetails() { return details; }
    public void setDetails(List<String> details) { this.details = details; }
    public String getRemediation() { return remediation; }
    public void setRemediation(String remediation) { this.remediation = remediation; }
    public List<Link> getLinks() { return links; }
    public void setLinks(List<Link> links) { this.links = links; }
    public List<Error> getCauses() { return causes; }
    public void setCauses(List<Error> causes) { this.causes = causes; }
}
