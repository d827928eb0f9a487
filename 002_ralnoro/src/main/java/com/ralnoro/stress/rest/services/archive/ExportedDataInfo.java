package com.ralnoro.stress.rest.services.archive;

/** Info about what amount of export data was included in the archive (may be only a capped portion of the actual data) */
public class ExportedDataInfo
{
	/**
	 * The first count is what was written to the archive, the second what existed; they differ
	 * when the export was capped.
	 */
	public ExportedDataInfo(int visDataPointsZipped, int availableDataPoints)
	{
		visibleDataPointWritten = visDataPointsZipped;
		totalDataPointsAvailable = availableDataPoints;
	}
	public int visibleDataPointWritten = 0; // this many rows of data are included in the exported data file.
	public int totalDataPointsAvailable = 0;

}
