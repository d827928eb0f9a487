// Stand-in for the platform's prompt utilities: reads a prompt group from its XML.
package com.ralnoro.prompts;

import com.ralnoro.prompts.groups.XmlPromptGroup;
import java.io.Reader;
import java.util.Locale;
import javax.xml.parsers.DocumentBuilderFactory;
import org.xml.sax.InputSource;

public class PromptUtil {

  /** Reads the XML's root element as a prompt group; the locale and context are not used. */
  public static Object newObjectFromXML(Reader xml, Locale locale, Object context) throws Exception {
    return new XmlPromptGroup(DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new InputSource(xml)).getDocumentElement());
  }
}
