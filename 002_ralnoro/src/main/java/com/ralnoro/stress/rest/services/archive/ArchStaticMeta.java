/*
 * Keeps a static registry from ObjectType to ArchObjTypeMeta, filled once by the static block with
 * the bean class of each archivable type. The LinkedHashMap keeps the registry in that order.
 * getMeta turns a type name into its registry entry. Each entry reports through reflection whether
 * its class is versioned. ArchFormat lists the formats an archived entry can take.
 */
package com.ralnoro.stress.rest.services.archive;

import com.ralnoro.stress.config.bean.Dimension;
import com.ralnoro.stress.config.bean.DimensionCategory;
import com.ralnoro.stress.config.bean.DimensionCrossing;
import com.ralnoro.stress.config.bean.Hierarchy;
import com.ralnoro.stress.config.bean.HierarchyCategory;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.config.bean.SheetCategory;
import com.ralnoro.stress.config.bean.SheetTemplate;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.process.bean.ProcessDefinition;
import com.ralnoro.stress.rest.reps.ModelDefinition;
import com.ralnoro.stress.rest.reps.ModelGroup;
import com.ralnoro.stress.rest.reps.Script;
import com.ralnoro.stress.util.Utils;

import java.util.LinkedHashMap;
import java.util.Map;

public class ArchStaticMeta {

  /** 
   * Instances of this class describe how a particular type of object
   * is archived.
   */
  public static class ArchObjTypeMeta {
    private ObjectType type;
    private Class clazz;
    
    public ArchObjTypeMeta(ObjectType type, Class clazz) {
      this.type = type;
      this.clazz = clazz;
    }
    
    public ObjectType getType() {
      return type;
    }
    
    /**
     * A type counts as versioned when its class has a public getVersion method, either declared or
     * inherited. A NoSuchMethodException gives the only false result. Any other reflection
     * failure, such as a SecurityException, is rethrown unchecked.
     */
    public boolean isVersioned() {
      try {
        clazz.getMethod("getVersion");
        return true;
      } catch (NoSuchMethodException e) {
        return false;
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public String toString() {
      return Utils.toLogString(this);
    }
    
  }
  
  /**
   * The meta field initializer appears before the static block, so Java creates the map before
   * these calls run.
   */
  private static void put(ObjectType type, Class clazz) {
    meta.put(type, new ArchObjTypeMeta(type, clazz));
  }
  
  /**
   * The archive metadata of every supported object type.
   */
  public static final Map<ObjectType, ArchObjTypeMeta> meta = new LinkedHashMap();
  
  static {
    put(ObjectType.Dimension, Dimension.class);
    put(ObjectType.DimensionCategory, DimensionCategory.class);
    put(ObjectType.DimensionCrossing, DimensionCrossing.class);
    put(ObjectType.Hierarchy, Hierarchy.class);
    put(ObjectType.HierarchyCategory, HierarchyCategory.class);
    put(ObjectType.Model, ModelDefinition.class);
    put(ObjectType.ModelGroup, ModelGroup.class);
    put(ObjectType.ProcessDefinition, ProcessDefinition.class);
    put(ObjectType.Project, Project.class);
    put(ObjectType.Script, Script.class);
    put(ObjectType.SheetTemplate, SheetTemplate.class);
    put(ObjectType.SheetTemplateCategory, SheetCategory.class);
  }
  
  /**
   * Return the metadata for a given type.
   */
  public static ArchObjTypeMeta getMeta(String type) {
    // valueOf throws IllegalArgumentException for a name that is not an exact, case-sensitive
    // ObjectType constant, before the lookup. A valid constant with no registered entry reaches
    // the RuntimeException below instead.
    ObjectType t = ObjectType.valueOf(type);
  
    ArchObjTypeMeta out = meta.get(t);
    if (out == null) {
      throw new RuntimeException("Object type " + type + " not fully supported by the archive code yet");
    }
    
    return out;
  }
  
  public enum ArchFormat {
    Json,
    Excel, Csv, SpecialModel, SpecialHierarchy
  }
  

}
