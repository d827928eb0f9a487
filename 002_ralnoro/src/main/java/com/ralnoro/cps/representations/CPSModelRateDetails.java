/*
 * Mutable bean pairing an analysis member id with a rate group id, used as the element type of a
 * scope's exchange rate list; null fields are omitted from JSON.
 */
package com.ralnoro.cps.representations;

import com.ralnoro.solutions.representations.CPSBaseRepresentation;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class CPSModelRateDetails extends CPSBaseRepresentation 
{
	/**
	 * Current media type version.
	 */
	public final static int MEDIA_TYPE_VERSION = 1;

	private String analysisMemberId;
	private String rateGroupId;
	
	/**
	 * Stamps the current media type version on each instance built this way.
	 */
	public CPSModelRateDetails()
	{
		setVersion(MEDIA_TYPE_VERSION);
	}

	public String getAnalysisMemberId() {
		return analysisMemberId;
	}

	public void setAnalysisMemberId(String analysisMemberId) {
		this.analysisMemberId = analysisMemberId;
	}

	public String getRateGroupId() {
		return rateGroupId;
	}

	public void setRateGroupId(String rateGroupId) {
		this.rateGroupId = rateGroupId;
	}
}
