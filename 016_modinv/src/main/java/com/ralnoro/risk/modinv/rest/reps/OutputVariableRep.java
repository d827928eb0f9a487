/*
 * Describes one model output variable by name, label and roll-up type, with a readable roll-up
 * type name kept beside the enum. The length limits are published as constants only; the setters
 * here accept values of any length.
 */
package com.ralnoro.risk.modinv.rest.reps;

import com.ralnoro.risk.modinv.rest.reps.types.OutVarRollUpType;

/**
 * REST view of model output variable.
 */
public class OutputVariableRep {

    public static final String OUTPUT_VARIABLE_MEDIA_TYPE ="application/vnd.sas.modinv.rest.output.variable";
    public static final int NAME_MAX_LENGTH = 32;
    public static final int LABEL_MAX_LENGTH = 256;

    private String name;
    private String label;
    /**
     * Null until setRollupType runs.
     */
    private OutVarRollUpType rollupType;
    private String rollupTypeName;

    public String getName() {
        return name;
    }

    public void setName(String modelGroupName) {
        this.name = modelGroupName;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public OutVarRollUpType getRollupType() {
        return rollupType;
    }

    public void setRollupType(OutVarRollUpType rollupMethodType) {
        this.rollupType = rollupMethodType;
    }

    public String getRollupTypeName() {
        return rollupTypeName;
    }

    /**
     * Set apart from setRollupType; changing one does not update the other.
     */
    public void setRollupTypeName(String rollupTypeName) {
        this.rollupTypeName = rollupTypeName;
    }

    @Override
    public String toString() {
        // Leaves out rollupTypeName.
        return "OutputVariableRep [name=" + name + ", label=" + label
                + ", rollupType=" + rollupType + "]";
    }
}
