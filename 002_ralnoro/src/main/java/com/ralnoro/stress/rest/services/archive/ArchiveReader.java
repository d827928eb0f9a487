package com.ralnoro.stress.rest.services.archive;

import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.rest.reps.ArchiveMetaDetailed;
import com.ralnoro.stress.rest.reps.ArchiveObjects;
import com.ralnoro.stress.util.CodeVersion;
import com.ralnoro.stress.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * Reads an export archive's manifest and metadata entries and parses them into an
 * ArchiveMetaDetailed; holds one ObjectMapper for the reader's lifetime.
 */
public class ArchiveReader
{
	private ObjectMapper objectMapper;
	
	private static final String UTF_8 = "utf-8";

	public ArchiveReader()
	{
		objectMapper = ArchUtils.getObjMapper();
	}
	
	/* Only the manifest and the metadata entries are read; the archive itself is not loaded into memory.
	 */
	public ArchiveMetaDetailed listArchiveContents(File archive, File importLog) throws Exception {
		
		ArchiveMetaDetailed out = new ArchiveMetaDetailed();
		// Size is taken from the file on disk, so it is the compressed archive length, not the sum
		// of entry sizes.
		out.metaBrief.size = archive.length();
		
		byte[] objectsFileBytes = null;
		byte[] exportEventFileBytes = null;
		byte[] exportLogBytes = null;
		// Entry names are decoded as UTF-8; the zip is closed in the finally block below even if a
		// required entry is missing.
		ZipFile zip = new ZipFile(archive, UTF_8);
		try {
			// Read Manifest
			ArchiveManifest manifest = readManifest(zip);
			out.manifest = manifest;
			
			out.hasGlobalData = out.manifest.containsGlobalData();
			out.hasProjectData = out.manifest.containsProjectData();
			
			// Read the object_meta json file
			objectsFileBytes = readMetadataFileFileBytes(zip, LeafFilename.JSON_OBJECT_META);

			exportEventFileBytes = readMetadataFileFileBytes(zip, LeafFilename.JSON_EXPORT_EVENT);

			exportLogBytes = readMetadataFileFileBytes(zip, LeafFilename.TXT_ARCHIVE_CREATION_LOG);
		} 
		finally {
			zip.close();
		} 
		// Parsing happens after the zip is closed because only the copied bytes are needed; init()
		// must run before the object list is used.
		out.objs =  objectMapper.readValue(new String(objectsFileBytes, UTF_8), new TypeReference<ArchiveObjects>(){});
		out.objs.init();
		
		out.exportEvent = objectMapper.readValue(new String(exportEventFileBytes, UTF_8), new TypeReference<ArchiveEvent>(){});
		
		// check that we are compatible with the source version
		validateVersionCompatibility(out.exportEvent.rfwVersion);

		out.exportLog = new String(exportLogBytes, UTF_8);
		
		String logContent;
		// A null import log is allowed and leaves importLog unset, for archives not yet imported.
		if(importLog != null) {
			logContent = Utils.readTextFile(new FileInputStream(importLog), UTF_8);
			out.importLog = logContent;
		}
		
		return out;
	}
	
	/**
	 * Rejects archives produced by a newer build than the running one; equal or older versions
	 * pass silently.
	 */
	private void validateVersionCompatibility(CodeVersion exportVersion) {
		CodeVersion importVersion = CodeVersion.newInstance();
		// A negative result means the running build is older than the exporter's build.
		if (importVersion.compareTo(exportVersion) < 0) {  // importing to a previous version
			// incompatibility found
			if (!importVersion.releaseVersion.equals(exportVersion.releaseVersion)) {
				// not even the same release version - the archive comes from a later release, not from a later hotfix
				throw new StressException("services.archive.not.compatible.from.later.release.fmt.txt", new Object[] {
						exportVersion.releaseVersion, importVersion.releaseVersion
				});
			}
			// Same release version but still newer means a later hotfix, reported with the two
			// build dates.
			throw new StressException("services.archive.not.compatible.from.later.hotfix.fmt.txt", new Object[] {
					exportVersion.buildDate.toString(), importVersion.buildDate.toString()
			});
		}
    }

	/**
	 * The manifest sits at the archive root, unlike the files under metadata/, and its absence is
	 * an import error.
	 */
	private ArchiveManifest readManifest(ZipFile zip) throws Exception {
		ZipArchiveEntry entry = zip.getEntry("manifest.txt");
		if (entry == null)
			throw new StressException("services.import.file.not.found.in.archive.fmt.txt", new Object[]{"manifest.txt"});
		
		ArchiveManifest manifest = new ArchiveManifest();
		InputStream is = zip.getInputStream(entry);
		try {
			manifest.load(new InputStreamReader(is, UTF_8));
		} finally {
			is.close();
		}
		return manifest;
	}

	/**
	 * @param leafFn - leaf filename of the file inside the archive's metadata folder
	 * 
	 * @return content of the file found
	 * @throws Exception if the file is not able to be fully read, or is not found.
	 */
	private byte[] readMetadataFileFileBytes(ZipFile zip, LeafFilename leafFn) throws Exception {

		// Metadata files always live under the metadata/ folder; e.g. JSON_OBJECT_META resolves to
		// metadata/object_meta.json.
		String innerFilename = "metadata/" + leafFn.getFilename();

		ZipArchiveEntry entry = zip.getEntry(innerFilename);
		if(entry == null) {
			throw new StressException("services.import.file.not.found.in.archive.fmt.txt", new Object[] {innerFilename});
		}
		
		InputStream is = zip.getInputStream(entry);
		try {	
			// The whole entry is buffered in memory, so these files are expected to be small.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
		    Utils.streamInputToOutput(is,  baos);
		    return baos.toByteArray();
		}
		finally
		{
			is.close();
		}
	}	
}
