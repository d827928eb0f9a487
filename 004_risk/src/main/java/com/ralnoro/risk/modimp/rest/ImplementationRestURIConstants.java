/*
 * Holds the path fragments shared by the REST controllers: a root URL with a /rest suffix, and
 * resource paths, some of which are built by appending to the run-instances path so that they nest
 * under it.
 */
package com.ralnoro.risk.modimp.rest;

/**
 * Implementation Platform Rest URI constants
 */
public interface ImplementationRestURIConstants {

	String ROOT_URL = "/SASModelImplementationPlatform";
	String ROOT_REST_URL = ROOT_URL + "/rest";

	String ALL_RUNINSTANCES = "/runInstances";
	String RUN_INSTANCE = "/{instanceId}";
	/**
	 * The concatenation is done at compile time, so this is "/runInstances/status";
	 * CUBEROOT_INSTANCES and RUN_INSTANCE_CLEAN_CUBE are built the same way.
	 */
	String RUN_INSTANCES_STATUS = ALL_RUNINSTANCES + "/status";
	String CUBEROOT_INSTANCES = ALL_RUNINSTANCES + "/cubeRoots";
	String RUN_INSTANCE_CLEAN_CUBE = ALL_RUNINSTANCES + "/cleanCube";
	String ALL_RESULTS = "/runResults";
	String ALL_MODEL_GROUP_MAPPINGS = "/modelGroupMappings";
	String PORTFOLIO_DATA = "/portfolioData";
	String ECONOMIC_DATA = "/economicData";
	String CUBES = "/cubes";
	String MODEL_FORMS = "/models/modelForms";
	String MODEL_GROUPS_BATCH_CODE = "/modelGroups/batchCode";

}
