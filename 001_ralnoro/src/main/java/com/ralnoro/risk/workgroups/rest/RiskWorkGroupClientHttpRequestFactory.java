/*
 * Subclass of Spring's HttpComponents request factory that adds no behavior of its own.
 */
package com.ralnoro.risk.workgroups.rest;

import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;

public class RiskWorkGroupClientHttpRequestFactory extends HttpComponentsClientHttpRequestFactory
{
}
