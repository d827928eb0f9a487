// Stand-in for the platform's XML persistence helper: DOM document to text.
package com.ralnoro.util.xmlpersist;

import java.io.StringWriter;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;

public class XmlUtil {

  public static String documentToString(Document document) throws Exception {
    StringWriter out = new StringWriter();
    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
    return out.toString();
  }
}
