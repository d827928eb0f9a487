/*
 * Configures the Jackson mapper used to write and read MIP reps. It registers one shared
 * serializer instance per rep class, plus deserializers chosen by the data's format version. The
 * constructor's version string decides the read side: the current "2.4" uses the default names,
 * while any other value also gets the old-name strategy and, where createVersionDeserializers
 * recognises the number, older-layout deserializers. Serializers are kept in privateSerializers as
 * well as in the module, so a serializer can fetch a sibling through getMipSerializerForClass and
 * flip its keyFieldOnly flag during a nested write. Those flags live on instances shared by every
 * write through one mapper.
 */
package com.ralnoro.risk.modimp.services.exportimport.common.serializers;

import com.ralnoro.risk.modimp.services.contentpackage.reps.ContentPackageSummaryRep;
import com.ralnoro.risk.modimp.services.exportimport.compatibility.ContentPackageSummaryRepDeserializer;
import com.ralnoro.risk.modimp.services.exportimport.compatibility.DataExportSummaryRepDeserializer;
import com.ralnoro.risk.modimp.services.exportimport.compatibility.ModelGroupMappingRepDeserializer22;
import com.ralnoro.risk.modimp.services.exportimport.compatibility.ModelGroupRepDeserializer22;
import com.ralnoro.risk.modimp.services.exportimport.compatibility.ModelRepDeserializer22;
import com.ralnoro.risk.modimp.services.exportimport.compatibility.ModelingSystemSummaryRepDeserializer;
import com.ralnoro.risk.modimp.services.exportimport.compatibility.PostprocessMethodRepDeserializer22;
import com.ralnoro.risk.modimp.services.exportimport.reps.DataExportSummaryRep;
import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapItemRep;
import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupModelRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelRep;
import com.ralnoro.risk.modimp.services.model.reps.OutVarRollUpType;
import com.ralnoro.risk.modimp.services.model.reps.OutputVariableRep;
import com.ralnoro.risk.modimp.services.model.reps.UdlRep;
import com.ralnoro.risk.modimp.services.model.reps.VariableRep;
import com.ralnoro.risk.modimp.services.modelgroupmap.reps.ModelGroupMapRep;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemSummaryRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramType;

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
 * The current versions of serializers/deserializers for serializing and deserializing
 * MIP data reps.
 */
public class MipObjectMapper extends ObjectMapper {
	private static final Log logger = LogFactory.getLog(MipObjectMapper.class);

	/**
	 * Compared with the constructor argument by exact string match, so a value such as "2.4.0"
	 * counts as an older version.
	 */
	private static final String CurrentVersion = "2.4";
	public static final String VERSION_2_3 = "2.3";

	/**
	 * Exact-class lookup table of the very serializer objects registered with the module. Both
	 * must hold the same instances for keyFieldOnly changes to reach Jackson.
	 */
	private Map<Class<?>, MipDataSerializer<?>> privateSerializers;

	/**
	 * Builds a mapper for the current layout, with no version-specific deserializers and no
	 * renamed fields.
	 */
	public MipObjectMapper() {
		this(CurrentVersion);
	}

	/**
	 * mipVersion names the layout of the data this mapper will read; a null or unrecognised value
	 * is treated as an older version.
	 */
	public MipObjectMapper(String mipVersion)
	{
		super();

		init(mipVersion);
	}

	private void init(String mipVersion) {
		// Null or empty properties are left out of Jackson's own bean output. The custom
		// serializers below write their fields themselves.
		setSerializationInclusion(JsonSerialize.Inclusion.NON_EMPTY);
		this.configure(SerializationConfig.Feature.INDENT_OUTPUT, false);

		SimpleModule module = new SimpleModule("MIP Objects", new Version(2, 4, 0, null));
		privateSerializers = new HashMap<Class<?>, MipDataSerializer<?>>();

		// Each serializer is stored in privateSerializers and added to the module as one and the
		// same object.
		ModelGroupMappingRepSerializer modelGroupMappingRepSerializer = new ModelGroupMappingRepSerializer();
		privateSerializers.put(ModelGroupMapRep.class, modelGroupMappingRepSerializer);
		module.addSerializer(ModelGroupMapRep.class, modelGroupMappingRepSerializer);

		ModelGroupRepSerializer modelGroupRepSerializer = new ModelGroupRepSerializer();
		privateSerializers.put(ModelGroupRep.class, modelGroupRepSerializer);
		module.addSerializer(ModelGroupRep.class, modelGroupRepSerializer);

		ModelGroupModelRepSerializer modelGroupModelRepSerializer = new ModelGroupModelRepSerializer();
		privateSerializers.put(ModelGroupModelRep.class, modelGroupModelRepSerializer);
		module.addSerializer(ModelGroupModelRep.class, modelGroupModelRepSerializer);

		ModelRepSerializer modelRepSerializer = new ModelRepSerializer();
		privateSerializers.put(ModelRep.class, modelRepSerializer);
		module.addSerializer(ModelRep.class, modelRepSerializer);

		OutputVariableRepSerializer outputVariableRepSerializer = new OutputVariableRepSerializer();
		privateSerializers.put(OutputVariableRep.class, outputVariableRepSerializer);
		module.addSerializer(OutputVariableRep.class, outputVariableRepSerializer);

		VariableRepSerializer variableRepSerializer = new VariableRepSerializer();
		privateSerializers.put(VariableRep.class, variableRepSerializer);
		module.addSerializer(VariableRep.class, variableRepSerializer);

		MipProgramRepSerializer mipProgramRepSerializer = new MipProgramRepSerializer();
		privateSerializers.put(MipProgramRep.class, mipProgramRepSerializer);
		module.addSerializer(MipProgramRep.class, mipProgramRepSerializer);

		MitigationMapRepSerializer mitigationMapRepSerializer = new MitigationMapRepSerializer();
		privateSerializers.put(MitigationMapRep.class, mitigationMapRepSerializer);
		module.addSerializer(MitigationMapRep.class, mitigationMapRepSerializer);

		MitigationMapItemRepSerializer mitigationMapItemRepSerializer = new MitigationMapItemRepSerializer();
		privateSerializers.put(MitigationMapItemRep.class, mitigationMapItemRepSerializer);
		module.addSerializer(MitigationMapItemRep.class, mitigationMapItemRepSerializer);

		UdlRepSerializer udlRepSerializer = new UdlRepSerializer();
		privateSerializers.put(UdlRep.class, udlRepSerializer);
		module.addSerializer(UdlRep.class, udlRepSerializer);

		privateSerializers.put(ModelGroupMapRep.class, modelGroupMappingRepSerializer);
		module.addSerializer(ModelGroupMapRep.class, modelGroupMappingRepSerializer);

		// Deserializing from a previous version
		boolean currentVersion = StringUtils.equals(mipVersion, CurrentVersion);
		// Every version other than the exact current string takes this branch, including null. For
		// example, "2.2" gets the older deserializers and the old field names.
		if (!currentVersion) {
			createVersionDeserializers(module, mipVersion);
			// The naming strategy is set even when createVersionDeserializers returns early on a
			// version it cannot parse.
			setPropertyNamingStrategy(new Mip24OldFieldNamingStrategy()); //only necessary to map the old names
		}

		// The summary deserializers are added for every version. The two that take currentVersion
		// are told whether the input uses the current layout.
		ContentPackageSummaryRepDeserializer contentPackageSummaryRepDeserializer = new ContentPackageSummaryRepDeserializer();
		module.addDeserializer(ContentPackageSummaryRep.class, contentPackageSummaryRepDeserializer);
		DataExportSummaryRepDeserializer dataSummaryRepDeserializer = new DataExportSummaryRepDeserializer(currentVersion);
		module.addDeserializer(DataExportSummaryRep.class, dataSummaryRepDeserializer);
		ModelingSystemSummaryRepDeserializer modelingSystemSummaryRepDeserializer = new ModelingSystemSummaryRepDeserializer(currentVersion);
		module.addDeserializer(ModelingSystemSummaryRep.class, modelingSystemSummaryRepDeserializer);

		// Accepts the old "postprocessMethod" spelling of the program type
		module.addDeserializer(MipProgramType.class, new JsonDeserializer<MipProgramType>()
		{
			// Maps the old spelling "postprocessMethod" to postProcessMethod and hands every other
			// value to valueOf. valueOf throws IllegalArgumentException for a name that matches no
			// constant; this deserializer is registered for every version.
			@Override
			public MipProgramType deserialize(JsonParser jp, DeserializationContext ctxt)
					throws IOException, JsonProcessingException
			{
				ObjectCodec oc = jp.getCodec();
				String value = oc.readValue(jp, String.class);
				if ("postprocessMethod".equals(value))
				{
					return MipProgramType.postProcessMethod;
				}
				return MipProgramType.valueOf(value);
			}
		});

		registerModule(module);
	}

	/**
	 * Turns a dotted version into a number by dropping the dots and picks deserializers for it.
	 * "2.2" becomes 22 and gets four older-layout deserializers. "2.3" becomes 23 and, like any
	 * other parsable version, gets only the roll-up type deserializer.
	 */
	private void createVersionDeserializers(SimpleModule module,
		String mipVersion)
	{
		String version = StringUtils.remove(mipVersion, '.');
		int versionNum = 0;
		try {
			// A null version, or one with non-digits such as "2.x", throws NumberFormatException
			// here.
			versionNum = Integer.valueOf(version);
		}
		catch (NumberFormatException nfe) {
			// On this path the method returns before the roll-up type deserializer is added, so
			// only the naming strategy set in init applies.
			logger.error("Number format exception encountered when trying to create back-version deserializers. No deserializeds were created.", nfe);
			return;
		}

		switch (versionNum)
		{
			case 22:
				module.addDeserializer(ModelGroupMapRep.class, new ModelGroupMappingRepDeserializer22());
				module.addDeserializer(ModelGroupRep.class, new ModelGroupRepDeserializer22());
				module.addDeserializer(ModelRep.class, new ModelRepDeserializer22());
				module.addDeserializer(MipProgramRep.class, new PostprocessMethodRepDeserializer22());
				break;
			default:
				break;
		}

		// Added for every parsable non-current version, after any version-specific deserializers.
		module.addDeserializer(OutVarRollUpType.class,
			new OutVarRollupTypeJsonDeserializer());
	}

	/**
	 * @param clazz the rep class whose serializer is to be retrieved.
	 * @return the serializer for this MIP class, or null if no serializer is available for this class
	 */
	public <T> MipDataSerializer<?> getMipSerializerForClass(Class<T> clazz)
	{
		// The lookup is by exact class, so a subclass of a registered rep gets null.
		return privateSerializers.get(clazz);
	}

	/**
	 * Reads the roll-up type as a string, rewrites it with converIfOldRollupType and resolves it
	 * with valueOf. valueOf throws IllegalArgumentException if the rewritten text names no
	 * constant.
	 */
	private static final class OutVarRollupTypeJsonDeserializer extends JsonDeserializer<OutVarRollUpType> {
		@Override
		public OutVarRollUpType deserialize(JsonParser jp,
			DeserializationContext ctxt)
			throws IOException, JsonProcessingException
		{
			ObjectCodec oc = jp.getCodec();
			String value = oc.readValue(jp, String.class);
			value = OutVarRollUpType.converIfOldRollupType(value);
			return OutVarRollUpType.valueOf(value);
		}
	}

}
