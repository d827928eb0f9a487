/*
 * Represents a subledger as a named item inside a slam domain, adding a domain id and a version
 * string to the inherited id, name and audit fields. Instances sort by name and then by id, while
 * equality and hashing use only the id. A single self link is built lazily from the domain id and
 * id and then cached. Setting the id clears that cache so the link is rebuilt.
 */
package com.ralnoro.stress.rest.reps.slam;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.NameItem;
import com.ralnoro.stress.rest.util.StressLink;
import com.ralnoro.stress.util.Utils;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

public class SubledgerSummary extends NameItem implements Serializable,  Comparable<SubledgerSummary> {

    private static final long serialVersionUID = 1L;

    /**
     * Left out of JSON output; stays empty until getLinks first runs, then holds the cached self
     * link.
     */
    @JsonIgnore
    private Links plinks = new Links();

    private int slamDomainId;

    private String version;

    public SubledgerSummary() {
        super( ObjectType.Subledger);
    }

    public SubledgerSummary(int slamDomainId, int subledgerId, String name, String description,
            String createdbyUser, String updatedByUser, Timestamp createdTime, Timestamp updatedTime,
            String version) {
        super( ObjectType.Subledger, subledgerId, name, description, createdbyUser, updatedByUser,
                createdTime, updatedTime);

        this.slamDomainId = slamDomainId;
        // The version is stored as passed, so a null here only becomes an empty string when read
        // through getVersion.
        this.version = version;
    }

    public int getSlamDomainId() {
        return slamDomainId;
    }

    public void setSlamDomainId(int slamDomainId) {
        this.slamDomainId = slamDomainId;
    }

    public void setVersion( String version) {
        // For example, " 2.1 " is stored as "2.1".
        this.version = version == null ? "" : version.trim();
    }

    public String getVersion() {
        return this.version == null ? "" : version;
    }

    public int compareTo(  SubledgerSummary that) {
        String name = getName();
        // A null name sorts before any non-null name; two null names fall to id order.
        String thatName = that.getName();
        int cmp = (name == null ? (thatName == null ? 0 : -1) : (thatName == null ? 1 : name.compareTo(thatName)));
        if( cmp == 0)
            cmp = this.getId() - that.getId();
        return cmp;
    }

    public int hashCode() {
        final int prime = 31;

        int result = 1;
        // Only the id is mixed in, matching equals.
        result = ( prime * result ) + getId();
        return result;
    }

    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // Requires the exact same runtime class, so a subclass instance is never equal to this
        // type.
        if (!( obj != null && ( obj.getClass() == getClass() ) )) {
            return false;
        }
        SubledgerSummary that = ( SubledgerSummary) obj;
        return ( ( this.getId() == that.getId() ));
    }

    public void setId( int id) {
        super.setId(id);
        // Emptying the cache makes getLinks rebuild the self link with the new id.
        plinks.clear();
    }

    /**
     * The only link is a self link that is created on demand
     *  
     * @return list of links
     */
    public List<Link> getLinks() {
        if( plinks.size() == 0) {
            // For example, domain 5 and id 12 give "/slamDomains/5/subledgers/12".
            Link theLink = new StressLink( "GET", "self", "/slamDomains/"+ getSlamDomainId() + "/subledgers/" + getId());
            theLink.setType("application/vnd.sas.stress.rest.subledger+json");
            theLink.setTitle(getName());
            plinks.add( theLink);
        }
        return plinks.getLinks();
    }

    public String toString() {
        return Utils.toLogString( this);
    }
}
