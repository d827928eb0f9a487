/*
 * Defines a named item of the sheet template category object type whose category key is kept in
 * the inherited id, so both names refer to one stored value.
 */
package com.ralnoro.stress.config.bean;

import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.NameItem;
import com.ralnoro.stress.rest.services.archive.ArchDep;
import com.ralnoro.stress.rest.services.archive.ArchDepResources;
import com.ralnoro.stress.rest.services.archive.Archivable;
import com.ralnoro.stress.util.Utils;

import java.io.Serializable;
import java.util.List;

public class SheetCategory extends NameItem implements Serializable, Archivable {
    
    private static final long serialVersionUID = 7225797121821393596L;
    
    public SheetCategory() { super(ObjectType.SheetTemplateCategory); }
    
    /**
     * Category key and inherited id share one field, so setting either changes what the other
     * returns.
     */
    public int getCategoryKey() { return getId(); }
    public void setCategoryKey(int categoryKey) { setId(categoryKey); }
    public String toString() { return Utils.toLogString(this); }
    
    // implementations for Archivable
    @Override
    public List<ArchDep> getDependencies(ArchDepResources resources) { return null; }
}
