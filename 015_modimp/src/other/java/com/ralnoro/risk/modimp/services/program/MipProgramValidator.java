/*
 * Checks MIP program reps before they are saved, throwing MimBadRequestException or
 * MimNotFoundException on the first rule that is broken. validateNewProgram and
 * validateExistingProgram each run their own entry checks: a new program needs id 0 and a type,
 * and an existing one must match a stored row and keep its type. Both then call validateProgram
 * for the checks on name, description, code text and output variables. The JdbcTemplate is used
 * only to load the stored program for the existing-program path.
 */
package com.ralnoro.risk.modimp.services.program;

import com.ralnoro.risk.modimp.services.MimBadRequestException;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.MimNotFoundException;
import com.ralnoro.risk.modimp.services.ValidationHelper;
import com.ralnoro.risk.modimp.services.model.ModelGroupValidator;
import com.ralnoro.risk.modimp.services.model.reps.OutVarRollUpType;
import com.ralnoro.risk.modimp.services.model.reps.OutputVariableRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;
import com.ralnoro.risk.modimp.util.Messages;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Validation helper for services related to MIP programs.
 */
public class MipProgramValidator {
	
	/**
	 * Read only by validateExistingProgram, to load the stored program row for comparison.
	 */
	private final JdbcTemplate jdbcTemplate;
	
	public MipProgramValidator(JdbcTemplate jdbcTemplate){
		this.jdbcTemplate=jdbcTemplate;
	}
	
	/**
	 * Entry check for a program about to be created: id 0 marks it as not yet stored, and the type
	 * must be set because validateProgram reads it to choose the output-variable rules.
	 */
	public void validateNewProgram(MipProgramRep preExecutionProgramRep){
        if(preExecutionProgramRep.getId() != 0){
            throw new MimBadRequestException(MimErrorType.BAD_ID, 
                    Messages.getString("Common.Error.NewEntityIdMustBe0.txt"));
        }   
        ValidationHelper.validateNotNull(MimErrorType.BAD_TYPE, Messages.getString("MipProgramServiceImpl.Error.ProgramTypeRequired.txt"), preExecutionProgramRep.getType());
        
        validateProgram(preExecutionProgramRep);
        
	}
	
	/**
	 * Entry check for an update: looks up the stored row by the rep's id with a FLAT mapping, so
	 * an unknown id fails as not found before any field is checked.
	 */
	public void validateExistingProgram(MipProgramRep codeFragmentRep){
		
		List<MipProgramRep> oldCodeFragments = jdbcTemplate.query("select * from mip_program where mip_program_sk = ?",
                new Object[] { codeFragmentRep.getId() }, 
                new MipProgramRepMapper(MipProgramRepMapper.Depth.FLAT));

        if (oldCodeFragments.size() == 0)
            throw new MimNotFoundException(MimErrorType.BAD_ID,
            		Messages.getString("MipProgramServiceImpl.Error.ProgramNotFound.txt"));
        // Only the first returned row is used for the comparison.
        MipProgramRep oldModelGroupRep = oldCodeFragments.get(0);
        
        // A stored program's type cannot change, so a request carrying a different type is
        // rejected before the field checks run.
        if (oldModelGroupRep.getType() != codeFragmentRep.getType()){            
            throw new MimBadRequestException(MimErrorType.CONSTANT_FIELD_CHANGE, 
            		Messages.getString("MipProgramServiceImpl.Error.CannotChangeProgramType.txt"));
        }
        
        validateProgram(codeFragmentRep);
	}

	/**
	 * Checks shared by new and existing programs; each check throws on the first failure, so their
	 * order decides which error the caller sees, e.g. an empty name reports EMPTY_NAME rather than
	 * an invalid format.
	 */
	private void validateProgram(MipProgramRep programRep) {
		ValidationHelper.validateNotEmpty(MimErrorType.EMPTY_NAME, Messages.getString("Common.Error.NamedCannotBeEmpty.txt"), programRep.getName());

        ValidationHelper.validateLength(MimErrorType.FIELD_TOO_LONG, Messages.getString("Common.Error.NameLimitExceeded.fmt"), programRep.getName(), MipProgramRep.NAME_MAX_LENGTH);
        ValidationHelper.validateFormat(MimErrorType.INVALID_FORMAT, Messages.getString("Common.Error.NameHasInvalidFormat.txt"), programRep.getName(), ValidationHelper.SAS_NAME_PATTERN);
        ValidationHelper.validateLength(MimErrorType.FIELD_TOO_LONG, Messages.getString("Common.Error.DescriptionLimitExceeded.fmt"), programRep.getDescription(), MipProgramRep.DESCRIPTION_MAX_LENGTH);
        ValidationHelper.validateNotEmpty(MimErrorType.MISSING_CODE_TEXT, Messages.getString("InventoryServiceImpl.Error.CodeTextCannotBeEmpty.txt"), programRep.getCodeText());
        ValidationHelper.validateLength(MimErrorType.FIELD_TOO_LONG, Messages.getString("InventoryServiceImpl.Error.CodeTextLimitExceeded.fmt"), programRep.getCodeText(), MipProgramRep.CODE_TEXT_LIMIT);

        Collection<OutputVariableRep> outputVars = programRep.getOutputVars();

        // Only types that support output variables (postprocessMethod) must supply at least one;
        // every other type must send none, and both null and an empty collection are accepted for
        // them.
        if(programRep.getType().isOutputVariableSupported()){
        	if(CollectionUtils.isEmpty(outputVars)){
            	throw new MimBadRequestException(MimErrorType.BAD_DATA, 
            			Messages.getString("InventoryServiceImpl.Error.OutputVariablesAreRequierd.txt"));
            }
            
            // Holds trimmed, lower-cased names so duplicates are caught regardless of case or
            // padding: " Score" and then "score" both become "score", and the second is rejected
            // with its own spelling in the message.
            HashSet<String> outputVarNames = new HashSet<String>();
            for (OutputVariableRep outputVariableRep : outputVars) {
                ModelGroupValidator.validateOutputVariableBaseFields(outputVariableRep);
                validateOutputVariableTypes(outputVariableRep);
                
                String outVarName = outputVariableRep.getName();
                String lowerCaseName = outVarName.trim().toLowerCase();
                if(outputVarNames.contains(lowerCaseName)){
                    throw new MimBadRequestException(MimErrorType.DUPLICATE_NAME, 
                    		MessageFormat.format(Messages.getString("InventoryServiceImpl.Error.OutputVariableDuplicateName.fmt"), outVarName));
                }
                outputVarNames.add(lowerCaseName);
            }
        }else if(outputVars != null && outputVars.size() > 0){
        	throw new MimBadRequestException(MimErrorType.BAD_DATA, 
        			Messages.getString("MipProgramServiceImpl.Error.OutputVariablesOnlyAllowedForPostProcessMethods.txt"));
        }
	}
	
    /**
     * An output variable of a program must use the regular rollup type and must carry a non-null
     * comp type.
     */
    private void validateOutputVariableTypes(OutputVariableRep outputVariableRep) {
        if(outputVariableRep.getRollupType() != OutVarRollUpType.regular){
            throw new MimBadRequestException(MimErrorType.BAD_OUTPUT_VAR, 
            		Messages.getString("MipProgramServiceImpl.Error.InvalidRollupTypeForPostprocessMethod.txt"));
        }
        
        ValidationHelper.validateNotNull(MimErrorType.BAD_OUTPUT_VAR, 
				Messages.getString("InventoryServiceImpl.Error.OutputVariableCompTypeEmpty.txt"), outputVariableRep.getCompType());
    }
}
