/*
 * Describes a named dimension category that can be archived, and that a Dimension lists by its
 * category key as one of its dependencies.
 */
package com.ralnoro.stress.config.bean;

import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.NameItem;
import com.ralnoro.stress.rest.services.archive.ArchDep;
import com.ralnoro.stress.rest.services.archive.ArchDepResources;
import com.ralnoro.stress.rest.services.archive.Archivable;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties({"lastModified", "key", "description", "objectType", "messages", "createdTimestamp",
      "updatedTimestamp" })
public class DimensionCategory extends NameItem
    implements Archivable
{
  public DimensionCategory() {
    super(ObjectType.DimensionCategory);
  }

  public DimensionCategory(String name) {
    super(ObjectType.DimensionCategory);
    setName(name);
  }

  @Override
  public List<ArchDep> getDependencies(ArchDepResources resources)
  {
    // Returns null rather than an empty list, so a category reports no dependencies of its own.
    return null;
  }
}
