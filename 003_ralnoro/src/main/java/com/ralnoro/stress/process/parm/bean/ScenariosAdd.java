/*
 * Adds nothing to BaseParm; it is an empty named subclass.
 */
package com.ralnoro.stress.process.parm.bean;

public class ScenariosAdd extends BaseParm
{
}
