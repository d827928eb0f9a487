package com.ralnoro.risk.common.regrpt.xbrlval.config;

import com.ralnoro.risk.common.regrpt.xbrlval.RegulatoryContext;
import com.ralnoro.risk.common.regrpt.xbrlval.ResourceBundleEnum;
import com.ralnoro.risk.common.regrpt.xbrlval.ValidationException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Builds the XQuery function library text. Its base is either the packaged compiled file or the
 * local interval-arithmetics.xml compiled through the XSLT, and the user defined functions file is
 * always appended after it.
 */
public class CustomFunctions {

	// XSL used to compile the interval arithmetics XML into XQuery functions
	private static final String INTERVAL_ARITHMETIC_XSL = "interval-arithmetics-to-xquery.xsl";

	// The following strings are to be appended to the filePath initialized by the constructor
	// //////////////////////////////////////////////////////////////////////////////////////////////////////////
	// local .xml copy of eurofiling/.../func/interval-arithmetics.xml or equivalent from other regulators)
	private static final String EUROFILING_INTERVAL_ARITHMETIC_FILE_UNCOMPILED = "interval-arithmetics.xml";
	// User defined functions file
	private static final String EUROFILING_INTERVAL_ARITHMETIC_USER_DEFINED_FUNCTIONS = "interval-arithmetics-user-defined-functions.txt";
	// //////////////////////////////////////////////////////////////////////////////////////////////////////////

	private StringBuilder customFunctionsString;
	private RegulatoryContext context;
	private boolean usePreCompiledFile;
	private String compiledCustFuncFile;
	private String filePath;

	public CustomFunctions(final RegulatoryContext context) throws ValidationException {
		this.context = context;
		this.usePreCompiledFile = false;
		// Read here, so a missing cust.funcs.file property makes construction fail with a
		// ValidationException before any file is touched.
		this.compiledCustFuncFile = XpathQueryProperties.CUST_FUNC_FILE.get(this.context);
		// Custom Functions folder below the root folder
		if (this.context.getRootFolder() != null) {
			this.filePath = this.context.getRootFolder().concat(
							File.separator + "www.eurofiling.info" + File.separator + "eu" + File.separator + "fr"
											+ File.separator + "xbrl" + File.separator + "func");
		} else {
			// With no root folder, both local files resolve against the working directory, because
			// a File with an empty parent is relative.
			this.filePath = "";
		}
	}

	/**
	 * Sets whether the packaged compiled custom Functions file is used
	 * 
	 * @param status
	 *          true: use the compiled custom functions file from the class path. false: looks in filePath for
	 *          interval-arithmetics.xml (uncompiled); if it does not exist, default to using the compiled custom
	 *          functions file from the class path
	 */
	public void setUsePreCompiledCustomFunctions(boolean status) {
		this.usePreCompiledFile = status;
	}

	/**
	 * Tool to read compiled custom xbrl Functions file packaged in jar so that it returns a StringBuilder
	 * 
	 * @throws ValidationException
	 */
	private StringBuilder loadPackagedCustomFunctions() throws ValidationException {

		// The class path resource name comes from cust.funcs.file. If no such resource exists,
		// input is null and the reader below fails with a NullPointerException, not a
		// ValidationException.
		InputStream input = getClass().getClassLoader().getResourceAsStream(this.compiledCustFuncFile);
		StringBuilder out = new StringBuilder();
		String line;

		try {
			// Uses the platform default charset. Every line, including the last, ends with "\n",
			// so two lines give "a\nb\n".
			BufferedReader reader = new BufferedReader(new InputStreamReader(input));
			while ((line = reader.readLine()) != null) {
				out.append(line);
				out.append("\n");
			}
			reader.close();
			return out;
		} catch (IOException e) {
			throw new ValidationException(e);
		}
	}

	/**
	 * Compiles the local interval arithmetics XML into XQuery with the packaged XSL and returns
	 * the transform output.
	 */
	private StringBuilder getCustomFunctionsFromXml(File customFunctionsFile) throws ValidationException {

		StringBuilder custFuncFromXslt = new StringBuilder();
		TransformerFactory tFactory = TransformerFactory.newInstance();
		Transformer transformer = null;
		StringWriter writer = new StringWriter();
		StreamResult result = new StreamResult(writer);
		// The XSL is always taken from the class path, even when the XML being compiled is a local
		// file.
		InputStream input = getClass().getClassLoader().getResourceAsStream(INTERVAL_ARITHMETIC_XSL);

		try {
			if (input != null) {
				transformer = tFactory.newTransformer(new StreamSource(input));
				transformer.transform(new StreamSource(customFunctionsFile), result);
			} else {
				// Stream to interval-arithmetics-to-xquery.xsl failed to open
				throw new ValidationException(
								ResourceBundleEnum.TRANSFORMER_NOT_FOUND.getResource(this.context.getLocale()));
			}
		} catch (TransformerConfigurationException e) {
			throw new ValidationException(e);
		} catch (TransformerException e) {
			throw new ValidationException(e);
		}
		// Reached only after a successful transform; every failure above leaves by throwing.
		custFuncFromXslt.append(writer.toString());
		return custFuncFromXslt;
	}

	/**
	 * Rebuilds the string on every call, so edits to the local files are picked up and no earlier
	 * result is reused.
	 */
	public String getFunctionString() throws ValidationException {

		File customFunctionsFile = new File(this.filePath, EUROFILING_INTERVAL_ARITHMETIC_FILE_UNCOMPILED);

		// use the packaged compiled functions unless a local interval-arithmetics.xml exists and may be compiled with
		// the XSLT
		if (!customFunctionsFile.exists() || usePreCompiledFile) {
			this.customFunctionsString = loadPackagedCustomFunctions();
		} else {
			this.customFunctionsString = getCustomFunctionsFromXml(customFunctionsFile);
		}

		// append user defined functions
		this.customFunctionsString.append(userDefinedFunctions());

		return this.customFunctionsString.toString();
	}

	private String userDefinedFunctions() throws ValidationException {
		File userDefinedFunctionFile = new File(this.filePath, EUROFILING_INTERVAL_ARITHMETIC_USER_DEFINED_FUNCTIONS);
		if (userDefinedFunctionFile.exists()) {
			return readUserDefinedFunctions(userDefinedFunctionFile);
		} else {
			return "";
		}
	}

	/**
	 * A read failure is only printed, and whatever was read so far is still returned. Only a
	 * failure in close becomes a ValidationException.
	 */
	private static String readUserDefinedFunctions(File userDefinedFunctionFile) throws ValidationException {
		BufferedReader reader = null;
		StringBuilder stringBuilder = new StringBuilder();

		try {
			reader = new BufferedReader(new FileReader(userDefinedFunctionFile.getAbsolutePath()));

			String line = null;
			String ls = System.getProperty("line.separator");
			while ((line = reader.readLine()) != null) {
				stringBuilder.append(line);
				// Uses the platform line separator, unlike the "\n" used for the packaged file.
				stringBuilder.append(ls);
			}
			// removes the last character at the end of the buffered string builder
			if (stringBuilder.length() > 0) {
				// Drops a single character. On Windows the separator is "\r\n", so "a\r\n" becomes
				// "a\r" and only the "\n" is removed.
				stringBuilder.deleteCharAt(stringBuilder.length() - 1);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null)
				try {
					reader.close();
				} catch (IOException e) {
					throw new ValidationException(e);
				}
		}

		return stringBuilder.toString();
	}
}
