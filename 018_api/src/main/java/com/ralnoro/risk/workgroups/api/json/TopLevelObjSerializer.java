package com.ralnoro.risk.workgroups.api.json;

import com.ralnoro.risk.workgroups.api.base.BaseAttributes;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.SerializerProvider;

public abstract class TopLevelObjSerializer<E> extends RWGJsonSerializer<E> {

	protected BaseAttributes topObject = null;
	
	@Override
	public void write(BaseAttributes wa, JsonGenerator jsonGenerator,
			SerializerProvider serializerProvider) throws IOException,
			JsonProcessingException {
		// Stored before the superclass writes so getSimpleJson can choose the helper from this
		// object's version.
		topObject = wa;
		super.write(wa, jsonGenerator, serializerProvider);
	}
	
	@Override
	public SimpleJsonBase getSimpleJson(){
		// The choice is made only once; later writes reuse the same helper even if their object
		// has a different version.
		if (sjb == null){
			// With no top object yet, the version 1 helper is used, matching the reader's default.
			if (topObject != null && topObject.getVersion() != 1){
				sjb = new SimpleJson();
			} else {
				sjb = new SimpleJson172();
			}
		}
		return sjb;
	}
	
}
