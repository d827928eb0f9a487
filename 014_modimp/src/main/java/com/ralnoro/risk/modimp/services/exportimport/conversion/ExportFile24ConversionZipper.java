package com.ralnoro.risk.modimp.services.exportimport.conversion;

import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.exportimport.common.ExportDataType;
import com.ralnoro.risk.modimp.services.exportimport.conversion.entities.DataExportSummary24;
import com.ralnoro.risk.modimp.services.exportimport.conversion.entities.MipProgram24;
import com.ralnoro.risk.modimp.services.exportimport.conversion.entities.MitigationMap24;
import com.ralnoro.risk.modimp.services.exportimport.conversion.entities.Model24;
import com.ralnoro.risk.modimp.services.exportimport.conversion.entities.ModelGroup24;
import com.ralnoro.risk.modimp.services.exportimport.conversion.entities.ModelGroupMap24;
import com.ralnoro.risk.modimp.services.exportimport.conversion.entities.ModelingSystemMipEntityBase24;
import com.ralnoro.risk.modimp.services.exportimport.conversion.entities.ModelingSystemSummary24;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.codec.Charsets;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides methods to package up a MiP 2.4 conversion zip of entities and
 * serialize it into json strings.
 * <p>
 * The ObjectMapper is responsible for serializing from objects to json.
 * <p>
 * Access to the exported data map is provided after packaging is called.
 */
public class ExportFile24ConversionZipper {

	private static final Log logger = LogFactory.getLog(ExportFile24ConversionZipper.class);

	private Mip24ConversionObjectMapper currentMipObjectMapper;

	private Map<ExportDataType, ExportMarker> exportMarkers;

	/**
	 * Constructor requires the objectMapper used to serialize the entities.
	 */
	public ExportFile24ConversionZipper(Mip24ConversionObjectMapper currentMipObjectMapper) {
		this.currentMipObjectMapper = currentMipObjectMapper;
	}

	/**
	 * Packages the entities into a zip file and returns the byte array of the
	 * zip file. Depends on the ObjectMapper converting from objects to json.
	 * 
	 * @param exportOrPackageName
	 *            - name provided by the user to associate with the export data
	 * @param exportEntityMap
	 *            - map of export entities to export, based on ExportDataType
	 *            key
	 * @param dateTimeExported
	 *            - date and time of the export
	 * @return - byte array of the zip file created during the export
	 */
	public byte[] exportEntitiesToStream(String exportOrPackageName,
			Map<ExportDataType, Collection<?>> exportEntityMap, Timestamp dateTimeExported) throws Exception {

		// One builder per summary entry; entity entries build their own in exportEntities.
		StringBuilder inputStream = null;
		ByteArrayOutputStream exportContents = new ByteArrayOutputStream();

		// Initiate the ZipOutputStream
		ZipOutputStream out = null;

		out = new ZipOutputStream(exportContents);

		exportMarkers = new HashMap<ExportDataType, ExportMarker>();

		// Only the first summary of each kind is written; further items in the list are ignored.
		if (exportEntityMap.containsKey(ExportDataType.dataExpSummary)) {
			List<DataExportSummary24> summaries = (List<DataExportSummary24>) exportEntityMap
					.get(ExportDataType.dataExpSummary);
			if (CollectionUtils.isNotEmpty(summaries)) {
				inputStream = new StringBuilder();

				exportDataExportSummaryToStream(summaries.get(0), inputStream);

				writeZipStream(inputStream, out, ExportDataType.dataExpSummary.externalRef, exportOrPackageName);
			}
		}

		if (exportEntityMap.containsKey(ExportDataType.modelingSysSummary)) {
			List<ModelingSystemSummary24> summaries = (List<ModelingSystemSummary24>) exportEntityMap
					.get(ExportDataType.modelingSysSummary);
			if (CollectionUtils.isNotEmpty(summaries)) {
				inputStream = new StringBuilder();

				exportModelingSystemSummaryToStream(summaries.get(0), inputStream);

				writeZipStream(inputStream, out, ExportDataType.modelingSysSummary.externalRef, exportOrPackageName);
			}
		}

		// Entry order in the zip follows the order of these blocks; missing or empty types write
		// no entry.
		List<ModelGroupMap24> mgmRepsToExport = (List<ModelGroupMap24>) exportEntityMap
				.get(ExportDataType.modelGroupMap);
		if (CollectionUtils.isNotEmpty(mgmRepsToExport)) {
			exportEntities(mgmRepsToExport, ExportDataType.modelGroupMap, out, exportOrPackageName);
		}

		List<ModelGroup24> mgRepsToExport = (List<ModelGroup24>) exportEntityMap.get(ExportDataType.modelGroup);
		if (CollectionUtils.isNotEmpty(mgRepsToExport)) {
			exportEntities(mgRepsToExport, ExportDataType.modelGroup, out, exportOrPackageName);
		}

		List<Model24> modRepsToExport = (List<Model24>) exportEntityMap.get(ExportDataType.model);
		if (CollectionUtils.isNotEmpty(modRepsToExport)) {
			exportEntities(modRepsToExport, ExportDataType.model, out, exportOrPackageName);
		}

		List<MipProgram24> ppmRepsToExport = (List<MipProgram24>) exportEntityMap
				.get(ExportDataType.postProcessMethod);
		if (CollectionUtils.isNotEmpty(ppmRepsToExport)) {
			exportEntities(ppmRepsToExport, ExportDataType.postProcessMethod, out, exportOrPackageName);
		}

		List<MipProgram24> preExecutionRepsToExport = (List<MipProgram24>) exportEntityMap
				.get(ExportDataType.preExecutionProgram);
		if (CollectionUtils.isNotEmpty(preExecutionRepsToExport)) {
			exportEntities(preExecutionRepsToExport, ExportDataType.preExecutionProgram, out, exportOrPackageName);
		}

		List<MipProgram24> postExecutionRepsToExport = (List<MipProgram24>) exportEntityMap
				.get(ExportDataType.postExecutionProgram);
		if (CollectionUtils.isNotEmpty(postExecutionRepsToExport)) {
			exportEntities(postExecutionRepsToExport, ExportDataType.postExecutionProgram, out, exportOrPackageName);
		}

		List<MitigationMap24> mitigationMapRepsToExport = (List<MitigationMap24>) exportEntityMap
				.get(ExportDataType.mitigationMap);
		if (CollectionUtils.isNotEmpty(mitigationMapRepsToExport)) {
			exportEntities(mitigationMapRepsToExport, ExportDataType.mitigationMap, out, exportOrPackageName);
		}

		List<MipProgram24> mitigationMethodRepsToExport = (List<MipProgram24>) exportEntityMap
				.get(ExportDataType.mitigationMethod);
		if (CollectionUtils.isNotEmpty(mitigationMethodRepsToExport)) {
			exportEntities(mitigationMethodRepsToExport, ExportDataType.mitigationMethod, out, exportOrPackageName);
		}

		List<MipProgram24> computedMethodRepsToExport = (List<MipProgram24>) exportEntityMap
				.get(ExportDataType.computedMethod);
		if (CollectionUtils.isNotEmpty(computedMethodRepsToExport)) {
			exportEntities(computedMethodRepsToExport, ExportDataType.computedMethod, out, exportOrPackageName);
		}

		// SAVE AND CLOSE the ZIP FILE
		if (out != null) {
			try {
				out.close();
			} catch (IOException e) {
				// A failed close is only logged, and the possibly incomplete bytes are still
				// returned.
				logger.error(String.format("Exception encountered trying to close zip output stream: \"%s\"", //$NON-NLS-1$
						e.getMessage()));
			}
		}

		return exportContents.toByteArray();
	}

	public Map<ExportDataType, ExportMarker> getExportMarkers() {
		return exportMarkers;
	}

	/**
	 * Write a list of export entities to the named zip file using the current
	 * ObjectMapper. Assumes the objectMapper and the entities have matching
	 * versions.
	 * 
	 * @param <E>
	 * @param exportName
	 *            - name of the export, used for logging
	 * @param repsToExport
	 *            - list of export entities to write to the ObjectMapper
	 */
	private <E> void exportEntities(List<E> repsToExport, ExportDataType dataType, ZipOutputStream zipOut,
			String exportName) throws Exception {
		// Kept outside the loop so the error log names the entry that was being written when the
		// failure happened.
		String zipEntryName = "";//$NON-NLS-1$

		if (CollectionUtils.isNotEmpty(repsToExport)) {

			try {

				String groupName = dataType.externalGroupName + "/";//$NON-NLS-1$
				for (Object obj : repsToExport) {
					StringBuilder stream = new StringBuilder();

					// create file name and open zip entry
					zipEntryName = groupName + formatExportNameWithVersion((ModelingSystemMipEntityBase24) obj)
							+ ".jexp";//$NON-NLS-1$

					// Convert the entity to json string and write to the
					// output stream
					stream.append(currentMipObjectMapper
							.writeValueAsString(obj));
					writeZipStream(stream, zipOut, zipEntryName, exportName);
				}
			} catch (Exception e) {
				// MimExceptions pass through unlogged here; all others are logged with the entry
				// name and rethrown unchanged.
				if (e instanceof MimException) {
					throw (MimException) e;
				}
				logger.error(String.format("Exception encountered trying to write zip output stream for export name %s, entry name %s: \"%s\"",//$NON-NLS-1$
						exportName, zipEntryName, e.getMessage()));
				throw e;
			}
		}
	}

	private void writeZipStream(StringBuilder inputStream, ZipOutputStream out, String zipEntryName, String exportName)
			throws Exception {

		try {
			// Text is written as UTF-8 so the unzipper's UTF-8 decoding reads it back the same.
			ByteArrayInputStream reader = new ByteArrayInputStream(inputStream.toString()
					.getBytes(Charsets.UTF_8.name()));

			// assign a new entry
			ZipEntry entry = new ZipEntry(zipEntryName);
			out.putNextEntry(entry);

			// read to file
			byte[] b = new byte[1024];// 1k
			int count;
			// A read of 0 only happens at the end of the array, so stopping at a count above 0
			// copies all bytes.
			while ((count = reader.read(b)) > 0) {
				out.write(b, 0, count);

			}
			// The entry must be closed before the next putNextEntry or the finishing close of the
			// stream.
			out.closeEntry();

			reader.close();

		} catch (Exception e) {
			logger.error(String.format("IO exception encountered trying to write zip output stream for export name %s, entry name %s: \"%s\"",//$NON-NLS-1$
					exportName, zipEntryName, e.getMessage()));
			throw e;
		}
	}

	private void exportModelingSystemSummaryToStream(ModelingSystemSummary24 summary, StringBuilder stream)
			throws Exception {
		try {
			stream.append(currentMipObjectMapper.writeValueAsString(summary));
		} catch (Exception e) {

			logger.error(String.format("Error encountered serializing modeling system summary information: %s.", //$NON-NLS-1$
					e.getMessage()));
			throw e;
		}
	}

	private void exportDataExportSummaryToStream(DataExportSummary24 summary, StringBuilder stream) throws Exception {
		try {
			stream.append(currentMipObjectMapper.writeValueAsString(summary));
		} catch (Exception e) {

			logger.error(String.format("Error encountered serializing data export summary information: %s.", //$NON-NLS-1$
					e.getMessage()));
			throw e;
		}
	}

	private String formatExportNameWithVersion(ModelingSystemMipEntityBase24 entity) {
		String entityName;
		if (entity instanceof Model24) {
			// Models are named by their model id; all other entities by their name. A null value
			// yields the entry name group/null.jexp.
			entityName = ((Model24) entity).getModelId();
		} else {
			entityName = entity.getName();
		}

		return entityName;
	}
}
