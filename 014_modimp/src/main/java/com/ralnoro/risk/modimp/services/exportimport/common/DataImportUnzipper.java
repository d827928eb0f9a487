/*
 * Turns a zipped export, given as a byte array, back into objects for import. Every reader walks
 * the archive with a ZipInputStream and copies each selected entry in 2048-byte chunks. The
 * raw-bytes reader filters by name prefix; the others filter by exact name or not at all, and
 * decode entries as UTF-8. unpackageImportData groups entries by top-level folder, deserializes
 * each group with the shared mapper into a list per ExportDataType, and reads three single summary
 * entries, while getChecksums and getSystemSummary each pull one named entry and parse it. The
 * mapper and content type come from the two-argument constructor and must be set before any method
 * that parses JSON or chooses by content type.
 */
package com.ralnoro.risk.modimp.services.exportimport.common;

import com.ralnoro.risk.modimp.rest.reps.SystemSummaryRep;
import com.ralnoro.risk.modimp.services.MimDataImportException;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.backtestingmetrics.reps.BacktestingMetricsConfigRep;
import com.ralnoro.risk.modimp.services.contentpackage.reps.ContentPackageSummaryRep;
import com.ralnoro.risk.modimp.services.exportimport.common.serializers.MipObjectMapper;
import com.ralnoro.risk.modimp.services.exportimport.reps.DataExportSummaryRep;
import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelRep;
import com.ralnoro.risk.modimp.services.modelgroupmap.reps.ModelGroupMapRep;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemSummaryRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramType;
import com.ralnoro.risk.modimp.services.runinstance.reps.CashFlowAnalysisRep;
import com.ralnoro.risk.modimp.services.timebucket.rep.TimeBucketSchemeRep;
import com.ralnoro.risk.modimp.util.Messages;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.codec.Charsets;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.type.TypeReference;
import org.springframework.http.HttpStatus;

public class DataImportUnzipper {
	private static final Log logger = LogFactory.getLog(DataImportUnzipper.class);
	/**
	 * Result of the latest unpackageImportData call. Each call replaces it with a new map, so
	 * callers should keep the returned reference rather than rely on this field.
	 */
	private Map<ExportDataType, Collection<?>> importEntityMap;
    /**
     * Parses every JSON entry; the methods that deserialize (unpackageImportData, getChecksums,
     * getSystemSummary and the private extractors) need it set.
     */
    private MipObjectMapper currentMipObjectMapper;
    /**
     * Selects which summary entry getSystemSummary reads; a null value, or any value other than
     * the three handled ones, makes that method return null.
     */
    private ImportDataContentType contentType;
	
    public DataImportUnzipper(MipObjectMapper currentMipObjectMapper, ImportDataContentType contentType) {
    	this.currentMipObjectMapper = currentMipObjectMapper;
    	this.contentType = contentType;	
    }
    
    /**
     * Leaves the mapper and content type null, which suits only extractLikeDataFromZipStream, the
     * one public method that uses neither.
     */
    public DataImportUnzipper() {

    }
	
    
	/**
	 * Unpack the ZIP in the form of a byte[]. Marshal the JSON strings back into
	 * the rep objects.
	 * 
	 * @param importName name of the import, used in messages and to locate the content package summary
	 * @param importZipData the zipped import data
	 * @return the unpacked reps keyed by their data type
	 * @throws MimException 
	 */
	public Map<ExportDataType, Collection<?>> unpackageImportData(String importName, byte[] importZipData) throws MimException {
		// A fresh map per call, so nothing from an earlier import carries over; a data type is
		// added only when its group holds at least one entry.
		importEntityMap = new HashMap<ExportDataType, Collection<?>>();
		
		try{
			// Passing null extracts every entry. Entries under a folder come back as one list per
			// folder name, so each data type below is found by its group name rather than by file
			// name.
			Map<String, List<String>> extractedJsonStrings = extractDataFromZipStreamCurrent(importZipData, importName, null);
			List<String> jsonStrings;
			
			jsonStrings = extractedJsonStrings.get(ExportDataType.postProcessMethod.externalGroupName);
			if (CollectionUtils.isNotEmpty(jsonStrings)) {
				List<MipProgramRep> ppmReps = new ArrayList<MipProgramRep>();
				for(String jsonString : jsonStrings) {
					// The anonymous TypeReference subclass keeps the generic target type at
					// runtime so the mapper knows which rep class to build.
					ppmReps.add(currentMipObjectMapper.readValue(jsonString, new TypeReference<MipProgramRep>() {}));
				}
				for(MipProgramRep methodRep: ppmReps) {
					// Post-process methods are parsed as plain program reps, so each one is given
					// its program type here after parsing.
					methodRep.setType(MipProgramType.postProcessMethod);
				}
				
				importEntityMap.put(ExportDataType.postProcessMethod, ppmReps);
			}
			
			jsonStrings = extractedJsonStrings.get(ExportDataType.modelGroupMap.externalGroupName);
			if (CollectionUtils.isNotEmpty(jsonStrings)) {
				List<ModelGroupMapRep> mgmReps = new ArrayList<ModelGroupMapRep>();
				for(String jsonString : jsonStrings) {
					mgmReps.add(currentMipObjectMapper.readValue(jsonString, new TypeReference<ModelGroupMapRep>() {}));
				}
				
				importEntityMap.put(ExportDataType.modelGroupMap, mgmReps);
			}
			
			jsonStrings = extractedJsonStrings.get(ExportDataType.modelGroup.externalGroupName);
			if (CollectionUtils.isNotEmpty(jsonStrings)) {
				List<ModelGroupRep> mgReps = new ArrayList<ModelGroupRep>();
				for(String jsonString : jsonStrings) {
					mgReps.add(currentMipObjectMapper.readValue(jsonString, new TypeReference<ModelGroupRep>() {}));
				}
				
				importEntityMap.put(ExportDataType.modelGroup, mgReps);
			}
			
			jsonStrings = extractedJsonStrings.get(ExportDataType.model.externalGroupName);
			if (CollectionUtils.isNotEmpty(jsonStrings)) {
				List<ModelRep> mReps = new ArrayList<ModelRep>();
				for(String jsonString : jsonStrings) {
					mReps.add(currentMipObjectMapper.readValue(jsonString, new TypeReference<ModelRep>() {}));
				}
				
				importEntityMap.put(ExportDataType.model, mReps);
			}
	
			jsonStrings = extractedJsonStrings.get(ExportDataType.preExecutionProgram.externalGroupName);
			if (CollectionUtils.isNotEmpty(jsonStrings)) {
				List<MipProgramRep> pReps = new ArrayList<MipProgramRep>();
				for(String jsonString : jsonStrings) {
					// Pre- and post-execution programs, mitigation methods and computed methods
					// also parse as MipProgramRep but are not retyped here; storing each list
					// under its own key is what keeps them apart.
					pReps.add(currentMipObjectMapper.readValue(jsonString, new TypeReference<MipProgramRep>() {}));
				}
				
				importEntityMap.put(ExportDataType.preExecutionProgram, pReps);
			}
			
			jsonStrings = extractedJsonStrings.get(ExportDataType.postExecutionProgram.externalGroupName);
			if (CollectionUtils.isNotEmpty(jsonStrings)) {
				List<MipProgramRep> pReps = new ArrayList<MipProgramRep>();
				for(String jsonString : jsonStrings) {
					pReps.add(currentMipObjectMapper.readValue(jsonString, new TypeReference<MipProgramRep>() {}));
				}
				
				importEntityMap.put(ExportDataType.postExecutionProgram, pReps);
			}
			
			jsonStrings = extractedJsonStrings.get(ExportDataType.mitigationMap.externalGroupName);
			if (CollectionUtils.isNotEmpty(jsonStrings)) {
				List<MitigationMapRep> mmaReps = new ArrayList<MitigationMapRep>();
				for(String jsonString : jsonStrings) {
					mmaReps.add(currentMipObjectMapper.readValue(jsonString, new TypeReference<MitigationMapRep>() {}));
				}
				
				importEntityMap.put(ExportDataType.mitigationMap, mmaReps);
			}
			
			jsonStrings = extractedJsonStrings.get(ExportDataType.mitigationMethod.externalGroupName);
			if (CollectionUtils.isNotEmpty(jsonStrings)) {
				List<MipProgramRep> mmeReps = new ArrayList<MipProgramRep>();
				for(String jsonString : jsonStrings) {
					mmeReps.add(currentMipObjectMapper.readValue(jsonString, new TypeReference<MipProgramRep>() {}));
				}
				
				importEntityMap.put(ExportDataType.mitigationMethod, mmeReps);
			}
			
			jsonStrings = extractedJsonStrings.get(ExportDataType.computedMethod.externalGroupName);
			if (CollectionUtils.isNotEmpty(jsonStrings)) {
				List<MipProgramRep> cmReps = new ArrayList<MipProgramRep>();
				for(String jsonString : jsonStrings) {
					cmReps.add(currentMipObjectMapper.readValue(jsonString, new TypeReference<MipProgramRep>() {}));
				}
				
				importEntityMap.put(ExportDataType.computedMethod, cmReps);
			}
			
			jsonStrings = extractedJsonStrings.get(ExportDataType.timeBucketScheme.externalGroupName);
			if (CollectionUtils.isNotEmpty(jsonStrings)) {
				List<TimeBucketSchemeRep> tbsReps = new ArrayList<TimeBucketSchemeRep>();
				for(String jsonString : jsonStrings) {
					tbsReps.add(currentMipObjectMapper.readValue(jsonString, new TypeReference<TimeBucketSchemeRep>() {}));
				}
				
				importEntityMap.put(ExportDataType.timeBucketScheme, tbsReps);
			}
			
			
			jsonStrings = extractedJsonStrings.get(ExportDataType.cashFlowAnalysis.externalGroupName);
			if (CollectionUtils.isNotEmpty(jsonStrings)) {
				List<CashFlowAnalysisRep> cfaReps = new ArrayList<CashFlowAnalysisRep>();
				for(String jsonString : jsonStrings) {
					cfaReps.add(currentMipObjectMapper.readValue(jsonString, new TypeReference<CashFlowAnalysisRep>() {}));
				}
				
				importEntityMap.put(ExportDataType.cashFlowAnalysis, cfaReps);
			}

			jsonStrings = extractedJsonStrings.get(ExportDataType.backtestingMetricsConfig.externalGroupName);
			if (CollectionUtils.isNotEmpty(jsonStrings)) {
				List<BacktestingMetricsConfigRep> cfaReps = new ArrayList<BacktestingMetricsConfigRep>();
				for(String jsonString : jsonStrings) {
					cfaReps.add(currentMipObjectMapper.readValue(jsonString, new TypeReference<BacktestingMetricsConfigRep>() {}));
				}
				
				importEntityMap.put(ExportDataType.backtestingMetricsConfig, cfaReps);
			}
			
			// Summaries sit at the archive root, so they are looked up by their full entry name,
			// and only the first string of the one-element list is parsed.
			jsonStrings = extractedJsonStrings.get(ExportDataType.modelingSysSummary.externalRef);
			if (CollectionUtils.isNotEmpty(jsonStrings)) {
				ModelingSystemSummaryRep modelingSystemSummaryRep = extractModelingSystemSummary(jsonStrings.get(0));
				importEntityMap.put(ExportDataType.modelingSysSummary, Arrays.asList(modelingSystemSummaryRep));
			}

			// The content package summary's entry name is a format pattern filled with the import
			// name and an empty string, so this key depends on importName.
			String key = String.format(ExportDataType.contentPkgSummary.externalRef, importName, "");
			jsonStrings = extractedJsonStrings.get(key);
			if (CollectionUtils.isNotEmpty(jsonStrings)) {
				ContentPackageSummaryRep contentPackageSummaryRep = extractContentPackageSummary(jsonStrings.get(0));
				importEntityMap.put(ExportDataType.contentPkgSummary, Arrays.asList(contentPackageSummaryRep));
			}	
			
			jsonStrings = extractedJsonStrings.get(ExportDataType.dataExpSummary.externalRef);
			if (CollectionUtils.isNotEmpty(jsonStrings)) {
				DataExportSummaryRep dataExportSummaryRep = extractDataExportSummary(jsonStrings.get(0));
				importEntityMap.put(ExportDataType.dataExpSummary, Arrays.asList(dataExportSummaryRep));
			}
		} catch(Exception e) {
			// Logged with the stack trace here, since the exception handed to the caller carries
			// only a message.
			logger.error(String.format("Exception encountered unpackaging import data %s.", importName), e);
			// Import failures already typed as such, like those from the summary parsers and the
			// zip reader, pass through unchanged. Anything else, such as a JSON mapping failure in
			// the loops above, is wrapped as an internal server error of type INVALID_IMPORT_DATA.
			if(e instanceof MimDataImportException) {
				throw (MimDataImportException) e;
			} else {
				throw new MimDataImportException(HttpStatus.INTERNAL_SERVER_ERROR, MimErrorType.INVALID_IMPORT_DATA,
						MessageFormat.format(Messages.getString("Common.MessageWithReason.fmt"),
								Messages.getString("DataExportImportController.Error.DataCannotBeImported.txt"), 
								MessageFormat.format(Messages.getString("ExportImportServiceImpl.Error.ImportInvalidData.fmt"), importName)));
			}
		}

		return importEntityMap;
	}
	
	//Retrieve all the data that matches that filter
	//The filter can be null or "" in which case all data will be extracted
	//The filter can be an empty string, or any other string
	public Map<String, byte[]> extractLikeDataFromZipStream(byte[] importZipData, String importName, String likeString) {
		Map<String, byte[]> extractedData = new HashMap<String, byte[]>();
		int currentByte;
		ZipInputStream zipIs = new ZipInputStream(new ByteArrayInputStream(importZipData));
		try {
			ZipEntry zEntry;
			while((zEntry = zipIs.getNextEntry()) != null) {
				// Prefix match: with likeString "models/" an entry named "models/a.json" is kept
				// and "summary.json" is skipped.
				if(likeString != null && !zEntry.getName().startsWith(likeString)) {
					continue;
				}
				int BUFFER = 2048;
        		byte data[] = new byte[BUFFER];
        		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		        BufferedOutputStream dest = new BufferedOutputStream(baos, BUFFER);
		        // ZipInputStream.read returns -1 at the end of the current entry, not of the whole
		        // archive, so this loop copies exactly one entry's bytes.
		        while ((currentByte = zipIs.read(data, 0, BUFFER)) != -1) {
		           dest.write(data, 0, currentByte);
		        }
		        // Flushing before toByteArray is required; otherwise up to the last 2048 bytes
		        // would still sit in dest's buffer and be missing from the result.
		        dest.flush();
		        byte[] outputData = baos.toByteArray();
		        // Raw bytes are stored as read, with no charset decoding. Entries with duplicate
		        // names keep the last copy read.
		        extractedData.put(zEntry.getName(), outputData);
		        dest.close();
			}
		} catch(IOException e) {
			logger.error(String.format("Exception encountered extracting import data %s from zip stream.", importName), e);
			// Only IOException is caught here; the thrown exception carries just a message, so the
			// cause survives only in the log above.
			throw new MimDataImportException( Messages.getString("ExportImportServiceImpl.Error.ImportInternalError.txt"));
		}
		finally {
			try {
				// Closing the zip stream also closes the ByteArrayInputStream it wraps; a failure
				// on close does not mask the result or an earlier exception.
				zipIs.close();
			} catch (IOException e) {
				//Do nothing, an exception on a stream close is ignored
			}
		}
		return extractedData;
	}
	
	/**
	 * Reads only the checksum entry, matched by exact name, and parses it into a string-to-string
	 * map. Returns null, not an empty map, when that entry is absent or empty, so callers must
	 * test for null; the empty import name only shapes the failure log text.
	 */
	public Map<String, String> getChecksums(byte[] importZipData) {
		Map<String, String> checksums = null;
		Map<String, String> extractedJsonStrings = extractDataFromZipStream(importZipData, "", ExportDataType.checkSums.externalRef);
		String jsonString = extractedJsonStrings.get(ExportDataType.checkSums.externalRef);
		if(StringUtils.isNotEmpty(jsonString)) {
			checksums = extractChecksums(jsonString);
		}
		return checksums;
	}
	
	public SystemSummaryRep getSystemSummary(String importOrPackageName, byte[] loadedData) {
		SystemSummaryRep systemSummary = null;
		// The content type fixed at construction picks which summary entry is read, and each
		// branch leaves the result null when that entry is missing or empty.
		if(contentType == ImportDataContentType.modelingSystem) {
			Map<String, String> extractedJsonStrings = extractDataFromZipStream(loadedData, importOrPackageName, ExportDataType.modelingSysSummary.externalRef);
			String jsonString = extractedJsonStrings.get(ExportDataType.modelingSysSummary.externalRef);
			if(StringUtils.isNotEmpty(jsonString)) {
				systemSummary = extractModelingSystemSummary(jsonString);
			}
		} else if(contentType == ImportDataContentType.blackBoxModelGroup) {
			String summaryName;
			// A name already ending in .jexp is taken as the summary entry name itself; any other
			// name is treated as a package name and formatted into the summary pattern.
			if(!importOrPackageName.endsWith(".jexp")) {
				summaryName = String.format(ExportDataType.contentPkgSummary.externalRef, importOrPackageName,"");	
			} else {
				summaryName = importOrPackageName;
			}
			Map<String, String> extractedJsonStrings = extractDataFromZipStream(loadedData, summaryName, summaryName);
			String jsonString = extractedJsonStrings.get(summaryName);
			if(StringUtils.isNotEmpty(jsonString)) {
				systemSummary = extractContentPackageSummary(jsonString);
			}
			if(systemSummary != null) {
				// Only this branch attaches the whole archive bytes to the summary it returns.
				systemSummary.setRawData(loadedData);
			}
		} else if(contentType == ImportDataContentType.alaCarte) {
			Map<String, String> extractedJsonStrings = extractDataFromZipStream(loadedData, importOrPackageName, ExportDataType.dataExpSummary.externalRef);
			String jsonString = extractedJsonStrings.get(String.format(ExportDataType.dataExpSummary.externalRef, importOrPackageName));
			if(StringUtils.isNotEmpty(jsonString)) {
				systemSummary = extractDataExportSummary(jsonString);
			}
		}
		return systemSummary;
		
	}
	/**
	 * Extract the JSON data from the ZIP input stream, keyed by entry name.
	 * If entityToExtract is not null, only the entry with that exact name is extracted.
	 */
	private Map<String, String> extractDataFromZipStream(byte[] importZipData, String importName, String entityToExtract) {
		// Keyed by full entry name; later entries with the same name overwrite earlier ones.
		Map<String, String> extractedJsonStrings = new HashMap<String, String>();
		int currentByte;
		ZipInputStream zipIs = new ZipInputStream(new ByteArrayInputStream(importZipData));
		try {
			ZipEntry zEntry;
			while((zEntry = zipIs.getNextEntry()) != null) {
				if(entityToExtract != null && !zEntry.getName().equals(entityToExtract)){
					continue;
				}
				int BUFFER = 2048;
        		byte data[] = new byte[BUFFER];
        		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		        BufferedOutputStream dest = new BufferedOutputStream(baos, BUFFER);
		        while ((currentByte = zipIs.read(data, 0, BUFFER)) != -1) {
		           dest.write(data, 0, currentByte);
		        }
		        dest.flush();
		        // Bytes are decoded as UTF-8 whatever the platform default charset is.
		        String outputString = baos.toString(Charsets.UTF_8.name());
		        extractedJsonStrings.put(zEntry.getName(), outputString);
		        dest.close();
			}
		} catch(Exception e) {
			logger.error(String.format("Exception encountered extracting import data %s from zip stream.", importName), e);
			throw new MimDataImportException( Messages.getString("ExportImportServiceImpl.Error.ImportInternalError.txt"));
		}
		finally {
			try {
				zipIs.close();
			} catch (IOException e) {
				//Do nothing, an exception on a stream close is ignored
			}
		}
		
		return extractedJsonStrings;
	}

	
	//Entries inside a folder are grouped under the folder name, other entries are keyed by their own name
	private Map<String, List<String>> extractDataFromZipStreamCurrent(byte[] importZipData, String importName, String entityToExtract) {
		// Maps each group name to the decoded strings of that group's entries, in the order they
		// appear in the archive.
		Map<String, List<String>> extractedJsonStrings = new HashMap<String, List<String>>();
		int currentByte;
		ZipInputStream zipIs = new ZipInputStream(new ByteArrayInputStream(importZipData));
		try {
			ZipEntry zEntry;
			while((zEntry = zipIs.getNextEntry()) != null) {
				if(entityToExtract != null && !zEntry.getName().equals(entityToExtract)){
					continue;
				}
				int BUFFER = 2048;
        		byte data[] = new byte[BUFFER];
        		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		        BufferedOutputStream dest = new BufferedOutputStream(baos, BUFFER);
		        while ((currentByte = zipIs.read(data, 0, BUFFER)) != -1) {
		           dest.write(data, 0, currentByte);
		        }
		        dest.flush();
		        String outputString = baos.toString(Charsets.UTF_8.name());
		        // The group is the text before the first '/', or, when there is none, before the
		        // first backslash. For example "models/a/b.json" goes to group "models", and so
		        // does "models\c.json".
		        int index = zEntry.getName().indexOf('/');
		        if(index == -1) {
		        	index = zEntry.getName().indexOf('\\');
		        }
		        if(index != -1) {
		        	String groupName = zEntry.getName().substring(0, index);
		        	if(!extractedJsonStrings.containsKey(groupName)) {
		        		extractedJsonStrings.put(groupName, new ArrayList<String>());
		        	}
		        	extractedJsonStrings.get(groupName).add(outputString);
		        } else {
		        	// Root-level entries get a one-element list so the caller can read every key
		        	// the same way.
		        	extractedJsonStrings.put(zEntry.getName(), Arrays.asList(outputString));
		        }
		        dest.close();
			}
		} catch(IOException e) {
			logger.error(String.format("Exception encountered extracting import data %s from zip stream.", importName), e);
			throw new MimDataImportException( Messages.getString("ExportImportServiceImpl.Error.ImportInternalError.txt"));
		}
		finally {
			try {
				zipIs.close();
			} catch (IOException e) {
				//Do nothing, an exception on a stream close is ignored
			}
		}
		
		return extractedJsonStrings;
	}

	/**
	 * Parse failures of any kind are logged by message only and replaced with a load error of the
	 * import exception type, which unpackageImportData rethrows unchanged.
	 */
	private ModelingSystemSummaryRep extractModelingSystemSummary(String inString) throws MimException {
		final TypeReference<ModelingSystemSummaryRep> typeRef = new TypeReference<ModelingSystemSummaryRep>() {};
		ModelingSystemSummaryRep modelingSystemSummary = null;
		try {
			modelingSystemSummary = currentMipObjectMapper.readValue(inString, typeRef);
		} catch(Exception e) {
			logger.error(String.format("Error encountered deserializing modeling system summary: %s", e.getMessage()));
			throw new MimDataImportException(Messages.getString("ExportImportServiceImpl.Error.InternalErrorModelingSystemLoad.txt"));
		}
		return modelingSystemSummary;
	}

	/**
	 * Same pattern as the modeling system summary parser, but with the content package load error
	 * message.
	 */
	private ContentPackageSummaryRep extractContentPackageSummary(String inString) throws MimException {
		final TypeReference<ContentPackageSummaryRep> typeRef = new TypeReference<ContentPackageSummaryRep>() {};
		ContentPackageSummaryRep contentPackageSummary = null;
		try {
			contentPackageSummary = currentMipObjectMapper.readValue(inString, typeRef);
		} catch(Exception e) {
			logger.error(String.format("Error encountered deserializing content package summary: %s", e.getMessage()));
			throw new MimDataImportException(Messages.getString("ContentPackageExportImportServiceImpl.Error.InternalErrorContentPackageLoad.txt"));
		}
		return contentPackageSummary;
	}	
	
	/**
	 * Same pattern again; it shares its generic data-import error message with the checksum
	 * parser.
	 */
	private DataExportSummaryRep extractDataExportSummary(String inString) throws MimException {
		final TypeReference<DataExportSummaryRep> typeRef = new TypeReference<DataExportSummaryRep>() {};
		DataExportSummaryRep dataExportSummary = null;
		try {
			dataExportSummary = currentMipObjectMapper.readValue(inString, typeRef);
		} catch(Exception e) {
			logger.error(String.format("Error encountered deserializing data export summary: %s", e.getMessage()));
			throw new MimDataImportException(Messages.getString("DataImportUnzipper.Error.InternalErrorDataImport.txt"));
		}
		return dataExportSummary;
	}	
	
	
	/**
	 * Parsed into a HashMap of strings. A malformed checksum entry fails the whole getChecksums
	 * call rather than returning null.
	 */
	private Map<String, String> extractChecksums(String inString) throws MimException {
		final TypeReference<HashMap<String, String>> typeRef = new TypeReference<HashMap<String, String>>() {};
		Map<String, String> checksums = null;
		try {
			checksums = currentMipObjectMapper.readValue(inString, typeRef);
		} catch(Exception e) {
			logger.error(String.format("Error encountered deserializing checksum entry: %s", e.getMessage()));
			throw new MimDataImportException(Messages.getString("DataImportUnzipper.Error.InternalErrorDataImport.txt"));
		}
		return checksums;
	}	
	
}
