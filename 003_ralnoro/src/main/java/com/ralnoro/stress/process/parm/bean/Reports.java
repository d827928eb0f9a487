/*
 * Parameter bean for the reports type, with no fields of its own.
 */
package com.ralnoro.stress.process.parm.bean;

public class Reports extends BaseParm
{
}
