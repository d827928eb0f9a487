/*
 * Uses the value of the first macro named exactly LEGAL_ENTITY_ID as its publish subdirectory,
 * else NoEntityId. JsonIgnore keeps this out of JSON.
 */
package com.ralnoro.stress.process.parm.bean;

import org.codehaus.jackson.annotate.JsonIgnore;

public class TaxonomySasReport extends SasReport implements IPublish
{
  @Override
  @JsonIgnore
  public String getPublishSubDir()
  {
    String dir = "NoEntityId";
    for (String[] macro : this.getMacroVariables())
    {
      if (macro[0].equals("LEGAL_ENTITY_ID"))
      {
        dir = macro[1];
        break;
      }
    }
    return dir;
  }
}
