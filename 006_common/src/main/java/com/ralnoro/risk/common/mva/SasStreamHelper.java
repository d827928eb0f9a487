package com.ralnoro.risk.common.mva;

import com.ralnoro.risk.common.RiskSession;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies files to and from SAS.
 */
public interface SasStreamHelper<T> {

	/**
	 * Copy from SAS to {@code outFile}.
	 * 
	 * @param sess SAS service session
	 * @param id SAS connection id
	 * @param remoteFile full path of SAS file name
	 * @param outFile stream to copy the SAS file to
	 * @param bufferSize requested bytes per read
	 */
	public boolean streamFromSas(RiskSession sess, T id, String remoteFile, OutputStream outFile, int bufferSize) throws Exception;
	
	/**
	 * Copy from {@code inFile} to SAS.
	 * 
	 * @param sess SAS service session
	 * @param id SAS connection id
	 * @param remoteFile full path of SAS file name
	 * @param inFile stream to copy to the SAS file
	 * @return total number of bytes copied to the remote file
	 */
	public int streamToSas(RiskSession sess, T id, String remoteFile, InputStream inFile) throws Exception;
}
