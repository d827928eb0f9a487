/*
 * Declares archive operations, most addressed by a String archive id: create from an
 * ArchiveService.ArchiveCreateRequest, list, download to a servlet response, list contents,
 * delete, import with a locale and request, and upload from an InputStream. The request types are
 * nested in ArchiveService, and five of the seven methods declare checked exceptions.
 */
package com.ralnoro.stress.rest.services;

import com.ralnoro.stress.rest.reps.ArchiveCreateResponse;
import com.ralnoro.stress.rest.reps.ArchiveImportResponse;
import com.ralnoro.stress.rest.reps.ArchiveMetaBrief;
import com.ralnoro.stress.rest.reps.ArchiveMetaDetailed;
import com.ralnoro.stress.rest.services.archive.ArchiveLocation;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletResponse;

public interface IArchiveService {

	ArchiveCreateResponse createArchive(ArchiveService.ArchiveCreateRequest request);

	List<ArchiveMetaBrief> listArchives();

	void downloadArchive(String archiveId, HttpServletResponse response) throws IOException;

	void deleteArchive(String archiveId) throws Exception;

	ArchiveMetaDetailed listArchiveContents(String archiveId) throws Exception;

	ArchiveImportResponse importArchive(String archiveId, Locale locale, ArchiveService.ArchiveImportRequest request) throws Exception;

	ArchiveMetaBrief uploadArchive(ArchiveLocation loc, String filename, String id, boolean overwrite, 
		InputStream inputStream, Locale locale) throws IOException;

}
