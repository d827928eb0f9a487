/*
 * Gathers everything known about one archive for a single response: brief metadata, manifest,
 * object list, export event, both logs, and flags for the kinds of data it holds.
 */
package com.ralnoro.stress.rest.reps;

import com.ralnoro.stress.rest.services.archive.ArchiveEvent;
import com.ralnoro.stress.rest.services.archive.ArchiveManifest;
import com.ralnoro.stress.util.Utils;

/**
 * Detailed information about an archive.
 */
public class ArchiveMetaDetailed {
    /**
     * Starts with an empty brief and an empty object list, so callers can fill them without null
     * checks. The manifest and export event start null.
     */
    public ArchiveMetaBrief metaBrief = new ArchiveMetaBrief();
    public ArchiveManifest manifest;
    public ArchiveObjects objs = new ArchiveObjects();
    public ArchiveEvent exportEvent;
    
    /**
     * Both logs start empty, and their setters turn null into the empty string.
     */
    public String exportLog = "";
    public String importLog = "";
    
    /**
     * These flags default to false until set.
     */
    public boolean hasGlobalData;
    public boolean hasProjectData;

    public ArchiveMetaBrief getMetaBrief() {
        return metaBrief;
    }

    public void setMetaBrief(ArchiveMetaBrief metaBrief) {
        this.metaBrief = metaBrief;
    }

    public ArchiveManifest getManifest() {
        return manifest;
    }

    public void setManifest(ArchiveManifest manifest) {
        this.manifest = manifest;
    }

    public ArchiveObjects getObjs() {
        return objs;
    }

    public void setObjs(ArchiveObjects objs) {
        this.objs = objs;
    }

    public ArchiveEvent getExportEvent() {
        return exportEvent;
    }

    public void setExportEvent(ArchiveEvent exportEvent) {
        this.exportEvent = exportEvent;
    }

    public String getExportLog() {
        return exportLog;
    }

    public void setExportLog(String exportLog) {
        // Stores null as the empty string.
        this.exportLog = (exportLog == null)? "" : exportLog;
    }

    public String getImportLog() {
        return importLog;
    }

    public void setImportLog(String importLog) {
        this.importLog = (importLog == null)? "" : importLog;
    }

    public boolean isHasGlobalData() {
        return hasGlobalData;
    }

    public void setHasGlobalData(boolean hasGlobalData) {
        this.hasGlobalData = hasGlobalData;
    }

    public boolean isHasProjectData() {
        return hasProjectData;
    }

    public void setHasProjectData(boolean hasProjectData) {
        this.hasProjectData = hasProjectData;
    }
    
	@Override 
	public String toString() {
		return Utils.toLogString(this);
	}
}
