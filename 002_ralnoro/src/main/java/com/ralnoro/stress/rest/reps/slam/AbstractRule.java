/*
 * Holds the fields that every subledger rule shares and defines value equality over them.
 * Subclasses add their own fields and extend hashCode and equals by calling these first. Equality
 * checks the exact runtime class, so rules of two different subclasses are never equal, even when
 * all their shared fields match.
 */
package com.ralnoro.stress.rest.reps.slam;

import com.ralnoro.stress.util.Utils;

import java.io.Serializable;

/**
 * Base of the subledger rules (posting trigger rules, comment rules): a rule names an entity, the
 * level it applies at (common, event class or event type) and its value there, its order and
 * level in the rule hierarchy and the SQL expression it tests.
 */
public abstract class AbstractRule extends SubledgerItem implements Serializable {
	private static final long serialVersionUID = 1L;

	private String ruleName;
	private String ruleDescription;
	private String entityLiKey;
	private MappingLevel mappingLevel;
	private String levelValue;
	private int ruleOrder;
	private int ruleLevel;
	private String ruleExpression;

	public AbstractRule() {
	}

	/**
	 * Fills every shared field; subclass constructors pass their shared arguments through here.
	 */
	public AbstractRule(String ruleName, String ruleDescription, String entityLiKey, MappingLevel mappingLevel,
			String levelValue, int ruleOrder, int ruleLevel, String ruleExpression) {
		this.ruleName = ruleName;
		this.ruleDescription = ruleDescription;
		this.entityLiKey = entityLiKey;
		this.mappingLevel = mappingLevel;
		this.levelValue = levelValue;
		this.ruleOrder = ruleOrder;
		this.ruleLevel = ruleLevel;
		this.ruleExpression = ruleExpression;
	}

	public String getRuleName() {
		return ruleName;
	}
	public void setRuleName(String ruleName) {
		this.ruleName = ruleName;
	}
	public String getRuleDescription() {
		return ruleDescription;
	}
	public void setRuleDescription(String ruleDescription) {
		this.ruleDescription = ruleDescription;
	}
	public String getEntityLiKey() {
		return entityLiKey;
	}
	public void setEntityLiKey(String entityLiKey) {
		this.entityLiKey = entityLiKey;
	}
	public MappingLevel getMappingLevel() {
		return mappingLevel;
	}
	public void setMappingLevel(MappingLevel mappingLevel) {
		this.mappingLevel = mappingLevel;
	}
	public String getLevelValue() {
		return levelValue;
	}
	public void setLevelValue(String levelValue) {
		this.levelValue = levelValue;
	}
	public int getRuleOrder() {
		return ruleOrder;
	}
	public void setRuleOrder(int ruleOrder) {
		this.ruleOrder = ruleOrder;
	}
	public int getRuleLevel() {
		return ruleLevel;
	}
	public void setRuleLevel(int ruleLevel) {
		this.ruleLevel = ruleLevel;
	}
	public String getRuleExpression() {
		return ruleExpression;
	}
	public void setRuleExpression(String ruleExpression) {
		this.ruleExpression = ruleExpression;
	}

	@Override
	public int hashCode() {
		// Hashes the same eight fields that equals compares, in the same order, so equal rules
		// always hash alike; the two ints are boxed into the array.
		return java.util.Arrays.hashCode(new Object[] { ruleName, ruleDescription, entityLiKey, mappingLevel,
				levelValue, ruleOrder, ruleLevel, ruleExpression });
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// getClass is used rather than instanceof, so a CommentRule can only ever equal another
		// CommentRule; this is what lets a subclass cast the argument after this check has passed.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		AbstractRule other = (AbstractRule) obj;
		// Only these eight fields are compared. Arrays.equals pairs the two arrays position by
		// position and treats two nulls as equal, so two rules that both have no description still
		// match on that field.
		return java.util.Arrays.equals(
				new Object[] { ruleName, ruleDescription, entityLiKey, mappingLevel, levelValue, ruleOrder, ruleLevel, ruleExpression },
				new Object[] { other.ruleName, other.ruleDescription, other.entityLiKey, other.mappingLevel,
						other.levelValue, other.ruleOrder, other.ruleLevel, other.ruleExpression });
	}

	@Override
	public String toString() {
		return Utils.toLogString(this);
	}
}
