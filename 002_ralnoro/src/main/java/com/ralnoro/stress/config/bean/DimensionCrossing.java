/*
 * Holds a named dimension crossing, the file name it came from, and its crossing sets, which are
 * kept both as an ordered list and as a map from set id for direct lookup. Sets arrive either as a
 * whole list through the setter or one at a time through addDimensionCrossingSet, and both paths
 * keep the list and the map in step. For archiving, it reports the dimension of every member set
 * inside its crossing sets.
 */
package com.ralnoro.stress.config.bean;

import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.NameItem;
import com.ralnoro.stress.rest.services.archive.ArchDep;
import com.ralnoro.stress.rest.services.archive.ArchDepResources;
import com.ralnoro.stress.rest.services.archive.ArchUtils;
import com.ralnoro.stress.rest.services.archive.Archivable;
import com.ralnoro.stress.rest.services.archive.ObjRelationship;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The id map is excluded from JSON and filled by addDimensionCrossingSet and setDimensionCrossingSets.
 */
@JsonIgnoreProperties({ "objectType", "messages", "lastModified", "key" })
public class DimensionCrossing extends NameItem
    implements Archivable
{
  private List<DimensionCrossingSet> dimensionCrossingSets;
  // Keyed by DimensionCrossingSet id; stays null until a list is set or a set is added.
  @JsonIgnore
  Map<Integer, DimensionCrossingSet> dimensionCrossingSetMap;
  String fileName;

  public DimensionCrossing() {
    super(ObjectType.DimensionCrossing);
  }
  
  public DimensionCrossing(int id, String name, String fileName, String description, String createdByUser, String updatedByUser, Timestamp createdTime, Timestamp updatedTime) {
    super(ObjectType.DimensionCrossing, id, name, description, createdByUser, updatedByUser, createdTime, updatedTime);
    // Crossing sets are not taken here, so the list and the map stay null until they are filled.
    this.fileName = fileName;
  }
  

  public List<DimensionCrossingSet> getDimensionCrossingSets() {
    return dimensionCrossingSets;
  }

  // Replaces the list and rebuilds the id map from it.
  public void setDimensionCrossingSets(List<DimensionCrossingSet> dimensionCrossingSets) {
    this.dimensionCrossingSets = dimensionCrossingSets;
    // Cleared first so that a null list also drops the old map, after which every id lookup
    // returns null.
    dimensionCrossingSetMap = null;
    if (dimensionCrossingSets != null) {
      dimensionCrossingSetMap = new HashMap<Integer, DimensionCrossingSet>();
      for (DimensionCrossingSet set : dimensionCrossingSets) {
        // If two sets share an id, the later one wins in the map while the list keeps both.
        dimensionCrossingSetMap.put(set.getId(), set);
      }
    }
  }

  // Both collections are created together on first add; the setter builds the map alongside any
  // list it supplies.
  public void addDimensionCrossingSet(DimensionCrossingSet set) {
    if (dimensionCrossingSets == null) {
      dimensionCrossingSets = new ArrayList<DimensionCrossingSet>();
      dimensionCrossingSetMap = new HashMap<Integer, DimensionCrossingSet>();
    }
    dimensionCrossingSets.add(set);
    dimensionCrossingSetMap.put(set.getId(), set);
  }
  
  @JsonIgnore
  public DimensionCrossingSet getDimensionCrossingSet(int id) {
    DimensionCrossingSet set = null;
    // Returns null both when no sets are held and when the id is unknown; with sets of ids 3 and
    // 5, a lookup of 4 gives null.
    if (dimensionCrossingSetMap != null) {
      set = dimensionCrossingSetMap.get(id);
    }
    return set;
  }

  public String getFileName() {
    return fileName;
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  // Lists every member set's dimension id, possibly repeated; throws NullPointerException if a set
  // with no member sets is present.
  @Override
  public List<ArchDep> getDependencies(ArchDepResources resources)
  {
    List<ArchDep> dependencies = new ArrayList<>();
    List<Integer> dimIds = new ArrayList<>();
    
    // With no crossing sets the id list stays empty and is still passed to addDependency.
    if (dimensionCrossingSets != null) {
      for (DimensionCrossingSet dcs : dimensionCrossingSets) {
        for (DimensionCrossingMemberSet memberSet : dcs.getDimensionCrossingMemberSets()) {
          dimIds.add(memberSet.getDimensionId());
        }
      }
    }
    
    ArchUtils.addDependency(dependencies, ObjRelationship.MEMBER_SET_DIMENSIONS, ObjectType.Dimension, dimIds);
    
    return dependencies;
  }
  
}
