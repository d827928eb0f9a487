package com.ralnoro.risk.common.regrpt.xbrlval.elements;

import com.ralnoro.risk.common.regrpt.xbrlval.XmlResources;

import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.XdmNode;

/**
 * The Class Dimension.
 */
public class Dimension {

  private String name;

  private String domainId;

  private char type;
 
  private String id;

  private final String HREF_FMT = "dim.xsd#%s";

  /**
   * Instantiates a new dimension.
   *
   * @param node the node
   */
  public Dimension(XdmNode node) {
    // Defaults to explicit; only the presence of the typed-domain attribute makes it typed,
    // whatever its value.
    this.type = Domain.EXP;
    this.name = node.getAttributeValue(new QName(XmlResources.NAME.get()));
    this.id = node.getAttributeValue(new QName(XmlResources.ID.get()));

    String typeStr = node.getAttributeValue(new QName(XmlResources.XBRLDTNS.get(), XmlResources.TYPE_DOM.get()));

    if (typeStr != null) {
      this.type = Domain.TYP;
    }
    // The domain id is never read from the node and must be set later through setDomainId.
    this.domainId = "";
  }

  @Override
  public String toString() {
    return "Dimension [name=" + name + ", domainId=" + domainId + ", type=" + type + ", id=" + id + "]";
  }
  
  /**
   * Gets the href.
   *
   * @return the href
   */
  public String getHref() {
    // With id "d1" this gives "dim.xsd#d1"; a null id gives "dim.xsd#null".
    return String.format(HREF_FMT, this.id);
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
   * Sets the name.
   *
   * @param name the new name
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * Gets the domain id.
   *
   * @return the domain id
   */
  public String getDomainId() {
    return domainId;
  }

  /**
   * Sets the domain id.
   *
   * @param domId the new domain id
   */
  public void setDomainId(String domId) {
    this.domainId = domId;
  }

  /**
   * Gets the id.
   *
   * @return the id
   */
  public String getId() {
    return id;
  }

  /**
   * Sets the id.
   *
   * @param id the new id
   */
  public void setId(String id) {
    this.id = id;
  }
}
