/*
 * Holds a risk data object's name, description and type, with the name as its identity. Its
 * compare id, equals and hashCode all use only the name. Two objects with the same name but
 * different descriptions or types therefore count as the same in sets and maps.
 */
package com.ralnoro.risk.modimp.services.model.reps;

import com.ralnoro.risk.modimp.rest.reps.ComparableRep;
import com.ralnoro.risk.modimp.rest.reps.SecuredMipEntityBase;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * A risk data object of a model group: its name, description and type.
 */
public class RiskDataObjectRep extends SecuredMipEntityBase implements ComparableRep {

    private String name;
    private String description;
    /**
     * The enum type and the string typeName are separate fields, and nothing here keeps them in
     * step.
     */
    private RiskDataObjectType type;
    private String typeName;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public RiskDataObjectType getType() {
        return type;
    }

    public void setType(RiskDataObjectType type) {
        this.type = type;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    /**
     * Marked JsonIgnore, so the id is not added to the JSON form.
     */
    @Override
    @JsonIgnore
    public String getCompareId() {
        return name;
    }

    /**
     * A null name hashes to 0, matching equals, which treats two null names as equal.
     */
    @Override
    public int hashCode() {
        return name == null ? 0 : name.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && getClass() == obj.getClass() && java.util.Objects.equals(name, ((RiskDataObjectRep) obj).name);
    }
}
