/*
 * Resolves directory paths and file listings on the server by building a fresh DirectoryUtil for
 * each call from three injected collaborators: a workspace handler, a configuration service and a
 * workgroup service. Each public method closes its helper in a finally block, and that close also
 * closes the workspace handler, so no call leaves it open. Errors from closing are swallowed so
 * they cannot replace the method's result or its own exception.
 */
package com.ralnoro.risk.scenariorepo.services;

import com.ralnoro.risk.scenariorepo.api.ServerLocationType;
import com.ralnoro.risk.scenariorepo.services.importexport.DirectoryUtil;
import com.ralnoro.risk.scenariorepo.util.SASWorkspaceHandler;
import com.ralnoro.svcs.config.client.ConfigurationServiceInterface;
import com.ralnoro.svcs.workspace.client.types.SASFile;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

public class ExportImportDirectoryService implements IExportImportDirectoryService {

	private ApplicationContext _appCtxt;

	private ConfigurationServiceInterface _configServiceInterface;

	private SASWorkspaceHandler _workspaceHandler;

	private WorkGroupService _workgroupService;

	public ApplicationContext getApplicationContext() {
		return _appCtxt;
	}

	/**
	 * Spring autowires each collaborator through these setters; createDirectoryHelper reads three
	 * of them on every call.
	 */
	@Autowired
	public void setApplicationContext(ApplicationContext ctxt) {
		this._appCtxt = ctxt;
	}

	public ConfigurationServiceInterface getConfigurationServiceInterface() {
		return _configServiceInterface;
	}

	@Autowired
	public void setConfigurationServiceInterface(ConfigurationServiceInterface configServiceInterface) {
		this._configServiceInterface = configServiceInterface;
	}

	public SASWorkspaceHandler getSASWorkspaceHandler() {
		return _workspaceHandler;
	}

	@Autowired
	public void setSASWorkspaceHandler(SASWorkspaceHandler workspaceHandler) {
		this._workspaceHandler = workspaceHandler;
	}

	public WorkGroupService getWorkGroupService() {
		return _workgroupService;
	}

	@Autowired
	public void setWorkGroupService(WorkGroupService workgroupService) {
		this._workgroupService = workgroupService;
	}

	/**
	 * Chooses the directory by location type, ignoring case. An empty type or SHARED gives the
	 * shared data path, WORKGROUP gives the ported-scenarios path for that workgroup location, and
	 * any other type returns "".
	 */
	public String getLocationDataDirectoryPath(String locationType, String location) {
		String path = "";
		DirectoryUtil dirHelper = createDirectoryHelper();
		try {
			if (StringUtils.isEmpty(locationType) || locationType.equalsIgnoreCase(ServerLocationType.SHARED.name())) {
				// shared
				path = dirHelper.getSharedDataDirectoryPath();
			} else if (locationType.equalsIgnoreCase(ServerLocationType.WORKGROUP.name())) {
				// workgroup
				path = dirHelper.getWorkGroupPortedScenariosPath(location);
			}
		} finally {
			try {
				// ensure closed
				dirHelper.close();
			} catch (Exception ignore) {
			}
		}
		return path;
	}

	@Override
	public String getSharedDataDirectoryPath() {
		DirectoryUtil dirHelper = createDirectoryHelper();
		try {
			return dirHelper.getSharedDataDirectoryPath();
		} finally {
			try {
				// ensure closed
				dirHelper.close();
			} catch (Exception ignore) {
			}
		}
	}

	@Override
	public String getSWCPath(String swcKey, String swcProperty, String subDir) {
		DirectoryUtil dirHelper = createDirectoryHelper();
		try {
			return dirHelper.getSWCPath(swcKey, swcProperty, subDir);
		} finally {
			try {
				// ensure closed
				dirHelper.close();
			} catch (Exception ignore) {
			}
		}

	}

	@Override
	public ArrayList<SASFile> getResourceFileInfo(String path, String regex) {
		DirectoryUtil dirHelper = createDirectoryHelper();
		try {
			return dirHelper.getResourceFileInfo(path, regex);
		} finally {
			try {
				// ensure closed
				dirHelper.close();
			} catch (Exception ignore) {
			}
		}
	}

	/**
	 * Protected so a subclass can supply another helper. The returned helper's close first runs
	 * DirectoryUtil's own close and then closes the handler from getSASWorkspaceHandler, ignoring
	 * any failure there.
	 */
	protected DirectoryUtil createDirectoryHelper() {
		SASWorkspaceHandler workspaceHandler = getSASWorkspaceHandler();
		WorkGroupService ws = getWorkGroupService();
		return new DirectoryUtil(workspaceHandler, getConfigurationServiceInterface(), ws) {
			@Override
			public void close() {
				super.close();
				try {
					getSASWorkspaceHandler().close();
				} catch (Exception ignore) {
				}
			}
		};
	}

}
