/*
 * Builds API objects from a JSON tree. parse reads the parser's current value into a tree,
 * createInstance lets the subclass pick the object, and readJson fills it by testing which
 * interfaces the object implements and passing each group of fields to a SimpleJsonBase helper.
 * Container objects recurse: each element of the "groups", "solutions" or "users" array gets a
 * fresh instance from the container and goes through readJson again, so nested objects get the
 * same handling. The helper is created as a SimpleJson on first use unless one is given to the
 * constructor or setter.
 */
package com.ralnoro.risk.workgroups.api.json;

import com.ralnoro.risk.workgroups.api.SolutionDetailsGroup;
import com.ralnoro.risk.workgroups.api.SolutionSummary;
import com.ralnoro.risk.workgroups.api.UserSolutionDetails;
import com.ralnoro.risk.workgroups.api.base.BaseAttributes;
import com.ralnoro.risk.workgroups.api.base.GroupContainer;
import com.ralnoro.risk.workgroups.api.base.LocationAccessEnabled;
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

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.ObjectCodec;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;
import org.codehaus.jackson.node.ArrayNode;

/***
 * Deserialize a Rest compliant work group into a work group object.
 * @param <E>
 */
public abstract class RWGJsonDeserializer<E> extends JsonDeserializer<E> {
	/**
	 * Field helper shared by every nested readJson call; stays null until getSimpleJson runs,
	 * unless a helper was supplied.
	 */
	protected SimpleJsonBase sjb = null;

	public RWGJsonDeserializer() {
		super();
	}
	
	public RWGJsonDeserializer(SimpleJsonBase b) {
		super();
		this.sjb = b;
	}

	/**
	 * Chooses the concrete object before any field is read, so an implementation can look at the
	 * node to decide the type.
	 */
	public abstract BaseAttributes createInstance(JsonNode node);


	/**
	 * The whole current value is read into a tree first, so every later step works on nodes rather
	 * than on the stream.
	 */
	public BaseAttributes parse(JsonParser parser, DeserializationContext context) throws IOException,
			JsonProcessingException {
		ObjectCodec oc = parser.getCodec();
		JsonNode node = oc.readTree(parser);
		return this.readJsonTree(node);
	}
	
	protected BaseAttributes readJsonTree(JsonNode node) throws IOException {
		BaseAttributes wa = createInstance(node);
		readJson(wa, node);
		return wa;
	}
	
	public SimpleJsonBase getSimpleJson() {
		// Lazy default, so both constructors and setSimpleJson(null) end up using a SimpleJson.
		if (sjb == null) {
			sjb = new SimpleJson();
		}
		
		return this.sjb;
	}
	
	public void setSimpleJson(SimpleJsonBase j) {
		sjb = j;
	}
	
	/**
	 * The tests are separate ifs, not else-ifs, so an object that implements several interfaces
	 * has every matching group read, in this fixed order; base fields always come first.
	 */
	public void readJson(BaseAttributes ba, JsonNode node) throws IOException {
		SimpleJsonBase sj = this.getSimpleJson();
		sj.readBaseAttributesFields(ba, node);
		if (ba instanceof SolutionSummary) {
			sj.readSolutionSummaryAttributesFields((SolutionSummary) ba, node);
			
		}		
		if (ba instanceof SolutionSummaryAttributes) {
			sj.readSolutionSummaryAttributesFields((SolutionSummaryAttributes) ba, node);
			
		}
		if (ba instanceof WorkGroupSummaryAttributes) {
			sj.readWorkGroupSummaryAttributesFields((WorkGroupSummaryAttributes) ba, node);
			
		}
		if (ba instanceof LocationDefinitionEnabled) {
			sj.readLocationDefinition((LocationDefinitionEnabled)ba, node);

		}
		
		if (ba instanceof LocationAccessEnabled) {
			sj.readLocationAccess((LocationAccessEnabled)ba, node);

		}
		
		if (ba instanceof UserDetailAttributes) {
			sj.readUserDetailsAttributesFields((UserDetailAttributes)ba, node);
		}
		if (ba instanceof SolutionDetailsGroup) {
			SolutionDetailsGroup sdg = (SolutionDetailsGroup)ba;
			sj.readSolutionLocation(sdg, node);			
		}
		
		if (ba instanceof UserSolutionDetails) {
			sj.readUserSolutionDetailsFields((UserSolutionDetails)ba, node);
		}
		
		// A missing "groups" field gives null, which readGroupContainer treats as nothing to add.
		if (ba instanceof GroupContainer) {
			ArrayNode groups = (ArrayNode)  node.get("groups"); 
			this.readGroupContainer((GroupContainer)ba, groups);
		}
		
		if (ba instanceof SolutionContainer) {
			ArrayNode solutions = (ArrayNode)  node.get("solutions"); 
			this.readSolutionContainer((SolutionContainer)ba, solutions);
		}
		
		if (ba instanceof UserContainer) {
			ArrayNode users = (ArrayNode)  node.get("users");
			this.readUserContainer((UserContainer)ba, users);
		}
		
		return;
	}

	/***
	 * Read the solutions from a array of solution attributes.
	 * @param ba
	 * @param node
	 * @throws IOException
	 */
	public void readSolutionContainer(SolutionContainer ba, JsonNode node) throws IOException {
		if (node == null) {
			return;
		}
		// Each element is read through readJson, so a nested object that is itself a container
		// recurses into its own arrays.
		for (JsonNode childNode : node) {
			// The container creates the element, so it decides which concrete type each entry
			// becomes.
			SolutionDetailAttributes solution = ba.createSolutionInstance();
			if (childNode == null) {
				continue;
			}
			
			this.readJson(solution, childNode);
			// The element is added only after all its fields have been read.
			ba.addSolution(solution);
			
		}
	}

	/***
	 * Read the groups from an array of work group attributes.
	 */
	public void readGroupContainer(GroupContainer ba, ArrayNode node) throws IOException {
		if (node == null) {
			return;
		}
		for (JsonNode childNode : node) {
			WorkGroupDetailAttributes group = ba.createGroupInstance(); 
			if (childNode == null) {
				continue;
			}
			
			this.readJson(group, childNode);
			ba.addGroup(group);
		}
	}
	/**
	 * Read JsonNode for a UserContainer.
	 * @param ba
	 * @param node
	 * @throws IOException
	 */
	public void readUserContainer(UserContainer ba, JsonNode node) throws IOException {
		if (node == null) {
			return;
		}
		for (JsonNode childNode : node) {
			UserSummaryAttributes user = ba.createUserInstance();
			if (childNode == null) {
				continue;
			}
			
			this.readJson(user, childNode);
			ba.addUser(user);
		}
	}

}
