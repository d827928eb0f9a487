/*
 * Builds a DefaultRiskJobQueue for a user key, handing it the supplied ExecutorService to run its
 * jobs.
 */
package com.ralnoro.risk.common.exec;

import java.util.concurrent.ExecutorService;

public class DefaultRiskJobQueueFactory implements RiskJobQueueFactory {

	public RiskJobQueue newJobQueue(String userKey, ExecutorService executorService) {
		return new DefaultRiskJobQueue(userKey, executorService);
	}
}
