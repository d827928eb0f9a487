package com.ralnoro.risk.common.util;

/*
 * The purpose of this interface is to allow a given class to print a unique
 * "id" to put into debug log messages so that you can identify a given object
 * using methods like Objects.whoAreYou().
 */
public interface ObjectHasDebugID {
    
    /**
     * An empty or null id makes whoAreYou fall back to the identity hash code.
     */
    String      getDebugID();
}
