/*
 * Picks the JSON helper for writing from the version of the object being written: write records
 * that object before delegating, and getSimpleJson then gives a SimpleJson172 for version 1 or no
 * object yet, and a SimpleJson otherwise.
 */
package com.ralnoro.risk.workgroups.api.json;

import com.ralnoro.risk.workgroups.api.base.BaseAttributes;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.SerializerProvider;

public abstract class TopLevelObjSerializer<E> extends RWGJsonSerializer<E> {

	/**
	 * Last object passed to write; it stays set after the call, so later getSimpleJson calls
	 * follow its version.
	 */
	protected BaseAttributes topObject = null;
	
	@Override
	public void write(BaseAttributes wa, JsonGenerator jsonGenerator,
			SerializerProvider serializerProvider) throws IOException,
			JsonProcessingException {
		topObject = wa;
		super.write(wa, jsonGenerator, serializerProvider);
	}
	
	@Override
	public SimpleJsonBase getSimpleJson(){
		// The helper is reused while the object's version stays the same, and replaced when it
		// changes.
		boolean v1 = topObject == null || topObject.getVersion() == 1;
		if (sjb == null || sjb.getClass() != (v1 ? SimpleJson172.class : SimpleJson.class)){
			if (topObject != null && topObject.getVersion() != 1){
				sjb = new SimpleJson();
			} else {
				sjb = new SimpleJson172();
			}
		}
		return sjb;
	}
	
}
