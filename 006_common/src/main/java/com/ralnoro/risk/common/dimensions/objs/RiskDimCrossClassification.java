package com.ralnoro.risk.common.dimensions.objs;

/**
 *
 * <p>Interface for all Risk Dimension CrossClassification Objects.</p>
 *
 *
 */
public interface RiskDimCrossClassification extends RiskDimObject
{
    /**
     * Returns the array of specifications used for cross classification.
     * @return the array of specifications used for cross classification.
     */
    public RiskDimCrossClassSpecification[] getSpecifications();

    /**
     * Sets the array of specifications to use for cross classification.
     * @param specs The specifications to use for cross classification.
     */
    public void                             setSpecifications(RiskDimCrossClassSpecification[] specs);

    /**
     * Adds a new specification to the cross classification.
     * @param specification The specification to add.
     * @return Returns True if the specification was added.
     */
    public boolean                          addSpecification(RiskDimCrossClassSpecification specification);

    /**
     * Removes a cross classification specification.
     * @param specification The specification to remove.
     * @return True if the specification was removed.
     */
    public boolean                          removeSpecification(RiskDimCrossClassSpecification specification);

    /**
     * Creates a new empty cross classification specification.
     * @return A new empty cross classification specification.
     */
    public RiskDimCrossClassSpecification    createEmptySpecification();

}
