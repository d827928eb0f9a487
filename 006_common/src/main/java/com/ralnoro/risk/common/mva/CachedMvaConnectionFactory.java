/*
 * Extends the session-based connection factory with a call that destroys the connection tied to a
 * session.
 */
package com.ralnoro.risk.common.mva;

import com.ralnoro.risk.common.RiskSession;

public interface CachedMvaConnectionFactory<T> extends ConfiguredMvaConnectionFactory<T> {
    public void destroyConnection(RiskSession session);
}
