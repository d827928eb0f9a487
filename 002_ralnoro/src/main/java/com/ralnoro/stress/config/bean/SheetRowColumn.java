package com.ralnoro.stress.config.bean;

/**
 * Where a data key stands in a project: the sheet (by name and key), the row and the column.
 */
public class SheetRowColumn {
    private String sheetName;
    private int sheetKey;
    private String row;
    private String column;

    /**
     * All four values are fixed here, because the class has no setters.
     */
    public SheetRowColumn(String sheetName, int sheetKey, String row, String column) {
        this.sheetName = sheetName;
        this.sheetKey = sheetKey;
        this.row = row;
        this.column = column;
    }

    public String getSheetName() {
        return sheetName;
    }
    public int getSheetKey() {
        return sheetKey;
    }
    public String getRow() {
        return row;
    }
    public String getColumn() {
        return column;
    }
}
