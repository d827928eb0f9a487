package com.ralnoro.stress.rest.services.archive;

/**
 * Where the archive zip file is located, or should be saved.
 */
public enum ArchiveLocation {
  /**
   * These names are encoded into archive ids, so renaming a constant makes existing ids
   * unreadable.
   */
  WorkgroupStorage, UserStorage
}
