/*
 * Carries an optional RiskWorkGroupTags tag and the name of the element that was looked up,
 * alongside the message and cause passed to RiskWorkGroupException; both fields start null and can
 * be set by a constructor or a setter afterwards.
 */
package com.ralnoro.risk.workgroups.rest.exceptions;

import com.ralnoro.risk.workgroups.core.exceptions.RiskWorkGroupException;
import com.ralnoro.risk.workgroups.rest.RiskWorkGroupTags;

/**
 * Thrown when a requested element cannot be found.
 */
public class ElementNotFoundException extends RiskWorkGroupException {

    /**
     * Package-private, so classes in this package can read or change it without the setter.
     */
    RiskWorkGroupTags tag = null;
    String elementName = null;
    
    public ElementNotFoundException() {
        super("", null);
    }

    public ElementNotFoundException(String txt, Exception e) {
        super(txt, e);
    }
    
    public ElementNotFoundException(String txt, RiskWorkGroupTags tag, String name, Exception e) {
        super(txt, e);
        this.tag = tag;
        this.elementName = name;
    }
    
    /**
     * The second argument becomes the element name, not the message; the message is empty and no
     * cause is attached.
     */
    public ElementNotFoundException(RiskWorkGroupTags tag, String txt) {
        super("", null);
        this.tag = tag;        
        this.elementName = txt;
    }
    
    public RiskWorkGroupTags getTag() {
        return tag;
    }

    public void setTag(RiskWorkGroupTags rwgt) {
        this.tag = rwgt;
    }
    
    public String getElementName() {
        return elementName;
    }
    
    public void setElementName(String name) {
        this.elementName = name;
    }
    
}
