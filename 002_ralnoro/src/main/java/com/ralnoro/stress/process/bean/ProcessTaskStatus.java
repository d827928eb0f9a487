/*
 * Carries the status of a process task as a serializable bean for Jackson output: a user, a label
 * and icon, a value, a comment, two long date fields and two integer keys.
 */
package com.ralnoro.stress.process.bean;

import com.ralnoro.stress.util.Utils;

import java.io.Serializable;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize
public class ProcessTaskStatus implements Serializable
{
	private static final long serialVersionUID = 3066836446512478153L;
	private String user;
	private String label;
	private String iconName;
	/**
	 * Zero is the unset value for date and dueDate, and NON_DEFAULT on their getters omits it from
	 * the output.
	 */
	private long date;
	private String value;
	private long dueDate;
	private String comment;
	private int statusKey;
	private int statusCode;

	public String getUser()
	{
		return user;
	}

	public void setUser(final String user)
	{
		this.user = user;
	}

	/**
	 * NON_DEFAULT leaves this and the other annotated properties out of the JSON when they hold
	 * the default value; user and statusCode carry no such annotation and are always written.
	 */
	@JsonSerialize(include=JsonSerialize.Inclusion.NON_DEFAULT)
	public String getLabel()
	{
		return label;
	}

	public void setLabel(final String label)
	{
		this.label = label;
	}

	@JsonSerialize(include=JsonSerialize.Inclusion.NON_DEFAULT)
	public String getIconName()
	{
		return iconName;
	}

	public void setIconName(final String iconName)
	{
		this.iconName = iconName;
	}

	@JsonSerialize(include=JsonSerialize.Inclusion.NON_DEFAULT)
	public long getDate()
	{
		return date;
	}

	public void setDate(final long date)
	{
		this.date = date;
	}

	@JsonSerialize(include=JsonSerialize.Inclusion.NON_DEFAULT)
	public long getDueDate()
	{
		return dueDate;
	}

	public void setDueDate(final long dueDate)
	{
		this.dueDate = dueDate;
	}

	@JsonSerialize(include=JsonSerialize.Inclusion.NON_DEFAULT)
	public String getValue()
	{
		return value;
	}

	public void setValue(final String value)
	{
		this.value = value;
	}

	@JsonSerialize(include=JsonSerialize.Inclusion.NON_DEFAULT)
	public String getComment()
	{
		// Never returns null: an unset or null comment reads as an empty string.
		return comment != null ? comment : "";
	}

	public void setComment(final String comment)
	{
		this.comment = comment;
	}

	@JsonSerialize(include=JsonSerialize.Inclusion.NON_DEFAULT)
	public int getStatusKey()
	{
		return statusKey;
	}

	public void setStatusKey(final int statusKey)
	{
		this.statusKey = statusKey;
	}

	@Override
	public String toString()
	{
		return Utils.toLogString(this, "value");
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
