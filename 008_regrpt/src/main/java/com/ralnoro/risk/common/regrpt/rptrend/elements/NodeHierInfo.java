/*
 * Records a report id, axis, code and list of hierarchy strings, and builds a lookup key from the
 * first three. The code defaults to "999", and setCode ignores null so the default or the last
 * code set is kept.
 */
package com.ralnoro.risk.common.regrpt.rptrend.elements;

import java.util.ArrayList;
import java.util.List;

public class NodeHierInfo {

	private String reportId;
	private String code = "999"; //"tableCode_"axis"_"code"
	private String axis;
	/**
	 * Stays null until the first addHier call, so getHierList returns null when no hierarchy was
	 * added.
	 */
	private List<String> hierList;

	public void addHier(String passedHier){
		if(hierList==null){hierList = new ArrayList<String>();}
				
		hierList.add(passedHier);
	}

	public String getReportId() {
		return reportId;
	}

	/**
	 * Dots in the report id become underscores, then the axis and code are appended. For example,
	 * id "C.01.00", axis "x" and code "010" give "C_01_00_x_010". A null report id throws
	 * NullPointerException.
	 */
	public String getKey() {
		String key = reportId.replaceAll("\\.","_");
		key = key+"_"+axis+"_"+code;
		return key;
	}

	public void setReportId(String reportId) {
		this.reportId = reportId;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		if(code!=null)
			this.code = code;
	}

	public String getAxis() {
		return axis;
	}

	public void setAxis(String axis) {
		this.axis = axis;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("NodeHierInfo [reportId=");
		builder.append(reportId);
		builder.append(", code=");
		builder.append(code);
		builder.append(", axis=");
		builder.append(axis);
		builder.append(", hierList=");
		builder.append(hierList);
		builder.append("]");
		return builder.toString();
	}

	public List<String> getHierList() {
		return this.hierList;
	}


}
