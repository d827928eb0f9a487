/*
 * Configures a Jackson 1.x ObjectMapper for exporting MIP representation objects: compact output,
 * NON_EMPTY inclusion, and a SimpleModule that maps each Rep class to a hand-written
 * MipDataSerializer. Each serializer instance is stored twice, in the module and in a private
 * class-keyed map, so getMipSerializerForClass returns the very object Jackson calls during
 * serialization. Serializers such as ModelGroupRepSerializer rely on this to reach their peers
 * through the generator's codec and set flags (key-only output, hidden) before nested objects are
 * written. Because there is one instance per class per mapper, those flags are state shared by
 * every serialization this mapper performs.
 */
package com.ralnoro.risk.modimp.services.exportimport.common.serializers;



import com.ralnoro.risk.modimp.services.backtestingmetrics.reps.BacktestingMetricsConfigRep;
import com.ralnoro.risk.modimp.services.directory.reps.FunctionSetRep;
import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapItemRep;
import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapRep;
import com.ralnoro.risk.modimp.services.model.reps.CashFlowLegRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupModelRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelRep;
import com.ralnoro.risk.modimp.services.model.reps.OutputVariableRep;
import com.ralnoro.risk.modimp.services.model.reps.UdlRep;
import com.ralnoro.risk.modimp.services.model.reps.VariableRep;
import com.ralnoro.risk.modimp.services.modelgroupmap.reps.ModelGroupMapRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.CashFlowAnalysisRep;
import com.ralnoro.risk.modimp.services.timebucket.rep.TimeBucketSchemeRep;
import com.ralnoro.risk.modimp.services.timebucket.rep.TimePointsRep;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.Version;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.map.module.SimpleModule;

/**
 * Wrapper da interface ObjectMapper do Jackson para operar com os objetos do MIP.
 * Foram registrados os serializers customizados para os objetos REP do MIP.
 *
 */
public class MipObjectMapper extends ObjectMapper {
    private static final Log logger = LogFactory.getLog(MipObjectMapper.class);

	/**
	 * Class-keyed lookup of the same serializer instances added to the module. HashMap.get matches
	 * the exact Class object, so a subclass of a registered Rep finds nothing and gets null.
	 */
	private Map<Class<?>, MipDataSerializer<?>> privateSerializers;

	public static final String VERSION_2_3 = "2.3";


    /**
     * Delegates to the String constructor with "3.1"; all setup happens in init.
     */
    public MipObjectMapper () {
    	this("3.1");
    }


    /**
     * The mapper is fully configured by the time this constructor returns, so it can be used
     * immediately.
     */
    public MipObjectMapper (String mipVersion) {

    	init (mipVersion);

    }

    /**
     * NON_EMPTY inclusion and INDENT_OUTPUT off affect only values Jackson serializes itself, such
     * as beans and collections nested inside the Rep objects. The custom serializers below write
     * their fields unconditionally unless they test a value first. The module is registered only
     * after every addSerializer call has run.
     */
    private void init(String mipVersion) {

		//Configuracoes customizadas para o importacao e exportacao de programas

		//Nao serializar os atributos Null ou vazios
		this.setSerializationInclusion(JsonSerialize.Inclusion.NON_EMPTY);

    	//nao identar na saida
		this.configure(SerializationConfig.Feature.INDENT_OUTPUT, false	);

		//Modulo para customizar o mapper
		SimpleModule module = new SimpleModule("MIP Objects", new Version (3, 1, 0, null));

		// Created fresh on each init, so each mapper instance owns its own serializer objects and
		// their flags; two mappers never share a serializer.
		privateSerializers = new HashMap<Class<?>, MipDataSerializer<?>>() ;

		// Each block follows one pattern: create one instance, store it in the map under its Rep
		// class, then add that same instance to the module. With two separate instances, flags set
		// through getMipSerializerForClass would have no effect on the output.
		ModelGroupMappingRepSerializer modelGroupMappingRepSerializer = new ModelGroupMappingRepSerializer();
		privateSerializers.put(ModelGroupMapRep.class, modelGroupMappingRepSerializer);
		module.addSerializer(ModelGroupMapRep.class, modelGroupMappingRepSerializer);

		ModelGroupRepSerializer modelGroupRepSerializer = new ModelGroupRepSerializer();
		privateSerializers.put(ModelGroupRep.class, modelGroupRepSerializer);
		module.addSerializer(ModelGroupRep.class, modelGroupRepSerializer);

		ModelGroupModelRepSerializer modelGroupModelRepSerializer = new ModelGroupModelRepSerializer();
		privateSerializers.put(ModelGroupModelRep.class, modelGroupModelRepSerializer);
		module.addSerializer(ModelGroupModelRep.class, modelGroupModelRepSerializer);

		// ModelGroupRepSerializer fetches this instance from the map and switches it to key-only
		// mode, so models written inside a group come out as keys only.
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

		// ModelGroupRepSerializer looks this instance up and sets its hidden flag from the group
		// before the group's udl field is written.
		UdlRepSerializer udlRepSerializer = new UdlRepSerializer();
		privateSerializers.put(UdlRep.class, udlRepSerializer);
		module.addSerializer(UdlRep.class, udlRepSerializer);

		CashFlowLegRepSerializer cashFlowLegRepSerializer = new CashFlowLegRepSerializer();
		privateSerializers.put(CashFlowLegRep.class, cashFlowLegRepSerializer);
		module.addSerializer(CashFlowLegRep.class, cashFlowLegRepSerializer);

   		CashFlowAnalysisRepSerializer cashFlowAnalysisRepSerializer = new CashFlowAnalysisRepSerializer();
		privateSerializers.put(CashFlowAnalysisRep.class, cashFlowAnalysisRepSerializer);
		module.addSerializer(CashFlowAnalysisRep.class, cashFlowAnalysisRepSerializer);

		TimeBucketSchemeRepSerializer timeBucketSchemeRepSerializer = new TimeBucketSchemeRepSerializer();
		privateSerializers.put(TimeBucketSchemeRep.class, timeBucketSchemeRepSerializer);
		module.addSerializer(TimeBucketSchemeRep.class, timeBucketSchemeRepSerializer);

   		TimePointsRepSerializer timePointsRepSerializer = new TimePointsRepSerializer();
		privateSerializers.put(TimePointsRep.class, timePointsRepSerializer);
		module.addSerializer(TimePointsRep.class, timePointsRepSerializer);

   		BacktestingMetricsConfigRepSerializer backtestingMetricsConfigRepSerializer = new BacktestingMetricsConfigRepSerializer();
		privateSerializers.put(BacktestingMetricsConfigRep.class, backtestingMetricsConfigRepSerializer);
		module.addSerializer(BacktestingMetricsConfigRep.class, backtestingMetricsConfigRepSerializer);

   		FunctionSetRepSerializer functionSetRepSerializer = new FunctionSetRepSerializer();
		privateSerializers.put(FunctionSetRep.class, functionSetRepSerializer);
		module.addSerializer(FunctionSetRep.class, functionSetRepSerializer);

		//Register the module on object mapper
		this.registerModule(module);

    }

    /**
     * Returns the instance registered for exactly that class, or null when there is none. Callers
     * cast the result to the concrete serializer type, for example (UdlRepSerializer) for
     * UdlRep.class, so the class passed and the cast must match. T only types the parameter; the
     * return type stays wildcarded.
     */
    public <T> MipDataSerializer<?> getMipSerializerForClass (Class<T> clazz) {

    	return privateSerializers.get(clazz);

    }
}
