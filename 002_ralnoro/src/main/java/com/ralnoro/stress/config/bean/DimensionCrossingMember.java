/*
 * Links a dimension member, by its identifier, to a dimension crossing member set, and carries the
 * member's name and an liKey string; all state is plain fields read and written through getters
 * and setters with no validation.
 */
package com.ralnoro.stress.config.bean;

/**
 * A dimension member in a dimension crossing member set.
 */
public class DimensionCrossingMember {
  private int id;
  private int dimensionCrossingMemberSetId;
  private int dimensionMemberId;
  private String liKey;
  private String memberName;

  /**
   * Leaves every int at zero and both strings null, for code that fills the fields through
   * setters.
   */
  public DimensionCrossingMember() {
  }

  /**
   * Sets all five fields at once in parameter order; nothing is checked, so null strings and any
   * int values are accepted.
   */
  public DimensionCrossingMember(int id, int dimensionCrossingMemberSetId, int dimensionMemberId, String liKey,
                                 String memberName) {
    this.id = id;
    this.dimensionCrossingMemberSetId = dimensionCrossingMemberSetId;
    this.dimensionMemberId = dimensionMemberId;
    this.liKey = liKey;
    this.memberName = memberName;
  }

  public int getId() {
    return id;
  }
  public void setId(int id) {
    this.id = id;
  }
  public int getDimensionCrossingMemberSetId() {
    return dimensionCrossingMemberSetId;
  }
  public void setDimensionCrossingMemberSetId(int dimensionCrossingMemberSetId) {
    this.dimensionCrossingMemberSetId = dimensionCrossingMemberSetId;
  }
  public int getDimensionMemberId() {
    return dimensionMemberId;
  }
  public void setDimensionMemberId(int dimensionMemberId) {
    this.dimensionMemberId = dimensionMemberId;
  }
  public String getLiKey() {
    return liKey;
  }
  public void setLiKey(String liKey) {
    this.liKey = liKey;
  }
  public String getMemberName() {
    return memberName;
  }
  public void setMemberName(String memberName) {
    this.memberName = memberName;
  }
}
