/*
 * Holds the report configuration set by initialize and resolves the special keywords shared by
 * every data source: the current date in an optional pattern, the session user's display name, and
 * that user's phone number or email address of a chosen type. Phone and email lookups read the
 * user record through config, so initialize must run before get(String) is asked for them.
 */
package com.ralnoro.risk.output.data;

import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.stress.config.bean.ReportConfig;
import com.ralnoro.svcs.identity.client.EmailAddress;
import com.ralnoro.svcs.identity.client.PhoneNumber;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public abstract class BaseData implements IOutputGeneratorData
{
  private static final String DATE_KEYWORD = "%DATE";
  private static final String USER_KEYWORD = "%USER";
  private static final String PHONE_KEYWORD = "%PHONE";
  private static final String EMAIL_KEYWORD = "%EMAIL";
  /**
   * Splitting "%DATE(dd/MM/yyyy)" on either parenthesis gives ["%DATE", "dd/MM/yyyy"]; Java drops
   * trailing empty pieces, so "%DATE()" gives just ["%DATE"].
   */
  private static final String PARAM_SPLIT = "[\\(\\)]"; //split at parentheses "()"
  private static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd";
  protected ReportConfig config;

  /**
   * Methods for shared functionality between all implementations
   */
  
  // Implementation of this default method is inherited by all subclasses:
  @Override
  public void initialize(ReportConfig config)
  {
    this.config = config;
  }
 
  @Override
  public String get(String keyword)
  {
    String value = null;
    String keywordOrig = keyword;
    // Matching is case-insensitive, but keywordOrig is kept because date patterns are
    // case-sensitive (MM is month, mm is minute).
    keyword = keyword.toUpperCase();
    if (keyword.startsWith(DATE_KEYWORD))
    {
      String[] dateTokens = keywordOrig.split(PARAM_SPLIT);
      // Only a two-piece split supplies a pattern; "%DATE" or "%DATE()" falls back to yyyy-MM-dd.
      String format = (dateTokens.length == 2) ? dateTokens[1] : DEFAULT_DATE_FORMAT;
      value = new SimpleDateFormat(format).format(new Date());
    }
    else if (keyword.equals(USER_KEYWORD))
    {
      value = RiskSessionHolder.getSession().getUser().getDisplayName();
    }
    else if (keyword.startsWith(PHONE_KEYWORD))
    {
      PhoneNumber.Type phoneType = PhoneNumber.Type.WORK; //default
      try
      {
        // A bare "%PHONE" yields one token, so phoneTokens[1] throws and the catch keeps WORK; a
        // name that is not a PhoneNumber.Type constant also keeps WORK.
        String[] phoneTokens = keyword.split(PARAM_SPLIT);
        phoneType = PhoneNumber.Type.valueOf(phoneTokens[1]);
      }
      catch (Exception e)
      {
        //overrides default if possible
      }
      // The first number of the chosen type wins; with none, value stays null.
      List<PhoneNumber> phoneNos = config.getIIS().getUser(RiskSessionHolder.getSession().getUser().getName()).getUserPhoneNumbers();
      if (phoneNos != null)
      {
        for(PhoneNumber phoneNo : phoneNos)
        {
          if (phoneNo.getType() == phoneType)
          {
            value = phoneNo.getValue();
            break;
          }
        }
      }
    }
    else if (keyword.startsWith(EMAIL_KEYWORD))
    {
      EmailAddress.Type emailType = EmailAddress.Type.WORK; //default
      try
      {
        String[] emailTokens = keyword.split(PARAM_SPLIT);
        emailType = EmailAddress.Type.valueOf(emailTokens[1]);
      }
      catch (Exception e)
      {
        //overrides default if possible
      }
      List<EmailAddress> emailAddrs = config.getIIS().getUser(RiskSessionHolder.getSession().getUser().getName()).getUserEmailAddresses();
      if (emailAddrs != null)
      {
        for(EmailAddress email : emailAddrs)
        {
          if (email.getType() == emailType)
          {
            value = email.getValue();
            break;
          }
        }
      }
    }
    // Unrecognised keywords, and %USER with anything after it, return null.
    return value;
  }

  @Override
  public String migrate21TimePeriodsTo22Dates(String cols)
  {
    //by default, do nothing
    return cols;
  }
  
}
