package com.ralnoro.stress.rest.reps;

import java.util.List;

/**
 * A sheet category of a project with the project's sheets in it.
 */
public class SheetCategoryRep {
    private int id;
    private String name;
    private List<SheetRep> sheets;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<SheetRep> getSheets() {
        return sheets;
    }

    public void setSheets(List<SheetRep> sheets) {
        this.sheets = sheets;
    }
}
