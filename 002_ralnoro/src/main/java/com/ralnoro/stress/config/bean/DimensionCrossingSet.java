/*
 * Plain holder for one crossing set: its id, the id of its owning crossing, a name, and its member
 * sets, with a map from member set id kept beside the list. DimensionCrossing.getDependencies
 * reads these member sets to collect their dimension ids.
 */
package com.ralnoro.stress.config.bean;

import com.ralnoro.stress.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnore;

public class DimensionCrossingSet {
  private int id;
  private int dimensionCrossingId;
  private String name;
  private List<DimensionCrossingMemberSet> dimensionCrossingMemberSets;
  /**
   * Excluded from JSON, so a deserialized set starts with a null map and every id lookup returns
   * null until sets are added.
   */
  @JsonIgnore
  private Map<Integer, DimensionCrossingMemberSet> dimensionCrossingMemberSetMap;

  public DimensionCrossingSet() {
  };

  public DimensionCrossingSet(int id, int dimensionCrossingId, String name) {
    super();
    this.id = id;
    this.dimensionCrossingId = dimensionCrossingId;
    this.name = name;
  }

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public int getDimensionCrossingId() {
    return dimensionCrossingId;
  }

  public void setDimensionCrossingId(int dimensionCrossingId) {
    this.dimensionCrossingId = dimensionCrossingId;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public List<DimensionCrossingMemberSet> getDimensionCrossingMemberSets() {
    return dimensionCrossingMemberSets;
  }

  /**
   * Leaves the map unchanged, so sets already in it stay findable even if they are absent from the
   * new list.
   */
  public void setDimensionCrossingMemberSets(List<DimensionCrossingMemberSet> dimensionCrossingMemberSets) {
    this.dimensionCrossingMemberSets = dimensionCrossingMemberSets;
  }

  /**
   * List and map are each created when first needed; the map holds only sets added here.
   */
  public void addDimensionCrossingMemberSet(DimensionCrossingMemberSet set) {
    if (dimensionCrossingMemberSets == null) {
      dimensionCrossingMemberSets = new ArrayList<DimensionCrossingMemberSet>();
    }
    if (dimensionCrossingMemberSetMap == null) {
      dimensionCrossingMemberSetMap = new HashMap<Integer, DimensionCrossingMemberSet>();
    }
    dimensionCrossingMemberSets.add(set);
    // A repeated id replaces the map entry but adds a second list entry.
    dimensionCrossingMemberSetMap.put(set.getId(), set);
  }

  @JsonIgnore
  public DimensionCrossingMemberSet getDimensionCrossingMemberSet(int id) {
    // Null when nothing was added or the id is unknown.
    DimensionCrossingMemberSet set = null;
    if (dimensionCrossingMemberSetMap != null) {
      set = dimensionCrossingMemberSetMap.get(id);
    }
    return set;
  }

  @Override
  public String toString() {
    return Utils.toLogString(this);
  }
}
