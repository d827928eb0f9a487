/*
 * Holds one output of a run, with its type, its display type name, its size, its result name, its
 * file path and a user-facing label, plus a list of hypermedia links. The fields are plain
 * properties. Jackson serializes the links through getLinks and ignores the private field and the
 * Links overload of setLinks, so the links property is bound only through the List-based setter.
 */
package com.ralnoro.risk.modimp.services.runinstance.reps;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunResultType;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

public class RunInstanceResultRep {
	public static final String MEDIA_TYPE = "application/vnd.sas.modimp.rest.run.instance.result" ;

	private RunResultType type;
	private String typeName;
	private long fileSize;
	private String resultName;
	private String filePath;

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public String getResultName() {
		return resultName;
	}

	/**
	 * The parameter is called fileName, but the value is stored as resultName, and toString prints
	 * it under that label.
	 */
	public void setResultName(String fileName) {
		this.resultName = fileName;
	}

	public RunResultType getType() {
		return type;
	}

	public void setType(RunResultType type) {
		this.type = type;
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String title) {
		this.typeName = title;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String path) {
		this.filePath = path;
	}
	
	/**
	 * Starts as an empty list, so getLinks returns a non-null list until either setLinks overload
	 * stores null.
	 */
	@JsonIgnore
	private List<Link> _links = new ArrayList<Link>();

	public void setLinks(List<Link> links) {
		_links = links;
	}

	@JsonIgnore
	public void setLinks(Links links) {
		// A null Links argument stores null instead of an empty list, so callers of getLinks must
		// handle null after this call.
		_links = links == null ? null : links.getLinks();
	}

	@JsonProperty
	public List<Link> getLinks() {
		return _links;
	}

	@Override
	public String toString() {
		// Only type, result name and size appear; typeName, filePath, label and links are left
		// out.
		return "RunInstanceResultRep [type=" + type + ", fileName=" + resultName + ", fileSize=" + fileSize + "]";
	}

    /** The label of the result, as shown to users. */
    private String label;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
