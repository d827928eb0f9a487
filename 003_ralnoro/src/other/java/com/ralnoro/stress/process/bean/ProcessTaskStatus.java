/*
 * Carries the display status of a process task: label, icon name, value, comment, user, status key
 * and two long time values, date and due date. Values arrive only through setters. Every getter
 * except getUser is marked so that Jackson omits the property while it still holds its default.
 */
package com.ralnoro.stress.process.bean;

import com.ralnoro.stress.util.Utils;

import java.io.Serializable;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize
public class ProcessTaskStatus implements Serializable {

	private static final long serialVersionUID = 3066836446512478153L;

	private String label;
	private String iconName;
	private long date;
	private String value;
	private long dueDate;
	private String comment;
	private String user;

	private int statusKey;

	public String getUser() {
		return user;
	}

	public void setUser( String user )
	{
		this.user = user;
	}
	
	/**
	 * NON_DEFAULT omits a property equal to the value a newly constructed instance would give, so
	 * a null label, a zero date or a zero status key is not written.
	 */
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_DEFAULT )
	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	@JsonSerialize(include = JsonSerialize.Inclusion.NON_DEFAULT )
	public String getIconName() {
		return iconName;
	}

	public void setIconName(String iconName) {
		this.iconName = iconName;
	}

	@JsonSerialize(include = JsonSerialize.Inclusion.NON_DEFAULT )
	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	@JsonSerialize(include = JsonSerialize.Inclusion.NON_DEFAULT )
	public long getDueDate() {
		return dueDate;
	}

	public void setDueDate(long dueDate) {
		this.dueDate = dueDate;
	}

	@JsonSerialize(include = JsonSerialize.Inclusion.NON_DEFAULT )
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Returns "" for a null comment, which matches a new instance, so an unset comment is left out
	 * of JSON.
	 */
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_DEFAULT )
	public String getComment() {
		return (comment != null) ? comment : "";
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	@JsonSerialize(include = JsonSerialize.Inclusion.NON_DEFAULT )
	public int getStatusKey() {
		return statusKey;
	}

	public void setStatusKey(int statusKey) {
		this.statusKey = statusKey;
	}

	@Override
	public String toString() {
		return Utils.toLogString(this, "value");
	}

}
