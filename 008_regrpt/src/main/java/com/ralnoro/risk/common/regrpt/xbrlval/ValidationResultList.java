/*
 * Collects validation results, gives each its error label from the label file of its validation
 * file, and drops any result whose CSV text equals that of one already collected. Label maps are
 * loaded once per validation file name and cached in mapOfErrorLabelMaps. getCsvString writes the
 * localized header and then the rows of every collected result that is neither skipped nor
 * deactivated.
 */
package com.ralnoro.risk.common.regrpt.xbrlval;

import com.ralnoro.risk.common.regrpt.validation.input.Result;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class ValidationResultList
{
	private List<Result> resultList;
	/**
	 * Outer key is the validation file name without path; inner key is "fileName#assertionId".
	 */
	private Map<String, Map<String, ErrorLabel>> mapOfErrorLabelMaps;
	private RegulatoryContext context;
	private final String ERROR_HREF_FMT = "%s#%s";
	private static Logger logger = Logger.getLogger(ValidationResultList.class);
	/**
	 * CSV text of every accepted result, used to reject duplicates.
	 */
	private Set<String> dupCSVSet ;
	
	public ValidationResultList(RegulatoryContext paramContext)
	{
		this.context = paramContext;
		resultList = new ArrayList<Result>();
		mapOfErrorLabelMaps = new HashMap<String, Map<String,ErrorLabel>>();
		dupCSVSet = new HashSet<String>();
	}

	public List<Result> getResultList()
	{
		return resultList;
	}

	public void addResult(Result result)
	{
		// The label must be set first, because the CSV text compared below includes the label. A
		// dropped duplicate is still logged.
		result.setErrorLabel(getErrorLabel(result));
		if(!dupCSVSet.contains(result.getCsvString()))
		{
			dupCSVSet.add(result.getCsvString());
			resultList.add(result);
		}
		if (logger.isInfoEnabled())
		{
			logger.info(result);
		}
	}

	public void addResultList(List<Result> resultList)
	{
		for(Result result : resultList) {
			addResult(result);
		}
	}

	@Override
	public String toString()
	{
		return resultList.toString();
	}

	public String getCsvString()
	{
		StringBuilder csvString = new StringBuilder();
		csvString.append( ValidationResult.getCsvHeader(this.context));
		csvString.append( "\n" );

		for (Result result : resultList )
		{
			// Bypassed results are not filtered here and still appear, as SKIPPED rows.
			if(result.isAssertionDeactivated() || result.isAssertionSkipped())
					continue;
			csvString.append(result.getCsvString());
		}
		return csvString.toString();
	}



		/**
		* Extracts the file name from a path, independent of the platform's separator.
		*
		* @param fileName file name or file path
		* @return the file name without the path
		*/
		private String extractFileName(String fileName){
			File locFile = new File(fileName);//reuse java io file to get around windows/unix issues
			return locFile.getName();
		}

		private ErrorLabel getErrorLabel(Result result)
		{
			ErrorLabel errorLabel = null;

			String fileNameWithoutPath = extractFileName(result.getValFileName());

			Map<String, ErrorLabel> errorLabelMap = mapOfErrorLabelMaps.get(fileNameWithoutPath);
			if (errorLabelMap == null)
			{
				ErrorsLabelsXpathQueryHelper obj = new ErrorsLabelsXpathQueryHelper(context);
				try
				{
					obj.setValFileName(fileNameWithoutPath);
					errorLabelMap = obj.getErrorLabelMap();
				}
				catch (ValidationException e)
				{
					e.printStackTrace();
				}
				// The map is cached even when loading failed and left it null, so that file is not
				// queried again and its results get a null label.
				mapOfErrorLabelMaps.put(fileNameWithoutPath, errorLabelMap);
			}
			if (errorLabelMap != null)
			{
				// For example file "rules.xml" and assertion "v12" give the key "rules.xml#v12".
				errorLabel = errorLabelMap.get(String.format(ERROR_HREF_FMT , new Object[]{fileNameWithoutPath, result.getAssertionId()}));
			}
			return errorLabel;
		}
}
