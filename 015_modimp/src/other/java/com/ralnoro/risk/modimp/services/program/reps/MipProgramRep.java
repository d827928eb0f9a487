/*
 * Data holder for a MIP program as exchanged over REST. It carries the name, description, code
 * text, type, optional output variables and a sequence, along with the length limits that
 * MipProgramValidator enforces.
 */
package com.ralnoro.risk.modimp.services.program.reps;

import com.ralnoro.risk.modimp.rest.reps.ComparableRep;
import com.ralnoro.risk.modimp.rest.reps.SecuredMipEntityBase;
import com.ralnoro.risk.modimp.services.model.reps.OutputVariableRep;

import java.util.Collection;

import org.codehaus.jackson.annotate.JsonIgnore;

public class MipProgramRep extends SecuredMipEntityBase implements ComparableRep{
	
	/** The media type of this rep. */
	public static final String MEDIA_TYPE = "application/vnd.sas.modimp.rest.program";
	
	// Length limits
    public static final int NAME_MAX_LENGTH = 32;
    public static final int DESCRIPTION_MAX_LENGTH = 256;
    /**
     * 2*1024*1024 = 2,097,152, the limit passed to validateLength for codeText.
     */
    public static final int CODE_TEXT_LIMIT = 2*1024*1024;
    
	private String name;
	private String description;
	private String codeText;
	private MipProgramType type;
	private Collection<OutputVariableRep> outputVars;
	/**
	 * Boxed Integer, so the sequence can be left null.
	 */
	private Integer sequence;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	public MipProgramType getType() {
		return type;
	}

	public void setType(MipProgramType type) {
		this.type = type;
	}

	public String getCodeText() {
		return codeText;
	}

	public void setCodeText(String code) {
		this.codeText = code;
	}

	public Collection<OutputVariableRep> getOutputVars() {
		return outputVars;
	}

	public void setOutputVars(Collection<OutputVariableRep> outputVars) {
		this.outputVars = outputVars;
	}
	
	public Integer getSequence() {
		return sequence;
	}

	public void setSequence(Integer sequence) {
		this.sequence = sequence;
	}

	@SuppressWarnings("nls")
	@Override
	public String toString() {
		// Output variables appear only as a count, and only when the collection is set.
		return "ProgramRep [id=" + getId() + ", name=" + name + ", type=" + type + (outputVars != null ? ", outVars size=" + outputVars.size() : "") + "]";
	}

	@Override
	@JsonIgnore
	public String getCompareId() {
		return name;
	}
	
}
