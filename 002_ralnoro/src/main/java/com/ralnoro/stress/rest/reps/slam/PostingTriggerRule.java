package com.ralnoro.stress.rest.reps.slam;

import com.ralnoro.stress.rest.services.SlamService;

import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * POJO holding an accounting trigger rule, which determines the source rows 
 * that trigger the creation of one or more postings (debit / credit entries) 
 * in the subledger. The rule refers to its posting group by {@link #postingGroupId}.
 *
 * @see Subledger
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PostingTriggerRule extends AbstractRule implements Serializable {
	/**
	 * The logger is keyed to SlamService, so trace output appears under that service's category.
	 */
	private static final Log log = LogFactory.getLog(SlamService.class);
	private static final long serialVersionUID = 1L;
	private String postingGroupId;
	private String postingGroupDescription;

	public PostingTriggerRule() {
	}
	
	 /**
     * Creates a {@link PostingTriggerRule}.
     * 
     * @param ruleName The unique name of the accounting trigger rule.
     * @param ruleDescription A description of the accounting trigger rule. 
     * @param entityLiKey The entity associated with the mapping rule. For instance,
	 * <ul>
     * 	<li>eventClass::itemimpl </li>
     *  <li>eventType::InvalidImpl </li>
     * </ul>
     * @param postingGroupId The unique ID of the posting group associated 
     *   with the posting rule.
     * @param mappingLevel The type of rule for this entity. Possible types are
	 * <ul>
     * 	<li>eventClass </li>
	 *  <li>eventType </li>
	 *  <li>common</li>
     * </ul>
     * @param levelValue The value of the rule for this eventClass or eventType. For instance,
	 * <ul>
     * 	<li>sales</li>
	 *  <li>itemDelete</li>
	 *  <li>common</li>
     * </ul>
     * @param ruleOrder The order in which the rules are evaluated for an 
     *   entity within the level. For instance,
	 * 	<ul>
     * 	<li>10</li>
	 *  <li>20</li>
     *  </ul>
     * @param ruleLevel The level in the rule hierarchy for where the rule is positioned. For instance,
	 * 	<ul>
     * 	<li>1</li>
	 *  <li>2</li>
     *  </ul>
     * @param ruleExpression The SQL expression associated with the rule. For instance,
	 * 	<ul>
     * 	<li>T2=123 and SOE_I='01'</li>
     *  <li>T3In('0', '1', '2', '3', '4', '5', 'A', 'B', 'C')</li>
     *  </ul>
     */
	public PostingTriggerRule(String ruleName, String ruleDescription, String entityLiKey, String postingGroupId, MappingLevel mappingLevel,
			String levelValue, int ruleOrder, int ruleLevel, String ruleExpression) {
		// postingGroupDescription is not set here and stays null until its setter is called.
		super(ruleName, ruleDescription, entityLiKey, mappingLevel, levelValue, ruleOrder, ruleLevel, ruleExpression);
		this.postingGroupId = postingGroupId;
	}

    /**
     * Returns the posting group ID associated with the accounting trigger rule.
     * 
     * @return The posting group ID associated with the rule.
     */
	public String getPostingGroupId() {
		return postingGroupId;
	}

	/**
     * Sets the posting group ID associated with the accounting trigger rule.
     * 
     * @param postingGroupId The posting group ID associated with the rule.
     */
	public void setPostingGroupId(String postingGroupId) {
		this.postingGroupId = postingGroupId;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Starts from the superclass hash so that the rule fields and the group ID both count.
		// postingGroupDescription is excluded, matching equals.
		int result = super.hashCode();
		result = prime * result + ((postingGroupId == null) ? 0 : postingGroupId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Super's check is relied on to reject null and other types first, before the class
		// comparison and cast below.
		if (!super.equals(obj)) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		PostingTriggerRule other = (PostingTriggerRule) obj;
		if (postingGroupId == null) {
			if (other.postingGroupId != null) {
				return false;
			}
		} else if (!postingGroupId.equals(other.postingGroupId)) {
			return false;
		}
		return true;
	}
	
	/**
	 * Catches JSON properties with no matching setter and logs them at trace level, so they are
	 * dropped rather than failing deserialization.
	 */
	@JsonAnySetter
    public void ignored(String name, Object value) {
		log.trace("JSON WARNING: Ignoring unknown property \"" + name + "\"" + " : " + "\"" + value + "\"");
    }

	public String getPostingGroupDescription() {
		return postingGroupDescription;
	}

	public void setPostingGroupDescription(String postingGroupDescription) {
		this.postingGroupDescription = postingGroupDescription;
	}
}
