/*
 * Each test first checks that the database can be reached, then creates a schema with a unique
 * name and gives the manager a data source whose currentSchema points into that schema. The
 * manager runs the SQL files of a named resource folder through two preprocessors. The tests check
 * the result in information_schema and schema_version, and the schema is dropped with CASCADE
 * afterwards.
 */
package com.ralnoro.risk.common.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * The schema manager on the local PostgreSQL (system property risk.db.url, user risk), each
 * test in a schema of its own. Skipped when the database cannot be reached.
 */
public class RollingSchemaManagerTest {

	/**
	 * Can be overridden with -Drisk.db.url.
	 */
	private static final String URL = System.getProperty("risk.db.url", "jdbc:postgresql://localhost:55432/risk");
	/**
	 * Prefix joined with a folder name, e.g. "chain" or "broken", to name the SQL files of a test.
	 */
	private static final String SQL = "com/ralnoro/risk/common/schema/";

	private String schema;
	private JdbcTemplate admin;
	private DriverManagerDataSource dataSource;

	@Before
	public void createSchema() {
		DriverManagerDataSource plain = new DriverManagerDataSource(URL, "risk", "");
		try (Connection c = plain.getConnection()) {
			// reachable
		} catch (SQLException e) {
			// Marks the test as skipped, not failed; schema stays null, so dropSchema does
			// nothing.
			Assume.assumeNoException(e);
		}
		// Hex digits of nanoTime keep the name unique across runs and a valid unquoted identifier,
		// e.g. schema_test_1a2b3c.
		schema = "schema_test_" + Long.toHexString(System.nanoTime());
		admin = new JdbcTemplate(plain);
		admin.execute("CREATE SCHEMA " + schema);
		// Adds currentSchema with '&' when the URL already has a query string; the default URL
		// gets "?currentSchema=" plus the schema name.
		dataSource = new DriverManagerDataSource(URL + (URL.contains("?") ? "&" : "?") + "currentSchema=" + schema, "risk", "");
	}

	@After
	public void dropSchema() {
		if (schema != null) {
			admin.execute("DROP SCHEMA " + schema + " CASCADE");
		}
	}

	private RollingSchemaManager manager(String folder) {
		RollingSchemaManager manager = new RollingSchemaManager(dataSource, schema, SQL + folder);
		// Class names as a single comma-separated string.
		manager.setSQLPreprocessors(DBCommentSQLPreprocessor.class.getName() + "," + MacroSQLPreprocessor.class.getName());
		return manager;
	}

	private List<String> columns(String table) {
		// Ordering by ordinal_position makes the toString comparison follow creation order.
		return admin.queryForList("select column_name from information_schema.columns where table_schema = ? and table_name = ?"
				+ " order by ordinal_position", String.class, schema, table);
	}

	@Test
	public void appliesFilesInVersionOrderOnce() {
		// run returns the version reached, here "10".
		assertEquals("10", manager("chain").run());
		assertEquals("[scenario_id, scenario_nm, scenario_desc, active_flg]", columns("scenario").toString());
		JdbcTemplate jdbc = new JdbcTemplate(dataSource);
		assertEquals("Scenarios", jdbc.queryForObject("select obj_description('scenario'::regclass)", String.class));
		jdbc.update("insert into scenario (scenario_id, scenario_nm) values (1, 'base')");
		// active_flg is not in the insert, so this checks the column default.
		assertEquals("1", jdbc.queryForObject("select active_flg from scenario", String.class));
		// Three SUCCESS rows, one for each file applied.
		assertEquals(3, jdbc.queryForObject("select count(*) from schema_version where status_cd = 'SUCCESS'", Integer.class).intValue());

		// A restart finds version 10 and applies nothing again.
		assertEquals("10", manager("chain").run());
	}

	@Test
	public void emptyVersionTableAloneAppliesAllFiles() {
		// As a failed first file leaves it: the version table created, empty, and no other table.
		manager("chain").run();
		JdbcTemplate jdbc = new JdbcTemplate(dataSource);
		jdbc.execute("drop table scenario");
		jdbc.update("delete from schema_version");
		assertEquals("10", manager("chain").run());
		assertFalse(columns("scenario").isEmpty());
	}

	@Test
	public void failingFileLeavesThePreviousVersion() {
		try {
			// The folder's second file must raise a DataAccessException.
			manager("broken").run();
			fail("the second file must fail");
		} catch (DataAccessException expected) {
		}
		// The first file stays recorded: version 1, its tag table present, and tag_link absent (no
		// columns means no table).
		assertEquals("1", manager("broken").getCurrentVersion());
		assertFalse(columns("tag").isEmpty());
		assertTrue(columns("tag_link").isEmpty());
	}
}
