package com.ralnoro.risk.workgroups.core.obj;

/**
 * A work group of a solution's details, as the core fills it: its users come from the identity
 * group through the core's user container.
 */
public class SolutionDetailsGroup extends com.ralnoro.risk.workgroups.api.SolutionDetailsGroup implements UserContainer {
}
