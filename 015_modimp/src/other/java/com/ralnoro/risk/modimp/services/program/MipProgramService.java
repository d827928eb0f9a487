/*
 * Declares the program operations callers rely on: listing program reps by MipProgramType,
 * fetching one rep by key or a batch by a key list, creating and updating a single rep, deleting
 * by a key list, and getting a header string per type.
 */
package com.ralnoro.risk.modimp.services.program;

import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramType;

import java.util.List;

public interface MipProgramService {

	public List<MipProgramRep> getPrograms(MipProgramType type);
	public List<MipProgramRep> getDetailedPrograms(MipProgramType type);
	public MipProgramRep getProgramRep(int programSk);
	public MipProgramRep getProgramRep(int programSK, MipProgramType type);
	public void deleteProgramRep(List<Integer> programSks, boolean ignoreAssociatedOutputVars);
	public MipProgramRep createProgramRep(MipProgramRep programRep);
	public MipProgramRep updateProgramRep(MipProgramRep programRep);
	public List<MipProgramRep> getProgramReps(List<Integer> programSks);
	public String getProgramHeader(MipProgramType type);
}//End of interface MipProgramService
