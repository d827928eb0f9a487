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

/**
 * Row mapper that appends each message text to the NameItem whose id matches the row's object_sk,
 * and also returns the text. Items are keyed by getId(), so a later item with a duplicate id
 * replaces an earlier one.
 */
public class MessageMapper implements RowMapper<String> {
	public MessageMapper(NameItem object, ObjectType type) {
		this.type = type;
		idToObj.put(object.getId(), object);
	}	
	public MessageMapper(List<? extends NameItem> objects, ObjectType type) {
		this.type = type;
		for (NameItem object : objects) {
			idToObj.put(object.getId(), object);
		}
	}
	private Map<Integer, NameItem> idToObj = new HashMap<Integer, NameItem>();
	private final ObjectType type;
	
	public String getSql() {
		// The where clause covers only the ids held in idToObj, so every returned object_sk has an
		// entry. Ordering by created_dttm makes each item's messages arrive oldest first.
		return "select object_sk, message_txt from object_message where "+Utils.toLists("object_sk", idToObj.values(), "Id")+" and object_type_cd = '"+type.getCode()+"' order by created_dttm";
	}
	
	public String mapRow(ResultSet resultSet, int rowNum)
			throws SQLException {
		Integer id = resultSet.getInt(1);
		String msg = resultSet.getString(2);
		
		// get(id) returns null for an object_sk that is not in the map, and the call then throws
		// NullPointerException.
		idToObj.get(id).getMessages().add(resultSet.getString(2));

		return msg;
	}
}
