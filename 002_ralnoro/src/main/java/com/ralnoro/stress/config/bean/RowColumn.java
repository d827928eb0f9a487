package com.ralnoro.stress.config.bean;

/**
 * A cell of a sheet by row and column id.
 */
public class RowColumn {
    private String row;
    private String column;

    public RowColumn() {
    }

    public RowColumn(String row, String column) {
        this.row = row;
        this.column = column;
    }

    public String getRow() {
        return row;
    }
    public void setRow(String row) {
        this.row = row;
    }
    public String getColumn() {
        return column;
    }
    public void setColumn(String column) {
        this.column = column;
    }
}
