package com.ralnoro.risk.modinv.rest.reps;

/**
 * A type and its display name: one item of a limited set of values.
 */
public class NamedEntityRep {

    private String type;

    private String typeName;

    /**
     * Leaves both fields null, so JSON binding can create the bean before setting its fields.
     */
    public NamedEntityRep() {
    }

    /**
     * Neither value is checked; typeName is only a display name for type.
     */
    public NamedEntityRep(String type, String typeName) {
        this.type = type;
        this.typeName = typeName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }
}
