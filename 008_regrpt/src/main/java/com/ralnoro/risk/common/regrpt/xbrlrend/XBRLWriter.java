package com.ralnoro.risk.common.regrpt.xbrlrend;

import com.ralnoro.risk.common.regrpt.xbrlval.ValidationException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.xml.stream.XMLStreamWriter;

import net.sf.saxon.Configuration;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.Serializer;

/**
 * The XBRLWriter,used for writing the report produced for the input data population and configurations. 
 * 
 * 
 */
public class XBRLWriter {

	/**
	 * Gets the XMLStreamWriter for writing the XBRL to the input path passes or to the input stream.
	 * 
	 * @param properties
	 *            The XBRLProperties to help write the XBRL to disc or output stream
	 * @param xbrlReportPath
	 *            The output path where the XBRL has to be written.
	 * @param xbrlReportName
	 *            The name of the output xbrl report
	 * @param passedOutputStream
	 *            the output stream where the XBRL is to be written , preferences if provided
	 * @return the output stream to be written . if both xbrlReportPath and passedOutputStream are supplied, passedOutputStream has preference
	 * @throws ValidationException
	 *             thrown when either the input xbrlReportPath is invalid or there are any issues in the stream creation.
	 */
	public static XMLStreamWriter getXMLStreamWriterWithPath(XBRLProperties properties, String xbrlReportPath, String xbrlReportName, OutputStream passedOutputStream)
			throws ValidationException {
		// With no name, the schema ref's file name minus extension is used; for example,
		// "a/b/mod.xsd" gives "mod". A ref without "." or with the dot before the last "/" throws.
		if (xbrlReportName == null || xbrlReportName.length() <= 0) {
			String modulePath = properties.getPropertyValue(XBRLProperties.XBRL_SCHEMA_REF);
			xbrlReportName = modulePath.substring(modulePath.lastIndexOf("/") + 1, modulePath.lastIndexOf("."));
		}
		// A passed stream takes precedence over the path, and the computed name is then unused.
		if (passedOutputStream != null) {
			return XBRLWriter.getXMLStreamWriter(passedOutputStream);
		}
		OutputStream outputStream = null;
		try {
			// Only the name part is kept when a path is given, so directories in the name are
			// dropped.
			File xbrlFile = new File(xbrlReportName + ".xbrl");
			if (xbrlReportPath != null) {
				xbrlFile = new File(xbrlReportPath, xbrlFile.getName());
			}
			outputStream = new FileOutputStream(xbrlFile);
		} catch (FileNotFoundException e) {
			throw new ValidationException(e.getLocalizedMessage());
		}
		XMLStreamWriter writer = null;

		// outputStream is always non-null here, since failure throws above.
		if (outputStream != null) {
			writer = XBRLWriter.getXMLStreamWriter(outputStream);
		}

		return writer;
	}

	/**
	 * Helper method for creating the XMLStreamWriter required from the output stream passes. All the information is
	 * copied to this output stream.
	 * 
	 * @param outputStream
	 *            used for creating the XML stream writer
	 * @return The XMLStreamWriter object created
	 * @throws ValidationException
	 *             thrown when there are issues in creating the XMLStreamWriter
	 */
	private static XMLStreamWriter getXMLStreamWriter(OutputStream outputStream) throws ValidationException {
		Configuration config = new Configuration();
		Processor processor = new Processor(config);
		Serializer serializer = processor.newSerializer();
		serializer.setOutputProperty(Serializer.Property.METHOD, "xml");
		// The output is indented UTF-8 XML.
		serializer.setOutputProperty(Serializer.Property.INDENT, "yes");
		serializer.setOutputProperty(Serializer.Property.ENCODING, "UTF-8");
		serializer.setOutputStream(outputStream);
		XMLStreamWriter writer = null;
		try {
			writer = serializer.getXMLStreamWriter();
			return writer;
		} catch (SaxonApiException e) {
			throw new ValidationException(e.getLocalizedMessage());
		}
	}
}
