package com.ralnoro.stress.config.bean;

/**
 * A cell of a sheet by row and column id (equal by both, as the sheet history keys its crossings).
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

    @Override
    public int hashCode() {
        return java.util.Objects.hash(row, column);
    }

    /**
     * Equality and hashCode must use the same two fields, with null equal to null. Changing row or
     * column after the object is put in a HashMap or HashSet stops it being found.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof RowColumn && java.util.Objects.equals(row, ((RowColumn) obj).row)
            && java.util.Objects.equals(column, ((RowColumn) obj).column);
    }
}
