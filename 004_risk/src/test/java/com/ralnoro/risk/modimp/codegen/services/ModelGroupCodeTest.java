/*
 * CodeGenServiceImpl is run against a BeanService stub whose answers come from the inventory map,
 * so each test decides which model keys exist. The helpers constant and logit build models and
 * register them in that map through describe. group then builds the request reps, naming each
 * member by the inventory model's ID, or GONE when the key is absent. generate calls the service
 * and reads the program text back from the request, and the tests also inspect the request's list
 * of generated model code and its list of failures. A session is installed before each test and
 * cleared after it.
 */
package com.ralnoro.risk.modimp.codegen.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnoro.risk.common.DefaultRiskSession;
import com.ralnoro.risk.common.DefaultRiskUser;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.modimp.codegen.util.MethodNameMap;
import com.ralnoro.risk.modimp.rest.reps.CodeFailureEntity;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.model.BeanService;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupCodeRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupKind;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupModelRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelRep;
import com.ralnoro.risk.modimp.services.model.reps.UdlRep;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemRep;
import com.ralnoro.risk.modinv.beans.models.AbstractModel;
import com.ralnoro.risk.modinv.beans.models.ConstantModel;
import com.ralnoro.risk.modinv.beans.models.LinearModel;
import com.ralnoro.risk.modinv.beans.variables.AbstractVar;
import com.ralnoro.risk.modinv.beans.variables.PredefinedRootVar;
import com.ralnoro.risk.modinv.rest.reps.types.CalcType;
import com.ralnoro.risk.modinv.rest.reps.types.DataType;
import com.ralnoro.risk.modinv.rest.reps.types.ModelFormType;
import com.ralnoro.risk.modinv.rest.reps.types.ModelResultVariableForm;
import com.ralnoro.risk.modinv.rest.reps.types.RiskVarType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The program text the code generation service writes for a model group: one method per model in
 * model ID order, each under its comment block, then the group's own method from its UDL; models
 * that cannot be read or generated are reported and leave the others in place.
 */
public class ModelGroupCodeTest {

    /** The models the inventory holds for the test, by key. */
    private final Map<Integer, AbstractModel> inventory = new HashMap<Integer, AbstractModel>();

    /**
     * Stub service backed by inventory; it reads the map at call time, so the models a test
     * registers before calling generate are visible.
     */
    private final BeanService beans = new BeanService() {
        public AbstractModel getModel(int modelKey) {
            return inventory.get(modelKey);
        }

        // Splits the requested keys into found and failed; a key missing from inventory goes into
        // failed with an exception naming that key, not into found.
        public void getModels(List<Integer> keys, Map<Integer, AbstractModel> found, Map<Integer, Exception> failed) {
            for (Integer key : keys) {
                if (inventory.containsKey(key)) {
                    found.put(key, inventory.get(key));
                } else {
                    failed.put(key, new Exception("no model " + key));
                }
            }
        }

        // Ignores both flags and returns every inventory model in a new list, so a caller changing
        // the list cannot change the map.
        public List<AbstractModel> getAllModelsBasicOnly(boolean modelingSystems, boolean blackBoxGroups) {
            return new ArrayList<AbstractModel>(inventory.values());
        }

        // Ignores the requested keys and returns every model in the inventory as a new list.
        public List<AbstractModel> getAllModelsWithDetail(List<Integer> modelKeys) {
            return new ArrayList<AbstractModel>(inventory.values());
        }
    };

    /**
     * Each test runs with a session in RiskSessionHolder for a test user in the US locale.
     */
    @Before
    public void session() throws Exception {
        RiskSessionHolder.setSession(new DefaultRiskSession(new DefaultRiskUser("alice", "alice"), Locale.US, "alice"));
    }

    @After
    public void noSession() {
        // Clearing the holder stops the session from carrying over into later tests.
        RiskSessionHolder.setSession(null);
    }

    /**
     * A constant model; the expected code multiplies its value by the override, so 0.02 gives
     * _model_.result = 0.02*_model_.override. The model is returned so a test can adjust it
     * further.
     */
    private ConstantModel constant(int key, String modelId, String value) {
        ConstantModel model = new ConstantModel();
        describe(model, key, modelId);
        model.setValue(new BigDecimal(value));
        return model;
    }

    /**
     * A logit model with one simulated numeric risk factor; variable unemp with coefficient 0.5
     * gives _xbeta_ = 0.5*unemp, and the result is exp over one plus exp, times the override.
     */
    private LinearModel logit(int key, String modelId, String variable, String coefficient) {
        LinearModel model = new LinearModel(ModelFormType.logit);
        describe(model, key, modelId);
        PredefinedRootVar var = new PredefinedRootVar();
        var.setName(variable);
        var.setRiskVarType(RiskVarType.riskFactor);
        var.setCalcType(CalcType.simulation);
        var.setDataType(DataType.num);
        model.setVarsAndCoeff(Arrays.<AbstractVar>asList(var), Arrays.asList(new BigDecimal(coefficient)));
        return model;
    }

    /**
     * Shared fields: each model's result variable is pd, taken as a probability, and its name is
     * the lower-cased model ID. It is put into inventory under its key, which replaces any model
     * already stored under that key.
     */
    private void describe(AbstractModel model, int key, String modelId) {
        model.setDBKey(key);
        model.setModelId(modelId);
        model.setName(modelId.toLowerCase());
        model.setResultVariableName("pd");
        model.setResultVariableForm(ModelResultVariableForm.probability);
        inventory.put(key, model);
    }

    /** A group of the models of these keys (their reps name them by their model ID, or "GONE"). */
    private ModelGroupCodeRep group(String name, int... keys) {
        // All members share one modeling system named Retail, which the expected comment block of
        // a model mentions.
        ModelingSystemRep system = new ModelingSystemRep();
        system.setName("Retail");
        system.setEntityVersion("2");
        List<ModelGroupModelRep> members = new ArrayList<ModelGroupModelRep>();
        for (int key : keys) {
            ModelRep model = new ModelRep();
            model.setSk(key);
            // A key missing from inventory still yields a member rep, named GONE, so the request
            // can refer to a model that cannot be read.
            model.setModelId(inventory.containsKey(key) ? inventory.get(key).getModelId() : "GONE");
            // The rep's name is the lower-cased ID, matching describe, so the failure messages
            // quote names such as "gone" and "pd_bad".
            model.setName(model.getModelId().toLowerCase());
            model.setModelingSystem(system);
            ModelGroupModelRep member = new ModelGroupModelRep();
            member.setModel(model);
            members.add(member);
        }
        ModelGroupRep group = new ModelGroupRep();
        group.setName(name);
        group.setModelGroupModels(members);
        // The request wraps the group, and the service writes its results back into this same
        // object.
        ModelGroupCodeRep request = new ModelGroupCodeRep();
        request.setModelGroup(group);
        return request;
    }

    /**
     * The return value is ignored and the results are read from the request; a new service and a
     * new MethodNameMap are made on each call, so no method names are registered from earlier
     * calls.
     */
    private String generate(ModelGroupCodeRep request) {
        new CodeGenServiceImpl(beans).getModelGroupCode(request, new MethodNameMap());
        return request.getGeneratedCode();
    }

    @Test
    public void aGroupsProgramHoldsItsModelsInModelIdOrderAndThenItsOwnMethod() {
        // Keys go logit then constant, but the expected order is by model ID, and PD_CONST sorts
        // before PD_LOGIT.
        logit(1, "PD_LOGIT", "unemp", "0.5");
        constant(2, "PD_CONST", "0.02").setDesc("floor */ of the pd");
        ModelGroupCodeRep request = group("retail", 1, 2);
        // The scoring kind together with a UDL gives the group its own method of kind Score, whose
        // body is the UDL code.
        request.getModelGroup().setKind(ModelGroupKind.scoring);
        UdlRep udl = new UdlRep();
        udl.setCode("result = pd;");
        request.getModelGroup().setUdl(udl);

        String code = generate(request);

        int constantAt = code.indexOf("  method PD_CONST kind=model");
        int logitAt = code.indexOf("  method PD_LOGIT kind=model");
        int groupAt = code.indexOf("  method retail kind=Score;");
        // constantAt > 0 requires the comment block to come before the first method.
        assertTrue(code, constantAt > 0 && constantAt < logitAt && logitAt < groupAt);

        // Everything before the first method is the constant model's comment, because that model
        // comes first in ID order.
        String constantComment = code.substring(0, constantAt);
        assertTrue(constantComment, constantComment.contains("  * Model: pd_const (ID PD_CONST)\n"));
        assertTrue(constantComment, constantComment.contains("Retail"));
        assertTrue("the description cannot close the comment early", constantComment.contains("floor * of the pd"));
        assertEquals(constantComment.indexOf("*/"), constantComment.lastIndexOf("*/"));
        // The constant model's method lies between its own header and the logit header.
        assertTrue(code, code.substring(constantAt, logitAt).contains("_model_.result = 0.02*_model_.override;"));

        String logitPart = code.substring(logitAt, groupAt);
        assertTrue(logitPart, logitPart.contains("_xbeta_  = 0.5*unemp;"));
        // The logit result is the logistic transform of the linear predictor, scaled by the
        // override.
        assertTrue(logitPart, logitPart.contains("_model_.result = (_exp_xbeta_ / (1+_exp_xbeta_))*_model_.override;"));
        assertTrue(logitPart, logitPart.contains("endmethod;"));

        String groupPart = code.substring(groupAt);
        // The group method line has a space before its newline, and the UDL code is indented by
        // two spaces.
        assertTrue(groupPart, groupPart.startsWith("  method retail kind=Score; \n  result = pd;\n"));
        assertTrue(groupPart, groupPart.trim().endsWith("endmethod;"));
        // Two pieces of model code and no failures: both models were generated.
        assertEquals(2, request.getGeneratedModelCode().size());
        assertTrue(request.getFailures().isEmpty());
    }

    @Test
    public void modelsThatCannotBeReadOrGeneratedAreReportedAndTheOthersStay() {
        constant(1, "PD_CONST", "0.02");
        // A null result variable form lets this model be read but makes its generation fail,
        // unlike key 3, which is not in inventory at all.
        constant(2, "PD_BAD", "0.1").setResultVariableForm(null);
        ModelGroupCodeRep request = group("retail", 1, 2, 3);

        String code = generate(request);

        // The valid model is still written even though both of the others fail.
        assertTrue(code, code.contains("method PD_CONST kind=model"));
        assertFalse(code, code.contains("PD_BAD kind"));
        assertFalse("a group without a UDL has no method of its own", code.contains("kind=Evaluation"));
        // Only PD_CONST yields model code; each of the other two is a failure with the
        // CODEGEN_PROBLEM code.
        assertEquals(1, request.getGeneratedModelCode().size());
        List<String> messages = new ArrayList<String>();
        for (CodeFailureEntity failure : request.getFailures()) {
            assertEquals(MimErrorType.CODEGEN_PROBLEM.getCode(), failure.getErrorCode());
            messages.add(failure.getErrorMsg());
        }
        assertEquals(messages.toString(), 2, messages.size());
        // The messages quote the rep name, so the missing key 3 appears as "gone".
        assertTrue(messages.toString(), messages.toString().contains("\"gone\""));
        assertTrue(messages.toString(), messages.toString().contains("\"pd_bad\""));
    }
}
