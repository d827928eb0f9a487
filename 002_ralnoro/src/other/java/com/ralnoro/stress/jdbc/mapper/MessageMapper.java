/*
 * Loads stored messages for one or more NameItem objects of one ObjectType. The constructors
 * register the objects by id, getSql selects their messages in created_dttm order, and mapRow
 * appends each message to its object's list, so each list ends up oldest first.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.NameItem;
import com.ralnoro.stress.util.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.RowMapper;

public class MessageMapper implements RowMapper<String> {

	public MessageMapper(NameItem object, ObjectType type) {
		this.type = type;
		itToObj.put(object.getId(), object);
	}

	public MessageMapper(List<? extends NameItem> objects, ObjectType type) {
		this.type = type;
		for(NameItem object : objects) {
			itToObj.put(object.getId(), object);			
		}
	}

	/**
	 * Initialized before either constructor body runs, even though it is declared after them; a
	 * repeated id keeps the last object.
	 */
	private Map<Integer, NameItem> itToObj = new HashMap<Integer, NameItem>();
	private final ObjectType type;

	public String getSql() {
		return "select object_sk, message_txt from object_message where " 
		+ Utils.toLists("object_sk", itToObj.values(), "Id")
		+ " and object_type_cd = '" + type.getCode() + "' order by created_dttm";
	}

	@Override
	public String mapRow(ResultSet rs, int rowNum) throws SQLException {
		Integer id = rs.getInt(1);
		String msg = rs.getString(2);
		itToObj.get(id).getMessages().add(rs.getString(2));
		return msg;
	}
}
