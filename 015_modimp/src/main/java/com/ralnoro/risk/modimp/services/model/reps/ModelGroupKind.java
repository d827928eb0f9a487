/*
 * Two kinds of model group, evaluation and scoring; a new ModelGroupRep starts at evaluation.
 */
package com.ralnoro.risk.modimp.services.model.reps;

public enum ModelGroupKind {
	evaluation, scoring
}
