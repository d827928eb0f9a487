package com.ralnoro.risk.scenariorepo.services;

import com.ralnoro.commons.expr.Expression;
import com.ralnoro.commons.expr.SimpleName;
import com.ralnoro.commons.expr.StringExpression;
import com.ralnoro.risk.scenariorepo.api.ScenarioErrorCode;
import com.ralnoro.risk.scenariorepo.nls.LocalizedException;
import com.ralnoro.risk.scenariorepo.util.WhereBuilder;

import org.apache.commons.lang.StringUtils;

class VariableWhereBuilder extends WhereBuilder
{
	//////////////////////////////////////////////////////////////////////////
	// Constructors
	//////////////////////////////////////////////////////////////////////////
	
	/**
	 * Create a VariableWhereBuilder
	 * @param tableName Name of base table used for where clause (for column prefix)
	 */
	public VariableWhereBuilder( String tableName ) {
		// A non-empty table name becomes a column prefix, for example "v" gives "v.variable_name".
		this.tableName = StringUtils.isNotEmpty(tableName) ? tableName + "." : "";
	}
	
	//////////////////////////////////////////////////////////////////////////
	// Overriden methods
	//////////////////////////////////////////////////////////////////////////
	
	/** {@inheritDoc} */
	@Override
	public Expression visitSimpleName(SimpleName name)
	{
		// The equality keyword is emitted as a plain "=".
		if( name.equals(EQ) ) {
			whereClause.append("=");
		}
		else if( name.equals(VARIABLE_ID) || name.equals(VARIABLE_NAME) ) {
			// ID is variable name.  Handle it separately with upper()
			whereClause.append("upper(").append(tableName).append("variable_name").append(")");
		}
		else if( name.equals(VARIABLE_LABEL) ) {
			// Label filters use sort_label, with no table prefix and no upper(): each query selects
			// from a subquery or CTE that has it as a column, since a select-list alias is no column.
			whereClause.append("sort_label");
		}
		else {
			// Any other name is handled by the base class
			super.visitSimpleName(name);
		}
		
		return name;
	}
	
	/** {@inheritDoc} */
	@Override
	public Expression visitString(StringExpression string)
	{
		// The field on top of the stack decides how this literal is converted.
		Expression fieldName = fieldStack.peek();
		
		if( fieldName.equals(VARIABLE_ID) ) {
			// ID is variable name
			String id = string.getText();
			// An id that does not decode to a non-blank name is reported as an unknown variable.
			String decoded = VariableService.decodeId( id );
			
			if (StringUtils.isBlank(decoded)) {
				throw new LocalizedException(ScenarioErrorCode.INVALID_INPUT, "variable.not.found.fmt",
						new Object[] {id});
			}
			
			parms.add(decoded);
		}
		else {
			// All others use the text
			parms.add(string.getText()); 
		}
		
		// Values are always bound as parameters, never inlined into the SQL text.
		appendString("?");
		
		return string;
	}
	
	//////////////////////////////////////////////////////////////////////////
	// Private fields
	//////////////////////////////////////////////////////////////////////////
	
	// Reserved keywords for filter field names
	private static SimpleName VARIABLE_ID = new SimpleName("id");
	private static SimpleName VARIABLE_NAME = new SimpleName("name");
	private static SimpleName VARIABLE_LABEL = new SimpleName("label");
	
	private String tableName;           // Table/view name for where clause, such as "v."
}
