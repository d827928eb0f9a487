/*
 * Collects SAS macro variables as [name, value] arrays in the order added, keeping duplicates,
 * plus a user flag.
 */
package com.ralnoro.stress.process.parm.bean;

import java.util.ArrayList;
import java.util.List;

public class SasReport extends BaseParm
{
  private List<String[]> macroVariables = new ArrayList<String[]>();
  private boolean isUser;

  public void addMacroVariable(String name, String value)
  {
    this.macroVariables.add(new String[]
    {
        name, value
    });
  }

  /**
   * Returns the live list, not a copy.
   */
  public List<String[]> getMacroVariables()
  {
    return this.macroVariables;
  }

  public void setUser(boolean isUser)
  {
    this.isUser = isUser;
  }

  public boolean isUser()
  {
    return this.isUser;
  }
}
