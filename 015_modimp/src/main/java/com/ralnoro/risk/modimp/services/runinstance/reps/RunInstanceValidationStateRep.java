/*
 * Collects the run's datasets that validation found invalid. It keeps a map from field name to a
 * FieldStateRep holding the value the run was submitted with, plus a RunDatasetsRep of the invalid
 * datasets. Both are final and created eagerly, so callers fill them through addInvalidField or
 * through the returned objects, and neither is ever null.
 */
package com.ralnoro.risk.modimp.services.runinstance.reps;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.HashMap;
import java.util.Map;

/**
 * This class represents state of the run datasets validation
 */
@ApiModel(description="A state of the run datasets validation")
public class RunInstanceValidationStateRep {
	
	@ApiModelProperty(value="Datasets that are now invalid, key values: {portfolioDataName, economicDataName, counterpartyDataName, econSimulationDataName, mitigationDataName,"
	        + "valueDataName, cashFlowDataName, pmxDataName}",
	        required=true)
	private final Map<String, FieldStateRep> invalidFields = new HashMap<>();

	public Map<String, FieldStateRep> getInvalidFields() {
		return invalidFields;
	}

	@ApiModelProperty(value="The run's datasets that are now invalid")
	private final RunDatasetsRep invalidDatasets = new RunDatasetsRep();

	public RunDatasetsRep getInvalidDatasets() {
		return invalidDatasets;
	}

	public void addInvalidField(String fieldName, Object oldValue) {
		// Uses HashMap.put, so a second call with the same field name replaces the earlier old
		// value instead of adding a second entry.
		invalidFields.put(fieldName, new FieldStateRep(oldValue));
	}

	/**
	 * This class represents state of the run dataset
	 */
	@ApiModel(description="A state of the run dataset")
	public static class FieldStateRep {    	

		@ApiModelProperty(value="The dataset name the run was originally submitted with")
		private Object oldValue;

		/**
		 * Leaves oldValue null so an instance can be built empty and filled later through
		 * setOldValue.
		 */
		public FieldStateRep() {
		}

		public FieldStateRep(Object oldValue) {
		    this.oldValue = oldValue;
		}

		public Object getOldValue() {
		    return oldValue;
        }
        
        public void setOldValue(Object oldValue) {
            this.oldValue = oldValue;
        }

        @Override
		public String toString() {
		    return "FieldStateRep [oldValue=" + oldValue + "]";
		}
	}

    @Override
	public String toString() {
		// Prints only invalidFields; the invalidDatasets object is left out.
		return "RunInstanceValidationStateRep [invalidFields=" + invalidFields + "]";
	}
}
