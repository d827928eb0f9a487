/*
 * Builds a ServiceTicketingRestTemplate from a fixed list of external service names and a subset
 * of them marked optional. The caller's registry and URL generator are passed through unchanged.
 */
package com.ralnoro.risk.modimp.common;

import com.ralnoro.risk.common.rest.template.ServiceTicketingRestTemplate;
import com.ralnoro.svcs.config.client.UrlGeneratorInterface;
import com.ralnoro.svcs.registry.client.ServiceRegistryInterface;

import java.util.Arrays;
import java.util.List;

public class MipTicketingRestTemplate extends ServiceTicketingRestTemplate {

	private static final List<String> EXTERNAL_SERVICES = Arrays.asList("SASModelRiskManagement REST",
		"SASRiskGovernanceFramework REST", "RiskCommonScenarioRepository", "SASRiskWorkGroup");

	/**
	 * Both entries repeat the first two of EXTERNAL_SERVICES, so the optional list is always a
	 * subset of the full list.
	 */
	private static final List<String> OPTIONAL_EXTERNAL_SERVICES = Arrays.asList("SASModelRiskManagement REST",
		"SASRiskGovernanceFramework REST");

	public MipTicketingRestTemplate(ServiceRegistryInterface registry, UrlGeneratorInterface urlGenerator) {

		super(registry, urlGenerator, EXTERNAL_SERVICES, OPTIONAL_EXTERNAL_SERVICES);
	}
}
