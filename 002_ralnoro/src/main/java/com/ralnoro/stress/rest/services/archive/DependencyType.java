package com.ralnoro.stress.rest.services.archive;

/** When referencing an object from this object being exported, this states what use the importer should make of this relationship */
public enum DependencyType
{
	/** When importing, this dependency can be ignored. */
	NoFixupNeededOnImport, 
	/** A fixup will be made when importing to fix up references to the other object. */
	FixupReferenceOnImport
}
