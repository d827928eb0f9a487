/*
 * Lets a representation supply the string identifier used for it in exports.
 */
package com.ralnoro.risk.modimp.services.exportimport;

public interface ExportableRep
{
	public String getExportId();
}
