/*
 * Describes one product for a REST reply: whether it is installed, its product id, its software
 * component name and its root external URL. toString is handed to Utils.toLogString.
 */
package com.ralnoro.stress.rest.reps;

import com.ralnoro.stress.util.Utils;

public class ProductInfoRep {

	private boolean installed;
	private String productId;
	private String softwareComponentName;
	private String rootExternalUrl;

	/**
	 * Named get rather than is, which bean conventions also accept for a boolean, so the property
	 * still reads as installed.
	 */
	public boolean getInstalled() {
		return this.installed;
	}
	public void setInstalled(boolean installed) {
		this.installed = installed;
	}

	public String getProductId() {
		return this.productId;
	}
	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getSoftwareComponentName() {
		return this.softwareComponentName;
	}
	public void setSoftwareComponentName(String softwareComponentName) {
		this.softwareComponentName = softwareComponentName;
	}

	public String getRootExternalUrl() {
		return this.rootExternalUrl;
	}
	public void setRootExternalUrl(String rootExternalUrl) {
		this.rootExternalUrl = rootExternalUrl;
	}

	@Override
	public String toString() {
		return Utils.toLogString(this);
	}
}
