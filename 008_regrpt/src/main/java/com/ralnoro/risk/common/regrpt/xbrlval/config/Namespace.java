package com.ralnoro.risk.common.regrpt.xbrlval.config;

/**
 * A namespace prefix and the uri it stands for.
 */
public class Namespace {

	private final String prefix;
	private final String uri;

	public Namespace(String prefix, String uri) {
		this.prefix = prefix;
		this.uri = uri;
	}

	public String getPrefix() {
		return prefix;
	}

	public String getUri() {
		return uri;
	}

	@Override
	public String toString() {
		// Prints as prefix=uri; a null part prints as "null".
		return prefix + "=" + uri;
	}
}
