/*
 * Reports an id plus warning strings from a notification operation. NON_NULL omits warnings from
 * the JSON when the list is null, as it is after the no-argument constructor.
 */
package com.ralnoro.stress.rest.reps.notification;

import com.ralnoro.stress.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
public class NotificationResult
  implements Serializable
{
  private static final long serialVersionUID = 3394829637182374988L;
  private int id;
  private Collection<String> warnings;
  
  public NotificationResult() {}
  
  public NotificationResult(int id)
  {
    this.id = id;
    // Only this constructor creates the list, starting it empty; addWarning then appends in call
    // order.
    this.warnings = new ArrayList<String>();
  }
  
  public Collection<String> getWarnings()
  {
    return this.warnings;
  }
  
  public void addWarning(String warning)
  {
    this.warnings.add(warning);
  }
  
  @Override
public String toString()
  {
    return Utils.toLogString(this);
  }
  
  public int getId()
  {
    return this.id;
  }
}
