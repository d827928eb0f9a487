/*
 * Response body for a modeling-system import. It carries a log file name and a list of links. The
 * links reach JSON only through the annotated getLinks.
 */
package com.ralnoro.risk.modimp.services.modelingsystem.reps;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

public class ModelingSystemImportResponseRep {
	private String logFilename;
	
	@JsonIgnore
	private List<Link> _links = new ArrayList<Link>();

	public String getLogFilename() {
		return logFilename;
	}

	public void setLogFilename(String logFilename) {
		this.logFilename = logFilename;
	}	
	
	public void setLinks(List<Link> links) {
		_links = links;
	}

	/**
	 * Unwraps a Links holder. A null holder sets the list to null rather than to an empty list.
	 */
	@JsonIgnore
	public void setLinks(Links links) {
		_links = (links == null ? null : links.getLinks());
	}

	@JsonProperty
	public List<Link> getLinks() {
		return _links;
	}
}
