package com.ralnoro.risk.codegen.beans.variables;

import com.ralnoro.risk.modinv.beans.variables.AbstractVar;
import com.ralnoro.risk.modinv.rest.reps.types.VarType;

/**
 * A variable that an Enterprise Miner model reads or writes, with the expression that maps it.
 */
public class EnterpriseMinerVar extends AbstractVar {

    private String textExpr;

    public String getTextExpr() {
        return textExpr;
    }

    public void setTextExpr(String textExpr) {
        this.textExpr = textExpr;
    }

    /**
     * There is no no-argument constructor, so ModelFormDeserializer builds this for every var type
     * it maps to no other class.
     */
    public EnterpriseMinerVar(VarType varType) {
        super(varType);
    }

    @Override
    public boolean isReferencibleOnly() {
        return false;
    }
}
