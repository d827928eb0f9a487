/*
 * Static helpers for building SAS program text: macro quoting wrappers, single quoting, date
 * literals, clamping identifier lengths, and collecting the value data object names of a model
 * group map.
 */
package com.ralnoro.risk.modimp.codegen.util;

import com.ralnoro.risk.common.util.CaseInsensitiveList;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.RiskDataObjectRep;
import com.ralnoro.risk.modimp.services.model.reps.RiskDataObjectType;
import com.ralnoro.risk.modimp.services.modelgroupmap.reps.ModelGroupMapRep;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class CodeGenUtils {

  /**
   * These are the bounds applied by getValidIdLength.
   */
  private static int MIMIMUM_ID_LENGTH = 8;
  private static int MAXIMUM_ID_LENGTH = 256;
  
  public static String bquote(final String str){
    // A null argument yields "" rather than an empty %bquote() call.
    return str == null ? "" : "%bquote(" + str + ")";
  }

  public static String nrbquote(final String str){
    return str == null ? "" : "%nrbquote(" + str + ")";
  }
  
  public static String singleQuote(String s) {
    // Null or empty input produces '' (two quote characters).
    if (StringUtils.isEmpty(s)) {
      s = "";
    }
    // The capacity covers the two quotes plus a little slack.
    StringBuilder sb = new StringBuilder(s.length() + 5);
    sb.append('\'');
    sb.append(s);
    sb.append('\'');
    return sb.toString();
  }
  
  public static String sasDateString(Date date) {
    // A new formatter is created on each call, so no formatter state is shared between threads.
    // The English locale fixes the month abbreviation regardless of the default locale.
    SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMMyyyy", Locale.ENGLISH);
    String dateStr = date != null ? dateFormat.format(date) : "";
    // A formatted date becomes a SAS date literal such as '<ddMMMyyyy>'d, and a null date yields
    // "".
    dateStr = StringUtils.isEmpty(dateStr) ? "" : "'" + dateStr + "'d";
    return dateStr;
  }

  /**
   * Clamps into 8..256, so 4 gives 8, 300 gives 256 and 32 stays 32.
   */
  public static int getValidIdLength(int idLength) {
    if (idLength < MIMIMUM_ID_LENGTH) {
      return MIMIMUM_ID_LENGTH;
    }
    else if (idLength > MAXIMUM_ID_LENGTH) {
      return MAXIMUM_ID_LENGTH;
    }
    return idLength;
  }
  
  /**
   * A null map gives an empty list. Groups with no risk data objects are skipped, and only
   * valueData objects are collected.
   */
  public static List<String> getValueDataObjectNames(final ModelGroupMapRep modelGroupMap) {

	  List<String> valueDataObjectNames = new CaseInsensitiveList();	  
	  if (modelGroupMap == null) {
		  return valueDataObjectNames;
	  }
	  List<ModelGroupRep> modelGroups = modelGroupMap.getModelGroups();
	  for (ModelGroupRep modelGroup : modelGroups) {
		  List<RiskDataObjectRep> riskDataObjects = modelGroup.getRiskDataObjects();
		  if(CollectionUtils.isEmpty(riskDataObjects)) {
			  continue;
		  }
		  for (RiskDataObjectRep riskDataObject : riskDataObjects) {
			  // The list's own contains check skips repeated names, so each name is added once, in
			  // first-seen order.
			  if(RiskDataObjectType.valueData == riskDataObject.getType() && !valueDataObjectNames.contains(riskDataObject.getName())) {
				  valueDataObjectNames.add(riskDataObject.getName());
			  }
		  }
	  }	  
	  return valueDataObjectNames;
  }
}
