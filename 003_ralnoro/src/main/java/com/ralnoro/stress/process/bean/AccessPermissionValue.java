/*
 * Two-state outcome of a permission: granted or denied.
 */
package com.ralnoro.stress.process.bean;

public enum AccessPermissionValue
{
  Granted,Denied
}
