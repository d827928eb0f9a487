/*
 * Holds one dependency from an archived object: a relationship plus its targets. The targets are
 * kept as SystemId values in memory. Because depOnSysids is excluded by the annotation, targets
 * reach JSON only through depOnInids.
 */
package com.ralnoro.stress.rest.services.archive;

import com.ralnoro.stress.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties({"depOnSysids"})
public class ArchDep {
  public ObjRelationship relationship;
  // not serialized to JSON; only depOnInids is
  public List<SystemId> depOnSysids;
  // This list starts empty. No constructor fills it, so it stays empty until setDepOnInids
  // replaces it or a caller adds to it.
  public List<Integer> depOnInids = new ArrayList(4);



  public ArchDep() {
  }

  public ArchDep(ObjRelationship rel, List<SystemId> sysids) {
    this.relationship = rel;
    this.depOnSysids = sysids;
  }

  public ArchDep(ObjRelationship rel, SystemId sysid) {
    this.relationship = rel;
    // Arrays.asList returns a fixed-size list, so calling add or remove on depOnSysids built here
    // throws UnsupportedOperationException.
    this.depOnSysids = Arrays.asList(sysid);
  }


  public ObjRelationship getRelationship() {
    return relationship;
  }

  public void setRelationship(ObjRelationship relationship) {
    this.relationship = relationship;
  }

  public List<Integer> getDepOnInids() {
    return depOnInids;
  }

  public void setDepOnInids(List<Integer> inids) {
    this.depOnInids = inids;
  }

  public List<SystemId> getDepOnSysids() {
    return depOnSysids;
  }

  public void setDepOnSysids(List<SystemId> toSysids) {
    this.depOnSysids = toSysids;
  }


  public String toString() {
    return Utils.toLogString(this);
  }


}
