package com.ralnoro.risk.modinv.common;

import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.RiskUser;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.modinv.rest.reps.SecurityObject;
import com.ralnoro.risk.modinv.services.SQLHelper;
import com.ralnoro.risk.modinv.util.Messages;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;

public class SessionUtils
{
  /**
   * Gets the <code>Locale</code> from the current RiskSession, if available. Otherwise, returns the
   * the default of the middle-tier.
   */
  public static Locale getSessionLocale()
  {
    // Only this method tolerates a missing session; the other methods here dereference it directly
    // and throw NullPointerException without one.
    RiskSession session = RiskSessionHolder.getSession();

    Locale locale;

    if (session == null)
    {
      // Logged under the Messages logger because this locale is used for message localization.
      Logger.getLogger(Messages.class).warn(
          "No session found, using mid-tier locale for message localization");
      locale = Locale.getDefault();
    }
    else locale = session.getLocale();

    return locale;
  }

  /**
   * Checks if the current user is the creator of the provided security object.
   * 
   * @param securityObject The representation of the object to check
   * @return <code>true</code> if the current user is the creator, or <code>false</code> if the user
   *         isn't the creator or if the representation has a null <code>createdBy</code> field.
   */
  public static boolean isCurrentUserOwner(SecurityObject securityObject)
  {
    RiskUser user = RiskSessionHolder.getSession().getUser();
    String userName = user.getName();
    String createdBy = securityObject.getCreatedBy();
    if (createdBy == null)
    {
      String msg =
          String.format("Security object with type %s has createdBy field null",
              securityObject.getClass().getSimpleName());
      Logger.getLogger(SessionUtils.class).error(msg);
      return false;
    }
    // Exact, case-sensitive match against the session user's name.
    boolean isCreator = createdBy.equals(userName);
    return isCreator;
  }


  /**
   * Retuns true if a Risk user has a specified capability.
   * 
   * @param capability The capability to check
   * @return true if the user has the capability
   */
  public static boolean hasCapability(String capability)
  {
    RiskUser user = RiskSessionHolder.getSession().getUser();
    Collection<String> grantedActions = user.getGrantedActions();
    // Exact string match; capability names are not normalized.
    return grantedActions.contains(capability);
  }

  /**
   * Gets a list of {@code ids} that the user (associated with the current session) did not create
   * and therefore may only read. If the user has {@code adminCapability}, an empty list is returned.
   * 
   * @param jdbcTemplate
   * @param ids a list of ids to check for permission
   * @param tableName table to query for the corresponding user id for each of the provided id
   *        values
   * @param keyColumn column id of the corresponding model group or model
   * @param adminCapability capability that grants full access
   * @return the ids created by other users
   */
  public static List<Integer> getReadonlyIds(JdbcTemplate jdbcTemplate, List<Integer> ids,
      String tableName, String keyColumn, String adminCapability)
  {
    // Returning early on an empty list also avoids building an IN clause with no placeholders.
    if (ids.isEmpty() || hasCapability(adminCapability))
    {
      return new ArrayList<Integer>();
    }
    else
    {
      String inPlaceholdersExpr = SQLHelper.getInPlaceholdersExpr(ids.size());
      List<Object> paramList = new ArrayList<Object>();
      // The username must be the first bind value, matching the leading "created_user_id <> ?"
      // placeholder.
      String username = RiskSessionHolder.getSession().getUser().getName();
      paramList.add(username);
      paramList.addAll(ids);

      int[] paramTypes = new int[paramList.size()];
      // Type array is aligned with paramList: index 0 is the VARCHAR username, the rest are
      // INTEGER ids. For ids [4, 9]: {VARCHAR, INTEGER, INTEGER}.
      paramTypes[0] = Types.VARCHAR;
      for (int i = 1; i < paramTypes.length; i++)
      {
        paramTypes[i] = Types.INTEGER;
      }

      // keyColumn and tableName are concatenated into the SQL text, not bound, so they must be
      // column and table identifiers. Rows with a null created_user_id fail the <> test and are
      // not returned.
      String sql =
          "SELECT " + keyColumn + " FROM " + tableName + " WHERE created_user_id <> ?" + " AND "
              + keyColumn + " IN" + inPlaceholdersExpr;
      List<Integer> idsWithoutWritePermision =
          jdbcTemplate.queryForList(sql, paramList.toArray(new Object[0]), paramTypes,
              Integer.class);
      return idsWithoutWritePermision;
    }

  }


}
