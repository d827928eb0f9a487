/*
 * Converts prompt values to XML and back. The prompt group is written into a new DOM document and
 * serialized, and parsing rebuilds a group and wraps it in new PromptValues.
 */
package com.ralnoro.risk.common.exec;

import com.ralnoro.prompts.PromptUtil;
import com.ralnoro.prompts.PromptValues;
import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.prompts.groups.PromptGroupInterface;
import com.ralnoro.util.xmlpersist.XmlUtil;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class Prompts {
	
	public static String promptValuesToString(PromptValuesInterface promptValues) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document document = builder.newDocument();
		
		PromptGroupInterface pg = promptValues.getPromptGroup();
		pg.write(document);
		return XmlUtil.documentToString(document);
	}
	
	public static PromptValuesInterface promptValuesFromString(String xml) {
		try {
			StringReader reader = new StringReader(xml);
			PromptGroupInterface pg = (PromptGroupInterface)PromptUtil.newObjectFromXML(reader, null, null);
			return new PromptValues(pg);
		} catch(Exception e) {
			// Any parse failure becomes an unchecked RuntimeException, so callers need no throws
			// clause.
			throw new RuntimeException(e);
		}
	}
	
}
