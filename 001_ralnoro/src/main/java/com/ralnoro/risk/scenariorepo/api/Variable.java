/*
 * Holds one model variable as a mutable bean and builds it from JDBC rows through the nested
 * Mapper. Mapper fills only the key, name, label, description and type, so a mapped Variable keeps
 * version 1, a null id and an empty link list until callers set them.
 */
package com.ralnoro.risk.scenariorepo.api;

import com.ralnoro.commons.rest.links.Link;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Transient;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.springframework.jdbc.core.RowMapper;

/**
 * The <code>Variable</code> class represents a model variable.
 *
 */
public class Variable {
	/* constants */
    public static final String PROP_NAME = "name";
	
    /**
     * Same text as the column name Mapper reads for the variable name.
     */
    public static final String VARIABLE_NAME =           "variable_name";

	/* properties */
	@Transient
	private @JsonIgnore int variableKey;	
	private String name;

	/** no-arg constructor */
	public Variable() {	}

	/**
	 * minimal constructor 
	 * @param name variable name
	 */
	public Variable(String name) {
		this.name = name;
	}

	/**
	 * Database key read from variable_sk by Mapper; its field is marked JsonIgnore and Transient.
	 */
	public int getVariableKey() {
		return variableKey;
	}
	public void setVariableKey(int key) {
		this.variableKey = key;	
	}

	public String getName() {
		return name;
	}
	public void setName(String nm) {
		name = nm;
	}

	/** REST id: the item type code followed by the base 36 name */
	private String id;
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Defaults to SINGLE, which Mapper keeps when variable_type_cd is SQL NULL.
	 */
	private VariableType type=VariableType.SINGLE;
	private String label;
	private String description;
	
	public VariableType getType() {
		return type;
	}
	public void setType(VariableType type) {
		this.type = type;
	}

	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	
	public String getDescription() {
		return description;
	}
	public void setDescription(String desc) {
		description = desc;
	}
	
	private int version=1;
	public int getVersion() {
		return version;
	}
	public void setVersion(int version) {
		this.version = version;
	}
	

	/**
	 * The <code>Mapper</code> class performs automatic mapping between database query results
	 * and <code>Variable</code> objects.
	 *
	 */
	public static class Mapper implements RowMapper<Variable> {
	    /** {@inheritDoc} */
	    @Override
	    public Variable mapRow(ResultSet rs, int rowNum) throws SQLException {
	        Variable var = new Variable();
	        var.variableKey = rs.getInt("variable_sk");
	        var.name = rs.getString("variable_name");
	        var.label = rs.getString("variable_label");
	        var.description = rs.getString("variable_desc");
	        
	        String type = rs.getString("variable_type_cd");
	        // wasNull reports on the column just read, so a NULL type code leaves the SINGLE
	        // default instead of passing null to fromString.
	        if (!rs.wasNull() ) {
	        	var.type = VariableType.fromString(type);
	        }	        
	        return var;
	    }
	}
		
	private List<Link> links = new ArrayList<Link>();
	public List<Link> getLinks() { return links; }
	/**
	 * Copies into the existing list rather than storing the argument, so the list returned by
	 * getLinks stays the same object; a null argument makes addAll throw NullPointerException.
	 */
	public void setLinks(final List<Link> links) { this.links.clear(); this.links.addAll(links); }
}
