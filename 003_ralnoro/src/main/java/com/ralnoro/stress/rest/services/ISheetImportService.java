/*
 * Declares one operation that reads sheets from a stream of stated length into a sheet definition.
 */
package com.ralnoro.stress.rest.services;

import java.io.IOException;
import java.io.InputStream;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;

public interface ISheetImportService {
	public void importSheets(int sheetDefinitionKey, InputStream in, long length) throws InvalidFormatException, IOException;
}
