/*
 * Model group resource: name, description, model count, Monte Carlo flag and kind, plus its
 * models, its transition matrices and a UdlRep. The id and security data come from
 * SecuredMipEntityBase. getCompareId uses the name, so groups are matched by name rather than by
 * id.
 */
package com.ralnoro.risk.modimp.services.model.reps;

import com.ralnoro.risk.modimp.rest.reps.ComparableRep;
import com.ralnoro.risk.modimp.rest.reps.SecuredMipEntityBase;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

public class ModelGroupRep extends SecuredMipEntityBase implements ComparableRep {
	public static final String MEDIA_TYPE = "application/vnd.sas.modimp.rest.model.group";

	/**
	 * These limits are declared for callers; no setter here checks them.
	 */
	public static final int NAME_MAX_LENGTH = 32;
	public static final int DESCRIPTION_MAX_LENGTH = 256;

	private String name;
	private String description;
	private int modelCount;
	private boolean isMonteCarlo;

	/**
	 * kind starts as evaluation; kindName is a separate string that the code never derives from
	 * kind, so setting one leaves the other unchanged.
	 */
	private ModelGroupKind kind = ModelGroupKind.evaluation;
	private String kindName;
	private UdlRep udl;
	private List<ModelGroupModelRep> modelGroupModels;
	private List<ModelTransitionMatrixRep> transitionMatrices;

	public String getName() {
		return name;
	}

	public void setName(String modelGroupName) {
		this.name = modelGroupName;
	}

	public int getModelCount() {
		return modelCount;
	}

	public void setModelCount(int modelCount) {
		this.modelCount = modelCount;
	}

	public ModelGroupKind getKind() {
		return kind;
	}

	public void setKind(ModelGroupKind kind) {
		this.kind = kind;
	}

	public String getKindName() {
		return kindName;
	}

	public void setKindName(String kindName) {
		this.kindName = kindName;
	}

	public UdlRep getUdl() {
		return udl;
	}

	public void setUdl(UdlRep udl) {
		this.udl = udl;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public List<ModelGroupModelRep> getModelGroupModels() {
		return modelGroupModels;
	}

	public void setModelGroupModels(List<ModelGroupModelRep> modelGroupModelReps) {
		this.modelGroupModels = modelGroupModelReps;
	}
	
	public List<ModelTransitionMatrixRep> getTransitionMatrices() {
		return transitionMatrices;
	}
	
	public void setTransitionMatrices(List<ModelTransitionMatrixRep> transitionMatrices) {
		this.transitionMatrices = transitionMatrices;
	}

	public boolean isMonteCarlo() {
		return isMonteCarlo;
	}

	public void setMonteCarlo(boolean isMonteCarlo) {
		this.isMonteCarlo = isMonteCarlo;
	}

	/**
	 * The id comes from the base class getId; description, kind and the lists are not printed.
	 */
	@Override
	public String toString() {
		return "ModelGroupRep [id=" + this.getId() + ", name=" + name + ", modelCount=" + modelCount + ", isMonteCarlo="
				+ isMonteCarlo + "]";
	}

	@JsonIgnore
	public Boolean isEvaluation() {
		return ModelGroupKind.evaluation == kind;
	}

	@JsonIgnore
	public Boolean isScoring() {
		return ModelGroupKind.scoring == kind;
	}

	@Override
	@JsonIgnore
	public String getCompareId() {
		return name;
	}

}
