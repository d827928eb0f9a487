package com.ralnoro.risk.modimp.services.directory;

import com.ralnoro.risk.modimp.services.runinstance.reps.RunResultType;

/**
 * A data structure to hold information about a run result
 */
public class ResultFileInfo {
    /**
     * File path relative to the base run result directory
     */
    private final String relPath;

    /**
     * Type of the run result object.
     */
    private final RunResultType type;

    /**
     * The file size in bytes
     */
    private final long size;

    /**
     * The path is kept as given and is taken as relative to the run result directory; nothing here
     * checks it.
     */
    public ResultFileInfo(String path, RunResultType type, long size) {
        this.relPath = path;
        this.type = type;
        this.size = size;
    }

    public String getPath() {
        return relPath;
    }

    /**
     * Size is in bytes.
     */
    public long getSize() {
        return size;
    }

    public RunResultType getType() {
        return type;
    }

}
