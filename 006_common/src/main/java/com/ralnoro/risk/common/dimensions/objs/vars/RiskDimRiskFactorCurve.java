/*
 * Declares a risk factor curve. On top of the currency, category and mapping fields it shares with
 * risk factor variables, it holds its component names as a String list, an interpolation type,
 * per-end interpolation settings and an extrapolation type.
 */
package com.ralnoro.risk.common.dimensions.objs.vars;

import com.ralnoro.risk.common.dimensions.types.RiskDimVarExtrapolateType;
import com.ralnoro.risk.common.dimensions.types.RiskDimVarInterpEndPtType;
import com.ralnoro.risk.common.dimensions.types.RiskDimVarInterpolateType;

import java.util.List;

/**
 * This interface defines a RiskDimRiskFactorCurve definition object.
 * 
 */
public interface RiskDimRiskFactorCurve extends RiskDimRiskFactorVarBase {

	public List<String> getCurveComponents();

	public void setCurveComponents(List<String> list);

	public RiskDimVarInterpolateType getInterpolationType();

	public void setInterpolationType(RiskDimVarInterpolateType type);

	/**
	 * Each end of the interpolation has its own type and int value, set separately. The lower and
	 * upper ends are two independent type/value pairs.
	 */
	public RiskDimVarInterpEndPtType getInterpLowerEndPtType();

	public void setInterpLowerEndPtType(RiskDimVarInterpEndPtType type);

	public int getInterpLowerEndPtValue();

	public void setInterpLowerEndPtValue(int iValue);

	public RiskDimVarInterpEndPtType getInterpUpperEndPtType();

	public void setInterpUpperEndPtType(RiskDimVarInterpEndPtType type);

	public int getInterpUpperEndPtValue();

	public void setInterpUpperEndPtValue(int iValue);

	public RiskDimVarExtrapolateType getExtrapolateType();

	public void setExtrapolateType(RiskDimVarExtrapolateType type);
}
