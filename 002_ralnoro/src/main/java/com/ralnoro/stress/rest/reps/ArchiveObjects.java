/*
 * Keeps an archive's objects as a serialized list plus a lookup by inid. The lookup is rebuilt
 * with init after reading from JSON, or kept in step by add while objects are created. During
 * import, consumeDependency takes dependencies off objects one at a time.
 * ensureAllDependenciesConsumed then fails if any object still has some left.
 */
package com.ralnoro.stress.rest.reps;

import com.ralnoro.stress.rest.services.archive.ArchDep;
import com.ralnoro.stress.rest.services.archive.ObjRelationship;
import com.ralnoro.stress.util.Utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties("inidToObj")
public class ArchiveObjects {
    public List<ArchObj> objs = new ArrayList<ArchObj>();
    
    /**
     * Holds the inid lookup in insertion order. Jackson skips it, so init must rebuild it from
     * objs after deserialization.
     */
    public Map<Integer, ArchObj> inidToObj = new LinkedHashMap<Integer,ArchObj>();

    public List<ArchObj> getObjs() {
        return objs;
    }

    public void setObjs(List<ArchObj> objs) {
        this.objs = objs;
    }

    public Map<Integer, ArchObj> getInidToObj() {
        return inidToObj;
    }

    public void setInidToObj(Map<Integer, ArchObj> map) {
        this.inidToObj = map;
    }

    // deserialized objects only:
    public void init() {
        // When two objects share an inid, the later one replaces the earlier in the map, while the
        // list keeps both.
        for(ArchObj obj : objs)
            inidToObj.put(obj.inid, obj);
    }

    // inflated objects only:
    public void add(ArchObj obj) {
        objs.add(obj);
        inidToObj.put(obj.inid, obj);
    }

    /**
     * Removes and returns the first dependency whose relationship is the same as rel, compared
     * with ==, or returns null if none matches. The inid must be in the map, since otherwise
     * getDeps is called on null.
     */
    public ArchDep consumeDependency(int inid, ObjRelationship rel) {
        ArchObj obj = inidToObj.get(inid);
        List<ArchDep> deps = obj.getDeps();
        if(deps != null && deps.size() > 0) {
            ListIterator<ArchDep> it = deps.listIterator();
            while(it.hasNext()) {
                ArchDep dep = it.next();
                if(dep.relationship == rel) {
                    it.remove();
                    return dep;
                }
            }
        }
        return null;
    }

    public void ensureAllDependenciesConsumed() {
        // Works on a copy so objs is untouched, and drops objects whose dependency list is null or
        // empty. Any objects left still had unconsumed dependencies, and the method throws listing
        // them.
        List<ArchObj> tempObjs = new ArrayList<ArchObj>(objs);
        ListIterator<ArchObj> it = tempObjs.listIterator();
        while(it.hasNext()) {
            ArchObj obj = it.next();
            List<ArchDep> deps = obj.getDeps();
            if(deps == null || deps.size() == 0) it.remove();
        }
        if(!tempObjs.isEmpty())
            throw new RuntimeException("Some dependencies described at archive export time were not consumed at archive import time: "+ tempObjs);
    }
   
    @Override 
    public String toString() {
        return Utils.toLogString(this);
    }
}
