package com.ralnoro.risk.modimp.services.exportimport;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>This class provides the validation type. This just groups together some validation items under
 * a specified type.
 */
public class ValidationType {

  public static final String VALIDATION_TYPE = "validationType";
  public static final String VALIDATION_NAME = "validationName";
  public static final String VALIDATION_ITEMS = "validationItems";

  /**
   * Only the type takes part in equals and hashCode, so two instances with different names or
   * items compare equal.
   */
  private ImportDataStatusType validationType;
  private String validationName;
  private List<ValidationTypeItem> validationItems;

  /**
   * No-arg constructor for deserialization; it leaves the item list null, so addValidationItem
   * throws until setValidationItems is called.
   */
  public ValidationType() {

  }

  public ValidationType(ImportDataStatusType validationType, String validationName) {
    this.validationType = validationType;
    this.validationName = validationName;
    // Only this constructor creates the list that addValidationItem relies on.
    this.validationItems = new ArrayList<>();
  }

  /**
   * Gets the validation type
   * 
   * @return validation type
   */
  public ImportDataStatusType getValidationType() {
    return validationType;
  }

  /**
   * Sets the validation type
   * 
   * @param validationType validation type
   */
  public void setValidationType(ImportDataStatusType validationType) {
    this.validationType = validationType;
  }

  /**
   * Gets the validation name
   * 
   * @return validation name
   */
  public String getValidationName() {
    return validationName;
  }

  /**
   * sets the validation name
   * 
   * @param validationName validation name
   */
  public void setValidationName(String validationName) {
    this.validationName = validationName;
  }

  /**
   * Gets the list of validation items belonging to the validation type
   * 
   * @return list of validation type items
   */
  public List<ValidationTypeItem> getValidationItems() {
    return validationItems;
  }

  /**
   * sets the list of validation items belonging to the current validation type
   * 
   * @param validationItems list of validation items
   */
  public void setValidationItems(List<ValidationTypeItem> validationItems) {
    this.validationItems = validationItems;
  }

  /**
   * adds a validation item to the list of validation items for this validation type
   * 
   * @param validationTypeItem validation item to add
   */
  public void addValidationItem(ValidationTypeItem validationTypeItem) {
    this.validationItems.add(validationTypeItem);
  }

  /**
   * Hashes the type alone, to stay consistent with equals.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((validationType == null) ? 0 : validationType.hashCode());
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
    ValidationType other = (ValidationType) obj;
    // Identity comparison works because the type is compared as an enum.
    if (validationType != other.validationType)
      return false;
    return true;
  }

}
