/*
 * Declares the base copula definition: its copula type and an int parent type, with three
 * constants from 0 to 2 naming the parent kinds a copula can belong to.
 */
package com.ralnoro.risk.common.dimensions.objs.copula;

import com.ralnoro.risk.common.dimensions.objs.RiskDimObject;
import com.ralnoro.risk.common.dimensions.types.RiskDimCopulaType;

/**
 * This interface defines a RiskDimCopula definition object.
 * 
 */
public interface RiskDimCopula extends RiskDimObject {
	
	public final static int STANDALONE = 0;
	public final static int PROJECT = 1;
	public final static int SIMULATION = 2;


	public RiskDimCopulaType getCopulaType();
	public void  setParentType( int enParentType );
	public int   getParentType();
}
