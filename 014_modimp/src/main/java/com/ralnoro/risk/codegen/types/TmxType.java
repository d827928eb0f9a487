package com.ralnoro.risk.codegen.types;

/**
 * The kinds of transition matrix model.
 */
public enum TmxType {
    model, probability, threshold, initial, generator;
}
