/*
 * Holds the workgroups of an object and the names of workgroups it inherits, for exchange as JSON.
 * Both getters return an empty list when nothing is set, and getWorkgroupNames builds a sorted
 * list of names from the workgroups.
 */
package com.ralnoro.stress.rest.reps;

import com.ralnoro.stress.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

public class AccessControls implements Serializable
{
  private static final long serialVersionUID = 1L;

  private Collection<Workgroup> workgroups;
  private Collection<String> inheritedWorkgroupNames;

  public Collection<Workgroup> getWorkgroups()
  {
    // Collections.emptyList() is immutable, so a caller can read it but not add to it; once a
    // collection is set, that stored instance itself is returned.
    if ( workgroups == null )
    {
      return Collections.emptyList();
    }
    else
    {
      return workgroups;
    }
  }
  
  public void setWorkgroups(Collection<Workgroup> workgroups)
  {
    this.workgroups = workgroups;
  }

  public Collection<String> getInheritedWorkgroupNames()
  {
    if ( inheritedWorkgroupNames == null )
    {
      return Collections.emptyList();
    }
    else
    {
      return inheritedWorkgroupNames;
    }
  }
  
  public void setInheritedWorkgroupNames(Collection<String> inheritedWorkgroupNames)
  {
    this.inheritedWorkgroupNames = inheritedWorkgroupNames;
  }

  @JsonIgnore
  public List<String> getWorkgroupNames()
  {
    // Excluded from JSON because it is derived from getWorkgroups. Names sort in natural String
    // order, so Risk, Audit becomes Audit, Risk.
    List<String> names = new ArrayList<String>();
    for ( Workgroup w : getWorkgroups() )
    {
      names.add(w.getName());
    }
    Collections.sort(names);
    return names;
  }

  @Override
  public String toString() {
    return Utils.toLogString(this);
  }
}
