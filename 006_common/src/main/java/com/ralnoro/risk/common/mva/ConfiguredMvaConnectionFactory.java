/*
 * Opens a connection of type T from a RiskSession alone, with no separate user id.
 */
package com.ralnoro.risk.common.mva;

import com.ralnoro.risk.common.RiskSession;

public interface ConfiguredMvaConnectionFactory<T> {
    
    T connect(RiskSession session) throws Exception;

}
