package com.ralnoro.risk.modimp.codegen;

/**
 * Which model groups a selection takes: all, only the hidden ones or only the others.
 */
public enum ModelGroupSelection {
    all, hiddenOnly, unhiddenOnly;
}
