/*
 * Groups validation data items under one export data type inside an import response. Equality and
 * hash code depend on dataType alone. ImportResponseRep relies on this: it builds a probe with
 * only the type and uses List.indexOf to find the existing group before adding items to it.
 */
package com.ralnoro.risk.modimp.services.exportimport.reps;

import com.ralnoro.risk.modimp.services.exportimport.common.ExportDataType;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents an import logical type item
 * 
 */
@ApiModel(description = "Validation type item")
public class ValidationTypeItemRep {
//---------------------------- Constants -----------------------------------------------
	
	public static final String DATA_TYPE = "dataType";
	/**
	 * These constants hold the three property names as strings.
	 */
	public static final String DATA_TYPE_NAME = "dataTypeName";
	public static final String DATA_ITEMS = "dataItems";
	
//--------------------------- Properties -----------------------------------------------
	
	@ApiModelProperty(value="Export data type", required = true)
	private ExportDataType dataType;
	@ApiModelProperty(value="Export data type name", readOnly = true)
	private String dataTypeName;
	@ApiModelProperty(value="Data items", required = true)
    private List<ValidationDataItemRep> dataItems;
	
//--------------------------- Construction ---------------------------------------------	

	/**
	 * Empty constructor
	 */
	public ValidationTypeItemRep() {
	}
	
	/**
	 * Only this constructor creates the item list. After the no-argument constructor dataItems
	 * stays null, so addDataItem fails until setDataItems is called.
	 */
	public ValidationTypeItemRep(ExportDataType dataType, String dataTypeName) {
		this.dataType = dataType;
		this.dataTypeName = dataTypeName;
		dataItems = new ArrayList<>();
	}	

//--------------------------- Methods --------------------------------------------------

	public ExportDataType getDataType() {
		return dataType;
	}

	public void setDataType(ExportDataType dataType) {
		this.dataType = dataType;
	}

	public String getDataTypeName() {
		return dataTypeName;
	}

	public void setDataTypeName(String dataTypeName) {
		this.dataTypeName = dataTypeName;
	}	
	
	public List<ValidationDataItemRep> getDataItems() {
		return dataItems;
	}

	public void setDataItems(List<ValidationDataItemRep> dataItems) {
		this.dataItems = dataItems;
	}
	
	/**
	 * Appends without a duplicate check; ImportResponseRep.addDataItem decides whether an equal
	 * item is added again.
	 */
	public void addDataItem(ValidationDataItemRep dataItem) {
		dataItems.add(dataItem);
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		// With a non-null type the result is 31 * 1 + dataType.hashCode(); a null type gives 31.
		int result = 1;
		result = prime * result + ((dataType == null) ? 0 : dataType.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ValidationTypeItemRep other = (ValidationTypeItemRep) obj;
		// Types are compared by identity, matching hashCode, which also uses only dataType;
		// dataTypeName and dataItems play no part.
		if (dataType != other.dataType)
			return false;
		return true;
	}
	

}
