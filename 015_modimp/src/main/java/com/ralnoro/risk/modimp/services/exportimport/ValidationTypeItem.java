package com.ralnoro.risk.modimp.services.exportimport;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>This class provides a validation type item. A type contains a list of errors. This groups
 * them together based on the data type.
 */
public class ValidationTypeItem {

  /**
   * Keys used when reading previously submitted validation data back from maps.
   */
  public static final String DATA_TYPE = "dataType";
  public static final String DATA_TYPE_NAME = "dataTypeName";
  public static final String DATA_ITEMS = "dataItems";

  /**
   * Only the data type takes part in equals and hashCode; the name and items are ignored.
   */
  private ExportDataType dataType;
  private String dataTypeName;
  private List<ValidationDataItem> dataItems;

  /**
   * No-arg constructor for deserialization; the data list stays null, so addDataItem throws until
   * setDataItems is called.
   */
  public ValidationTypeItem() {

  }

  public ValidationTypeItem(ExportDataType dataType, String dataTypeName) {
    this.dataType = dataType;
    this.dataTypeName = dataTypeName;
    // Only this constructor creates the list that addDataItem relies on.
    this.dataItems = new ArrayList<>();
  }

  /**
   * Gets the data type
   * 
   * @return data type
   */
  public ExportDataType getDataType() {
    return dataType;
  }

  /**
   * Sets the data type
   * 
   * @param dataType the data type
   */
  public void setDataType(ExportDataType dataType) {
    this.dataType = dataType;
  }

  /**
   * Gets the pretty name of the data type
   * 
   * @return pretty name of the data type
   */
  public String getDataTypeName() {
    return dataTypeName;
  }

  /**
   * Sets the pretty name of the data type
   * 
   * @param dataTypeName pretty name of the data type
   */
  public void setDataTypeName(String dataTypeName) {
    this.dataTypeName = dataTypeName;
  }

  /**
   * Gets list of data items that were invalid in the validation process
   * 
   * @return a list of invalid data based on the dataType
   */
  public List<ValidationDataItem> getDataItems() {
    return dataItems;
  }

  /**
   * Sets list of data items that were invalid in the validation process
   * 
   * @param dataItems a list of invalid data based on the dataType
   */
  public void setDataItems(List<ValidationDataItem> dataItems) {
    this.dataItems = dataItems;
  }

  /**
   * Adds a data item to the list of invalid data items for the specified dataType
   * 
   * @param dataItem invalid dataItem to add
   */
  public void addDataItem(ValidationDataItem dataItem) {
    this.dataItems.add(dataItem);
  }

  /**
   * Hashes the data type alone, to stay consistent with equals.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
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
    ValidationTypeItem other = (ValidationTypeItem) obj;
    // Identity comparison, because the data type is an enum.
    if (dataType != other.dataType)
      return false;
    return true;
  }
}
