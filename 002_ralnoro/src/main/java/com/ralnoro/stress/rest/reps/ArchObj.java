/*
 * Represents one object in an archive, with the identity written to JSON and the runtime state
 * used while exporting or importing. Each object is identified two ways: by a sysid built from its
 * type and type-local id, and by an archive-wide inid. Its dependencies name other objects by
 * sysid. mapSysidsToInids translates those sysids into inids through the archive's id map.
 * areAllDependentObjectsHandled lets a caller process objects only after everything they depend
 * on. Sorting uses a case-insensitive identifiable name, which includes the version for versioned
 * types.
 */
package com.ralnoro.stress.rest.reps;

import com.ralnoro.stress.rest.services.archive.ArchDep;
import com.ralnoro.stress.rest.services.archive.ArchStaticMeta;
import com.ralnoro.stress.rest.services.archive.ExportedDataInfo;
import com.ralnoro.stress.rest.services.archive.ObjsToArchive;
import com.ralnoro.stress.rest.services.archive.SystemId;
import com.ralnoro.stress.util.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Jackson skips these properties, so the sysid, the type-local id, the live object, the export
 * info and the derived name never reach JSON. Type, inid, name, version and deps are written.
 */
@JsonIgnoreProperties({"sysid", "idWithinType", "realObj", "exportedDataInfo", "identifyableName"})
public class ArchObj implements Comparable<ArchObj> {
    public                          String                      objectType;
    public                          int                         inid;
    public                          String                      name;
    public                          String                      version;
    private                         List<ArchDep>               deps;
    
    public                          SystemId                    sysid;
    public                          int                         idWithinType;
    
    public                          Object                      realObj;
    public                          ExportedDataInfo            exportedDataInfo;
    
    public ArchObj() {
		super();
	}

	public ArchObj(Object realObj, String objectType, int idWithinType, String name, String version, int inid) {
        this.realObj = realObj;
        this.objectType = objectType;
        this.idWithinType = idWithinType;
        this.inid = inid;
        this.name = name;
        this.version = version;
    }

    // Builds a copy for import results that keeps only type, inid, name and version. Dependencies,
    // sysid, type-local id and the live object are all left empty.
    public ArchObj copyForImportResults() {
        ArchObj that = new ArchObj();
        that.objectType = this.objectType;
        that.inid = this.inid;
        that.name = this.name;
        that.version = this.version;
        that.deps = null;
        that.sysid = null;
        that.idWithinType = 0;
        that.realObj = null;
        return that;
    }

    // Null or empty input is ignored. The list is created on first use, and entries are appended
    // without removing duplicates.
    public void addDependencies(List<ArchDep> dependencies) {
        if(dependencies != null && dependencies.size() > 0) {
            if(deps == null)
                deps = new ArrayList<ArchDep>();
            deps.addAll(dependencies);
        }
    }

    /**
     * Returns true if for each archive object in the archive  
     * all objects meant to be added before this one have been added
     * @param handledSysids   - based on archive object sysids (unique within the archive)
     */
    public boolean areAllDependentObjectsHandled(HashSet<SystemId> handledSysids) {
        // An object with no dependencies is ready at once. Otherwise every sysid of every
        // dependency must already be in the handled set, and the first missing one returns false.
        if(deps != null && deps.size() > 0) { //check all dependencies verify all archive objects
            for(ArchDep dep : deps) {
                List<SystemId> sysids = dep.getDepOnSysids(); //sysid for the archive object
                for(SystemId sysid : sysids) {
                    if(!handledSysids.contains(sysid))
                        return false;
                }            
            }
        }
        return true;
    }

    public String getObjectType() {
        return objectType;
    }

    public void setObjectType(String s) {
        // Stores null as the empty string and trims other values. The name and version setters do
        // the same.
        this.objectType = (s == null)? "" : s.trim();
    }

    public int getIdWithinType() {
        return idWithinType;
    }

    public void setIdWithinType(int idWithinType) {
        this.idWithinType = idWithinType;
    }

    public int getInid() {
        return inid;
    }

    public void setInid(int inid) {
        this.inid = inid;
    }

    public String getName() {
        return name;
    }

    public void setName(String s) {
        this.name = (s == null)? "" : s.trim();
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String s) {
        this.version = (s == null)? "" : s.trim();
    }

    public List<ArchDep> getDeps() {
        return deps;
    }

    public void setDeps(List<ArchDep> deps) {
        this.deps = deps;
    }

    public SystemId getSysid() {
        // Builds the sysid once from type and type-local id, then caches it. Changing either field
        // after the first call therefore does not change the returned sysid.
        if(sysid == null) {
            sysid = new SystemId(this.objectType, this.idWithinType);
        }
        return sysid;
	}

    public String getIdentifyableName() {
		ArchStaticMeta.ArchObjTypeMeta meta = ArchStaticMeta.getMeta(objectType);
		// Versioned types append the version, so name "Rates" with version "2" gives "Rates-2".
		// Other types use the bare name.
		if(meta.isVersioned())
			return name +"-"+ version;
		else
			return name;
	}

    // Looks up each dependency sysid in the archive's id map and appends the found object's inid
    // to that dependency's inid list. An unknown sysid throws. Calling this twice appends the same
    // inids again.
    public void mapSysidsToInids(ObjsToArchive ota) {
        if(deps == null)
            return;
        for(ArchDep dep : deps) {
            for(SystemId depSysid : dep.depOnSysids) {
                ArchObj obj = ota.idMap.get(depSysid);
                if(obj == null) {
                    throw new RuntimeException("Have a dependency on object "+ depSysid +" but could not find it in archivable objects:" + ota);
                }
                
                dep.getDepOnInids().add(obj.inid);
            }
        }
    }

    @Override
    public int compareTo(ArchObj that) {
        // A null argument sorts after this object. Otherwise names are compared after lowercasing
        // both, so "abc" and "ABC" compare equal.
        if(that == null) return -1;
        
        return this.getIdentifyableName().toLowerCase().compareTo(that.getIdentifyableName().toLowerCase());
    }
    
    @Override
    public String toString() {
        return Utils.toLogString(this);
    }
}
