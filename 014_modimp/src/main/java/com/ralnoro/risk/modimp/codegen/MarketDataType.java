package com.ralnoro.risk.modimp.codegen;

/**
 * The kinds of market data a risk data object is read as.
 */
public enum MarketDataType {
    scenario_cf, parameter, valuedata;
}
