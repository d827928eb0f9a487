/*
 * Enumerates the kinds of failure that can occur while loading model and variable data, and maps a
 * kind to the message-bundle key used to format its text. Only modelIndexMissing and modelNotFound
 * get their own key; every other constant, and null, share the generic failure key.
 */
package com.ralnoro.risk.modinv.beans.exceptions;

public enum MimLoadDataErrorType
{
	varCalculationType,
	varDataType,
	varFunctionType,
	varType,
	varDerivedType,
	modelFormType,
	modelResultFormVarType,
	varAttributes,
	varNameIdxEmpty,
	varIdxDoesNotExist,
	tableOutestMissing,
	tableVarMissing,
	tableModelMissing,
	tableMissing,
	tableColumn,
	modelIndexMissing,
	modelNotFound,
	modelVariablesMissing,
	modelCoefficientMissing,
	modelAttributeSQLFailure,
	importCoefficientColumnRead,
	importCoefficientValueRead,
	importDependentVar,
	importVarTableMissingColumn,
	importUnknownFailure,
	riskFactorFormVarNotFound,
	rootVariablesFailedToLoad;

	public static String getErrorKey(MimLoadDataErrorType mldet)
	{
		if(mldet == null)
		{
			return "MimLoadData.error.genericFailure.fmt";
		}
		
		switch(mldet)
		{
			case modelIndexMissing:
				return "MimLoadData.error.modelIndexMissing.fmt";
			case modelNotFound:
				return "MimLoadData.error.modelNotFound.fmt";
			default:
				return "MimLoadData.error.genericFailure.fmt";
		}
	}
	
}
