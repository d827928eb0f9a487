package com.ralnoro.risk.modimp.services.mitigation;

import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapRep;

import java.util.List;

public interface MitigationMapService {
	List<MitigationMapRep> getMitigationMapReps();

	MitigationMapRep getMitigationMapRep(int id);

	MitigationMapRep getDetailedMitigationMapRep(int id);

	MitigationMapRep createMitigationMap(MitigationMapRep rep);

	/** Updates the map; ifMatch is the entity tag of the map the caller read. */
	MitigationMapRep updateMitigationMap(MitigationMapRep rep, String ifMatch);

	/** The maps that the filter lets through, with or without their methods. */
	List<MitigationMapRep> getMitigationMapReps(MitigationMapFilter filter, boolean withMethods);

	/**
	 * When ignoreMissing is true, keys that match no stored map are meant to be skipped instead of
	 * causing a failure.
	 */
	void deleteMitigationMap(List<Integer> keys, boolean ignoreMissing);

	void populateMitigationMapFields(MitigationMapRep rep);
}
