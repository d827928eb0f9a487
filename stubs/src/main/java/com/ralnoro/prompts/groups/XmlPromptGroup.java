// Stand-in for the platform's prompt group read from XML: keeps the parsed element and writes it back.
package com.ralnoro.prompts.groups;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XmlPromptGroup implements PromptGroupInterface {

  private final Element element;

  public XmlPromptGroup(Element element) {
    this.element = element;
  }

  @Override
  public void write(Document document) {
    document.appendChild(document.importNode(element, true));
  }
}
