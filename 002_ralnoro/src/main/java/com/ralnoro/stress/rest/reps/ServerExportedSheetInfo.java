/*
 * Carries one server-side file path for an exported sheet, stored and returned without checks.
 */
package com.ralnoro.stress.rest.reps;

public class ServerExportedSheetInfo
{
	private String serverFilepathToExportedSheet;

	public String getServerFilepathToExportedSheet()
	{
		return serverFilepathToExportedSheet;
	}

	public void setServerFilepathToExportedSheet(final String fullFilepath)
	{
		this.serverFilepathToExportedSheet = fullFilepath;
	}
}
