/*
 * Adds an optional RiskWorkGroupTags tag to RiskWorkGroupException; the tag is set through a
 * constructor or setTag, and stays null when a constructor without a tag is used.
 */
package com.ralnoro.risk.workgroups.rest.exceptions;

import com.ralnoro.risk.workgroups.core.exceptions.RiskWorkGroupException;
import com.ralnoro.risk.workgroups.rest.RiskWorkGroupTags;

/**
 * Thrown when a required name was not provided.
 */
public class NoNameProvidedException extends RiskWorkGroupException {

    /**
     * Package-private, so classes in this package can also read or write it directly.
     */
    RiskWorkGroupTags tag = null;
    
    public NoNameProvidedException() {
        super("", null);
    }

    public NoNameProvidedException(String txt, Exception e) {
        super(txt, e);
    }
    
    public NoNameProvidedException(String txt, RiskWorkGroupTags tag, Exception e) {
        super(txt, e);
        this.tag = tag;        
    }
    
    /**
     * Tag-only form: the message passed up is empty and no cause is attached.
     */
    public NoNameProvidedException(RiskWorkGroupTags tag) {
        super("", null);
        this.tag = tag;        
    }
    
    public RiskWorkGroupTags getTag() {
        return tag;
    }

    public void setTag(RiskWorkGroupTags rwgt) {
        this.tag = rwgt;
    }
    
}
