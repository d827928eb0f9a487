/*
 * Supplies named SQL parameters from a bean's properties plus one extra timestamp named lockDate.
 * Each method checks case-insensitively whether the name is lockDate and answers for it, otherwise
 * asking the wrapped BeanPropertySqlParameterSource.
 */
package com.ralnoro.risk.scenariorepo.services;

import java.sql.Timestamp;

import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;

class LockedBeanParmSource implements SqlParameterSource {
	
	private BeanPropertySqlParameterSource delegate;
	private Timestamp lockDate;
	public final String LOCK_PARM = "lockDate";
	
	/**
	 * Wraps a BeanPropertySqlParameterSource and adds the lockDate parameter.
	 * @param bean
	 * @param lockDate
	 */
	public LockedBeanParmSource( Object bean, Timestamp lockDate ) {
		delegate = new BeanPropertySqlParameterSource(bean);
		this.lockDate = lockDate;
	}

	@Override
	public int getSqlType(String parm) {
		return LOCK_PARM.equalsIgnoreCase(parm) ? java.sql.Types.TIMESTAMP : delegate.getSqlType(parm);
	}

	@Override
	public String getTypeName(String parm) {
		return LOCK_PARM.equalsIgnoreCase(parm) ? "Timestamp" : delegate.getTypeName(parm);
	}

	@Override
	public Object getValue(String parm) throws IllegalArgumentException {
		return LOCK_PARM.equalsIgnoreCase(parm) ? lockDate : delegate.getValue(parm);
	}

	@Override
	public boolean hasValue(String parm) {
		// A null lockDate counts as having no value, so callers can tell it is unset.
		return LOCK_PARM.equalsIgnoreCase(parm) ? (lockDate != null) : delegate.hasValue(parm);
	}

}
