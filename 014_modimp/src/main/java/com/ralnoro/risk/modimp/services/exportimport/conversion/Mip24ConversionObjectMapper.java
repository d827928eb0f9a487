/*
 * Builds a Jackson 1.x ObjectMapper for MIP export data. On output it writes indented JSON without
 * empty values, using one serializer instance per entity class. On input it reads JSON written by
 * a named MIP version. The constructor passes that version to init, which registers every
 * serializer and then checks the version against Constants.CURRENT_MIP_VERSIONS; for any other
 * version it adds back-version deserializers and switches to Mip24OldFieldNamingStrategy.
 * Everything goes into one SimpleModule that is registered last, and the serializer instances are
 * also kept in a map so callers can fetch the exact object the mapper uses.
 */
package com.ralnoro.risk.modimp.services.exportimport.conversion;

import com.ralnoro.risk.modimp.services.exportimport.conversion.entities.DataExportSummary24;
import com.ralnoro.risk.modimp.services.exportimport.conversion.entities.MipProgram24;
import com.ralnoro.risk.modimp.services.exportimport.conversion.entities.MitigationMap24;
import com.ralnoro.risk.modimp.services.exportimport.conversion.entities.MitigationMapItem24;
import com.ralnoro.risk.modimp.services.exportimport.conversion.entities.Model24;
import com.ralnoro.risk.modimp.services.exportimport.conversion.entities.ModelGroup24;
import com.ralnoro.risk.modimp.services.exportimport.conversion.entities.ModelGroupMap24;
import com.ralnoro.risk.modimp.services.exportimport.conversion.entities.ModelGroupModel24;
import com.ralnoro.risk.modimp.services.exportimport.conversion.entities.ModelingSystemSummary24;
import com.ralnoro.risk.modimp.services.exportimport.conversion.entities.OutputVariable24;
import com.ralnoro.risk.modimp.services.exportimport.conversion.entities.Udl24;
import com.ralnoro.risk.modimp.services.exportimport.conversion.entities.Variable24;
import com.ralnoro.risk.modimp.services.model.reps.OutVarRollUpType;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramType;
import com.ralnoro.risk.modimp.util.Constants;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.ObjectCodec;
import org.codehaus.jackson.Version;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.map.module.SimpleModule;

/**
 * JSON object mapper for MIP objects, allowing for the import of earlier MIP versions.
 */
public class Mip24ConversionObjectMapper extends ObjectMapper {
    private static final Log logger = LogFactory.getLog(Mip24ConversionObjectMapper.class);
    /** Value for MIP version 2.3 */
    public static final String VERSION_2_3 = "2.3";

    /**
     * Maps each entity class to the same serializer instance that is added to the module, so a
     * setting changed through getMipSerializerForClass, such as setKeyFieldOnly, alters what this
     * mapper writes for that class. It is filled once in init.
     */
    private Map<Class<?>, Mip24DataSerializer<?>> privateSerializers;

    /**
     * Instantiates the object mapper with MIP version 3.1.
     * @see Mip24ConversionObjectMapper#Mip24ConversionObjectMapper(String version)
     */
    public Mip24ConversionObjectMapper() {
        // With no argument the data is treated as version "3.1". Whether that counts as current
        // depends on Constants.CURRENT_MIP_VERSIONS, and that decides which deserializers and
        // naming strategy are used.
        this("3.1");
    }

    /**
     * Instantiates the object mapper with the specified MIP version. 
     * @param mipVersion
     *      the MIP version of the data to be read
     * @see #getMipSerializerForClass(java.lang.Class) 
     */
    public Mip24ConversionObjectMapper(String mipVersion) {     
        init(mipVersion); 
    }
  
    private void init(String mipVersion) {
        // NON_EMPTY leaves out properties that are null or empty, so a field missing from the
        // output can mean null, an empty string or an empty collection.
        this.setSerializationInclusion(JsonSerialize.Inclusion.NON_EMPTY);
        this.configure(SerializationConfig.Feature.INDENT_OUTPUT, true);            
        // Create custom module to register serializers and deserializers.
        SimpleModule module = new SimpleModule("MIP Objects", new Version(3,1,0,null));    

        // Add serializers from latest version
        privateSerializers = new HashMap<Class<?>, Mip24DataSerializer<?>>(); 
        // Each serializer is created once, stored in privateSerializers and added to the module
        // under the same class; the map is keyed by exact class, so a subclass of these entities
        // has no entry.
        ModelGroupMapping24Serializer modelGroupMapping24Serializer = new ModelGroupMapping24Serializer();
        privateSerializers.put(ModelGroupMap24.class, modelGroupMapping24Serializer);
        module.addSerializer(ModelGroupMap24.class, modelGroupMapping24Serializer);

        ModelGroup24Serializer modelGroup24Serializer = new ModelGroup24Serializer();
        privateSerializers.put(ModelGroup24.class, modelGroup24Serializer);
        module.addSerializer(ModelGroup24.class, modelGroup24Serializer);

        ModelGroupModel24Serializer modelGroupModel24Serializer = new ModelGroupModel24Serializer();
        privateSerializers.put(ModelGroupModel24.class, modelGroupModel24Serializer);
        module.addSerializer(ModelGroupModel24.class, modelGroupModel24Serializer);

        Model24Serializer model24Serializer = new Model24Serializer();
        privateSerializers.put(Model24.class, model24Serializer);
        module.addSerializer(Model24.class, model24Serializer);
        
        OutputVariable24Serializer outputVariable24Serializer = new OutputVariable24Serializer();
        privateSerializers.put(OutputVariable24.class, outputVariable24Serializer);
        module.addSerializer(OutputVariable24.class, outputVariable24Serializer);

        Variable24Serializer variable24Serializer = new Variable24Serializer();
        privateSerializers.put(Variable24.class, variable24Serializer);
        module.addSerializer(Variable24.class, variable24Serializer);

        MipProgram24Serializer mipProgram24Serializer = new MipProgram24Serializer();
        privateSerializers.put(MipProgram24.class, mipProgram24Serializer);
        module.addSerializer(MipProgram24.class, mipProgram24Serializer);

        MitigationMap24Serializer mitigationMap24Serializer = new MitigationMap24Serializer();
        privateSerializers.put(MitigationMap24.class, mitigationMap24Serializer);
        module.addSerializer(MitigationMap24.class, mitigationMap24Serializer);

        MitigationMapItem24Serializer mitigationMapItem24Serializer = new MitigationMapItem24Serializer();
        privateSerializers.put(MitigationMapItem24.class, mitigationMapItem24Serializer);
        module.addSerializer(MitigationMapItem24.class, mitigationMapItem24Serializer);
 
        Udl24Serializer udl24Serializer = new Udl24Serializer();
        privateSerializers.put(Udl24.class, udl24Serializer);
        module.addSerializer(Udl24.class, udl24Serializer);

        // Add deserializers
        boolean currentVersion = false;
        // Uses an exact string match, so "3.1" and "3.10" count as different versions; a null
        // mipVersion matches only a null entry.
        for (String versionString: Constants.CURRENT_MIP_VERSIONS) {
            if (StringUtils.equals(mipVersion, versionString)) {
                currentVersion = true;
                break;
            }
        }
        // Only versions that are not current get back-version deserializers and the old naming
        // strategy; current versions read fields under their own names.
        if (!currentVersion) {
                createVersionDeserializers(module, mipVersion);
                // Versions other than the current ones require a PropertyNamingStrategy, which is
                // set to the "Mip24OldFieldNamingStrategy"
                this.setPropertyNamingStrategy(new Mip24OldFieldNamingStrategy());
            }
            
            // Added for every version; both summary deserializers receive the currentVersion flag
            // computed above.
            DataExportSummary24Deserializer dataSummaryRepDeserializer = new DataExportSummary24Deserializer(currentVersion);
            module.addDeserializer(DataExportSummary24.class, dataSummaryRepDeserializer);              
            
            ModelingSystemSummary24Deserializer modelingSystemSummaryRepDeserializer =
                new ModelingSystemSummary24Deserializer(currentVersion);
            module.addDeserializer(ModelingSystemSummary24.class, modelingSystemSummaryRepDeserializer);
            
            // The JSON text "postprocessMethod" differs in case from the constant
            // postProcessMethod, so it is mapped by hand. Any other text must equal a constant
            // name exactly, or Enum.valueOf throws IllegalArgumentException.
            module.addDeserializer(MipProgramType.class, new JsonDeserializer<MipProgramType>() {                      
                @Override
                public MipProgramType deserialize ( JsonParser jp, DeserializationContext ctxt ) 
                        throws IOException, JsonProcessingException {
                    ObjectCodec oc = jp.getCodec();
                    String value = oc.readValue(jp, String.class);
                    if ("postprocessMethod".equals(value)) {
                        return MipProgramType.postProcessMethod;                       
                    }  else {
                        return MipProgramType.valueOf(value); 
                    }                    
                }                
            });

        // Registered after every serializer and deserializer has been added to the module.
        this.registerModule(module);
    }
    
    /**
     * Chooses deserializers by a number made from the version with its dots removed. For example,
     * "2.2" becomes 22 and gets the four 2.2 deserializers, while "2.3" becomes 23 and falls to
     * default. A string that does not parse, such as "2.x", is logged and the method returns
     * before adding anything, even the roll-up deserializer, although init still sets the old
     * naming strategy.
     */
    private void createVersionDeserializers(SimpleModule module, String mipVersion) {
        String version = StringUtils.remove(mipVersion, '.');
        int versionNum = 0;
        try {
            versionNum = Integer.valueOf(version);
        } catch (NumberFormatException nfe) {
            logger.error("Number format exception encountered when trying to create back-version " +
            	"deserializers. No deserializeds were created.", nfe);
            return;
        }
        
        switch (versionNum) {
        case 22:
            // Back-version deserializers for version 2.2 data.
            module.addDeserializer(ModelGroupMap24.class, new Mip24ModelGroupMappingRepDeserializer22());
            module.addDeserializer(ModelGroup24.class, new Mip24ModelGroupRepDeserializer22());
            module.addDeserializer(Model24.class, new Mip24ModelRepDeserializer22());
            module.addDeserializer(MipProgram24.class, new Mip24PostprocessMethodRepDeserializer22());
            break;
        default:
                break;
        }
        // Reached for every version string that parsed as a number, so those versions read
        // OutVarRollUpType values through the converting deserializer.
        module.addDeserializer(OutVarRollUpType.class, new OutVarRollupTypeJsonDeserializer());        
    }
    

    /**
     * Returns the serializer registered for exactly this class, or null if none was registered.
     * The result is the instance the mapper itself uses, so settings changed on it apply to later
     * writes.
     */
    public <T> Mip24DataSerializer<?> getMipSerializerForClass(Class<T> clazz) {
        return privateSerializers.get(clazz);
    }
    
    /**
     * Reads the value as a string, lets OutVarRollUpType.converIfOldRollupType rewrite it, then
     * looks up the enum constant by that name; an unknown name makes valueOf throw
     * IllegalArgumentException.
     */
    private static final class OutVarRollupTypeJsonDeserializer extends JsonDeserializer<OutVarRollUpType> {
        
        @Override
        public OutVarRollUpType deserialize(JsonParser jp, DeserializationContext ctxt) 
                throws IOException, JsonProcessingException {
            ObjectCodec oc = jp.getCodec();
            String value = oc.readValue(jp, String.class);
            value = OutVarRollUpType.converIfOldRollupType(value);
            
            return OutVarRollUpType.valueOf(value);
        }
    }
        
}
