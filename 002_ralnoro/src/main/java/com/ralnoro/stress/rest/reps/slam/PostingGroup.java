package com.ralnoro.stress.rest.reps.slam;

import com.ralnoro.stress.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonDeserialize;

/**
 * POJO encapsulating several of the properties of a SLAM posting group. This class is used as a plain old
 * Java object (POJO).
 * <p>This POJO contains some properties associated with a posting group. For instance:
 * <ul>
 * <li>{@link #postingGroupId}
 * <li>{@link #postingGroupDescription}
 * <li>{@link #postings}
 * </ul>
 *
 * @see Subledger
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PostingGroup extends SubledgerItem implements Serializable, Comparable<PostingGroup> {
	private static final long serialVersionUID = 1L;
	
    private String postingGroupId;
    private String postingGroupDescription;
    private Collection<Posting> postings                      = new ArrayList<Posting>();

    public PostingGroup() {
    }

    /**
     * Creates a {@link PostingGroup}.
     * 
     * @param postingGroupId The postingGroupId for the posting group.
     * @param postingGroupDescription The description of the posting group.
     */
    public PostingGroup(String postingGroupId, String postingGroupDescription) {
    	this();
    	this.postingGroupId = postingGroupId;
    	this.postingGroupDescription = postingGroupDescription;
    }

    /**
     * Returns the ID for the posting group.
     * 
     * @return The ID for the posting group.
     */
	public String getPostingGroupId() { return postingGroupId; }
	
    /**
     * Sets the ID for the posting group.
     * 
     * @param postingGroupId The ID for the posting group.
     */
	public void setPostingGroupId(String postingGroupId) { 
		this.postingGroupId = postingGroupId; 
	}
	
    /**
     * Returns the description of the posting group.
     * 
     * @return The description for the posting group.
     */
	public String getPostingGroupDescription() { return postingGroupDescription; }
	
    /**
     * Sets the description of the posting group.
     * 
     * @param postingGroupDescription The description of the posting group.
     */
	public void setPostingGroupDescription(String postingGroupDescription) { 
		this.postingGroupDescription = postingGroupDescription; 
	}

	/**
	 * Adds a posting to the posting group.
	 * 
	 * @param posting The posting.
	 */
	public void add(Posting posting) {
		postings.add(posting);
	}
	
    /**
     * Sets the collection of {@link Posting} instances for this posting group.
     * 
     * @param postings The collection of postings.
     */
    @JsonDeserialize(as=ArrayList.class)
    public void setPostings(Collection<Posting> postings) {
    	// Stores the caller's collection without copying, so later changes by the caller show
    	// through.
    	this.postings = postings;
    }

    /**
     * Returns the collection of {@link Posting}s for this posting group.
     * 
     * @return The collection of postings.
     */
	public Collection<Posting> getPostings() {
		return postings;
	}
	
	/**
     * Returns the file row number for the first inbound parsed Posting file row from 
     * which this POJO is derived.
     * 
     * @return The file row number, or "??" if there are no postings.
     */
	@Override
	public String getRowNum() {
		// Takes the row number of the first posting only.
		String ret = "??";
		// The postings collection may be replaced with null through setPostings, which would throw
		// here.
		if (postings.size() > 0) {
			for (Posting c : postings) {
				// Only the first posting in iteration order is used. The ArrayList default keeps
				// this as insertion order.
				ret = c.getRowNum();
				break;
			}
		}
		return ret;
	}

	@Override
	public int compareTo(PostingGroup that) {
		// Only the ID orders groups. Two groups with the same ID but different postings compare as
		// 0 yet are not equal, which matters for sorted sets.
		if (this.postingGroupId == null || that.postingGroupId == null) {
			return (this.postingGroupId == null) ? ((that.postingGroupId == null) ? 0 : -1) : 1;
		}
		return this.postingGroupId.compareTo(that.postingGroupId);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((postingGroupDescription == null) ? 0 : postingGroupDescription.hashCode());
		result = prime
				* result
				+ ((postingGroupId == null) ? 0 : postingGroupId.hashCode());
		result = prime * result
				+ ((postings == null) ? 0 : postings.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PostingGroup other = (PostingGroup) obj;
		if (postingGroupDescription == null) {
			if (other.postingGroupDescription != null)
				return false;
		} else if (!postingGroupDescription
				.equals(other.postingGroupDescription))
			return false;
		if (postingGroupId == null) {
			if (other.postingGroupId != null)
				return false;
		} else if (!postingGroupId.equals(other.postingGroupId))
			return false;
		if (postings == null) {
			if (other.postings != null)
				return false;
		} else if (!postings.equals(other.postings))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return Utils.toLogString(this);
	}
}
