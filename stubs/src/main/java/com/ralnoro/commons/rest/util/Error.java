// Stand-in for the platform's REST error representation (status, code, message, details, remediation, links).
package com.ralnoro.commons.rest.util;

import com.ralnoro.commons.rest.links.Link;
import java.util.List;

public class Error {

  private int httpStatusCode;
  private int errorCode;
  private String message;
  private List<String> details;
  private String remediation;
  private List<Link> links;
  private List<Error> causes;

  public Error() {
  }

  public Error(int httpStatusCode, int errorCode, String message) {
    this.httpStatusCode = httpStatusCode;
    this.errorCode = errorCode;
    this.message = message;
  }

  public Error(int httpStatusCode, int errorCode, String message, List<String> details, String remediation,
      List<Link> links) {
    this(httpStatusCode, errorCode, message);
    this.details = details;
    this.remediation = remediation;
    this.links = links;
  }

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
