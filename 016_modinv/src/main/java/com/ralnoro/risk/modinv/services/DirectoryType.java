/*
 * Names each directory the services resolve and tags it with an input or output parent.
 * DirectoryServiceImpl uses the tag to choose the base-folder property and DIR_MAP to choose the
 * subfolder.
 */
package com.ralnoro.risk.modinv.services;

/**
 * Types of possible directories
 */
public enum DirectoryType
{

  INPUT_GLOBAL_VARIABLE(ParentDirectoryType.INPUT),
  INPUT_MODEL(ParentDirectoryType.INPUT),
  INPUT_MODEL_GROUP(ParentDirectoryType.INPUT),
  INPUT_RISK_ENVIRONMENT(ParentDirectoryType.INPUT),
  INPUT_CODE_TEMPLATE(ParentDirectoryType.INPUT),
  INPUT_MODEL_OVERRIDES(ParentDirectoryType.INPUT),
  OUTPUT_MODEL_GROUP( ParentDirectoryType.OUTPUT );

  public enum ParentDirectoryType
  {
    INPUT,
    OUTPUT;
  }

  DirectoryType(ParentDirectoryType subType)
  {
    parentDirType = subType;
  }

  private final ParentDirectoryType parentDirType;

  public ParentDirectoryType getParentDirType ()
  {
    return parentDirType;
  }

}
