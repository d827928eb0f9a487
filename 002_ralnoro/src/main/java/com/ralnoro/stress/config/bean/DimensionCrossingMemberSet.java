/*
 * Groups the crossing members chosen from one dimension, identified by dimensionId, and keeps them
 * in a list and in a map keyed by each member's line item key. The map exists from construction,
 * while the list is created on the first add or supplied by a setter. The setters and the add and
 * remove methods update both collections, so a lookup by key matches the list.
 */
package com.ralnoro.stress.config.bean;

import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.NameItem;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties({ "objectType", "messages", "lastModified", "key" })
public class DimensionCrossingMemberSet extends NameItem {

  private int dimensionId;
  private List<DimensionCrossingMember> dimensionCrossingMembers;
  private Map<String, DimensionCrossingMember> dimensionCrossingMembersMap = new HashMap<String, DimensionCrossingMember>();

  // Leaves dimensionId at 0 and the member list null.
  public DimensionCrossingMemberSet() {
  };
  
  public DimensionCrossingMemberSet(int id, int dimensionId, String name, String createdByUser, String updatedByUser, Timestamp createdTime, Timestamp updatedTime) {
    super(ObjectType.DimensionCrossingMemberSet, id, name, null, createdByUser, updatedByUser, createdTime, updatedTime);
    this.dimensionId = dimensionId;
  }

  public int getDimensionId() {
    return dimensionId;
  }

  public void setDimensionId(int dimensionId) {
    this.dimensionId = dimensionId;
  }

  public List<DimensionCrossingMember> getDimensionCrossingMembers() {
    return dimensionCrossingMembers;
  }

  // Replaces the list and rebuilds the map from it.
  public void setDimensionCrossingMembers(List<DimensionCrossingMember> dimensionCrossingMembers) {
    this.dimensionCrossingMembers = dimensionCrossingMembers;
    // The map is cleared even for a null list; with duplicate keys the last member wins in the map
    // while the list keeps all of them.
    dimensionCrossingMembersMap.clear();
    if (dimensionCrossingMembers != null) {
      for (DimensionCrossingMember member : dimensionCrossingMembers) {
        dimensionCrossingMembersMap.put(member.getLiKey(), member);
      }
    }
  }

  // Same as setDimensionCrossingMembers, but expects a non-null list.
  public void setDimensionCrossingMemberSets(List<DimensionCrossingMember> dimensionCrossingMembers) {
    this.dimensionCrossingMembers = dimensionCrossingMembers;
    dimensionCrossingMembersMap.clear();
    for (DimensionCrossingMember member : dimensionCrossingMembers) {
      dimensionCrossingMembersMap.put(member.getLiKey(), member);
    }
  }

  public void addDimensionCrossingMember(DimensionCrossingMember member) { 
    if (dimensionCrossingMembers == null) {
      dimensionCrossingMembers = new ArrayList<DimensionCrossingMember>();
    }
    dimensionCrossingMembers.add(member);
    dimensionCrossingMembersMap.put(member.getLiKey(), member);
  }

  @JsonIgnore
  public DimensionCrossingMember getDimensionCrossingMember(String liKey) { 
    // Exact, case-sensitive key match; returns null when no member has that key.
    return dimensionCrossingMembersMap.get(liKey);
  }
  
  @JsonIgnore
  public void removeDimensionCrossingMember(DimensionCrossingMember member) {
    // The map entry is removed by key, while the list removal goes by the member's equals.
    dimensionCrossingMembersMap.remove(member.getLiKey());
    dimensionCrossingMembers.remove(member);
  }

}
