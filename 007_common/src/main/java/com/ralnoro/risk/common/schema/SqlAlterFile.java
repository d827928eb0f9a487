/*
 * Describes one alter script: its resource, the versions parsed from its name, a description and
 * whether it came from an external directory. The ordering and compareVersions here drive sorting
 * and the version checks elsewhere in the schema package.
 */
package com.ralnoro.risk.common.schema;

import org.springframework.core.io.Resource;

public class SqlAlterFile implements Comparable<SqlAlterFile> {
		final Resource resource;
		final String toVersion;
		final String fromVersion;
		final String description;
		final boolean external;

		public SqlAlterFile(Resource resource, String toVersion, String fromVersion, String description, boolean external) {
			this.resource = resource;
			this.toVersion = toVersion;
			this.fromVersion = fromVersion;
			this.description = description;
			this.external = external;
		}

		/** The schema version the file brings the database to. */
		public String getToVersion() {
			return toVersion;
		}

		@Override
		public int compareTo(SqlAlterFile o) {

			int compareFrom = compareVersions(this.fromVersion, o.fromVersion);
			if (compareFrom != 0) {
				return compareFrom;
			}
			return -compareVersions(this.toVersion, o.toVersion);
		}

		/**
		 * Compares the versions part by part as integers, and a missing or empty part counts as 0.
		 * So "10" is above "9", "1.0" equals "1", and "1_2" equals "1.2".
		 */
		public static int compareVersions(String version1, String  version2) {
			String[] vers = SchemaFileProvider.VERSION_NUMBER_SEPARATOR_PATTERN.split(version1);			
			String[] vers2 = SchemaFileProvider.VERSION_NUMBER_SEPARATOR_PATTERN.split(version2); 
			int length = Math.max(vers.length, vers2.length);
			for (int i = 0; i < length; i++) {
				Integer part1 = getInt(vers, i);
				Integer part2 = getInt(vers2, i);
				int compar = part1.compareTo(part2);
				if (compar != 0) {
					return compar;
				}
			}
			return 0;
		}

		private static int getInt(String[] vers, int i) {
			return i < vers.length && !vers[i].isEmpty() ? Integer.parseInt(vers[i]) : 0;
		}

		@Override
		public String toString() {
			return "SqlAlterFile [file=" + resource + ", toVersion=" + toVersion + ", fromVersion=" + fromVersion
					+ ", description=" + description + ", external=" + external + "]";
		}
		

	}
