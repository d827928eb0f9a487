package com.ralnoro.stress.rest.reps;

import java.util.List;

/**
 * A request naming several objects by id (report configurations to generate, sheets to
 * validate), with the filters, comment and file id that apply to all of them.
 */
public class ReportGroup {
    private List<Integer> ids;
    private List<SheetFilter> filters;
    private String comment;
    private String fileId;

    public List<Integer> getIds() {
        return ids;
    }

    public void setIds(List<Integer> ids) {
        this.ids = ids;
    }

    public List<SheetFilter> getFilters() {
        return filters;
    }

    public void setFilters(List<SheetFilter> filters) {
        this.filters = filters;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }
}
