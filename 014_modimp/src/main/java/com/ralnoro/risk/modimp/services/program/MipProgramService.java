package com.ralnoro.risk.modimp.services.program;

import com.ralnoro.risk.modimp.services.model.reps.OutputVariableRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramMetricsType;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramType;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes MIP programs; the list methods differ in which fields are filled.
 */
public interface MipProgramService
{
    /**
     * Fetches the list of MIP programs with certain type from database. Fields for each program:
     * <ul>
     * <li>sk</li>
     * <li>type</li>
     * <li>name</li>
     * <li>creation user and time</li>
     * <li>modification user and time</li>
     * <li>longName</li>
     * <li>creationAgent</li>
     * </ul>
     *
     * @param programType type of programs to get, all if not specified
     * @return list of MIP program representations
     */
    List<MipProgramRep> getPrograms(MipProgramType programType);

    /**
     * Fetches the list of MIP programs with certain type or all types from database. Fields for each program:
     * <ul>
     * <li>sk</li>
     * <li>type</li>
     * <li>name</li>
     * <li>developer</li>
     * <li>creation user and time</li>
     * <li>modification user and time</li>
     * <li>longName</li>
     * <li>creationAgent</li>
     * </ul>
     *
     * @param programType type of programs to get
     * @return list of MIP program representations
     */
    List<MipProgramRep> getDetailedPrograms(MipProgramType programType);

    /**
     * retrieves the list of mip program representations based on the given filters (e.g. by modeling system)
     * @param filter 
     * @param programType
     * @param depth
     * 
     * @return List of MIP Program representations of the given type (any type if null given)
     *  based on the detail level indicated
     *  
     */
    List<MipProgramRep> getProgramReps(MipProgramFilter filter, MipProgramType programType, MipProgramRepMapper.Depth depth);

    /**
     * Fetches a MIP program by its key from the database. Fields include:
     * <ul>
     * <li>sk</li>
     * <li>name</li>
     * <li>description</li>
     * <li>type</li>
     * <li>code</li>
     * <li>rollup</li>
     * <li>creation user and time</li>
     * <li>modification user and time</li>
     * </ul>
     *
     * @param key program key to find it
     * @return MIP program representation or null if program with specified key not found
     */
    MipProgramRep getProgramRep(int key);

    /**
     * Fetches a MIP program by its key and type from the database. Fields include:
     * <ul>
     * <li>sk</li>
     * <li>name</li>
     * <li>description</li>
     * <li>type</li>
     * <li>code</li>
     * <li>rollup</li>
     * <li>creation user and time</li>
     * <li>modification user and time</li>
     * </ul>
     *
     * @param key programKey to find it
     * @param typeRestriction restrict result to this program type or null
     * @return MIP program representation or null if program with specified key not found
     */
    MipProgramRep getProgramRep(int key, MipProgramType typeRestriction);

    /**
     * Deletes one or more mip programs.
     *
     * @param keys set of keys identifying the mip programs to be deleted
     * @param force whether to continue with the delete if the mip programs being deleted are still in use
     */
    void deleteProgramRep(List<Integer> keys, boolean force);

    /**
     * Creates a new mip program.
     *
     * @param program mip program representation with data at least for:
     *            <ul>
     *            <li>name</li>
     *            <li>type</li>
     *            <li>description</li>
     *            </ul>
     *            Fields: key, creation user and time. rollup flag are ignored
     * @return mip program representation with updated data for:
     * <ul>
     * <li>type</li>
     * <li>sk</li>
     * <li>name</li>
     * <li>description</li>
     * <li>rollup</li>
     * <li>creation date</li>
     * </ul>
     * @throws MimBadRequestException if any restriction on the data is not meet
     */
    MipProgramRep createProgramRep(MipProgramRep program);

    /**
     * Updates an existing mip program.
     *
     * @param programRep mip program representation with data from:
     *            <ul>
     *            <li>key</li>
     *            <li>type</li>
     *            <li>name</li>
     *            <li>description</li>
     *            </ul>
     *            No updates or null fields: any other field including input model type
     * @param username user performing the update
     * @return mip program representation with up-to-date data from the database for:
     * <ul>
     * <li>default</li>
     * <li>sk</li>
     * <li>type</li>
     * <li>name</li>
     * <li>description</li>
     * <li>rollup</li>
     * <li>creation user and date</li>
     * <li>modification user and date</li>
     * </ul>
     */
    MipProgramRep updateProgramRep(MipProgramRep programRep, String username);

    /**
     * Fetches the programs for the given keys.
     */
    List<MipProgramRep> getProgramReps(List<Integer> programKeys);

    /**
     * Maps each requested program to its output variables.
     */
    Map<MipProgramRep, Collection<OutputVariableRep>> getProgramOutVars(List<Integer> programKeys);

    /**
     * Returns the output variables of the given programs as one list.
     */
    List<OutputVariableRep> getProgramOutVarsList(List<Integer> programKeys);

	/**
	 * Lists programs of a type, further limited by metrics type.
	 */
	List<MipProgramRep> getPrograms(MipProgramType programType, MipProgramMetricsType metricsType);
}
