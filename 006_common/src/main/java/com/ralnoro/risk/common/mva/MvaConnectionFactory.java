package com.ralnoro.risk.common.mva;

import com.ralnoro.risk.common.RiskSession;

/**
 * Creates a connection for an explicit MVA user within the session.
 */
public interface MvaConnectionFactory<T> {
    
    /**
     * Try and connect.
     * @param session       risk session
     * @param mvaUserId     mva user id
     * @return              connection
     */
    T connect(RiskSession session, String mvaUserId) throws Exception;

}
