package com.ralnoro.commons.html.rest.wip.util;

/**
 * A service's contribution to the entry points of its REST root, under the package name the
 * scenario repository, work groups, stress and model implementation code import.
 */
public interface RestEntryPointsProvider extends com.ralnoro.commons.html.rest.util.RestEntryPointsProvider {
}
