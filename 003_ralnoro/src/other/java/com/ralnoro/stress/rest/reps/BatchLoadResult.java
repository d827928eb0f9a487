/*
 * Reports a batch load as lists of successful and failed load statuses plus a load time. Links are
 * written to JSON, and HTTP headers are kept out of it.
 */
package com.ralnoro.stress.rest.reps;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.springframework.http.HttpHeaders;

public class BatchLoadResult
{
  public static final String LOAD_RESULT_TYPE = "application/vnd.sas.modinv.rest.load.result";

  private List<LoadStatus> successfulLoadStatuses;
  private List<LoadStatus> failedLoadStatuses;
  private long loadTime;

  @JsonIgnore
  private List<Link> _links = new ArrayList<>();

  public List<LoadStatus> getSuccessfulLoadStatuses()
  {
    return successfulLoadStatuses;
  }
  public void setSuccessfulLoadStatuses(List<LoadStatus> succefulLoadStatuses)
  {
    this.successfulLoadStatuses = succefulLoadStatuses;
  }
  public List<LoadStatus> getFailedLoadStatuses()
  {
    return failedLoadStatuses;
  }
  public void setFailedLoadStatuses(List<LoadStatus> failedLoadStatuses)
  {
    this.failedLoadStatuses = failedLoadStatuses;
  }
  public long getLoadTime()
  {
    return loadTime;
  }
  public void setLoadTime(long loadTime)
  {
    this.loadTime = loadTime;
  }

  /**
   * Ignored by JSON, so links can only be set from code. A null Links sets the list to null, and
   * getLinks then returns that null.
   */
  @org.codehaus.jackson.annotate.JsonIgnore
  public void setLinks ( Links links )
  {
    _links = links == null ? null: links.getLinks();
  }

  @JsonProperty
  public List<Link> getLinks()
  {
    return _links;
  }
  
  /**
   * Starts as an empty HttpHeaders; both of its accessors are ignored, so headers never reach
   * JSON.
   */
  @JsonIgnore
  private HttpHeaders _headers = new HttpHeaders();
  
  @JsonIgnore
  public void setHeaders ( HttpHeaders headers )
  {
      _headers = headers == null ? null : headers;
  }
  
  @JsonIgnore
  public HttpHeaders getHeaders()
  {
      return _headers;
  }
  
}
