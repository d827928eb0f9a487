package com.ralnoro.risk.common.regrpt.xbrlval.elements;

import com.ralnoro.risk.common.regrpt.xbrlval.XmlResources;
import com.ralnoro.risk.common.regrpt.xbrlval.assertion.filter.TypedDimensionFilter;

import java.util.Map;

import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.XdmNode;

/**
 * The Class Fact.
 */
public class Fact {

  private String name;

  private String prefix;

  private String contextRef;

  private String value;

  private String unitRef;

  private String decimals;

  private Map<String, String> scnMap;

  /**
   * When set, the qualified name is prefixed with it as a path.
   */
  private  String parentName;

  private static String TYPED_DIM_TERMINATOR = ";";

  public Fact(XdmNode node) {

    contextRef = node.getAttributeValue(new QName(XmlResources.CONTEXTREF.get()));
    decimals = node.getAttributeValue(new QName(XmlResources.DECIMALS.get()));
    unitRef = node.getAttributeValue(new QName(XmlResources.UNITREF.get()));
    value = node.getStringValue();
    name = node.getNodeName().getLocalName();
    prefix = node.getNodeName().getPrefix();
    scnMap = null;
    parentName = null;
  }

  /**
   * Gets the context ref.
   *
   * @return the context ref
   */
  public String getContextRef() {
    return contextRef;
  }

  /**
   * Gets the value.
   *
   * @return the value
   */
  public String getValue() {
    return value;
  }

  /**
   * Gets the unit ref.
   *
   * @return the unit ref
   */
  public String getUnitRef() {
    return unitRef;
  }

  /**
   * Gets the decimals.
   *
   * @return the decimals
   */
  public String getDecimals() {
    return decimals;
  }

  /**
   * Gets the name.
   *
   * @return the name
   */
  public String getName() {
    return name;
  }

  public String getPrefix() {
    return prefix;
  }

  public void setParentName(String parent) {
    parentName = parent;
  }

  public String getQualifiedName() {
    if (parentName != null) {
      // For example "p/ns:name" with a parent, "ns:name" without.
      return String.format("%s/%s:%s", parentName ,prefix, name);  
    }
    else {
      return String.format("%s:%s", prefix, name);
    }
    
  }

  /**
   * Gets the dimension value.
   *
   * @param dimName the dim name
   * @return the dimension value
   */
  public String getDimensionValue(String dimName) {
    if (scnMap == null) {
      // A fact without a scenario map reports an empty string for every dimension, the same as a
      // missing dimension.
      return "";
    }

    String dimValue = scnMap.get(dimName);

    if (dimValue == null) {
      dimValue = "";
    }

    return dimValue;
  }

  /**
   * Throws NullPointerException if no scenario map was set.
   */
  public String getTypedDimensionValues() {
    StringBuilder typedDimValue = new StringBuilder("");

    // Every entry is ended by ";", so two dimensions give "a;b;"; the order follows the map's
    // iteration order.
    for (Map.Entry<String, String> dim : scnMap.entrySet()) {
      typedDimValue = typedDimValue.append(TypedDimensionFilter.formatTypedDimValue(dim.getKey(), dim.getValue()));
      typedDimValue = typedDimValue.append(TYPED_DIM_TERMINATOR);
    }

    return typedDimValue.toString();
  }

  /**
   * Gets the scn map.
   *
   * @return the scn map
   */
  public Map<String, String> getScnMap() {
    return scnMap;
  }

  /**
   * Sets the scn map.
   *
   * @param scenariosMap the scenarios map
   */
  public void setScnMap(Map<String, String> scenariosMap) {
    this.scnMap = scenariosMap;
  }

  @Override
  public String toString() {
    return "Fact [name=" + name + ", prefix=" + prefix + ", contextRef=" + contextRef + ", value=" + value + ", unitRef=" + unitRef + ", decimals=" + decimals + "]";
  }

 
}
