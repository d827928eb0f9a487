/*
 * Bundles a collection of exported objects with the ExportMarker describing the export, and
 * records the runtime class name of the collection's first element.
 */
package com.ralnoro.risk.modimp.services.exportimport;

import java.util.Collection;

import org.apache.commons.collections.CollectionUtils;

public class ExportContainer <T>
{
    protected ExportMarker exportMarker;
    protected String className;
    protected Collection<T> exports;
    
    public ExportContainer()
    {
        
    }
    
    public ExportContainer(Collection<T> exports, ExportMarker exportMarker)
    {
        this.exports = exports;
        this.exportMarker = exportMarker;
        
        // Null or empty collections leave className null; otherwise it comes from the first
        // element only, so a mixed-type collection reports just that element's class.
        if (CollectionUtils.isNotEmpty(exports))
            className = exports.toArray()[0].getClass().getName();
    }
    
    public Collection <T> getExports()
    {
        return exports;
    }
    
    public ExportMarker getExportMarker()
    {
        return exportMarker;
    }
    
    public String getClassName()
    {
        return className;
    }
    
    @Override
    public String toString() 
    {
        return "ExportContainer [exportMarker=" + exportMarker + ", className=" + className + "]";  //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
    }
}
