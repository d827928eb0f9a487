package com.ralnoro.stress.rest.reps;

import com.ralnoro.stress.rest.services.archive.ArchiveLocation;
import com.ralnoro.stress.util.Utils;

import java.util.Date;

/**
 * What an archive list shows of one archive: where it is stored, its id and name, the work group
 * it belongs to, whether it is expanded on the server, its size and last update.
 */
public class ArchiveMetaBrief {
    /**
     * Public fields alongside getters. Both paths read and write the same fields.
     */
    public ArchiveLocation location;
    public String id;
    public String name;
    /**
     * Starts empty, not null, so an archive without a work group shows a blank.
     */
    public String workgroup = "";
    public boolean expanded;
    public long size;
    /**
     * A java.util.Date, so it can hold a java.sql.Timestamp such as the updated value of
     * UserOwnedObject.
     */
    public Date updated;

    public ArchiveLocation getLocation() {
        return location;
    }

    public void setLocation(ArchiveLocation location) {
        this.location = location;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getWorkgroup() {
        return workgroup;
    }

    public void setWorkgroup(String workgroup) {
        this.workgroup = workgroup;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public Date getUpdated() {
        return updated;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }

	@Override 
	public String toString() {
		return Utils.toLogString(this);
	}
}
