/*
 * Stores exception messages as rows in object_message, keyed by object key, type code and current
 * timestamp. Each message can also be logged.
 */
package com.ralnoro.stress.util;

import com.ralnoro.stress.process.bean.ObjectType;

import java.sql.Timestamp;

import org.apache.commons.logging.Log;
import org.springframework.jdbc.core.JdbcTemplate;

public class ObjectMessageHelper{
	
	public static void addMessages(Exception e, String context, JdbcTemplate jdbcTemplate, int key, ObjectType type, Log... log){
		boolean foundMsg = false;
		String prefix = context != null ? context + " : " : "";
		// The cause chain is walked, and each non-empty message becomes one row with the prefix.
		// For example, context "load" with messages "a" and then cause "b" gives "load : a" and
		// "load : b".
		for(Throwable t = e; t != null; t = t.getCause()){
			if(t.getMessage() != null && !t.getMessage().isEmpty()) {
				addMessage(prefix + t.getMessage(), jdbcTemplate, key, type, log);
				foundMsg = true;
			}
		}
		if(!foundMsg){
			// When no throwable in the chain has a message, e.toString() is stored without the
			// prefix.
			addMessage(e.toString(), jdbcTemplate, key, type);
		}
	}
	
	public static void addMessage(String msg, JdbcTemplate jdbcTemplate, int key, ObjectType type, Log... log){

		jdbcTemplate.update("insert into "
				+ "object_message (object_sk, object_type_cd, message_txt, created_dttm) "
				+ "values (? ,? , ?, ?)", 
				new Object[]{key, type.getCode(), msg, new Timestamp(System.currentTimeMillis())});
		// Only the first Log given is used.
		if(log.length > 0) {log[0].error(msg);}
	}}
