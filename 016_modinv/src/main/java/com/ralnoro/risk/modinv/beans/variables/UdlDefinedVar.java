/*
 * A user-defined variable, built with the userDefined var type. It carries a simulation flag and
 * always reports itself as referencible only.
 */
package com.ralnoro.risk.modinv.beans.variables;

import com.ralnoro.risk.modinv.rest.reps.types.VarType;

public class UdlDefinedVar extends AbstractVar
{
    /**
     * False until setSimulationVar is called.
     */
    private boolean isSimulationVar;

    public UdlDefinedVar()
    {
        super(VarType.userDefined);
    }

    public boolean isSimulationVar()
    {
        return isSimulationVar;
    }
    public void setSimulationVar(boolean isSimulationVar)
    {
        this.isSimulationVar = isSimulationVar;
    }

    @Override
    public boolean isReferencibleOnly()
    {
        return true;
    }
}
