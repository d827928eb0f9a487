/*
 * Declares the cash-flow analysis contract on top of the common analysis interface. It defines
 * string codes for the analysis kind, the bucket type and the duration method, plus setters and
 * getters that take those codes and an analysis name.
 */
package com.ralnoro.risk.common.dimensions.objs.analysis;

import java.util.Date;

public interface RiskDimCashFlowAnalysis extends RiskDimAnalysis {
	public static final String EXISTING_ANALYSIS = "existingAnalysis";

	public static final String PARTIAL_DURATION = "partialdur";

	public static final String TRADITIONAL = "traditional";

	/**
	 * Groups the three analysis kind codes in one array, in the order traditional, partial
	 * duration, existing analysis.
	 */
	public static final String TYPES[] = { TRADITIONAL, PARTIAL_DURATION, EXISTING_ANALYSIS };

	public static final String BUCKETT_SIMPLE = "simple";

	public static final String BUCKETT_CUMULATIVE = "cumulative";

	public static final String BUCKETT_ALL = "all";
	
	public static final String BUCKETT_NONE = "none";

	/**
	 * Both this array and DURATION_TYPES hold the string "none", so a bare "none" does not show by
	 * itself which setting it belongs to.
	 */
	public static final String BUCKET_TYPES[] = { BUCKETT_SIMPLE, BUCKETT_CUMULATIVE, BUCKETT_ALL, BUCKETT_NONE };

	public static final String DURATION_MACAULAY = "macaulay";

	public static final String DURATION_MODIFIED = "modified";
	
	public static final String DURATION_NONE = "none";

	public static final String DURATION_TYPES[] = { DURATION_MACAULAY, DURATION_MODIFIED, DURATION_NONE };
	
	void setCFAnalysisType(String cfAnalysisType);

	String getCFAnalysisType();

	void setAnalysisName(String analysisName);

	String getAnalysisName();
	
	void setDuration(String duration);
	
	String getDuration();
	
	String getBucketType();

	void setBucketType(String bucketType);
	
	/**
	 * These are redeclared from RiskDimAnalysis with the same signatures, so one implementation
	 * satisfies both interfaces.
	 */
	@Override
	Date getEvalDate();
	
	@Override
	void setEvalDate(Date evalDate);
	
	@Override
	void setEvalDate(double evalDate);
	
	@Override
	void setEvalDateOffset(int evalDateOffset);
	
	@Override
	int getEvalDateOffset();
}
