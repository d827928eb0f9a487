/*
 * Holds a collection of exported items together with an ExportMarker and the runtime class name of
 * those items, and exposes all three through getters. toString leaves out the items themselves.
 */
package com.ralnoro.risk.modimp.services.exportimport.common;

import com.ralnoro.risk.modimp.services.exportimport.ExportMarker;

import java.util.Collection;

import org.apache.commons.collections.CollectionUtils;

public class ExportContainer<T> {

    protected ExportMarker exportMarker;
    protected String className;
    protected Collection<T> exports;

    public ExportContainer() {}

    public ExportContainer(Collection<T> exports, ExportMarker exportMarker) {
        super();
        this.exports = exports;
        this.exportMarker = exportMarker;
        if (CollectionUtils.isNotEmpty(exports)){
            // The class name comes from the first element only. For a null or empty collection it
            // stays null.
            this.className = exports.toArray()[0].getClass().getName();
        }
    }

    public Collection<T> getExports() {
        return exports;
    }

    public ExportMarker getExportMarker() {
        return exportMarker;
    }

    public String getClassName() {
        return className;
    }

    @Override
    public String toString() {
        return "ExportContainer [exportMarker=" + exportMarker + ", className=" + className + "]";
    }
}
