package com.ralnoro.risk.common.regrpt.xbrlval.elements;

import com.ralnoro.risk.common.regrpt.xbrlval.XmlResources;

import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.XdmNode;

/**
 * The Class Domain.
 */
public class Domain {

  private String name;

  private String id;

  private char type;

  private final String EXP_TYPE = "model:explicitDomainType";

  public static char EXP = 'E';

  public static char TYP = 'T';

  /**
   * Instantiates a new domain.
   *
   * @param node the node
   */
  public Domain(XdmNode node) {
    this.name = node.getAttributeValue(new QName(XmlResources.NAME.get()));
    this.id = node.getAttributeValue(new QName(XmlResources.ID.get()));
    // Anything whose type is not the explicit domain type counts as typed.
    this.type = 'T';

    String typeStr = node.getAttributeValue(new QName(XmlResources.TYPE.get()));
    // Throws NullPointerException when the node has no type attribute.
    if (typeStr.equals(EXP_TYPE)) {
      this.type = EXP;
    }
  }

  /**
   * Leaves the id null until setId is called.
   */
  public Domain(String paramName, char paramType) {
    this.name = paramName;
    this.type = paramType;

  }

  /**
   * Gets the name.
   *
   * @return the name
   */
  public String getName() {
    return name;
  }

  /**
   * Gets the id.
   *
   * @return the id
   */
  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  @Override
  public String toString() {
    return "Domain [name=" + name + ", id=" + id + ", type=" + type + "]";
  }

  /**
   * Checks if is explicit.
   *
   * @return true, if is explicit
   */
  public boolean isExplicit() {
    return this.type == EXP;
  }

  /**
   * Checks if is typed.
   *
   * @return true, if is typed
   */
  public boolean isTyped() {
    return this.type == TYP;
  }
}
