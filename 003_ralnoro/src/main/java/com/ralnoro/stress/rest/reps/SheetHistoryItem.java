/*
 * Models one recorded change to a single sheet cell as a serializable, JSON-mapped bean: which
 * data point, row and column it hit, who made it and when, the new and prior values, the value
 * format, the scope, type and source enums, and optional iteration, property and global-change
 * details. Jackson writes the listed properties in the declared order, drops unknown properties
 * when reading, and never emits the row and column indexes. Those indexes drive the natural
 * ordering in compareTo, which groups items by cell, then scope, and lists the newest change
 * first. equals and hashCode compare every field except propertyId.
 */
package com.ralnoro.stress.rest.reps;

import com.ralnoro.stress.config.bean.DataPointValue;
import com.ralnoro.stress.util.Utils;

import java.io.Serializable;
import java.util.Date;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonPropertyOrder;

/**
 * A history item for a given data point.
 *
 */
@JsonPropertyOrder({"dataKey", "columnId", "rowId", "user", "cellValue", "previousCellValue", "comment",
    "timestamp", "scope", "iterationNum", "globalChangeAfterProjectChange", "source", "type", "propertyId"})
@JsonIgnoreProperties(ignoreUnknown = true)
public class SheetHistoryItem implements Serializable, Comparable<SheetHistoryItem> {

    // Fixes the Java serialization stream identity; changing it makes previously serialized
    // instances fail to deserialize with an InvalidClassException.
    private static final long serialVersionUID = 4729656038563075256L;

    /* The media type detailing the JSON representation of a SheetHistoryItem */
    public static final String SHEET_HISTORY_ITEM_MEDIA_TYPE = "application/vnd.sas.stress.rest.sheet.history.item";

    /* The column ID to which the values in the cells belongs */
    private String columnId;

    /* The row ID corresponding to the cell */
    private String rowId;

    /* The data key for the data point being interrogated */
    private String dataKey;

    /* The user who made the change to the data */
    private String user;

    /* The point of time where this change was made */
    private Date timestamp;

    /* The value that was set in this data point at that point in time */
    private String cellValue;

    /* The previous value that was set (before the one that was set with this history item) */
    private String previousCellValue;

    // Included in equals and hashCode like every other field here except propertyId, so two
    // changes differing only in comment text are distinct.
    private String comment;

    /* The data point scope where this value / change was made */
    private DataPointValue.DataPointScope scope;

    /* The type of data point to which this history record corresponds */
    private DataPointValue.DataPointType type;

    /* The source of this value / history record */
    private DataPointValue.DataPointSource source;

    /* The format type of the data being edited */
    private String formatType;

    // Numeric format details paired with formatType; as primitives they read 0 when never set,
    // including on an item read from JSON that omits them.
    private int formatPrecision;

    private int formatScale;


    /* Can be null */
    private Integer iterationNum = null;

    // Stays null until setGlobalChangeMadeAfterProjectChange is called; no constructor sets it,
    // and that setter takes a primitive boolean, so once set it cannot be returned to null.
    private Boolean globalChangeMadeAfterProjectChange = null;

    // These properties don't get serialized into JSON data.
    @JsonIgnore private int rowIndex;
    // Position indexes serve as the first two sort keys in compareTo and also take part in equals
    // and hashCode; because Jackson ignores them, an item read from JSON has both at 0 unless they
    // are set afterwards.
    @JsonIgnore private int columnIndex;

    /* The id of the property that is also at play here (which can be null) */
    private Integer propertyId = null;

    // No-argument constructor that lets Jackson build an instance before applying setters.
    public SheetHistoryItem() {}

    // Fills every field except previousCellValue and globalChangeMadeAfterProjectChange, which
    // stay null until their setters run; scope, timestamp and type are not checked for null even
    // though compareTo dereferences them.
    public SheetHistoryItem(String datakey, String rowId, String columnId, int rowIndex, int colIndex,
        String user, Date date, String cellValue, String comment,
        String formatType, int formatPrecision, int formatScale,
        DataPointValue.DataPointScope scope, DataPointValue.DataPointType type,
        DataPointValue.DataPointSource source, Integer iterationNum, Integer propertyId) {

            this.dataKey = datakey;
            this.rowId = rowId;
            this.columnId = columnId;
            this.user = user;
            this.timestamp = date;
            this.cellValue = cellValue;
            this.comment = comment;
            this.formatType = formatType;
            this.formatPrecision = formatPrecision;
            this.formatScale = formatScale;
            this.scope = scope;
            this.type = type;
            this.source = source;
            this.rowIndex = rowIndex;
            this.columnIndex = colIndex;
            this.iterationNum = iterationNum;
            this.propertyId = propertyId;
    }

    @JsonProperty("formatType")
    public String getFormatType() {
        return formatType;
    }

    public void setFormatType(String formatType) {
        this.formatType = formatType;
    }

    @JsonProperty("formatPrecision")
    public int getFormatPrecision() {
        return formatPrecision;
    }

    public void setFormatPrecision(int formatPrecision) {
        this.formatPrecision = formatPrecision;
    }

    public int getFormatScale() {
        return formatScale;
    }

    public void setFormatScale(int formatScale) {
        this.formatScale = formatScale;
    }

    @JsonProperty("columnId")
    public String getColumnId() {
        return columnId;
    }

    public void setColumnId(String columnId) {
        this.columnId = columnId;
    }

    @JsonProperty("rowId")
    public String getRowId() {
        return rowId;
    }

    public void setRowId(String rowId) {
        this.rowId = rowId;
    }

    // Ignored on the accessors as well as the field, so neither writing nor reading JSON touches
    // the index.
    @JsonIgnore
    public int getRowIndex() {
        return rowIndex;
    }

    @JsonIgnore
    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    @JsonIgnore
    public int getColumnIndex() {
        return columnIndex;
    }

    @JsonIgnore
    public void setColumnIndex(int colIndex) {
        this.columnIndex = colIndex;
    }

    public String getDataKey() {
        return dataKey;
    }

    public void setDataKey(String dataKey) {
        this.dataKey = dataKey;
    }

    @JsonProperty("user")
    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    @JsonProperty("timestamp")
    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    @JsonProperty("cellValue")
    public String getCellValue() {
        return cellValue;
    }

    public void setCellValue(String cellValue) {
        this.cellValue = cellValue;
    }

    @JsonProperty("previousCellValue")
    public String getPreviousCellValue() {
        return previousCellValue;
    }

    // Writes previousCellValue even though its parameter is named cellValue; the cellValue field
    // itself is untouched.
    public void setPreviousCellValue(String cellValue) {
        this.previousCellValue = cellValue;
    }

    @JsonProperty("comment")
    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    @JsonProperty("scope")
    public DataPointValue.DataPointScope getScope() {
        return scope;
    }

    public void setScope(DataPointValue.DataPointScope scope) {
        this.scope = scope;
    }

    @JsonProperty("source")
    public DataPointValue.DataPointSource getSource() {
        return this.source;
    }

    public void setSource(DataPointValue.DataPointSource source) {
        this.source = source;
    }

    @JsonProperty("type")
    public DataPointValue.DataPointType getType() {
        return type;
    }

    public void setType(DataPointValue.DataPointType type) {
        this.type = type;
    }

    @JsonProperty("iterationNum")
    public Integer getIterationNum() {
        return iterationNum;
    }

    public void setIterationNum(Integer iterationNum) {
        this.iterationNum = iterationNum;
    }

    // The JSON name drops the word Made that appears in the field and accessor names.
    @JsonProperty("globalChangeAfterProjectChange")
    public Boolean isGlobalChangeMadeAfterProjectChange() {
        return globalChangeMadeAfterProjectChange;
    }

    public void setGlobalChangeMadeAfterProjectChange(boolean madeAfterProjectSpecific) {
        this.globalChangeMadeAfterProjectChange = madeAfterProjectSpecific;
    }

    @JsonProperty("propertyId")
    public Integer getPropertyId() {
        return propertyId;
    }

    public void setPropertyId(Integer propertyId) {
        this.propertyId = propertyId;
    }

    @Override
    public int hashCode() {
        // Folds the same fields that equals compares with the usual multiplier of 31, each null
        // contributing 0, so equal items hash alike; propertyId is left out of both, so items
        // differing only in propertyId are equal and share a hash.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((cellValue == null) ? 0 : cellValue.hashCode());
        result = prime * result + ((columnId == null) ? 0 : columnId.hashCode());
        result = prime * result + columnIndex;
        result = prime * result + ((comment == null) ? 0 : comment.hashCode());
        result = prime * result + ((dataKey == null) ? 0 : dataKey.hashCode());
        result = prime * result + formatPrecision;
        result = prime * result + formatScale;
        result = prime * result + ((formatType == null) ? 0 : formatType.hashCode());
        result = prime * result + ((globalChangeMadeAfterProjectChange == null) ? 0 : globalChangeMadeAfterProjectChange.hashCode());
        result = prime * result + ((iterationNum == null) ? 0 : iterationNum.hashCode());
        result = prime * result + ((previousCellValue == null) ? 0 : previousCellValue.hashCode());
        result = prime * result + ((rowId == null) ? 0 : rowId.hashCode());
        result = prime * result + rowIndex;
        result = prime * result + ((scope == null) ? 0 : scope.hashCode());
        result = prime * result + ((source == null) ? 0 : source.hashCode());
        result = prime * result + ((timestamp == null) ? 0 : timestamp.hashCode());
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        result = prime * result + ((user == null) ? 0 : user.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires an exact class match rather than instanceof, so an instance of a subclass never
        // equals a plain SheetHistoryItem.
        if (getClass() != obj.getClass())
            return false;
        SheetHistoryItem other = (SheetHistoryItem) obj;
        // Each nullable field follows the same pattern: both null matches, exactly one null fails,
        // otherwise the String, Date, Integer or Boolean equals method decides.
        if (cellValue == null) {
            if (other.cellValue != null)
                return false;
        } else if (!cellValue.equals(other.cellValue))
            return false;
        if (columnId == null) {
            if (other.columnId != null)
                return false;
        } else if (!columnId.equals(other.columnId))
            return false;
        if (columnIndex != other.columnIndex)
            return false;
        if (comment == null) {
            if (other.comment != null)
                return false;
        } else if (!comment.equals(other.comment))
            return false;
        if (dataKey == null) {
            if (other.dataKey != null)
                return false;
        } else if (!dataKey.equals(other.dataKey))
            return false;
        if (formatPrecision != other.formatPrecision)
            return false;
        if (formatScale != other.formatScale)
            return false;
        if (formatType == null) {
            if (other.formatType != null)
                return false;
        } else if (!formatType.equals(other.formatType))
            return false;
        if (globalChangeMadeAfterProjectChange == null) {
            if (other.globalChangeMadeAfterProjectChange != null)
                return false;
        } else if (!globalChangeMadeAfterProjectChange.equals(other.globalChangeMadeAfterProjectChange))
            return false;

        if (iterationNum == null) {
            if (other.iterationNum != null)
                return false;
        } else if (!iterationNum.equals(other.iterationNum))
            return false;
        if (previousCellValue == null) {
            if (other.previousCellValue != null)
                return false;
        } else if (!previousCellValue.equals(other.previousCellValue))
            return false;
        if (rowId == null) {
            if (other.rowId != null)
                return false;
        } else if (!rowId.equals(other.rowId))
            return false;
        if (rowIndex != other.rowIndex)
            return false;
        // Enum fields are compared by identity, which also treats two null values as matching.
        if (scope != other.scope)
            return false;
        if (source != other.source)
            return false;
        if (timestamp == null) {
            if (other.timestamp != null)
                return false;
        } else if (!timestamp.equals(other.timestamp))
            return false;
        if (type != other.type)
            return false;
        if (user == null) {
            if (other.user != null)
                return false;
        } else if (!user.equals(other.user))
            return false;
        return true;
    }

    /**
     * This will order history items by:
     *    rowIndex, colIndex, scope, timestamp, type
     */
    @Override
    public int compareTo(SheetHistoryItem o) {

        // Only EQUAL is tested below; the scope and type steps return Enum.compareTo's ordinal
        // difference, which can be any negative or positive int, not just BEFORE or AFTER.
        final int BEFORE = -1;
        final int EQUAL = 0;
        final int AFTER = 1;

        // Rejects null explicitly, since the Comparable contract expects a NullPointerException
        // here.
        if (o == null) {
            throw new NullPointerException("Shouldn't be trying to pass a null object to a compare");
        }
        if (o == this) {
            return EQUAL;
        }


        // Row index is the primary key and column index the secondary, so all items for the same
        // cell end up adjacent.
        int otherRowIndex = o.getRowIndex();
        if (this.rowIndex < otherRowIndex) {
            return BEFORE;
        } else if (this.rowIndex > otherRowIndex) {
            return AFTER;
        }

        int otherColumnIndex = o.getColumnIndex();
        if (this.columnIndex < otherColumnIndex) {
            return BEFORE;
        } else if (this.columnIndex > otherColumnIndex) {
            return AFTER;
        }

        DataPointValue.DataPointScope otherScope = o.getScope();
        // Scope sorts in enum declaration order; a null scope on either item throws
        // NullPointerException, because Enum.compareTo dereferences its argument.
        int comparison = this.scope.compareTo(otherScope);
        if (comparison != EQUAL) {
            return comparison;
        }

        Date otherTimestamp = o.getTimestamp();
        // Date.compareTo returns only -1, 0 or 1, so negating it is exact: with this item at 10:00
        // and the other at 09:00 it gives 1, negated to -1, placing the newer change first. A null
        // timestamp on either side throws.
        comparison = this.timestamp.compareTo(otherTimestamp) * -1; // Sort descending: most recent first
        if (comparison != EQUAL) {
            return comparison;
        }

        DataPointValue.DataPointType otherType = o.getType();
        // Type is the final tie-breaker, so items matching on row, column, scope, timestamp and
        // type compare as 0 even when users, values or comments differ, and a sorted set would
        // keep only one of them.
        return this.type.compareTo(otherType);
    }

    @Override
    public String toString() {
        // Delegates the text form to Utils.toLogString.
        return Utils.toLogString(this);
    }
}
