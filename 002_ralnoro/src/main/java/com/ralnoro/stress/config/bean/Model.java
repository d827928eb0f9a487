/*
 * Holds a model's definition, its code and its detailed model for JSON transfer and archive
 * export. getId and getInterval read from the definition, so setModelRep must be called before
 * them. getDependencies gathers the case-insensitive li keys of the detailed model's input
 * variables and looks each one up as a dimension in the supplied resources. It records each
 * matched dimension id as an export dependency, and it fails when a key matches a dimension but no
 * member of that dimension.
 */
package com.ralnoro.stress.config.bean;

import com.ralnoro.risk.modinv.beans.models.AbstractModel;
import com.ralnoro.risk.modinv.beans.variables.AbstractVar;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.ModelCode;
import com.ralnoro.stress.rest.reps.ModelDefinition;
import com.ralnoro.stress.rest.services.archive.ArchDep;
import com.ralnoro.stress.rest.services.archive.ArchDepResources;
import com.ralnoro.stress.rest.services.archive.ArchUtils;
import com.ralnoro.stress.rest.services.archive.Archivable;
import com.ralnoro.stress.rest.services.archive.ObjRelationship;
import com.ralnoro.stress.util.CaseInsensitiveSet;
import com.ralnoro.stress.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * The detailedModel property is left out of JSON even though it has a public getter and setter.
 */
@JsonSerialize
@JsonIgnoreProperties({"detailedModel"})
public class Model implements Serializable, Archivable
{
    /**
     * @see Serializable
     */
    private static final long serialVersionUID = -5022601651131364227L;
    private ModelDefinition modelDefinition;
    private AbstractModel detailedModel;
    private ModelCode code;

    /**
     * @return id
     */
    @JsonIgnore
    public int getId()
    {
        // Throws NullPointerException when no model definition has been set.
        return modelDefinition.getId();
    }

    /**
     * @return modelRep
     */
    public ModelDefinition getModelRep()
    {
        return modelDefinition;
    }

    /**
     * @param modelRep modelRep
     */
    public void setModelRep(ModelDefinition modelRep)
    {
        this.modelDefinition = modelRep;
    }

    /**
     * @return code
     */
    public ModelCode getModelCode()
    {
        return code;
    }

    /**
     * @param code code
     */
    public void setModelCode(ModelCode code)
    {
        this.code = code;
    }

    /**
     * @return interval
     */
    @JsonIgnore
    public String getInterval()
    {
        return modelDefinition.getDateInterval();
    }

    /**
     * @return detailedModel
     */
    public AbstractModel getDetailedModel()
    {
        return detailedModel;
    }

    /**
     * @param detailedModel detailedModel
     */
    public void setDetailedModel(AbstractModel detailedModel)
    {
        this.detailedModel = detailedModel;
    }

    /**
     * @see Object#toString()
     */
    public String toString()
    {
        return Utils.toLogString(this);
    }

    /**
     * @see com.ralnoro.stress.rest.services.archive.Archivable#getDependencies(ArchDepResources)
     */
    @JsonIgnore
    public List<ArchDep> getDependencies(ArchDepResources resources)
    {
        List<ArchDep> dependencies = new ArrayList<ArchDep>();

        // Keys that differ only by case collapse into one entry, so "ABC" and "abc" from two input
        // variables are looked up once.
        CaseInsensitiveSet likeys = new CaseInsensitiveSet();
        // detailedModel must be set before export; if it is null, this call throws
        // NullPointerException.
        List<AbstractVar> invars = detailedModel.getInputVars();
        if (invars != null)
        {
            for (AbstractVar invar : invars)
            {
                List<String> lis = invar.getLiKeys();
                if (lis != null)
                    likeys.addAll(lis);
            }
        }
        // A model whose input variables carry no li keys has no dimension dependencies and returns
        // the empty list.
        if (likeys.isEmpty())
            return dependencies;

        // Keeps first-seen order and drops repeats when several keys resolve to the same
        // dimension.
        Set<Integer> dimKeys = new LinkedHashSet<Integer>();
        for (String likey : likeys)
        {
            Dimension dim = resources.getDimensionWithLiKey(likey);
            // Keys that resolve to no dimension are skipped and add no dependency.
            if (dim != null)
            {
                dimKeys.add(dim.getId()); // intermediate dependency

                // if secured dimension, ensure that likey corresponds to a dimension member.
                DimensionMember found = null;
                // The labeled break leaves both loops at the first member, in level order, whose
                // li key matches ignoring case.
                outer: for (DimensionLevel level : dim.getLevels())
                {
                    for (DimensionMember member : level.getMembers())
                    {
                        if (likey.equalsIgnoreCase(member.getLiKey()))
                        {
                            found = member;
                            break outer;
                        }
                    }
                }

                // The key matched the dimension but no member of it, so the export stops with the
                // model name as the message argument.
                if (found == null)
                    throw new StressException("services.archive.export.model.uses.secured.dimension.member.fmt.txt",
                            new Object[]{detailedModel.getName()});
            }
        }

        ArchUtils.addDependency(dependencies, ObjRelationship.INVAR_LIKEY_DIMENSION, ObjectType.Dimension, dimKeys);

        return dependencies;
    }
}
