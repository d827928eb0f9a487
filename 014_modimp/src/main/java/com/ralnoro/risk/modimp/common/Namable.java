/*
 * Lets CollectionUtils.findByName and getNames read a name from any implementing type.
 */
package com.ralnoro.risk.modimp.common;

public interface Namable {
    public String getName();
}
