/*
 * Holds one hierarchy member, meaning its id, its parent's id, a rank and a revision, as a mutable
 * object that Jackson builds through the annotated constructor. equals and hashCode cover the base
 * representation plus these four fields, and toString prints them before the base class's text.
 */
package com.ralnoro.solutions.odcs.representations;

import com.google.common.base.Objects;
import com.ralnoro.solutions.representations.CPSBaseRepresentation;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Properties this class does not declare are ignored when JSON is read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class CPSHierarchyMember extends CPSBaseRepresentation {
    public static final int MEDIA_TYPE_VERSION = 1;
    public static final String MEDIA_TYPE_BASE_VALUE = "application/vnd.sas.planning.hierarchy.member";
    public static final String MEDIA_TYPE_JSON_VALUE = MEDIA_TYPE_BASE_VALUE + "+json";
    private String memberId;
    private String parentMemberId;
    private int memberRank;
    private int revision;

    /**
     * A missing memberId or parentMemberId property arrives as null and a missing memberRank or
     * revision as 0; version is stored in the base class's field.
     */
    @JsonCreator
    public CPSHierarchyMember(@JsonProperty("memberId") String memberId,
            @JsonProperty("parentMemberId") String parentMemberId,
            @JsonProperty("memberRank") int memberRank,
            @JsonProperty("revision") int revision,
            @JsonProperty("version") int version) {
        this.memberId = memberId;
        this.parentMemberId = parentMemberId;
        this.memberRank = memberRank;
        this.revision = revision;
        this.version = version;
    }


    public String getMemberId() {
        return memberId;
    }


    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }


    public String getParentMemberId() {
        return parentMemberId;
    }


    /**
     * Changing any of these fields changes equals and hashCode, so avoid mutating a member held in
     * a hash-based collection.
     */
    public void setParentMemberId(String parentMemberId) {
        this.parentMemberId = parentMemberId;
    }


    public int getMemberRank() {
        return memberRank;
    }


    public void setMemberRank(int memberRank) {
        this.memberRank = memberRank;
    }


    public int getRevision() {
        return revision;
    }


    public void setRevision(int revision) {
        this.revision = revision;
    }


    @Override
    public int hashCode() {
        final int prime = 37;
        // Worked trace: result starts at 17, becomes 37 * 17 = 629 plus the base hash, and each
        // later field multiplies by 37 and adds 31 plus its own hash, so memberRank 4 contributes
        // 35.
        int result = 17;
        result = prime * result + super.hashCode();
        result = prime * result + Objects.hashCode(memberId);
        result = prime * result + Objects.hashCode(parentMemberId);
        result = prime * result + Objects.hashCode(memberRank);
        result = prime * result + Objects.hashCode(revision);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (null == obj)
            return false;
        if (this == obj)
            return true;
        // Exact class comparison stops a member from equalling any other representation type.
        if (obj.getClass() != this.getClass())
            return false;
        if (!super.equals(obj))
            return false;
        CPSHierarchyMember other = (CPSHierarchyMember) obj;
        // The ids are compared with null-tolerant Objects.equal, so two members with a null parent
        // match on that field; rank and revision use ==.
        return Objects.equal(memberId, other.memberId)
                && Objects.equal(parentMemberId, other.parentMemberId)
                && memberRank == other.memberRank
                && revision == other.revision;
    }

    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder(150);
        sb.append("HierarchyMember [memberId=");
        sb.append(this.memberId);
        sb.append(", parentMemberId=");
        sb.append(this.parentMemberId);
        sb.append(", memberRank=");
        sb.append(this.memberRank);
        sb.append(", revision=");
        sb.append(this.revision);

        // The base text is appended right after the revision value, inside the bracket.
        sb.append(super.toString());
        sb.append("]");

        return sb.toString();
    }
}
