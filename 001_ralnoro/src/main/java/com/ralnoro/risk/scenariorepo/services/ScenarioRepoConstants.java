/*
 * Lower-case file suffixes that export compares with trimmed, lower-cased file names.
 */
package com.ralnoro.risk.scenariorepo.services;

public class ScenarioRepoConstants {
		public static final String SAS_DATASET_FILESUFFIX = ".sas7bdat";
		public static final String CSV_FILESUFFIX = ".csv";
		public static final String EXCEL_FILESUFFIX = ".xlsx";
}
