package com.ralnoro.risk.modimp.services.directory.reps;

/**
 * Base of the data sets and folders of a library: a name and the path it stands at.
 */
public class DataRepBase {

    private String name;
    private String filePath;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
