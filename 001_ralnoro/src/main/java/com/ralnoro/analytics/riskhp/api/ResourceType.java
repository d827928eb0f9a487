/*
 * Lists resource kinds and maps them from integer codes and from text. Each constant has a
 * matching _NAME int code that fromInt switches on. Lookups that find no match fall back to PRICE
 * and do not fail.
 */
package com.ralnoro.analytics.riskhp.api;

public enum ResourceType
{
    PRICE, STRESS, SCENARIO, FILTER, PORTFOLIO, SCENARIO_DIR,
    PERTURBATIONS_DIR, ENVOVERRIDE_DIR, PORTED_SCENARIOS_DIR,
    /**
     * DIR is declared before CUBE, but their codes are 12 and 11, so ordinal() differs from the
     * int code for these two. Convert with fromInt, not values()[n].
     */
    RF_HISTORY_DIR, PRICE_JOIN,DIR, CUBE;

    public static final int _PRICE = 0;
    public static final int _STRESS = 1;
    public static final int _SCENARIO = 2;
    public static final int _FILTER = 3;
    public static final int _PORTFOLIO = 4;
    public static final int _SCENARIO_DIR = 5;
    public static final int _PERTURBATIONS_DIR = 6;
    public static final int _ENVOVERRIDE_DIR = 7;
    public static final int _PORTED_SCENARIOS_DIR = 8;
    public static final int _RF_HISTORY_DIR = 9;
    public static final int _PRICE_JOIN = 10;
    public static final int _CUBE = 11;
    public static final int _DIR = 12;

    public static ResourceType fromInt(int num)
    {
        switch( num )
        {
        case _PRICE:
            return PRICE;
        case _STRESS:
            return STRESS;
        case _SCENARIO:
            return SCENARIO;
        case _FILTER:
            return FILTER;
        case _PORTFOLIO:
            return PORTFOLIO;
        case _SCENARIO_DIR:
            return SCENARIO_DIR;
        case _PERTURBATIONS_DIR:
            return PERTURBATIONS_DIR;
        case _ENVOVERRIDE_DIR:
            return ENVOVERRIDE_DIR;
        case _PORTED_SCENARIOS_DIR:
            return PORTED_SCENARIOS_DIR;
        case _RF_HISTORY_DIR:
            return RF_HISTORY_DIR;
        case _PRICE_JOIN:
            return PRICE_JOIN;
        case _CUBE:
        	return CUBE;
        case _DIR:
        	return DIR;
        // Any unlisted code, such as -1 or 13, maps to PRICE.
        default:
            return PRICE;
        }
    }

    /**
     * Matches only PRICE, STRESS and PORTFOLIO, ignoring case, so "stress" gives STRESS and "cube"
     * gives PRICE. A null argument throws NullPointerException from toUpperCase.
     */
    public static ResourceType fromString(String str)
    {
        if ( str.toUpperCase().equals(ResourceType.PRICE.name()) )
            return PRICE;
        if ( str.toUpperCase().equals(ResourceType.STRESS.name()) )
            return STRESS;
        if ( str.toUpperCase().equals(ResourceType.PORTFOLIO.name()) )
        	return PORTFOLIO;
        return PRICE;
    }
}
