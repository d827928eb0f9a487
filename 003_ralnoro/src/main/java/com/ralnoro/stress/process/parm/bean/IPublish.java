/*
 * Lets a parameter bean name the subdirectory for published output.
 */
package com.ralnoro.stress.process.parm.bean;

public interface IPublish
{

  public abstract String getPublishSubDir();

}
