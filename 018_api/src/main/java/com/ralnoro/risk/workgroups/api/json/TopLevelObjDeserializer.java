/*
 * Picks the JSON helper from the node's version before the inherited tree reading runs, so each
 * document is read with its format's helper.
 */
package com.ralnoro.risk.workgroups.api.json;

import com.ralnoro.risk.workgroups.api.base.BaseAttributes;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;

public abstract class TopLevelObjDeserializer<E> extends RWGJsonDeserializer<E> {

	
	public TopLevelObjDeserializer(){
		super();
	}
	
	public TopLevelObjDeserializer(SimpleJsonBase b){
		super(b);
	}
	
	@Override
	protected BaseAttributes readJsonTree(JsonNode node) throws IOException {
		// A missing or unreadable version counts as 1 and selects SimpleJson172; version 2 selects
		// SimpleJson.
		int version = 1;
		JsonNode verObj = node.get("version");
		if (verObj != null){
			version = verObj.asInt(1);
		}
		setSimpleJson(version == 1 ? new SimpleJson172() : new SimpleJson() );
		return super.readJsonTree(node);
	}
	
	
}
