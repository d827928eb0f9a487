/*
 * Parameter bean for a data-loader load, holding a file name and where that file sits as one of
 * three LocationType values.
 */
package com.ralnoro.stress.process.parm.bean;

public class DataLoaderLoad extends BaseParm
{
  public enum LocationType
  {
    LandingArea, Local, Server
  }

  private String file;
  private LocationType location;

  public String getfile()
  {
    return this.file;
  }

  public void setFile(String file)
  {
    this.file = file;
  }

  public LocationType getLocation()
  {
    return this.location;
  }

  public void setLocation(LocationType location)
  {
    this.location = location;
  }
}
