/*
 * Pairs each leaf filename used inside the archive with a constant, so callers refer to entries by
 * constant instead of repeating file name strings.
 */
package com.ralnoro.stress.rest.services.archive;

/**
 * Leaf filenames used inside the archive.
 *
 */
public enum LeafFilename {
	JSON_ATTRS("attrs.json"),
	XLSX_PROCESS_DEFINITION("process_def_spreadsheet.xlsx"),
	JSON_PROJECT_PROPERTIES("projectProperties.json"),
	CSV_HIERARCHY_LINE_ITEMS("line_items.csv"),
	CSV_DIMENSION_MEMBERS("dimension_members.csv"),
	CSV_DATA("data.csv"),
	DATASET_MODEL("model.sas7bdat"),
	DATASET_MODEL_VARS("vars.sas7bdat"),
	DATASET_MODEL_OUTEST("outest.sas7bdat"),
	SASCODE_MODEL("model_code.sas"),
	CSV_MODEL("model.csv"),
	CSV_MODEL_VARS("vars.csv"),
	CSV_MODEL_OUTEST("outest.csv"),
	TXT_ARCHIVE_CREATION_LOG("archive_creation_log.txt"),
	JSON_EXPORT_EVENT("export_event.json"),  // What version of the exporter did this archive come from
	JSON_OBJECT_META("object_meta.json");
	
	private String filename;

	LeafFilename(String filename)
	{
		this.filename = filename;
	}
	
	public String getFilename()
	{
		return filename;
	}
	/**
	 * Reverse lookup by a linear scan over every constant: for example "data.csv" gives CSV_DATA.
	 * Matching is exact and case-sensitive, and an unknown name, including null, throws
	 * IllegalArgumentException.
	 */
	public static LeafFilename valueOfFilename(String s)
	{
		for(LeafFilename lf: LeafFilename.values()) {
			if (lf.filename.equals(s))
				return lf;
		}
		throw new IllegalArgumentException("Unrecognized filename: " + s);
	}
}
