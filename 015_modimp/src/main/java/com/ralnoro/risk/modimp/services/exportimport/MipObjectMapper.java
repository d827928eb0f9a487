package com.ralnoro.risk.modimp.services.exportimport;

import com.ralnoro.risk.modimp.services.exportimport.compatibility.ModelGroupMappingRepDeserializer22;
import com.ralnoro.risk.modimp.services.exportimport.compatibility.ModelGroupRepDeserializer22;
import com.ralnoro.risk.modimp.services.exportimport.compatibility.ModelRepDeserializer22;
import com.ralnoro.risk.modimp.services.exportimport.compatibility.PostprocessMethodRepDeserializer22;
import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapItemRep;
import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupModelRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelRep;
import com.ralnoro.risk.modimp.services.model.reps.OutputVariableRep;
import com.ralnoro.risk.modimp.services.model.reps.VariableRep;
import com.ralnoro.risk.modimp.services.modelgroupmap.reps.ModelGroupMapRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.Version;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.map.module.SimpleModule;

/**
 * This ObjectMapper subclass provides support for serialization of MIP objects, utilizing the annotations within MIP
 * representation objects provided within the reps package.
 *
 */
public class MipObjectMapper extends ObjectMapper
{
   /**
    * Used only to report a mipVersion that cannot be turned into a number when back-version
    * deserializers are requested.
    */
   private final static Log logger = LogFactory.getLog(MipObjectMapper.class);

   /** Version designator for the current serialized object. The serialized form of MIP objects may change from release
    * to release; older versions are read with version-specific deserializers.
    */
   private final static String CurrentVersion = "2.3";

   /**
    * The list of serializers used by this mapper. The serializers are used when the code wants to use the serializer
    * for serializing an object into JSON outside of when the Jackson mapper does serialization under-the-hood.
    */
   private Map<Class<?>, MipDataSerializer<?>> privateSerializers;

   /**
    * Constructs a default MipObjectMapper with the version set to the most-recently built default.
    */
   public MipObjectMapper()
   {
      // Jackson's default configuration is set up first; init then layers the MIP settings and
      // module on top of it.
      super();
      // With CurrentVersion no back-version deserializers are registered, so reads use the
      // standard Jackson handling.
      init(CurrentVersion);
   }

   /**
    * Constructs a default MipObjectMapper suitable for serializing data according to the indicated version.
    * @param mipVersion The MIP version the mapper is configured to support.
    */
   public MipObjectMapper(String mipVersion)
   {
      super();
      // A null or unrecognized version still gets every serializer; only the deserializers depend
      // on this value.
      init(mipVersion);
   }

   /**
    * Initializes the mapper with serializers and version-specific deserializers for the requested version (if any).
    * @param mipVersion
    */
   private void init(String mipVersion)
   {
      // The default JSON serialization is to include all fields -- even those with null or empty values. For REST
      // client communication, this generally isn't an issue. However, JSON files exported from MIP can have the files
      // littered will hundreds of lines of null fields that could be easily removed to minimize the visual clutter.
      // This setting says to omit null and empty values.
      this.setSerializationInclusion(JsonSerialize.Inclusion.NON_EMPTY);

      // Create a module (aka, anchor) for the serializers to link them to the base ObjectMapper. Doing it this way
      // provides a clean way for all serialization operations to use the ObjectMapper functionality to drive the
      // process.
      SimpleModule module = new SimpleModule("MIP Objects", new Version(2, 3, 0, null));

      // The map will be stuffed with the list of handled class/serializer pairs as the definitions are loaded into
      // the module.
      privateSerializers = new HashMap<Class<?>, MipDataSerializer<?>>();

      // Include ModelGroupMappingRep objects
      ModelGroupMappingRepSerializer modelGroupMappingRepSerializer =
            new ModelGroupMappingRepSerializer();
      // Each serializer instance goes both into the lookup map and into the module, so Jackson and
      // getMipSerializerForClass share one object. Setting keyFieldOnly on the looked-up instance
      // therefore changes what Jackson writes for nested values.
      privateSerializers.put(ModelGroupMapRep.class, modelGroupMappingRepSerializer);
      module.addSerializer(ModelGroupMapRep.class, modelGroupMappingRepSerializer);

      // Include ModelGroupRep objects
      ModelGroupRepSerializer modelGroupRepSerializer = new ModelGroupRepSerializer();
      // Other serializers fetch this instance to switch model groups into ID-only output while
      // they write references to them.
      privateSerializers.put(ModelGroupRep.class, modelGroupRepSerializer);
      module.addSerializer(ModelGroupRep.class, modelGroupRepSerializer);

      // Include ModelGroupModelRep objects
      ModelGroupModelRepSerializer modelGroupModelRepSerializer = new ModelGroupModelRepSerializer();
      privateSerializers.put(ModelGroupModelRep.class, modelGroupModelRepSerializer);
      module.addSerializer(ModelGroupModelRep.class, modelGroupModelRepSerializer);

      // Include ModelRep objects
      ModelRepSerializer modelRepSerializer = new ModelRepSerializer();
      // ModelGroupRepSerializer fetches this instance to write the models under a group as IDs
      // only.
      privateSerializers.put(ModelRep.class, modelRepSerializer);
      module.addSerializer(ModelRep.class, modelRepSerializer);

      // Include OutputVariableRep objects
      OutputVariableRepSerializer outputVariableRepSerializer = new OutputVariableRepSerializer();
      privateSerializers.put(OutputVariableRep.class, outputVariableRepSerializer);
      module.addSerializer(OutputVariableRep.class, outputVariableRepSerializer);

      // Include VariableRep objects
      VariableRepSerializer variableRepSerializer = new VariableRepSerializer();
      privateSerializers.put(VariableRep.class, variableRepSerializer);
      module.addSerializer(VariableRep.class, variableRepSerializer);

      // Include MipProgramRep objects
      MipProgramRepSerializer mipProgramRepSerializer = new MipProgramRepSerializer();
      // MitigationMapItemRepSerializer fetches this instance to write each item's method as an ID
      // only.
      privateSerializers.put(MipProgramRep.class, mipProgramRepSerializer);
      module.addSerializer(MipProgramRep.class, mipProgramRepSerializer);

      // Include MitigationMapRep objects
      MitigationMapRepSerializer mitigationMapRepSerializer = new MitigationMapRepSerializer();
      privateSerializers.put(MitigationMapRep.class, mitigationMapRepSerializer);
      module.addSerializer(MitigationMapRep.class, mitigationMapRepSerializer);

      // Include MitigationMapItemRep objects
      MitigationMapItemRepSerializer mitigationMapItemRepSerializer = new MitigationMapItemRepSerializer();
      privateSerializers.put(MitigationMapItemRep.class, mitigationMapItemRepSerializer);
      module.addSerializer(MitigationMapItemRep.class, mitigationMapItemRepSerializer);

      // If this isn't the current version then register the version-specific deserializer(s)
      if (!StringUtils.equals(mipVersion, CurrentVersion))
         createVersionDeserializers(module, mipVersion);

      // Finally, hook the module to the ObjectMapper.
      this.registerModule(module);
   }

   /**
    * Creates the deserializers for the specified back version and attaches them to the incoming module.
    * @param module
    * @param mipVersion Mip version.
    */
   private void createVersionDeserializers(SimpleModule module, String mipVersion)
   {
      // The version number just needs to be numeric to perform the comparison. The embedded dot just needs to go away
      // if present.
      String version = StringUtils.remove(mipVersion, '.');
      // The dots are stripped before parsing, so "2.2" becomes 22. "2.10" would become 210, so two
      // different dotted versions can map to the same number.
      int versionNum = 0;

      // Create the version number.
      try
      {
         // A null or empty version, or one with letters, throws here and is handled by the catch.
         versionNum = Integer.valueOf(version);
      }
      catch (NumberFormatException nfe)
      {
         logger.error("Number format exception encountered when trying to create back-version deserializers. No " +
               "deserializeds were created.", nfe);
         // On a parse failure the module keeps only the serializers, so reading falls back to
         // Jackson's default handling.
         return;
      }

      // Create each of the deserializer types, as needed.
      switch (versionNum)
      {
      // Handle the 2.2 deserializers
      case 22:
         module.addDeserializer(ModelGroupMapRep.class, new ModelGroupMappingRepDeserializer22());
         module.addDeserializer(ModelGroupRep.class, new ModelGroupRepDeserializer22());
         module.addDeserializer(ModelRep.class, new ModelRepDeserializer22());
         // The 2.2 layout of MipProgramRep is read by the postprocess method deserializer.
         module.addDeserializer(MipProgramRep.class, new PostprocessMethodRepDeserializer22());
         break;

      // Any other number, including a later one, registers nothing, so input is read with the
      // default handling.
      default:
         break;
      }
   }

   /**
    * Returns the serializer for the specified class type.
    * @param clazz The {@code Class} that the handler can handle.
    * @return The handler requested if it exists in this mapper for the specified class. Returns {@code null} if one
    * could not be found.
    */
   public <T> MipDataSerializer<?> getMipSerializerForClass(Class<T> clazz)
   {
      // The lookup matches the exact class only, so a subclass of a registered rep returns null.
      return privateSerializers.get(clazz);
   }
}
