package com.ralnoro.risk.modimp.services.model;

import com.ralnoro.risk.modimp.services.mapper.RepMapperBase;
import com.ralnoro.risk.modimp.services.model.reps.CashFlowLegRep;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Maps one cash flow leg per row from the column named by NAME_FIELD, read under the configured
 * column prefix.
 */
public class CashFlowLegRepMapper extends RepMapperBase<CashFlowLegRep>{

	/**
	 * The {@link #TABLE_NAME} is the table backing instances of {@link CashFlowLegRep}.
	 */
	public static final String TABLE_NAME = "cash_flow_leg";
	
	/**
	 * The {@link NAME_FIELD} is the field that is the id of the cash flow leg table
	 * object.
	 */
	public static final String NAME_FIELD = TABLE_NAME + "_nm";

	/**
	 * Constructs an instance of {@link CashFlowLegRepMapper} using an empty column 
	 * prefix.
	 */
	public CashFlowLegRepMapper() {
		super("");
	}

	/**
	 * Constructs an instance of {@link CashFlowLegRepMapper} using the specified table 
	 * prefix.
	 */
	public CashFlowLegRepMapper(String columnPrefix) {
		super(columnPrefix);
	}

	
	
	@Override
	public CashFlowLegRep mapRow(ResultSet rs, int rowNum) throws SQLException {
		CashFlowLegRep pm = new CashFlowLegRep();
		// Only the name is read, so a leg's identity and equality rest on this one column.
		pm.setName(rs.getString(getFieldName(NAME_FIELD)));
		return pm;
	}



	/**
	 * A null name means the row carries no leg, as happens when an outer join finds no match, so
	 * the caller skips the row.
	 */
	public boolean hasData(ResultSet rs) throws SQLException {
		return rs.getString(getFieldName(NAME_FIELD)) != null;
	}

}
