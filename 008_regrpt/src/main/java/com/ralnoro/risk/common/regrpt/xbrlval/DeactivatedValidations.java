/*
 * Loads a set of validation ids that should not run, and answers whether a given id is switched
 * off. The ids come from the first column of a CSV file in the validation files directory, read
 * once in the constructor. If the file is absent, the set stays empty and no id is deactivated.
 */
package com.ralnoro.risk.common.regrpt.xbrlval;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class DeactivatedValidations {
	private File deactivatedListFile;
	private Set<String> deactivatedList;
	private final String SPLIT_TOKEN = ",";
	private final String DEACTIVATED_VAL_LIST_FILE = "deactivatedValidations.csv";
	private RegulatoryContext context;
	
	public DeactivatedValidations(RegulatoryContext paramContext) throws ValidationException {
		context = paramContext;
		deactivatedListFile = new File(context.getValFilesDir(), DEACTIVATED_VAL_LIST_FILE);
		deactivatedList = new HashSet<String>();
		// A missing file is not an error. An I/O failure while reading is wrapped in a
		// ValidationException.
		if (deactivatedListFile.exists()) {		
			try {
				setDeactivatedList();
			} catch (IOException e) {
				throw new ValidationException(e);
			}
		}
	}

	// The first line of the file is a header and is skipped
	private void setDeactivatedList() throws IOException {
			BufferedReader br = new BufferedReader(new FileReader(deactivatedListFile));
			String line = br.readLine();
			while ((line = br.readLine()) != null) {
				// Only the first comma-separated column is kept. For example, "VAL_12,some text"
				// adds "VAL_12", and an empty line adds the empty string.
				String[] tokList = line.split(SPLIT_TOKEN);
				deactivatedList.add(tokList[0]);
			}
			br.close();
	}
	
	public boolean isDeactivated(String validationId) {
		// When the context asks for deactivated validations to be executed, the file is ignored
		// and every id counts as active.
		if (context.checkExecuteDeactivatedValidations()) {
			return false;
		}
		return deactivatedList.contains(validationId);		
	}
}
