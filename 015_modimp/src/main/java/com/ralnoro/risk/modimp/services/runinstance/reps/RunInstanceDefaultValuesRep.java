/*
 * Holds a run instance's default node and thread counts plus hypermedia links as a JSON-mapped
 * bean. Links can arrive as a plain list or a Links wrapper; only the list setter is visible to
 * JSON, and getLinks is exposed explicitly.
 */
package com.ralnoro.risk.modimp.services.runinstance.reps;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

public class RunInstanceDefaultValuesRep {
	public static final String RUN_INSTANCE_DEFAULT_VALUES_MEDIA_TYPE =
			"application/vnd.sas.modimp.rest.run.instance.defaultvalues";
	public static final String RUN_INSTANCE_DEFAULT_VALUES_NAME = "defaultValues";
	
	private String numberNodes;
	private Integer numberThreads;
	/**
	 * Starts as an empty list, so getLinks returns non-null until a setter stores null.
	 */
	private transient List<Link> _links = new ArrayList<Link> ();

	public String getNumberNodes() {
		return numberNodes;
	}

	public void setNumberNodes(String numberNodes) {
		this.numberNodes = numberNodes;
	}

	public Integer getNumberThreads() {
		return numberThreads;
	}

	public void setNumberThreads(Integer numberThreads) {
		this.numberThreads = numberThreads;
	}

	public void setLinks( List<Link> links) {
		this._links= links;
	}

	@JsonIgnore
	public void setLinks(Links links) {
		// A null wrapper clears the links to null rather than to an empty list.
		this._links = (links == null) ? null : links.getLinks();
	}

	@JsonProperty
	public List<Link> getLinks() {
		return this._links;
	}

}
