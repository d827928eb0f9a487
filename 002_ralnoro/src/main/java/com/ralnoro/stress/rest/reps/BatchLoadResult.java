/*
 * Reports a batch load: the statuses that succeeded and failed, the load time, links, and HTTP
 * headers. Only the statuses, load time and links are written to JSON.
 * getSuccessfullyLoadedModelKeys derives the list of loaded ids from the success statuses.
 */
package com.ralnoro.stress.rest.reps;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.springframework.http.HttpHeaders;

public class BatchLoadResult {
	
	/**
	 * Media type string that names this result representation.
	 */
	public static final String LOAD_RESULT_TYPE = "application/vnd.sas.modinv.rest.load.result";
		
	private List<LoadStatus> successfulLoadStatuses;
	
	private List<LoadStatus> failedLoadStatuses;
	
	private long loadTime;
	
	@JsonIgnore
	public List<Integer> getSuccessfullyLoadedModelKeys() {
		
		// Collects each successful status's id in list order. A null success list gives an empty
		// list, never null.
		ArrayList<Integer> out = new ArrayList<Integer>();
		if(successfulLoadStatuses != null) {
			for(LoadStatus ls : successfulLoadStatuses) {
				out.add(ls.getId());
			}
		}
		return out;
	}
	
	public List<LoadStatus> getSuccessfulLoadStatuses() {
		return successfulLoadStatuses;
	}
	
	public void setSuccessfulLoadStatuses(List<LoadStatus> succefulLoadStatuses) {
		this.successfulLoadStatuses = succefulLoadStatuses;
	}
	
	public List<LoadStatus> getFailedLoadStatuses() {
		return failedLoadStatuses;
	}
	
	public void setFailedLoadStatuses(List<LoadStatus> failedLoadStatuses) {
		this.failedLoadStatuses = failedLoadStatuses;
	}

	public long getLoadTime() {
		return loadTime;
	}

	public void setLoadTime(long loadTime) {
		this.loadTime = loadTime;
	}
	
	/**
	 * Jackson ignores this field and setLinks, but getLinks is marked as a property, so the links
	 * are still written out.
	 */
	@JsonIgnore
	private List<Link> _links = new ArrayList<Link>();
	
	@JsonIgnore
	public void setLinks(Links links) {
		// Stores the list taken from Links, and null clears it to null.
		_links = links == null ? null : links.getLinks();
	}
	
	@JsonProperty
	public List<Link> getLinks() {
		return _links;
	}
	
	@JsonIgnore
    private HttpHeaders _headers = new HttpHeaders();

    @JsonIgnore
    public void setHeaders(HttpHeaders headers) {
    	_headers = headers == null ? null : headers;
    }
    
    @JsonIgnore
    public HttpHeaders getHeaders() {
    	return _headers;
    }

}
