/*
 * Holds a named set of key-value properties tied to a project key and a namespace, shaped for JSON
 * with the codehaus Jackson annotations. NON_NULL leaves out any property whose getter returns
 * null, and the property order puts id, projectKey, namespace and name first. The inherited
 * getters for key, timestamps, last-modified time and messages are overridden only to add
 * JsonIgnore. They still return the inherited values, but those values are left out of the JSON.
 */
package com.ralnoro.stress.rest.reps;

import com.ralnoro.stress.config.bean.KeyValue;
import com.ralnoro.stress.util.Utils;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonPropertyOrder;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Properties belonging to a project.
 */
@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
@JsonPropertyOrder({"id", "projectKey", "namespace", "name", "description", "properties", "createdByUser", "createdTimestamp", "updatedByUser", "updatedTimestamp", "messages"})
public class ProjectProperty extends NameItem implements Serializable {

	public static final String PROJECT_PROPERTY_MEDIA_TYPE =
	        "application/vnd.sas.stress.rest.project.property";

	private static final long serialVersionUID = -5744665656150670655L;

	private int projectKey;

	private List<KeyValue> properties = new ArrayList<KeyValue>();
	// Held in this class because setName and getName below are overridden to read and write this
	// field.
	private String name = null;
	private String namespace = null;

	public ProjectProperty() {
		//nothing to do
	}

	/**
	 * @return the project key
	 */
	public int getProjectKey() {
		return this.projectKey;
	}

	/**
	 * @param projectKey the project key to set
	 */
	public void setProjectKey(int projectKey) {
		this.projectKey = projectKey;
	}

	/**
	 * @return the properties
	 */
	public List<KeyValue> getProperties() {
		return this.properties;
	}

	/**
	 * @param properties the properties to set
	 */
	public void setProperties(List<KeyValue> properties) {
		// Stores the given list as is; unlike the initial empty list, a null argument leaves
		// properties null, and NON_NULL then omits it.
		this.properties = properties;
	}

	/**
	 * @param name the name to set
	 */
	@Override
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the name
	 */
	@Override
	public String getName() {
		// Turns null into an empty string, so under NON_NULL the name is written even when it was
		// never set.
		return this.name == null ? "" : this.name;
	}

	/**
	 * @return the namespace
	 */
	public String getNamespace() {
		return this.namespace;
	}

	/**
	 * @param namespace the namespace to set
	 */
	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	@Override
	@JsonIgnore
    public int getKey() {
	    return super.getKey();
	}

	@Override
	@JsonIgnore
    public Timestamp getUpdatedTime() {
        return super.getUpdatedTime();
    }

	@Override
	@JsonIgnore
    public Timestamp getCreatedTime() {
        return super.getCreatedTime();
    }

	@Override
	@JsonIgnore
    public long getLastModified() {
        return super.getLastModified();
    }

    @Override
    @JsonIgnore
    public List<String> getMessages() {
        return super.getMessages();
    }

    /*
     * ================  utility methods ==================
     */

    @Override
    public String toString() {
        return Utils.toLogString(this);
    }
}
