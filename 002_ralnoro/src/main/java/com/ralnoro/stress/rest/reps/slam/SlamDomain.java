package com.ralnoro.stress.rest.reps.slam;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.NameItem;
import com.ralnoro.stress.rest.util.StressLink;
import com.ralnoro.stress.util.Utils;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * POJO encapsulating several of the properties of a SLAM domain. This class is used as a 
 * plain old Java object (POJO).
 * <p>This POJO contains some properties associated with a subledger domain. For instance:</p>
 * <ul>
 * <li>id</li>
 * <li>name</li>
 * <li>createdBy</li>
 * <li>createdTime</li>
 * <li>updatedBy</li>
 * <li>updatedTime</li>
 * <li>subledgers</li>
 * </ul>
 */
@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
public class SlamDomain extends NameItem implements Serializable, Comparable<SlamDomain> {
	
	public static final String DOMAIN_MEDIA_TYPE = "application/vnd.sas.stress.rest.slamdomain";
	private static final long serialVersionUID = 1L;
	
	@JsonIgnore
	private Links plinks = new Links();
	
	/**
	 * A LinkedHashSet drops duplicate summaries by their equals and keeps insertion order.
	 */
	private Collection<SubledgerSummary> subledgers = new LinkedHashSet<SubledgerSummary>();
	
	public SlamDomain() {
		super(ObjectType.SlamDomain);
	}
	
	public SlamDomain(
			Integer domainId, String name, 
			String description,
			String createdbyUser, String updatedByUser, 
			Timestamp createdTime, Timestamp updatedTime) {
		
		// Unboxes domainId, so a null ID throws NullPointerException.
		super(ObjectType.SlamDomain, domainId.intValue(), name, description, createdbyUser, updatedByUser, createdTime, updatedTime);
	}
	
	/**
     * Returns the {@link Collection} of {@link SubledgerSummary} instances for this 
     * SLAM domain.
     * @return The collection of subledgers.
     */
    public Collection<SubledgerSummary> getSubledgers() { 
    	return subledgers; 
    }
    
    /**
     * Sets the collection of {@link SubledgerSummary} instances for this SLAM domain.
     * @param subledgers The collection of subledgers.
     */
    @JsonDeserialize(as=LinkedHashSet.class)
    public void setSubledgers(Collection<SubledgerSummary> subledgers) {
    	this.subledgers = subledgers;
    }
    
    /**
     * Adds a {@link SubledgerSummary}.
     * @param subledger The subledger to add.
     */
    public void add(SubledgerSummary subledger) {
    	subledgers.add(subledger);
    }
	
	/**
	 * Orders by name, then by ID. Takes into account that the name can be <code>null</code> 
	 */
	@Override
	public int compareTo(SlamDomain that) {
		String name = getName();
		// A null name sorts before any non-null name; two null names fall to ID order.
		String thatName = that.getName();
		int c = (name == null) ? ((thatName == null) ? 0 : -1)
				: ((thatName == null) ? 1 : name.compareTo(thatName));
		// ID subtraction can overflow when IDs are far apart with opposite signs, for example
		// 2147483647 - (-1), and give the wrong sign.
		return (c != 0) ? c : getId() - that.getId();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + getId();
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj == null || obj.getClass() != this.getClass()) {
			return false;
		}
		SlamDomain that = (SlamDomain) obj;
		// Equality is by ID only, matching hashCode.
		return this.getId() == that.getId();
	}

	@Override
	public String toString() {
		return Utils.toLogString(this);
	}
	
	/**
	 * Returns the links for this domain, creating the self link on first use.
	 * @return The links.
	 */
	public List<Link> getLinks() {
		// The self link is built once, using the ID and name at first call. Later changes to the
		// name or ID are not reflected.
		if (plinks.size() == 0) {
			Link selfLink = new StressLink("GET", "self", "/slamDomains/" + this.getId());
			// For example, the link type becomes
			// "application/vnd.sas.stress.rest.slamdomain+json".
			selfLink.setType(DOMAIN_MEDIA_TYPE + "+json");
			selfLink.setTitle(getName());
			this.plinks.add(selfLink);
		}
		return plinks.getLinks();
	}
}
