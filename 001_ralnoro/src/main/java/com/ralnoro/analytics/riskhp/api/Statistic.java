/*
 * A Variable whose item type is always statistic and which adds a category (row, value, system or
 * user), a display flag, a Format and a list of restrictions. The full constructor derives the
 * category from the item subtype; the two shorter constructors delegate to it with an empty label
 * or with display set to true. Public constants give ids for named statistics, each computed once
 * at class load from the statistic item type and a name. Output goes through StatisticWriter.
 */
package com.ralnoro.analytics.riskhp.api;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Only writing is customised here; no deserializer is declared on this class.
 */
@JsonSerialize(using=StatisticWriter.class)
public class Statistic extends Variable {

    private static final long serialVersionUID = -6155444176306922036L;
    
    /**
     * These three names are exposed on their own and also feed the matching id constants below.
     */
    public static final String ALERTDATETIME = "ALERTDATETIME";
    public static final String EXPIREDATETIME = "EXPIREDATETIME";
    public static final String STALENESS = "STALENESS";

    /**
     * Each id is fixed at class initialisation; its exact text comes from computeId applied to the
     * statistic item type and the given name.
     */
    public static final String VALUE_ID = computeId(ItemType.statistic, "VALUE");
    public static final String ALERTDATETIME_ID = computeId(ItemType.statistic, ALERTDATETIME);
    public static final String EXPIREDATETIME_ID = computeId(ItemType.statistic, EXPIREDATETIME);
    public static final String STALENESS_ID = computeId(ItemType.statistic, STALENESS);    
    public static final String VAR_ID = computeId(ItemType.statistic, "VAR");
    public static final String MIN_ID = computeId(ItemType.statistic, "MIN");
    public static final String Q1_ID = computeId(ItemType.statistic, "Q1");
    public static final String Q3_ID = computeId(ItemType.statistic, "Q3");
    public static final String MAX_ID = computeId(ItemType.statistic, "MAX");
    public static final String MEDIAN_ID = computeId(ItemType.statistic, "MEDIAN");
    public static final String MEAN_ID = computeId(ItemType.statistic, "MEAN");
    public static final String STD_ID = computeId(ItemType.statistic, "STD");
    public static final String NUMPRICE_ID = computeId(ItemType.statistic, "NUMPRICE");
    public static final String CE_ID = computeId(ItemType.statistic, "CE");
    public static final String EE_ID = computeId(ItemType.statistic, "EE");
    public static final String EEE_ID = computeId(ItemType.statistic, "EEE");
    public static final String EPE_ID = computeId(ItemType.statistic, "EPE");
    public static final String EEPE_ID = computeId(ItemType.statistic, "EEPE");
    public static final String PFE_ID = computeId(ItemType.statistic, "PFE");

    /**
     * Numeric staleness levels kept as doubles: the current level is 0.0 and the two indicator
     * levels are 1.0 and 2.0.
     */
    public static final double STALENESS_CURRENT     = 0.0d;
    public static final double STALENESS_1_INDICATOR = 1.0d;
    public static final double STALENESS_2_INDICATOR = 2.0d;

    /**
     * The four values correspond one to one with the row, value, system and user subtypes in the
     * constructor switch.
     */
    public enum StatisticType {
        ROW, VALUE, SYSTEM, USER
    }

    private StatisticType type;
    private boolean display;
    
    private Format format;

    private List<Restriction> restrictions;
    
    /**
     * Leaves type null, display false and format null. StatisticWriter calls toString on the type,
     * so setType must be called before an instance built this way is written.
     */
    public Statistic() {
        restrictions = new ArrayList<Restriction>(0);
    }
    
    public Statistic(String name, ItemSubType subType, int index, boolean display, Format format) {
        // The label defaults to the empty string, which StatisticWriter then leaves out of the
        // output.
        this(name, "", subType, index, display, format);
    }
    
    public Statistic(String name, String label, ItemSubType subType, int index, Format format) {
        // A statistic built through this constructor is always displayed.
        this(name, label, subType, index, true, format);
    }
    
    public Statistic(String name, String label, ItemSubType subType, int index, boolean display, Format format) {
        super(ItemType.statistic, subType, name, label, index);
        
        // Any subtype other than these four, such as none, leaves type null. A null subType makes
        // the enum switch throw NullPointerException.
        switch(subType) {
            case row:
                this.type = StatisticType.ROW;
                break;
            case value:
                this.type = StatisticType.VALUE;
                break;
            case system:
                this.type = StatisticType.SYSTEM;
                break;   
            case user:
                this.type = StatisticType.USER;
                break;   
        }

        this.display = display;
        this.format = format;
        
        // Each instance gets its own empty, growable list so addRestriction works right away.
        restrictions = new ArrayList<Restriction>(0);
    }
    
    public StatisticType getType() {
        return this.type;
    }
    public void setType(StatisticType type) {
        this.type = type;
    }

    public boolean getDisplay() {
        return this.display;
    }
    public void setDisplay(boolean display) {
        this.display = display;
    }

    public Format getFormat() {
        return this.format;
    }
    public void setFormat(Format format) {
        this.format = format;
    }

    public List<Restriction> getRestrictions() {
        // Returns the live list, so changes made by the caller show up in this statistic.
        return this.restrictions;
    }
    public void setRestrictions(List<Restriction> restrictions) {
        // The list is stored as given. After a null or unmodifiable list is passed, addRestriction
        // will throw.
        this.restrictions = restrictions;
    }
    public void addRestriction(Restriction restriction) {
        this.restrictions.add(restriction);
    }

    @Override
    public String toString() {
        // Only the display flag and the format are added to the parent's text; type and
        // restrictions are not shown. A null format prints as "null".
        StringBuffer sb = new StringBuffer();
        
        sb.append(super.toString());

        sb.append(" display=");
        if (display) {
            sb.append("true");
        }
        else {
            sb.append("false");
        }

        sb.append(" format [" + format + "]");

        return sb.toString();
    }
}
