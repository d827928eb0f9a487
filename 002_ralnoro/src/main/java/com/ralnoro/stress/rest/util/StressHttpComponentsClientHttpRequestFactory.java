package com.ralnoro.stress.rest.util;

import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;

/**
 * The request factory of the stress testing service's own rest templates; a named subclass with
 * no added behaviour.
 */
public class StressHttpComponentsClientHttpRequestFactory extends HttpComponentsClientHttpRequestFactory {
}
