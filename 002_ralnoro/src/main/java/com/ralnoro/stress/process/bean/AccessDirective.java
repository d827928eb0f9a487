package com.ralnoro.stress.process.bean;

import com.ralnoro.stress.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * A change of work group access that a process task applies when it is entered or left: grant or
 * remove ("ungrant") a permission on the named objects of a type (line items, the project,
 * sheets) for the named work groups. A task keeps its directives as a JSON array of such
 * objects, for example
 * [{"action":"grant","permission":"updateData","type":"Sheet","names":["Balance"],"groups":["Finance"]}].
 */
public class AccessDirective {

	public enum Action { grant, ungrant }

	public enum Permission { readData, updateData }

	/**
	 * Shared by all parse calls and never reconfigured after it is created.
	 */
	private static final ObjectMapper mapper = new ObjectMapper();

	private Action action;
	private Permission permission;
	private ObjectType type;
	/**
	 * Start empty, not null. A directive whose JSON leaves them out still has lists to loop over.
	 */
	private List<String> names = new ArrayList<String>();
	private List<String> groups = new ArrayList<String>();

	/**
	 * Reads the directives of a task; null or blank text has none.
	 */
	public static AccessDirective[] parse(String text) {
		if (text == null || text.trim().isEmpty()) {
			// Returns null rather than an empty array, so callers check for null before looping.
			return null;
		}
		try {
			// Enum values must match the constant names exactly, such as "grant" or "updateData".
			// Other text fails the parse.
			return mapper.readValue(text, AccessDirective[].class);
		} catch (IOException e) {
			// Malformed JSON becomes an unchecked exception that carries the text and the cause.
			throw new IllegalArgumentException("Invalid access directives: " + text, e);
		}
	}

	public Action getAction() {
		return action;
	}
	public void setAction(Action action) {
		this.action = action;
	}
	public Permission getPermission() {
		return permission;
	}
	public void setPermission(Permission permission) {
		this.permission = permission;
	}
	public ObjectType getType() {
		return type;
	}
	public void setType(ObjectType type) {
		this.type = type;
	}
	public List<String> getNames() {
		return names;
	}
	public void setNames(List<String> names) {
		this.names = names;
	}
	public List<String> getGroups() {
		return groups;
	}
	public void setGroups(List<String> groups) {
		this.groups = groups;
	}

	@Override
	public String toString() {
		return Utils.toLogString(this);
	}
}
