/*
 * Writes API objects as JSON, the reverse of RWGJsonDeserializer. write wraps writeJson in one
 * JSON object; writeJson emits fields according to the interfaces the object implements, through a
 * SimpleJsonBase helper, with base fields first and the rest in the order of the tests. Container
 * interfaces produce "groups", "solutions" and "users" arrays, the same names the deserializer
 * reads, and each entry is written through writeJson inside its own object. The helper is created
 * as a SimpleJson on first use unless one is given to the constructor.
 */
package com.ralnoro.risk.workgroups.api.json;

import com.ralnoro.risk.workgroups.api.SolutionDetailsGroup;
import com.ralnoro.risk.workgroups.api.UserSolutionDetails;
import com.ralnoro.risk.workgroups.api.base.BaseAttributes;
import com.ralnoro.risk.workgroups.api.base.GroupContainer;
import com.ralnoro.risk.workgroups.api.base.LocationAccessEnabled;
import com.ralnoro.risk.workgroups.api.base.LocationDefinition;
import com.ralnoro.risk.workgroups.api.base.LocationDefinitionEnabled;
import com.ralnoro.risk.workgroups.api.base.SolutionContainer;
import com.ralnoro.risk.workgroups.api.base.SolutionDetailAttributes;
import com.ralnoro.risk.workgroups.api.base.SolutionSummaryAttributes;
import com.ralnoro.risk.workgroups.api.base.UserContainer;
import com.ralnoro.risk.workgroups.api.base.UserDetailAttributes;
import com.ralnoro.risk.workgroups.api.base.UserSummaryAttributes;
import com.ralnoro.risk.workgroups.api.base.WorkGroupDetailAttributes;
import com.ralnoro.risk.workgroups.api.base.WorkGroupSummaryAttributes;

import java.io.IOException;
import java.util.Iterator;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;

/***
 * Base class for serialize of the Java Api object to Json.
 * Each api objects inherits from one or more of the base object atributes. Therefore, write the
 * necessary fields in the correct order.
 *
 * @param <E>
 */
public abstract class RWGJsonSerializer<E> extends JsonSerializer<E> {
	/**
	 * Field helper shared by all recursive writeJson calls; null until getSimpleJson runs, unless
	 * one was passed in.
	 */
	protected SimpleJsonBase sjb = null;
	
	public RWGJsonSerializer() {
		super();
	}

	public RWGJsonSerializer(SimpleJsonBase b) {
		super();
		sjb = b;
	}
	
	public SimpleJsonBase getSimpleJson() {
		if (sjb == null) {
			sjb = new SimpleJson();
		}
		
		return this.sjb;
	}	

	/**
	 * writeJson writes only fields, so the object start and end must be written here around it.
	 */
	public void write(BaseAttributes wa, JsonGenerator jsonGenerator, SerializerProvider provider) throws IOException,
			JsonProcessingException {
		jsonGenerator.writeStartObject();
		this.writeJson(wa, jsonGenerator);
		jsonGenerator.writeEndObject();

	}

	/**
	 * Separate ifs let an object that implements several interfaces get every matching group;
	 * changing their order changes the field order in the output.
	 */
	public void writeJson(BaseAttributes ba, JsonGenerator jsonGenerator) throws IOException {
		SimpleJsonBase sj = this.getSimpleJson();
		sj.writeBaseAttributesFields(ba, jsonGenerator);
		if (ba instanceof SolutionSummaryAttributes) {
			sj.writeSolutionSummaryAttributesFields((SolutionSummaryAttributes) ba, jsonGenerator);
			
		}
		if (ba instanceof WorkGroupSummaryAttributes) {
			sj.writeWorkGroupSummaryAttributesFields((WorkGroupSummaryAttributes) ba, jsonGenerator);
			
		}
		
		if (ba instanceof LocationDefinitionEnabled) {
			sj.writeLocationDefinition((LocationDefinitionEnabled)ba, jsonGenerator);

		}
		
		if (ba instanceof LocationAccessEnabled) {
			sj.writeLocationAccess((LocationAccessEnabled)ba, jsonGenerator);

		}
		
		if (ba instanceof UserDetailAttributes) {
			sj.writeUserDetailsAttributesFields((UserDetailAttributes)ba, jsonGenerator);
		}
		
		// The location may be null; the helper gets it as is, and SimpleJson then writes no
		// solutionLocationDefinition object.
		if (ba instanceof SolutionDetailsGroup) {
			SolutionDetailsGroup sdg = (SolutionDetailsGroup)ba;
			LocationDefinition solutionLocation = sdg.getSolutionLocationDefinition();
			sj.writeSolutionLocation(solutionLocation, jsonGenerator);
			
		}
		
		if (ba instanceof UserSolutionDetails) {
			sj.writeUserSolutionDetailsFields((UserSolutionDetails)ba, jsonGenerator);
		}
		
		// The array field is always written when the object is a container, so an empty container
		// or a null iterator gives "groups": [].
		if (ba instanceof GroupContainer) {
			jsonGenerator.writeArrayFieldStart("groups");
			this.writeGroupContainer((GroupContainer)ba, jsonGenerator);
			jsonGenerator.writeEndArray();
		}
		
		if (ba instanceof SolutionContainer) {
			jsonGenerator.writeArrayFieldStart("solutions");
			this.writeSolutionContainer((SolutionContainer)ba, jsonGenerator);
			jsonGenerator.writeEndArray();
		}
		
		if (ba instanceof UserContainer) {
			jsonGenerator.writeArrayFieldStart("users");
			this.writeUserContainer((UserContainer)ba, jsonGenerator);			
			jsonGenerator.writeEndArray();
		}
		
		
		
		
	}

	/***
	 * Write a SolutionContainer object to json.
	 * 
	 * @param ba
	 * @param jsonGenerator
	 * @throws IOException
	 */
	public void writeSolutionContainer(SolutionContainer ba, JsonGenerator jsonGenerator) throws IOException {
		Iterator<SolutionDetailAttributes> solutions = ba.getSolutionIterator();
		// A null iterator is treated like an empty container.
		if (solutions != null) {
			while(solutions.hasNext()) {
				SolutionDetailAttributes solution = solutions.next();
				// Each entry needs its own object start and end, because writeJson writes only the
				// fields.
				jsonGenerator.writeStartObject();
				this.writeJson(solution, jsonGenerator);	
				jsonGenerator.writeEndObject();		
			}
		}

	}
	
	/**
	 * Write the GroupContainer to Json.
	 * 
	 * @param ba
	 * @param jsonGenerator
	 * @throws IOException
	 */
	public void writeGroupContainer(GroupContainer ba, JsonGenerator jsonGenerator) throws IOException {
		Iterator<WorkGroupDetailAttributes> groups = ba.getGroupIterator();
		if (groups != null) {
			while(groups.hasNext()) {
				WorkGroupDetailAttributes group = groups.next();
				jsonGenerator.writeStartObject();
				this.writeJson(group, jsonGenerator);			
				jsonGenerator.writeEndObject();		
			}
		}
	}

	/**
	 * Write a UserContainer to Json.
	 * 
	 * @param ba
	 * @param jsonGenerator
	 * @throws IOException
	 */
	public void writeUserContainer(UserContainer ba, JsonGenerator jsonGenerator) throws IOException {
		Iterator<UserSummaryAttributes> users = ba.getUserIterator();
		if (users != null) {
			while(users.hasNext()) {
				UserSummaryAttributes user = users.next();
				jsonGenerator.writeStartObject();
				this.writeJson(user, jsonGenerator);			
				jsonGenerator.writeEndObject();		
			}
		}
	}
	
	

}
