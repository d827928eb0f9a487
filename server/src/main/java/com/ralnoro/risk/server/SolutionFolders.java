package com.ralnoro.risk.server;

import com.ralnoro.risk.modimp.services.directory.DirectoryServiceImpl;
import com.ralnoro.risk.modimp.services.directory.DirectoryType;
import com.ralnoro.risk.modimp.util.Constants;
import com.ralnoro.risk.scenariorepo.services.importexport.DirectoryUtil;
import com.ralnoro.risk.workgroups.api.SolutionDetails;
import com.ralnoro.risk.workgroups.api.SolutionDetailsGroup;
import com.ralnoro.risk.workgroups.core.SASRiskWorkGroups;
import com.ralnoro.risk.workgroups.core.util.ToolSolutions;
import com.ralnoro.services.information.ServerInterface;
import com.ralnoro.services.user.LocalUserContext;
import com.ralnoro.stress.util.AppSettings.AppDir;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lays out on the compute server (its stand-in's folder) the solution folders of the work groups of
 * the metadata, as a deployment does once: the folders that the services' own code names under
 * each solution's location (stress testing: its work group folders; model implementation: the
 * folders of its directory types, with the package folders of import and export; scenario
 * repository: the ported scenarios of the solutions it looks in). Folders that exist stay.
 */
public class SolutionFolders {

	private final ServerInterface metadataServer;
	private final File computeDir;

	public SolutionFolders(ServerInterface metadataServer, String computeDir) {
		this.metadataServer = metadataServer;
		this.computeDir = new File(computeDir);
	}

	public void layOut() throws Exception {
		// The solutions are read fresh on every call. layOut may be run again, because existing
		// folders stay.
		for (SolutionDetails solution : new SASRiskWorkGroups(new LocalUserContext(null, metadataServer)).getSolutionDetails()) {
			for (SolutionDetailsGroup group : solution.getGroups()) {
				// Every group of a solution gets the same folders, each under the group's own
				// location.
				for (String folder : folders(solution.getTwelveByte())) {
					// Example: computeDir /c, location riskgroups/Risk/modimp and folder
					// input/import give /c/riskgroups/Risk/modimp/input/import. The false result
					// of mkdirs, for an existing folder or one it could not make, is not checked.
					new File(computeDir, group.getSolutionLocation() + "/" + folder).mkdirs();
				}
			}
		}
	}

	/** The folders of a solution, relative to its location. */
	private static List<String> folders(String twelveByte) {
		// Stays empty for a code none of the three checks match, and then that solution's groups
		// get no folders.
		List<String> folders = new ArrayList<String>();
		// The checks are independent. A code matching several of them gets the folders of each.
		if (ToolSolutions.RFW12BYTE.equalsIgnoreCase(twelveByte)) {
			for (AppDir dir : AppDir.values()) {
				if (dir.isWorkGroupBasedDir()) {
					folders.add(dir.name());
				}
			}
		}
		if (ToolSolutions.MIMP12BYTE.equalsIgnoreCase(twelveByte)) {
			for (DirectoryType type : DirectoryType.values()) {
				// These two are of the common data under the root folder, not of a work group.
				if (type != DirectoryType.SAS_ENV && type != DirectoryType.COMMON_DATA_INPUT) {
					folders.add(DirectoryServiceImpl.getParentDirectoryName(type) + "/" + DirectoryServiceImpl.getDirectoryName(type));
				}
			}
			// The parent folders of import and export are already in the list from the loop above.
			// Each gets two package subfolders here.
			for (DirectoryType type : Arrays.asList(DirectoryType.DATA_IMPORT, DirectoryType.DATA_EXPORT)) {
				String dir = DirectoryServiceImpl.getParentDirectoryName(type) + "/" + DirectoryServiceImpl.getDirectoryName(type) + "/";
				folders.add(dir + Constants.EXPORT_IMPORT_CONTENT_PACKAGES_DIR);
				folders.add(dir + Constants.EXPORT_IMPORT_MODELING_SYSTEMS_DIR);
			}
		}
		// Unlike the two checks above, this one is case-sensitive: the code must appear in
		// DEFAULT_LOOKUPS exactly as written.
		if (Arrays.asList(DirectoryUtil.DEFAULT_LOOKUPS).contains(twelveByte)) {
			folders.add(DirectoryUtil.PORTED_SCENARIOS_DIR);
		}
		return folders;
	}
}
