/*
 * Collects the objects to archive, keyed by type name and id, so each distinct object gets one
 * ArchObj carrying a sequence number taken from the order it was first added.
 */
package com.ralnoro.stress.rest.services.archive;

import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.ArchObj;
import com.ralnoro.stress.rest.reps.NameItem;
import com.ralnoro.stress.util.Utils;

import java.util.LinkedHashMap;
import java.util.Map;

public class ObjsToArchive {
    public Map<SystemId, ArchObj> idMap = new LinkedHashMap<SystemId, ArchObj>();

    public ObjsToArchive() {
    }

    public ArchObj add(NameItem realObj, String version) {
        return add(realObj, realObj.getObjectType(), realObj.getId(), realObj.getName(), version);
    }

    /**
     * Adding the same type and id again returns the first ArchObj unchanged, ignoring the new name
     * and version. Otherwise the sequence number is the map size plus one, so entries are numbered
     * 1, 2, 3 in the insertion order the LinkedHashMap keeps.
     */
    public ArchObj add(Object realObj, ObjectType type, int idWithinType, String name, String version) {
        String sType = type.name();
        SystemId id = new SystemId(sType, idWithinType);
        ArchObj obj = idMap.get(id);
        if (obj != null) {
            return obj; // already have it
        }
        obj = new ArchObj(realObj, sType, idWithinType, name, version, idMap.size() + 1);
        idMap.put(id, obj);
        return obj;
    }

    public Map<SystemId, ArchObj> getIdMap() {
        return idMap;
    }

    public void setIdMap(Map<SystemId, ArchObj> idMap) {
        this.idMap = idMap;
    }


    @Override
    public String toString() {
        return Utils.toLogString(this);
    }
}
