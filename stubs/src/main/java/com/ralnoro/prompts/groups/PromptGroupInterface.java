// Stand-in for the platform's prompt group: a group of prompts that writes itself as XML.
package com.ralnoro.prompts.groups;

import org.w3c.dom.Document;

public interface PromptGroupInterface {

  /** Appends this group's XML to the document. */
  void write(Document document) throws Exception;
}
