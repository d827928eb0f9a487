/*
 * Turns the JSON of one model into the concrete AbstractModel subclass named by its modelForm, and
 * each nested AbstractVar into the subclass named by its varType. Each deserialize call reads the
 * whole value as a tree, picks the class from one text field, and creates an empty instance. A
 * shared ObjectMapper then fills that instance from the same tree. The shared mapper ignores
 * unknown properties and carries the variable deserializer, so variables anywhere inside a model
 * are typed the same way.
 */
package com.ralnoro.risk.codegen.beans.models;

import com.ralnoro.risk.codegen.beans.variables.EnterpriseMinerVar;
import com.ralnoro.risk.modinv.beans.models.AbstractModel;
import com.ralnoro.risk.modinv.beans.models.ConstantModel;
import com.ralnoro.risk.modinv.beans.models.ExternalModel;
import com.ralnoro.risk.modinv.beans.models.HazardsModel;
import com.ralnoro.risk.modinv.beans.models.LinearModel;
import com.ralnoro.risk.modinv.beans.models.TimeSeriesModel;
import com.ralnoro.risk.modinv.beans.variables.AbstractVar;
import com.ralnoro.risk.modinv.beans.variables.BinDerivedVar;
import com.ralnoro.risk.modinv.beans.variables.ConstantNumericVar;
import com.ralnoro.risk.modinv.beans.variables.FuncDerivedVar;
import com.ralnoro.risk.modinv.beans.variables.PiecewiseLinear1dVar;
import com.ralnoro.risk.modinv.beans.variables.PiecewiseLinear2dVar;
import com.ralnoro.risk.modinv.beans.variables.PredefinedRootVar;
import com.ralnoro.risk.modinv.beans.variables.TextDerivedVar;
import com.ralnoro.risk.modinv.beans.variables.UdlDefinedVar;
import com.ralnoro.risk.modinv.rest.reps.types.ModelFormType;
import com.ralnoro.risk.modinv.rest.reps.types.VarType;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.Version;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.module.SimpleModule;

/**
 * Reads a model as the class of its form (modelForm) and each of its variables as the class of its
 * type (varType), the classes the model tables are read into (ModelMapper, VariableMapper), so a
 * model as the transport models write it can be sent back. Properties that only the getters write
 * (new, derived, inputVars, ...) are passed over.
 */
public class ModelFormDeserializer extends JsonDeserializer<AbstractModel> {

    /**
     * The variable deserializer refers to MAPPER itself. This works because the field is read only
     * when a variable is deserialized, after the field has been set.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .withModule(new SimpleModule("variables", Version.unknownVersion()).addDeserializer(AbstractVar.class,
                    new JsonDeserializer<AbstractVar>() {
                        @Override
                        public AbstractVar deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
                            JsonNode node = jp.readValueAsTree();
                            // A missing varType gives null text, and valueOf(null) throws a
                            // NullPointerException; an unknown name throws
                            // IllegalArgumentException.
                            AbstractVar var = newVar(VarType.valueOf(node.path("varType").getTextValue()));
                            // updatingReader fills the instance made above, keeping what its
                            // constructor set, such as the var type. The mapper could not create
                            // an EnterpriseMinerVar itself, since that class has no no-argument
                            // constructor.
                            return MAPPER.updatingReader(var).readValue(node);
                        }
                    }));

    @Override
    public AbstractModel deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
        JsonNode node = jp.readValueAsTree();
        // The same rules apply to modelForm: a missing form throws NullPointerException and an
        // unknown name throws IllegalArgumentException.
        AbstractModel model = newModel(ModelFormType.valueOf(node.path("modelForm").getTextValue()));
        return MAPPER.updatingReader(model).readValue(node);
    }

    /**
     * Forms not listed fall through to LinearModel, which is given the form, so each other
     * ModelFormType yields a linear model of that form.
     */
    private static AbstractModel newModel(ModelFormType form) {
        switch (form) {
        case external: return new ExternalModel();
        case constant: return new ConstantModel();
        case proportionalHazard: return new HazardsModel();
        case pdCurves: return new PdCurvesModel();
        case emModel: return new EnterpriseMinerModel();
        case transitionMatrix: return new TmxModel();
        case custom: return new CustomModel();
        case code: return new CodeModel();
        case timeSeries: return new TimeSeriesModel();
        default: return new LinearModel(form);
        }
    }

    /**
     * Types not listed get an EnterpriseMinerVar that keeps the given type.
     */
    private static AbstractVar newVar(VarType type) {
        switch (type) {
        case constant: return new ConstantNumericVar();
        case functionalDerived: return new FuncDerivedVar();
        case predefinedRoot: return new PredefinedRootVar();
        case userDefined: return new UdlDefinedVar();
        case variableExpression: return new TextDerivedVar();
        case bin: return new BinDerivedVar();
        case pwl1d: return new PiecewiseLinear1dVar();
        case pwl2d: return new PiecewiseLinear2dVar();
        default: return new EnterpriseMinerVar(type);
        }
    }
}
