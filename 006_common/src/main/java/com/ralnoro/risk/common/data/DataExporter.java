package com.ralnoro.risk.common.data;

import com.ralnoro.risk.common.RiskSession;

/**
 * T is the destination type. CsvDataExporter flushes a PrintWriter but leaves closing it to the
 * caller.
 */
public interface DataExporter<T>{

	/**
	 * Perform export of data from {@code connection} to
	 * the {@code out} destination.
	 * @param session Current authenticated {@code RiskSession}; never {@code null}.
	 * @param connection Current data connection; never {@code null}
	 * @param out Destination for data export; never {@code null}
	 */
	void export( RiskSession session, DataConnection connection, T out ) throws Exception;
	
}
