/*
 * Holds one parsed XML document and runs XQuery expressions against it with Saxon. A document can
 * be loaded from a located path, from a directory plus file name, or from a StreamSource. Each
 * load replaces the previous document and then declares, on the shared query compiler, the
 * namespaces that NamespaceLoader reads from it. queryXml compiles the expression on every call
 * and uses the current document as context item, so a document must be loaded before the first
 * query.
 */
package com.ralnoro.risk.common.regrpt.xbrlval;

import com.ralnoro.risk.common.regrpt.validation.common.FileSystemInstanceLocator;
import com.ralnoro.risk.common.regrpt.validation.common.InstanceLocator;
import com.ralnoro.risk.common.regrpt.validation.input.ReportInstance;
import com.ralnoro.risk.common.regrpt.xbrlval.config.Namespace;
import com.ralnoro.risk.common.regrpt.xbrlval.config.NamespaceLoader;

import java.io.File;
import java.util.List;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.WhitespaceStrippingPolicy;
import net.sf.saxon.s9api.XQueryCompiler;
import net.sf.saxon.s9api.XQueryEvaluator;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;

public class XmlInstance implements ReportInstance
{
	private InstanceLocator fileLocator;
	private XdmNode document;
	private Processor saxonProcessor;
	private DocumentBuilder builder;
	private XQueryCompiler xqueryCompiler;
	private RegulatoryContext context;

	public XmlInstance(RegulatoryContext paramContext) throws ValidationException {
		this.context = paramContext;
		this.fileLocator = new FileSystemInstanceLocator();
		// Passing false requests an unlicensed processor, so only features of the open-source
		// edition are available.
		this.saxonProcessor = new Processor(false);
		this.builder = this.saxonProcessor.newDocumentBuilder();
		// Whitespace-only text nodes are dropped at parse time, so queries and string values do
		// not see indentation.
		this.builder.setWhitespaceStrippingPolicy(WhitespaceStrippingPolicy.ALL);
		this.xqueryCompiler = this.saxonProcessor.newXQueryCompiler();
	}

	public void setFileName(String filePath, String inputFileName) throws ValidationException {
		File inputFile = new File(filePath, inputFileName);
		try {
			document = builder.build(fileLocator.locate(inputFile.getPath()));
		}
		catch (SaxonApiException e) {
			throw new ValidationException(e);
		}
		// Namespaces are declared after parsing because they are read from the loaded document.
		// Declarations from earlier documents stay on the same compiler.
		registerNamespaces(xqueryCompiler);
	}

	public XdmNode getDocument() {
		return document;
	}

	public void setStreamSource(StreamSource inputStream) throws ValidationException {

		try {
			document = builder.build(inputStream);
		}
		catch (SaxonApiException e) {
			throw new ValidationException(e);
		}
		registerNamespaces(xqueryCompiler);
	}

	public void setFileName(String inputFileName) throws ValidationException {
		try {
			document = builder.build(fileLocator.locate(inputFileName));
		}
		catch (SaxonApiException e) {
			throw new ValidationException(e);
		}
		registerNamespaces(xqueryCompiler);
	}

	public XdmValue queryXml(String xPathExpr) throws SaxonApiException {

		// Compiled fresh on each call, so prefixes declared by the latest load apply to it.
		XQueryEvaluator xps = xqueryCompiler.compile(xPathExpr).load();
		xps.setContextItem(document);
		return xps.evaluate();
	}

	private void registerNamespaces(XQueryCompiler xqueryCompiler) throws ValidationException {

		List<Namespace> nsList = new NamespaceLoader(context).getNsListFromFile(document);

		for (Namespace ns : nsList) {

			xqueryCompiler.declareNamespace(ns.getPrefix(), ns.getUri());
		}
	}

}
