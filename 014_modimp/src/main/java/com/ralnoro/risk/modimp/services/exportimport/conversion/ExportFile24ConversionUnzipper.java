package com.ralnoro.risk.modimp.services.exportimport.conversion;

import com.ralnoro.risk.modimp.services.MimDataImportException;
import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.exportimport.common.ExportDataType;
import com.ralnoro.risk.modimp.services.exportimport.conversion.entities.MipProgram24;
import com.ralnoro.risk.modimp.services.exportimport.conversion.entities.MitigationMap24;
import com.ralnoro.risk.modimp.services.exportimport.conversion.entities.Model24;
import com.ralnoro.risk.modimp.services.exportimport.conversion.entities.ModelGroup24;
import com.ralnoro.risk.modimp.services.exportimport.conversion.entities.ModelGroupMap24;
import com.ralnoro.risk.modimp.services.exportimport.conversion.entities.ModelingSystemSummary24;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramType;
import com.ralnoro.risk.modimp.util.Constants;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.codec.Charsets;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.type.TypeReference;

/**
 * Provides methods to unpackage an existing import zip of entities and
 * deserializes it into MiP 2.4 entity objects using a MiP 2.4 ObjectMapper.
 * <p>
 * The ObjectMapper is responsible for deserializing from json to objects.
 * <p>
 * Access to the import data map is provided after unpackaging is called.
 */
public class ExportFile24ConversionUnzipper {

	private static final Log logger = LogFactory.getLog(ExportFile24ConversionUnzipper.class);

	// keeps an in-memory map of the entities which are unpackaged from the zip
	// file, based on ExportDataType key
	private Map<ExportDataType, Collection<?>> importEntityMap;
	private ExportMarker exportMarker;

	private Mip24ConversionObjectMapper currentMipObjectMapper;

	/**
	 * Constructor requires the current objectMapper to use to de-serialize
	 * against the the latest MiP release version
	 */
	public ExportFile24ConversionUnzipper(@JsonProperty("mapper") Mip24ConversionObjectMapper currentMipObjectMapper) {
		this.currentMipObjectMapper = currentMipObjectMapper;
	}

	public ExportFile24ConversionUnzipper() {

	}

	/**
	 * Unpackages the zipped import data and saves the data in the in-memory
	 * importEntityMap. Deserializes the entity objects from json to the POJO
	 * reps using a MiP2.4 ObjectMapper.
	 * 
	 * @param importName
	 *            - name provided by the user to associate with the import data
	 * @param importFullname
	 *            - full name, including version, of the import file if exists
	 * @param importZipData
	 *            - byte array of the import zip
	 * @return map containing unpackaged import data to be transformed
	 */
	public Map<ExportDataType, Collection<?>> unpackageImportData(String importName, String importFullname,
			byte[] importZipData) throws MimException {

		importEntityMap = new HashMap<ExportDataType, Collection<?>>();

		try {
			String mipVersion = null;
			// Passing null as the entry name reads every entry in the zip into memory, keyed by
			// its full entry name, so each lookup below matches only when an entry name equals a
			// type's externalRef exactly.
			Map<String, String> extractedJsonStrings = extractDataFromZipStream(importZipData, importName, null);
			// Post process methods are read first, so when their file is present its version
			// decides the mapper for every later type.
			String jsonString = extractedJsonStrings.get(ExportDataType.postProcessMethod.externalRef);

			// do the post process methods first
			if (jsonString != null) {

				// The version is taken by plain text search rather than by parsing, because the
				// mapper to parse with depends on this value.
				mipVersion = readMipVersion(jsonString);

				ExportContainer<MipProgram24> ppmRepsContainer = importEntities(jsonString,
						new TypeReference<ExportContainer<MipProgram24>>() {
						}, mipVersion);

				if (ppmRepsContainer != null) {

					Collection<MipProgram24> ppmMethods = ppmRepsContainer.getExports();
					// Every entity from this file is forced to the postProcessMethod program type,
					// whatever type the json carried.
					for (MipProgram24 methodRep : ppmMethods) {
						methodRep.setType(MipProgramType.postProcessMethod);
					}

					// Only the first container that has an export marker is checked and stored;
					// later containers skip the check.
					checkImportContainer(ppmRepsContainer, importName);

					importEntityMap.put(ExportDataType.postProcessMethod, ppmRepsContainer.getExports());
				}

			}

			jsonString = extractedJsonStrings.get(ExportDataType.modelGroupMap.externalRef);
			if (jsonString != null) {
				// The first type file found fixes mipVersion for the rest of the import; later
				// files are not re-read for their own version.
				if (mipVersion == null) {
					mipVersion = readMipVersion(jsonString);
				}
				ExportContainer<ModelGroupMap24> mgmRepsContainer = importEntities(jsonString,
						new TypeReference<ExportContainer<ModelGroupMap24>>() {
				}, mipVersion);

				if (mgmRepsContainer != null) {

					checkImportContainer(mgmRepsContainer, importName);

					importEntityMap.put(ExportDataType.modelGroupMap, mgmRepsContainer.getExports());
				}
			}

			jsonString = extractedJsonStrings.get(ExportDataType.modelGroup.externalRef);
			if (jsonString != null) {
				if (mipVersion == null) {
					mipVersion = readMipVersion(jsonString);
				}
				ExportContainer<ModelGroup24> mgRepsContainer = importEntities(jsonString,
						new TypeReference<ExportContainer<ModelGroup24>>() {
						}, mipVersion);

				if (mgRepsContainer != null) {

					checkImportContainer(mgRepsContainer, importName);

					importEntityMap.put(ExportDataType.modelGroup, mgRepsContainer.getExports());
				}
			}

			jsonString = extractedJsonStrings.get(ExportDataType.model.externalRef);
			if (jsonString != null) {
				if (mipVersion == null) {
					mipVersion = readMipVersion(jsonString);
				}
				ExportContainer<Model24> mRepsContainer = importEntities(jsonString,
						new TypeReference<ExportContainer<Model24>>() {

						}, mipVersion);

				if (mRepsContainer != null) {

					checkImportContainer(mRepsContainer, importName);

					importEntityMap.put(ExportDataType.model, mRepsContainer.getExports());
				}
			}

			jsonString = extractedJsonStrings.get(ExportDataType.preExecutionProgram.externalRef);
			if (jsonString != null) {
				if (mipVersion == null) {
					mipVersion = readMipVersion(jsonString);
				}
				ExportContainer<MipProgram24> progRepsContainer = importEntities(jsonString,
						new TypeReference<ExportContainer<MipProgram24>>() {
				}, mipVersion);

				if (progRepsContainer != null) {
					checkImportContainer(progRepsContainer, importName);

					importEntityMap.put(ExportDataType.preExecutionProgram, progRepsContainer.getExports());
				}
			}

			jsonString = extractedJsonStrings.get(ExportDataType.postExecutionProgram.externalRef);
			if (jsonString != null) {

				if (mipVersion == null) {
					mipVersion = readMipVersion(jsonString);
				}
				ExportContainer<MipProgram24> progRepsContainer = importEntities(jsonString,
						new TypeReference<ExportContainer<MipProgram24>>() {
				}, mipVersion);

				if (progRepsContainer != null) {

					checkImportContainer(progRepsContainer, importName);

					importEntityMap.put(ExportDataType.postExecutionProgram, progRepsContainer.getExports());
				}
			}

			jsonString = extractedJsonStrings.get(ExportDataType.mitigationMap.externalRef);
			if (jsonString != null) {
				if (mipVersion == null) {
					mipVersion = readMipVersion(jsonString);
				}
				ExportContainer<MitigationMap24> mitigationMapRepsContainer = importEntities(jsonString,
						new TypeReference<ExportContainer<MitigationMap24>>() {
						}, mipVersion);

				if (mitigationMapRepsContainer != null) {

					checkImportContainer(mitigationMapRepsContainer, importName);

					importEntityMap.put(ExportDataType.mitigationMap, mitigationMapRepsContainer.getExports());
				}
			}

			jsonString = extractedJsonStrings.get(ExportDataType.mitigationMethod.externalRef);
			if (jsonString != null) {
				if (mipVersion == null) {
					mipVersion = readMipVersion(jsonString);
				}
				ExportContainer<MipProgram24> mitigationMethodRepsContainer = importEntities(jsonString,
						new TypeReference<ExportContainer<MipProgram24>>() {
						}, mipVersion);

				if (mitigationMethodRepsContainer != null) {

					checkImportContainer(mitigationMethodRepsContainer, importName);

					importEntityMap.put(ExportDataType.mitigationMethod, mitigationMethodRepsContainer.getExports());
				}
			}

			jsonString = extractedJsonStrings.get(ExportDataType.computedMethod.externalRef);
			if (jsonString != null) {
				if (mipVersion == null) {
					mipVersion = readMipVersion(jsonString);
				}
				ExportContainer<MipProgram24> computedMethodRepsContainer = importEntities(jsonString,
						new TypeReference<ExportContainer<MipProgram24>>() {
						}, mipVersion);

				if (computedMethodRepsContainer != null) {

					checkImportContainer(computedMethodRepsContainer, importName);

					importEntityMap.put(ExportDataType.computedMethod, computedMethodRepsContainer.getExports());
				}
			}

			jsonString = extractedJsonStrings.get(ExportDataType.modelingSysSummary.externalRef);
			if (jsonString != null) {

				// The summary is deserialized by its own rules, not with mipVersion, and is stored
				// as a one-element list so every map value stays a collection.
				ModelingSystemSummary24 modelingSystemSummaryRep = extractModelingSystemSummary(jsonString);

				importEntityMap.put(ExportDataType.modelingSysSummary,
						Arrays.asList(new ModelingSystemSummary24[] { modelingSystemSummaryRep }));
			}
		} catch (Exception e) {
			// Any failure, including unchecked ones, becomes a MimDataImportException; one that
			// already is that type is rethrown as is, keeping its message.
			logger.error(String.format("Exception encountered unpackaging import data %s: %s", importName,
					e.getMessage()));
			if (e instanceof MimDataImportException) {
				throw (MimDataImportException) e;
			}
			throw new MimDataImportException(com.ralnoro.risk.modimp.util.Messages
					.getString("ExportFile24ConversionUnzipper.Error.CouldNotUnzip.txt")); //$NON-NLS-1$
		}

		// Types whose file is missing, or whose container deserialized to null, have no key in the
		// map.
		return importEntityMap;
	}

	/**
	 * Like extractDataFromZipStream but keeps raw bytes and matches entries by name prefix; a null
	 * prefix keeps every entry. Entries with the same name overwrite earlier ones.
	 */
	public Map<String, byte[]> extractLikeDataFromZipStream(byte[] importZipData, String importName, String likeString) {
		Map<String, byte[]> extractedData = new HashMap<String, byte[]>();

		// Initiate the ZipInputStream
		ZipInputStream zipIs = new ZipInputStream(new ByteArrayInputStream(importZipData));
		try {
			ZipEntry zEntry = null;
			// while there are entries I process them
			while ((zEntry = zipIs.getNextEntry()) != null) {
				// Directory entries also match a null or matching prefix and are stored with an
				// empty byte array.
				if ((likeString == null) || (zEntry.getName().startsWith(likeString))) {
					int BUFFER = 2048;
					int currentByte;
					// establish buffer for writing file
					byte data[] = new byte[BUFFER];

					ByteArrayOutputStream baos = new ByteArrayOutputStream();

					// write the current file to the destination
					BufferedOutputStream dest = new BufferedOutputStream(baos, BUFFER);

					// read/write the current file to the destination
					while ((currentByte = zipIs.read(data, 0, BUFFER)) != -1) {
						dest.write(data, 0, currentByte);
					}

					dest.flush();
					// The bytes are taken after the flush so nothing is left in the buffered
					// stream.
					byte outputData[] = baos.toByteArray();

					extractedData.put(zEntry.getName(), outputData);

					dest.close();
				}

			}
		} catch (IOException e) {
			// An IOException from the zip is turned into a MimDataImportException with the
			// localized unzip message.
			logger.error(String.format("Exception encountered extracting import data %s from zip stream for conversion: %s", importName, e.getMessage()));
			throw new MimDataImportException(com.ralnoro.risk.modimp.util.Messages
					.getString("ExportFile24ConversionUnzipper.Error.CouldNotUnzip.txt")); //$NON-NLS-1$
		} finally {
			// finally we close the stream
			try {
				// Errors on close are ignored so they cannot hide the data already read or the
				// exception thrown above.
				zipIs.close();
			} catch (IOException e) {
				// do nothing
			}
		}

		return extractedData;
	}

	/**
	 * Null until unpackageImportData has read a container that holds an export marker.
	 */
	public ExportMarker getExportMarker() {
		return exportMarker;
	}

	/**
	 * Retrieve the files from the zip stream. They are read to the map as
	 * strings
	 * 
	 * @param importName
	 *            - name provided by the user to associate with the import data
	 * @param importZipData
	 *            - byte array of the import zip
	 * @return map containing unpackaged import data as strings
	 */
	private Map<String, String> extractDataFromZipStream(byte[] importZipData, String importName, String entityToExtract) {
		Map<String, String> extractedJsonStrings = new HashMap<String, String>();

		// Initiate the ZipInputStream
		ZipInputStream zipIs = new ZipInputStream(new ByteArrayInputStream(importZipData));
		try {

			ZipEntry zEntry = null;
			// while there are entries I process them
			while ((zEntry = zipIs.getNextEntry()) != null) {
				// With a null entityToExtract every entry is read; otherwise only the entry whose
				// name equals it exactly.
				if ((entityToExtract == null) || (zEntry.getName().equals(entityToExtract))) {
					int BUFFER = 2048;
					int currentByte;
					// establish buffer for writing file
					byte data[] = new byte[BUFFER];

					ByteArrayOutputStream baos = new ByteArrayOutputStream();

					// write the current file to the destination
					BufferedOutputStream dest = new BufferedOutputStream(baos, BUFFER);

					// read/write the current file to the destination
					while ((currentByte = zipIs.read(data, 0, BUFFER)) != -1) {
						dest.write(data, 0, currentByte);
					}

					dest.flush();
					// Entry contents are decoded as UTF-8, matching the encoding the zipper
					// writes.
					String outputString = baos.toString(Charsets.UTF_8.name());

					extractedJsonStrings.put(zEntry.getName(), outputString);

					dest.close();
				}
			}
		} catch (Exception e) {
			logger.error(String.format("Exception encountered extracting import data %s from zip stream for conversion: %s", importName, e.getMessage()));
			throw new MimDataImportException(com.ralnoro.risk.modimp.util.Messages
					.getString("ExportFile24ConversionUnzipper.Error.CouldNotUnzip.txt")); //$NON-NLS-1$
		} finally {
			// finally we close the stream
			try {
				zipIs.close();
			} catch (IOException e) {
				// do nothing
			}
		}

		return extractedJsonStrings;
	}

	/**
	 * Deserialize the json string into a container of entities using the
	 * specified type reference and a mapper for the given MiP version.
	 * 
	 * @param <T>
	 * @param importedJsonData
	 *            -read-only JSON string to process
	 * @param type
	 *            - TypeReference to indicate what type of entities are in the
	 *            container
	 * @return entity container
	 * @throws MimException
	 */
	private <T> ExportContainer<T> importEntities(String importedJsonData, TypeReference<ExportContainer<T>> type,
			String mipVersion) throws MimException {
		// The raw cast is needed because importContainer takes a TypeReference of the whole
		// container type, not of T.
		ExportContainer<T> readContainer = (ExportContainer) importContainer(importedJsonData, type, mipVersion);

		return readContainer;
	}

	private String readMipVersion(String jsonString) {
		// Matches the compact form "mipVersion":"x", and the version must be followed directly by
		// a quote and a comma. For "mipVersion":"2.4","a":1 this gives 2.4.
		String version = StringUtils.substringBetween(jsonString, "mipVersion\":\"", "\","); //$NON-NLS-1$ //$NON-NLS-2$
		if (version == null) {
			// Second try for the spaced form "mipVersion" : "x"; any other spacing, or the field
			// coming last in its object, gives null.
			version = StringUtils.substringBetween(jsonString, "mipVersion\" : \"", "\","); //$NON-NLS-1$ //$NON-NLS-2$
		}

		return version;
	}

	private void checkImportContainer(ExportContainer<?> repsContainer, String importName) {

		// The marker is set once per unzipper instance and is not reset by unpackageImportData, so
		// a reused instance keeps the first import's marker and skips the check.
		if (exportMarker != null) {
			return;
		}
		// A container without a marker passes with no version check.
		ExportMarker theExportMarker = repsContainer.getExportMarker();
		if (theExportMarker == null) {
			return;
		}
		exportMarker = theExportMarker;
		String thisVersion = theExportMarker.getMipVersion();
		boolean goodVersion = false;
		// A version listed in Constants.OLD_MIP_VERSIONS passes the check.
		for (String version : Constants.OLD_MIP_VERSIONS) {
			if (version.equals(thisVersion)) {
				goodVersion = true;
				break;
			}
		}
		
		if(!goodVersion) { //we didn't like that, try the current versions
			for (String version : Constants.CURRENT_MIP_VERSIONS) {
				if (version.equals(thisVersion)) {
					goodVersion = true;
					break;
				}
			}
		}

		// Any failed version check stops the whole import with the generic unzip message; the
		// release found is only written to the log.
		if (!goodVersion) {

			logger.error(String.format("Release (%s) in import file %s is not a valid release for conversion", //$NON-NLS-1$
					thisVersion, importName));
			throw new MimDataImportException(com.ralnoro.risk.modimp.util.Messages
					.getString("ExportFile24ConversionUnzipper.Error.CouldNotUnzip.txt")); //$NON-NLS-1$
		}
	}

	private ModelingSystemSummary24 extractModelingSystemSummary(String inString) throws MimException {
		// If it has attribute sourceMIPRelease, assume it's a
		// ModelingSystemSummary24 from MIP 2.4 and de-serialize it with a
		// conversion mapper for that release. Otherwise deserialize with the
		// current mapper.

		TypeReference<ModelingSystemSummary24> typeRef = new TypeReference<ModelingSystemSummary24>() {
		};
		ModelingSystemSummary24 modelingSystemSummary = null;
		try {
			// Summaries holding sourceMIPRelease are read with a mapper built for "2.3"; others
			// use the mapper given to the constructor, which is null after the no-argument
			// constructor.
			if (inString.contains("sourceMIPRelease")) { //$NON-NLS-1$
				Mip24ConversionObjectMapper mipObjectMapper = new Mip24ConversionObjectMapper("2.3");//$NON-NLS-1$
				modelingSystemSummary = mipObjectMapper.readValue(inString, typeRef);
			} else {
				modelingSystemSummary = currentMipObjectMapper.readValue(inString, typeRef);
			}
		} catch (Exception e) {

			logger.error(String.format("Error encountered deserializing modeling system summary for conversion: %s", 
					e.getMessage()));
			throw new MimDataImportException(com.ralnoro.risk.modimp.util.Messages
					.getString("ExportFile24ConversionUnzipper.Error.CouldNotUnzip.txt")); //$NON-NLS-1$

		}

		return modelingSystemSummary;
	}

	/**
	 * Deserialize the json string into an export container using a mapper for
	 * the given MiP version.
	 * 
	 * @param inString
	 * @param typeRef
	 * @param mipVersion
	 * @return export container
	 * @throws MimException
	 */
	private <T> ExportContainer<T> importContainer(String inString, TypeReference<T> typeRef, String mipVersion)
			throws MimException {

		// A new mapper is built on every call from the version; mipVersion may be null when no
		// version text was found.
		Mip24ConversionObjectMapper mapper = new Mip24ConversionObjectMapper(mipVersion);

		ExportContainer<T> readContainer = null;
		try {
			readContainer = mapper.readValue(inString, typeRef);
		} catch (Exception e) {

			logger.error(String.format("Error encountered deserializing export container for type reference %s for conversion: %s", 
					typeRef.getType().toString(), e.getMessage()));
			// Deserialization errors are logged with the target type and rethrown as the generic
			// unzip error.
			throw new MimDataImportException(com.ralnoro.risk.modimp.util.Messages
					.getString("ExportFile24ConversionUnzipper.Error.CouldNotUnzip.txt")); //$NON-NLS-1$ 
		}

		return readContainer;
	}

}
