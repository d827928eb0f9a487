/*
 * A Variable that also exposes its item type as a string "type" property and carries a Format, a
 * group and a class variable id. Its JSON form is produced by TypedVariableWriter and read back by
 * TypedVariableReader.
 */
package com.ralnoro.analytics.riskhp.api;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A Variable that also carries the "type" field.
 */
@JsonSerialize(using=TypedVariableWriter.class)
@JsonDeserialize(using=TypedVariableReader.class)
public class TypedVariable extends Variable {

    private static final long serialVersionUID = 5309054595578836091L;

    private Format format;
    private String group;

    /**
     * A no-argument constructor that TypedVariableReader uses before filling each field through
     * setters.
     */
    public TypedVariable() {}

    public TypedVariable(ItemType type, String name, String label, String group, int index, Format format) {
        super(type, name, label, index);
        this.group = group;
        this.format = format;
    }

    public TypedVariable(ItemType type, ItemSubType subType, String name, String label, String group, int index, Format format) {
        // Same as the constructor above, but also passes the subtype to Variable.
        super(type, subType, name, label, index);
        this.group = group;
        this.format = format;
    }

    public Format getFormat() {
        return this.format;
    }
    
    public void setFormat(Format format) {
        this.format = format;
    }
    
    public String getGroup() {
        return this.group;
    }
    
    public void setGroup(String group) {
        this.group = group;
    }

    /**
     * Defaults to null and is set only through setClassVariableId.
     */
    private String classVariableId = null;

    public String getClassVariableId() {
        return classVariableId;
    }

    public void setClassVariableId(String classVariableId) {
        this.classVariableId = classVariableId;
    }

    // Set and get "type" to and from "itemType" field in Variable.
    public String getType() {
        // String.valueOf turns a null item type into the text "null" instead of throwing.
        return String.valueOf(getItemType());
    }

    public void setType(String type) {
        // Null, empty or whitespace-only text maps to ItemType.none; any other text is handed to
        // ItemType.fromString.
        setItemType((StringUtils.isBlank(type)) ? ItemType.none : ItemType.fromString(type));
    }

    @Override
    public String toString() {
        // Only the format is added to the parent's text; group and classVariableId are not shown.
        StringBuffer sb = new StringBuffer();

        sb.append(super.toString());
        sb.append(" format [" + format + "]");

        return sb.toString();
    }
}
