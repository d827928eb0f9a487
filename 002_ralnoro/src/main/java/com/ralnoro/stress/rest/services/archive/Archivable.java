package com.ralnoro.stress.rest.services.archive;

import java.util.List;

/**
 * Implemented by object types whose dependencies are gathered so they can be archived with them.
 */
public interface Archivable {

  /**
   * Returns the object's dependencies, so that the object and its
   * dependencies can be archived.
   */

  public abstract List<ArchDep> getDependencies(ArchDepResources dres);

}
