package com.ralnoro.risk.server;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.springframework.context.support.GenericXmlApplicationContext;

import com.ralnoro.risk.common.schema.bean.RollingSchemaManagerBean;

/**
 * The root context of the start (the real WEB-INF/root-context.xml) comes up on the local
 * PostgreSQL (server/pg start; -Drisk.db.url or RISK_DB_PORT names another) and its schema
 * manager has brought the tables to a version.
 */
public class RootContextTest {

	@Test
	public void rootContextStartsAndTheSchemaManagerRuns() {
		// Built outside the Spring test runner, so nothing caches it, and closing it in finally
		// releases its resources even when the assertion fails.
		GenericXmlApplicationContext context = new GenericXmlApplicationContext("file:src/main/webapp/WEB-INF/root-context.xml");
		try {
			assertNotNull(context.getBean(RollingSchemaManagerBean.class).getCurrentVersion());
		} finally {
			context.close();
		}
	}
}
