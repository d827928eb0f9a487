package com.ralnoro.stress.rest.services.archive;

/** Relationships between objects that export/import handles specially.
 */
public enum ObjRelationship
{
	/**
	 * Kinds of object references that export and import handle specially.
	 */
	OBJECT_CATEGORY,
	OWNING_HIERARCHY,
	AXIS_HIERARCHIES,
	PROCESS_NODE_SCRIPTS,
	FORMULA_LI_REFERENCE,
	USED_MODELS,
	OUTVAR_HIERARCHY,  // the hierarchy from which the lineitem list of an input variable is drawn
	INVAR_LIKEY_DIMENSION,  // the dimension from which the likeys of an input variable are drawn
	PROJECT_SHEET_TEMPLATES,  // the sheet templates available in a project
	PROJECT_PROCESS_DEF,  // the process definition file of a project
	OWNING_DIMENSION,  // of a hierarchy
	PROJECT_DIM_CROSSINGS, // dimension connections from the project dimension collection
	/**
	 * Constants are used by name, so renaming one changes how it is identified.
	 */
	MEMBER_SET_DIMENSIONS
}
