/*
 * Each bad request is sent to generateModelGroupsBatchCode on a RunInstanceServiceImpl built from
 * an unconfigured DriverManagerDataSource and a provider with no schema name. Each call must throw
 * MimBadRequestException with the expected error type and message. The request helper fills in the
 * environment, the output library, the output variable data set and the model group list.
 * assertRefused fails the test if the call returns normally. Every case breaks one rule, so the
 * message shows which check refused it.
 */
package com.ralnoro.risk.modimp.services.runinstance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ralnoro.risk.modimp.jdbc.DataSourceProvider;
import com.ralnoro.risk.modimp.services.MimBadRequestException;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupsBatchCodeRep;

import java.util.Arrays;
import java.util.Collections;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * The requests for model groups batch code that are refused before any code is generated: the
 * risk environment (library.name, the library WORK when none is named), the output library and the
 * data set names within SAS name lengths, and at least one model group.
 */
public class ModelGroupsBatchCodeRequestTest {

    /**
     * Arrays.asList over the varargs gives a fixed-size list, and a call with no group names gives
     * an empty one.
     */
    private static ModelGroupsBatchCodeRep request(String environment, String outLib, String outVarDS, String... groups) {
        ModelGroupsBatchCodeRep request = new ModelGroupsBatchCodeRep();
        request.setRiskEnviroment(environment);
        request.setOutLib(outLib);
        request.setOutVarDSName(outVarDS);
        request.setModelGroups(Arrays.asList(groups));
        return request;
    }

    /** The service; no database is reached before a request is refused. */
    private final RunInstanceServiceImpl service;

    public ModelGroupsBatchCodeRequestTest() {
        // A data source with no URL or driver set; one instance is passed both through the
        // provider and as the last constructor argument.
        final DataSource database = new DriverManagerDataSource();
        service = new RunInstanceServiceImpl(new DataSourceProvider() {
            public String getSchemaName() {
                return null;
            }

            public DataSource getDataSource() {
                return database;
            }
        }, null, null, null, database);
    }

    private void assertRefused(ModelGroupsBatchCodeRep request, MimErrorType errorType, String message) {
        try {
            service.generateModelGroupsBatchCode(request);
            fail("the request was taken");
        } catch (MimBadRequestException e) {
            assertEquals(errorType, e.getErrorType());
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void namesOutOfBoundsAndRequestsWithoutModelGroupsAreRefused() {
        // The name is a single space and is refused as empty, so a name of whitespace alone counts
        // as empty.
        assertRefused(request(" ", null, null, "retail"), MimErrorType.EMPTY_NAME,
            "The risk environment name cannot be empty.");
        // The environment is library.name; riskenvlib has ten characters, more than the eight
        // allowed for a library.
        assertRefused(request("riskenvlib.env", null, null, "retail"), MimErrorType.FIELD_TOO_LONG,
            "The library name is too long: at most 8 characters are allowed.");
        // With no dot the whole 33-character string is the environment name, one character over
        // the limit of 32.
        assertRefused(request("a23456789012345678901234567890123", null, null, "retail"), MimErrorType.FIELD_TOO_LONG,
            "The risk environment name is too long: at most 32 characters are allowed.");
        // outputlib has nine characters, one more than the output library limit allows.
        assertRefused(request("env", "outputlib", null, "retail"), MimErrorType.FIELD_TOO_LONG,
            "The library name is too long: at most 8 characters are allowed.");
        // The same 33-character string, used here as the data set name, is one over that name's
        // limit of 32.
        assertRefused(request("env", null, "a23456789012345678901234567890123", "retail"), MimErrorType.FIELD_TOO_LONG,
            "The data set name is too long: at most 32 characters are allowed.");

        // Every name is valid here, so the empty group list is the only reason left to refuse the
        // request.
        ModelGroupsBatchCodeRep noGroups = request("work.env", "work", "outvars");
        noGroups.setModelGroups(Collections.<String>emptyList());
        assertRefused(noGroups, MimErrorType.EMPTY_NAME, "At least one model group is required.");
    }
}
