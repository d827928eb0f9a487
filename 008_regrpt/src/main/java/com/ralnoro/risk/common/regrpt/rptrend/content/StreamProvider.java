/*
 * Declares a source of output streams, one requested per name.
 */
package com.ralnoro.risk.common.regrpt.rptrend.content;

import java.io.OutputStream;

public interface StreamProvider {
	public OutputStream getStream(String name);
}
