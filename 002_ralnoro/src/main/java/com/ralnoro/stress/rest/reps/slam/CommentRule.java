/*
 * Adds a comment text and a tag to the shared rule fields and folds both of them into value
 * equality and hashing.
 */
package com.ralnoro.stress.rest.reps.slam;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A rule that adds a comment and/or a tag to the postings of the source rows it matches.
 *
 * @see Subledger
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CommentRule extends AbstractRule implements Serializable {
	private static final long serialVersionUID = 1L;

	private String comment;
	private String tag;

	public CommentRule() {
	}

	public CommentRule(String ruleName, String ruleDescription, String entityLiKey, String comment, String tag,
			MappingLevel mappingLevel, String levelValue, int ruleOrder, int ruleLevel, String ruleExpression) {
		super(ruleName, ruleDescription, entityLiKey, mappingLevel, levelValue, ruleOrder, ruleLevel, ruleExpression);
		this.comment = comment;
		this.tag = tag;
	}

	public String getComment() {
		return comment;
	}
	public void setComment(String comment) {
		this.comment = comment;
	}
	public String getTag() {
		return tag;
	}
	public void setTag(String tag) {
		this.tag = tag;
	}

	@Override
	public int hashCode() {
		// Mixes the hash of the shared fields with a hash of comment and tag; the factor 31 keeps
		// the two parts from simply adding together.
		return 31 * super.hashCode() + java.util.Arrays.hashCode(new Object[] { comment, tag });
	}

	@Override
	public boolean equals(Object obj) {
		// The parent check has already rejected null and any object of another class, so the cast
		// below cannot fail.
		if (!super.equals(obj)) {
			return false;
		}
		CommentRule other = (CommentRule) obj;
		// Objects.equals treats two nulls as equal, so rules that both have no tag are still
		// compared by their comment.
		return java.util.Objects.equals(comment, other.comment) && java.util.Objects.equals(tag, other.tag);
	}
}
