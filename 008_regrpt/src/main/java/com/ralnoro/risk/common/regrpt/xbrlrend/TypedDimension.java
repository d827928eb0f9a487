package com.ralnoro.risk.common.regrpt.xbrlrend;

/**
 * A typed dimension of the dictionary, its domain (id "eba_CU", element name "CU") and the value
 * a context gives it.
 */
public class TypedDimension {

	private String domainId;
	private String domainName;
	/**
	 * The value starts null and only setValue changes it; the domain id and name stay as
	 * constructed.
	 */
	private String value;

	public TypedDimension(String domainId, String domainName) {
		this.domainId = domainId;
		this.domainName = domainName;
	}

	public String getDomainId() {
		return domainId;
	}

	public String getDomainName() {
		return domainName;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
