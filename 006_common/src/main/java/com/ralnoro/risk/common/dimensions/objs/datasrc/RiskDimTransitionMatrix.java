/*
 * Declares a transition matrix as plain get/set pairs: row names, CDF and inverse-CDF names,
 * dynamic and generator flags, an interval, a time variable and an int type. It extends
 * RiskDimDataSource rather than the market source, so getInterval is declared here and not
 * inherited.
 */
package com.ralnoro.risk.common.dimensions.objs.datasrc;

/**
 * This interface defines a RiskDimTransitionMatrix definition object.
 * 
 */
public interface RiskDimTransitionMatrix extends RiskDimDataSource {
	
	public	String[]	getRowNames();
	public	void		setRowNames( String[] aRows );
	public	String		getCDFName();
	public	String		getINVCDFName();
	public	void		setCDFName( String szValue );
	public	void		setINVCDFName( String szValue );
	public	void		setDynamic( boolean  bValue );
	public  boolean		isDynamic();
	public	void		setGenerator( boolean  bValue );
	public  boolean		isGenerator();
	public	String		getInterval();
	public	void		setInterval( String szValue );
	public	String		getTimevar();
	public	void		setTimevar( String szValue );
	public  void		setType( int iValue );
	public  int			getType();

}
