/*
 * Model bean of the emModel form, holding a folder name and its variables. The constructor fixes
 * the form and starts the variable list empty, so getVars is never null unless setVars is given
 * null.
 */
package com.ralnoro.risk.codegen.beans.models;

import com.ralnoro.risk.modinv.beans.models.AbstractModel;
import com.ralnoro.risk.modinv.beans.variables.AbstractVar;
import com.ralnoro.risk.modinv.rest.reps.types.ModelFormType;
import java.util.ArrayList;
import java.util.List;

/**
 * A model scored by Enterprise Miner code, with the variables it maps in and out.
 */
public class EnterpriseMinerModel extends AbstractModel {

    private String emModelFolder;
    private List<AbstractVar> vars;

    public String getEmModelFolder() {
        return emModelFolder;
    }

    public void setEmModelFolder(String emModelFolder) {
        this.emModelFolder = emModelFolder;
    }

    public List<AbstractVar> getVars() {
        return vars;
    }

    public void setVars(List<AbstractVar> vars) {
        this.vars = vars;
    }

    /**
     * ModelFormDeserializer builds this class for the emModel form.
     */
    public EnterpriseMinerModel() {
        super(ModelFormType.emModel);
        this.vars = new ArrayList<AbstractVar>();
    }
}
