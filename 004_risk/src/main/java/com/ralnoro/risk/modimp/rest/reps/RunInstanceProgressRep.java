package com.ralnoro.risk.modimp.rest.reps;

/**
 * One progress step reported by a running task, as the implementation service names it.
 */
public class RunInstanceProgressRep extends com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceProgressRep {
}
