/*
 * Turns a resource selection into integer ids, and ids back into a response map. getIds first
 * checks the selection type, then parses each resource string. A type other than id, or any
 * non-numeric entry, becomes a bad-request error with a localized message.
 */
package com.ralnoro.risk.common.rest.selection;

import com.ralnoro.risk.common.rest.error.RiskBadRequestException;
import com.ralnoro.risk.common.rest.error.RiskErrorType;
import com.ralnoro.risk.common.rest.messages.Messages;

import java.util.ArrayList;
import java.util.List;

public class ResourceSelectionHelper {

  public static void validateResourceSelection (ResourceSelection resourceSelection) {
    if (resourceSelection.getType() != ResourceSelection.SelectionType.id) {
      throw new RiskBadRequestException(RiskErrorType.INVALID_SELECTION,
                                        Messages.getString("ResourceSelectionHelper.Error.OnlyIdTypeSupported.txt"));
    }
  }

  public static List<Integer> getIds (ResourceSelection resourceSelection) {
    validateResourceSelection(resourceSelection);
    // A null resource list yields an empty list rather than an error.
    if (resourceSelection.getResources () == null)
      return new ArrayList<Integer>();
    try {
      ArrayList<Integer> ids = new ArrayList<Integer>(resourceSelection.getResources().size());
      for (String strId : resourceSelection.getResources()) {
        ids.add(Integer.parseInt(strId));
      }
      return ids;
    } catch (NumberFormatException e) {
      throw new RiskBadRequestException(RiskErrorType.INVALID_ID,
                                        Messages.getString("ResourceSelectionHelper.Error.IdHasToBeNumeric.txt"));
    }
  }

  /**
   * Duplicate ids collapse into a single key.
   */
  public static ResourceSelectionResponse buildResponseSelection (List<Integer> ids) {
    ResourceSelectionResponse resourceSelectionResponse = new ResourceSelectionResponse();
    for (Integer id : ids) {
      resourceSelectionResponse.add(id);
    }
    return resourceSelectionResponse;
  }
}
