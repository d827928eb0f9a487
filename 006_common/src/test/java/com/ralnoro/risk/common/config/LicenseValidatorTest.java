/*
 * Builds a metadata server in memory from XML with one person, one server context and one software
 * component, and binds it to the session through a user context. The validator is then wired by
 * hand: license checker, code executor, configured connection factory, context factory, and a
 * local workspace factory that works under the temporary folder. Validation must end in an
 * SQLException. Afterwards the workspace log must show that the generated check code contained the
 * component's product identifier.
 */
package com.ralnoro.risk.common.config;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnoro.risk.common.DefaultRiskSession;
import com.ralnoro.risk.common.DefaultRiskUser;
import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.mva.DefaultBundleLoader;
import com.ralnoro.risk.common.mva.DefaultBundleParser;
import com.ralnoro.risk.common.mva.DefaultConfiguredMvaConnectionFactory;
import com.ralnoro.risk.common.wip.DefaultMvaConnectionFactory;
import com.ralnoro.risk.common.wip.WorkspaceServiceBasedJdbcConnectionFactory;
import com.ralnoro.risk.common.wip.WorkspaceServiceBasedSasCodeExecutor;
import com.ralnoro.risk.common.wip.WorkspaceServiceBasedSasLicenseChecker;
import com.ralnoro.services.information.Filter;
import com.ralnoro.services.information.LocalMetadataServer;
import com.ralnoro.services.information.metadata.SoftwareComponentInterface;
import com.ralnoro.services.user.LocalUserContext;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.svcs.workspace.client.LocalWorkspaceFactory;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.log.NullLogChute;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.StaticApplicationContext;

/**
 * The module licence check, joined as the program joins it, over the compute stand-in: the check
 * code reaches the compute server, and no module passes.
 */
public class LicenseValidatorTest {

	/**
	 * Gives each run a fresh root, deleted afterwards; the workspace factory writes its
	 * "workspaces" folder there, and the final assertions read it.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void noModulePassesWithoutALicence() throws Exception {
		// The ServerContext name must equal the name set on the configured factory, and
		// ProductIdentifier is the text the log assertion looks for.
		String metadata = "<Metadata><Person Name='riskadmin'/><ServerContext Name='Compute'><UsingComponents>"
				+ "<LogicalServer Name='Compute - Workspace' ClassIdentifier='440196d4-90f0-11d0-9f41-00a024bb830c'/>"
				+ "</UsingComponents></ServerContext><SoftwareComponent Name='Stress testing' ProductIdentifier='P1234'/></Metadata>";
		LocalMetadataServer server = new LocalMetadataServer(new ByteArrayInputStream(metadata.getBytes("UTF-8")));
		// The user name matches the Person in the metadata above.
		RiskSession session = new DefaultRiskSession(new DefaultRiskUser("riskadmin", null), Locale.ENGLISH, "k1");
		// Ties the session's user to the in-memory metadata server built above.
		session.setAttribute(UserContextInterface.class.getName(), new LocalUserContext("riskadmin", server));

		DefaultMvaConnectionFactory byContext = new DefaultMvaConnectionFactory();
		byContext.setDelegate(new LocalWorkspaceFactory(folder.getRoot().getPath()));
		DefaultConfiguredMvaConnectionFactory<WorkspaceServiceInterface> workspaces = new DefaultConfiguredMvaConnectionFactory<WorkspaceServiceInterface>();
		workspaces.setDelegate(byContext);
		// Must equal the ServerContext Name in the metadata, or no context is found for the
		// connection.
		workspaces.setServerContextName("Compute");
		DefaultBundleLoader bundles = new DefaultBundleLoader();
		bundles.setBundleParser(new DefaultBundleParser());
		// An empty context, so no beans are available to the bundle loader.
		bundles.setApplicationContext(new StaticApplicationContext());
		WorkspaceServiceBasedSasCodeExecutor executor = new WorkspaceServiceBasedSasCodeExecutor();
		executor.setConnectionFactory(workspaces);
		executor.setJdbcConnectionFactory(new WorkspaceServiceBasedJdbcConnectionFactory());
		executor.setBundleLoader(bundles);
		VelocityEngine velocity = new VelocityEngine();
		// Sends Velocity's own logging nowhere, so only the workspace log is written.
		velocity.setProperty(RuntimeConstants.RUNTIME_LOG_LOGSYSTEM_CLASS, NullLogChute.class.getName());
		executor.setVelocityEngine(velocity);
		// Runs the initialisation a Spring container would run after injection, so it must come
		// after every setter above.
		executor.afterPropertiesSet();
		WorkspaceServiceBasedSasLicenseChecker checker = new WorkspaceServiceBasedSasLicenseChecker();
		checker.setSasCodeExecutor(executor);
		DefaultApplicationModuleLicenseValidator validator = new DefaultApplicationModuleLicenseValidator();
		validator.setSasLicenseChecker(checker);

		Filter components = new Filter();
		components.setType("SoftwareComponent");
		// The type filter returns the single SoftwareComponent element, P1234.
		List<SoftwareComponentInterface> modules = server.search(components);
		try {
			validator.validateModules(session, modules);
			// fail throws an AssertionError, which is not caught below, so the test fails if
			// validation succeeds.
			fail("no licence may be found");
		} catch (SQLException expected) {
			// the compute stand-in holds no result
		}
		// Expects exactly one workspace folder, the one opened for the check.
		File[] workspaceFolders = new File(folder.getRoot(), "workspaces").listFiles();
		String log = new String(Files.readAllBytes(new File(workspaceFolders[0], "workspace.log").toPath()), "UTF-8");
		// The log is passed as the failure message, so a failure shows what ran; countw("P1234", "
		// ") counts the space-separated words in the product identifier.
		assertTrue(log, log.contains("countw(\"P1234\", \" \")"));
	}
}
