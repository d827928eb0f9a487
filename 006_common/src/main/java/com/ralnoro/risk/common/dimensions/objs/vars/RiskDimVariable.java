/*
 * Declares the base contract that every variable interface in this package extends, directly or
 * indirectly, except RiskDimVarDimension. It has a read-only system flag, object type and kind,
 * plus settable data type, role, group, format, length, output omission and an untyped array of
 * values.
 */
package com.ralnoro.risk.common.dimensions.objs.vars;

import com.ralnoro.risk.common.dimensions.objs.RiskDimObject;
import com.ralnoro.risk.common.dimensions.types.RiskDimVarDataType;
import com.ralnoro.risk.common.dimensions.types.RiskDimVarKindType;
import com.ralnoro.risk.common.dimensions.types.RiskDimVarObjectType;
import com.ralnoro.risk.common.dimensions.types.RiskDimVarRoleType;

/**
 * This interface defines a RiskDimVariable definition object.
 * 
 */
public interface RiskDimVariable extends RiskDimObject {

	public boolean isSystemVariable();
	
	/**
	 * The method name is spelled getVaribleType, and implementations and callers must use that
	 * exact spelling.
	 */
	public RiskDimVarObjectType getVaribleType();
	
	public RiskDimVarKindType   getVariableKind();
	
	public RiskDimVarDataType   getVariableDataType();
	
	public void   setVariableDataType( RiskDimVarDataType type );
	
	public RiskDimVarRoleType   getVariableRoleType();
	
	public void   setVariableRoleType( RiskDimVarRoleType type );
	
	public String getGroup();
	
	public void setGroup( String szValue );

	public String getFormat();
	
	public void setFormat( String szValue );
	
	public int getLength();
	
	public void setLength( int value );
	
	public boolean isOmittedFromOutput();
	
	public void setOmittedFromOutput( boolean bValue );
	
	/**
	 * Values are held as an Object array, so the compiler does not check the element types.
	 */
	public Object[] getValues();
	
	public void setValues( Object[] oValues );

}
