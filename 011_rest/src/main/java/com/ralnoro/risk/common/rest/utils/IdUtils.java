package com.ralnoro.risk.common.rest.utils;

import com.ralnoro.risk.common.rest.error.IdFormatException;
import com.ralnoro.risk.common.rest.error.RiskBadRequestException;
import com.ralnoro.risk.common.rest.error.RiskErrorType;
import com.ralnoro.risk.common.rest.messages.Messages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Turns the string ids of the REST interface into the integer keys (surrogate keys) of the tables.
 */
public class IdUtils {

  /**
   * @throws IdFormatException when the id is not an integer
   */
  public static int idToSk(String id) {
    try {
      // Null, blank, spaced or out-of-int-range text also fails here and becomes
      // IdFormatException.
      return Integer.parseInt(id);
    } catch (NumberFormatException e) {
      throw new IdFormatException(id);
    }
  }

  /**
   * A null list gives null.
   */
  public static List<Integer> idsToSks(List<String> ids) {
    if (ids == null) {
      return null;
    }
    List<Integer> sks = new ArrayList<Integer>(ids.size());
    for (String id : ids) {
      // The first bad id throws, so no partial list is ever returned.
      sks.add(idToSk(id));
    }
    return sks;
  }

  /**
   * Rejects the whole collection as a bad request on the first null; an empty collection passes.
   */
  public static void assertNoNullIds(Collection<?> ids) {
    // A null collection itself throws NullPointerException here.
    for (Object id : ids) {
      if (id == null) {
        throw new RiskBadRequestException(RiskErrorType.INVALID_ID, Messages.getString("Common.Error.InvalidId.txt"));
      }
    }
  }
}
