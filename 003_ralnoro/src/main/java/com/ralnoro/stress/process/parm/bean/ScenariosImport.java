/*
 * Parameter bean for importing scenarios, with no fields of its own.
 */
package com.ralnoro.stress.process.parm.bean;

public class ScenariosImport extends BaseParm
{
}
