package com.ralnoro.commons.html.taglib;

import java.util.ArrayList;

import javax.servlet.jsp.tagext.PageData;
import javax.servlet.jsp.tagext.TagLibraryValidator;
import javax.servlet.jsp.tagext.ValidationMessage;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 
 * Validates that config-property and head-content tags are not used at the top level of the page.
 *
 */

public class Validator extends TagLibraryValidator {
    /**
     * The list of messages indicating validation problems.
     */
    protected ArrayList<ValidationMessage> messageList;
    
    /**
     * A static string holding the loader tag name.
     */
    public static final String LOADER_TAG = "loader";

    /**
     * A static string holding the loaderconfig property tag name.
     */
    public static final String LOADER_CONFIG_PROPERTY_TAG = "config-property";

    /**
     * A static string holding the application tag name.
     */
    public static final String APPLICATION_TAG = "Application";
    
    /**
     * A static string holding the head content tag name.
     */
    public static final String HEAD_CONTENT_TAG = "head-content";
    
    /**
     * A static string holding the appswitcher head content tag name.
     */
    public static final String APPSWITCH_HEAD_CONTENT_TAG = "appswitcher-head-content";

    /**
     * The logger instance for writing logging messages
     */
    private static Logger logger=Logger.getLogger(Validator.class);

    /**
     * A constructor for the Validator class which creates the message list.
     */

    public Validator() {
        // Messages are added to this list by validate and are cleared at the start of each call.
        messageList = new ArrayList<ValidationMessage>(3);
    }

    /**
     * The validate method for the Validator class that validates the page.
     *
     * @param prefix
     * @param uri
     * @param page
     *
     * @return A ValidationMessage array with all the validation errors or null if no validation errors.
     *
     * @see TagLibraryValidator#validate(String, String, PageData)
     */
    public ValidationMessage[] validate(String prefix, String uri, PageData page) {
        messageList.clear();
	try{
	    boolean nestingError = false;

            // External entities and DTDs are disabled so parsing the page never fetches outside
            // resources.
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();  
            // do not resolve external entities or DTDs
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document originalDoc = db.parse(page.getInputStream());
            
            Element root = originalDoc.getDocumentElement();
            NodeList nl=root.getChildNodes();
            // Only direct children of the root are checked; the same tags nested deeper are
            // allowed.
            for (int i=0, length=nl.getLength(); i<length; i++) {
        	Node currentNode=nl.item(i);
        	String currentNodeName=currentNode.getNodeName();
        	// Only elements using this library's prefix are examined, for example
        	// "sas:head-content".
        	if(currentNodeName.startsWith(prefix + ":")) {
        	    String tagName = currentNodeName.substring(prefix.length() + 1);
        	    if(tagName.equals(LOADER_CONFIG_PROPERTY_TAG)) nestingError = true;
        	    if(tagName.equals(HEAD_CONTENT_TAG)) nestingError = true;
        	    if (tagName.equals(APPSWITCH_HEAD_CONTENT_TAG)) nestingError = true;
        	}
            } 
   		 
	    if(nestingError) {
		messageList.add(new ValidationMessage("", "config-property, head-content must be nested within Application."));
	    }
	} catch(Exception e) {
	    // Problem parsing X/HTML, report error.
	    messageList.add(new ValidationMessage("", "Error using this taglib."));
            logger.error("Error using sas:html tag lig");

	}

	// Returns null when there are no messages, as TagLibraryValidator expects for a valid page.
	return messageList.isEmpty() ? null : messageList.toArray(new ValidationMessage[0]);
    }
}
