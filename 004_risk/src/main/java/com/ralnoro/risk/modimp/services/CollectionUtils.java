package com.ralnoro.risk.modimp.services;

import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.risk.modinv.rest.reps.ModelGroupRep;

import java.util.Collection;

import javax.annotation.Nonnull;

public class CollectionUtils {

	 /*
     *  it possible for the model group that was assigned to the RIG was deleted but we still want to show that model group 
     *  If the modelGroup can't be found then will return a model group representing a deleted model group 
     */
    public static @Nonnull ModelGroupRep findModelGroup (Collection<ModelGroupRep> items, int modelGroupId){
        // Linear scan, and the first match wins if ids are duplicated.
        for (ModelGroupRep modelGroupRep : items) {
            if(modelGroupRep.getId() == modelGroupId){
                return modelGroupRep;
            }
        }
        // Reached on an empty collection or an unknown id, so the result is never null.
        return getDeletedModelGroup();
    }

    private static ModelGroupRep getDeletedModelGroup () {
        ModelGroupRep modelGroupRep = new ModelGroupRep();
        // Id 0 marks the placeholder group; its name is looked up from the message bundle on each
        // call.
        modelGroupRep.setId(0);
        modelGroupRep.setName(Messages.getString("ImplementationServiceImpl.DeletedModelGroup.name.txt")); //$NON-NLS-1$
        return modelGroupRep;
    }

}
