/*
 * Checks the SQL preprocessors and the choice of alter files without a database. Macros are
 * expanded per database type, lines commented for one database are enabled only on that database,
 * and only files that chain from the current version are accepted.
 */
package com.ralnoro.risk.common.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import org.junit.Test;
import org.springframework.core.io.FileSystemResource;

public class SqlPreprocessorTest {

	private static final DatabaseInfo POSTGRES = new DatabaseInfo(true, "postgresql", true, false);
	private static final DatabaseInfo ORACLE = new DatabaseInfo(false, "oracle", false, true);

	@Test
	public void macrosBecomeTheDatabaseTypes() {
		// "%%" becomes a literal '%', and a backslash keeps "%text" unexpanded; only the type
		// mappings differ between the two databases.
		String sql = "create table t (a %text, b %numeric, c %boolean default '%true', d %boolean default '%false', e \\%text);\n"
				+ "comment on column t.a is 'kept: %%text';\n";
		MacroSQLPreprocessor macros = new MacroSQLPreprocessor();
		assertEquals("create table t (a text, b numeric, c char(1) default '1', d char(1) default '0', e \\%text);\n"
				+ "comment on column t.a is 'kept: %text';\n", macros.clean(sql, POSTGRES));
		assertEquals("create table t (a clob, b number, c char(1) default '1', d char(1) default '0', e \\%text);\n"
				+ "comment on column t.a is 'kept: %text';\n", macros.clean(sql, ORACLE));
		// On PostgreSQL, %trigger becomes a column default taken from the named sequence.
		assertEquals("\nALTER TABLE t ALTER COLUMN id SET DEFAULT nextval('t_seq'::regclass);",
				macros.clean("\n%trigger(t, t_seq, id);", POSTGRES));
	}

	@Test
	public void databaseCommentsRunOnTheirDatabaseOnly() {
		// The "-- postgresql " prefix is removed on PostgreSQL, and the oracle line stays a
		// comment.
		String sql = "-- postgresql create index i on t (a);\n-- oracle create index i on t (a) tablespace x;\n";
		assertEquals("create index i on t (a);\n-- oracle create index i on t (a) tablespace x;\n",
				new DBCommentSQLPreprocessor().clean(sql, POSTGRES));
	}

	@Test
	public void filesMustChainFromTheCurrentVersion() {
		// FileSystemResource does not need the file to exist; only the versions matter here.
		SqlAlterFile v1 = new SqlAlterFile(new FileSystemResource("V1_from_0.sql"), "1", "0", null, false);
		SqlAlterFile v2 = new SqlAlterFile(new FileSystemResource("V2_from_1.sql"), "2", "1", null, false);
		SqlAlterFile v4 = new SqlAlterFile(new FileSystemResource("V4_from_3.sql"), "4", "3", null, false);
		SchemaFileProvider provider = new SchemaFileProvider("none");
		// From version 1, v1 is already applied, so only v2 is left; adding v4, which starts from
		// 3, breaks the chain after 2.
		assertEquals(Arrays.asList(v2), provider.getApplicableFiles("1", Arrays.asList(v1, v2)));
		try {
			provider.getApplicableFiles("1", Arrays.asList(v1, v2, v4));
			fail("V4_from_3 does not follow version 2");
		} catch (IllegalArgumentException expected) {
		}
	}
}
