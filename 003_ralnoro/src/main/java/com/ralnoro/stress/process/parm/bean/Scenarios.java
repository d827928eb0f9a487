/*
 * Parameter bean for the scenarios type, with no fields of its own.
 */
package com.ralnoro.stress.process.parm.bean;

public class Scenarios extends BaseParm
{
}
