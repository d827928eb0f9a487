/*
 * Builds Spring DataIntegrityViolationExceptions whose cause is a PostgreSQL error with a chosen
 * SQL state, hands them to the handler with a mock request, and checks the status, error code,
 * message and media type of the answer. The SQL state picks the answer: 22021 gives a bad request
 * with the invalid-characters text, and any other state gives a conflict with the generic internal
 * error text. A RiskException goes through ErrorHelper instead and comes back with the fields it
 * was built with.
 */
package com.ralnoro.risk.common.rest.error;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ralnoro.commons.rest.util.Error;
import com.ralnoro.risk.common.rest.messages.Messages;

import java.util.Arrays;

import org.junit.Test;
import org.postgresql.util.PSQLException;
import org.postgresql.util.ServerErrorMessage;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * The error bodies that the controllers answer with: database failures never show their SQL, an
 * encoding violation is the client's fault, and a RiskException carries its own status and text.
 */
public class GlobalControllerExceptionHandlerBaseTest {

    /**
     * The handler is built directly, with no Spring context, so only its own mapping of exceptions
     * to answers is exercised.
     */
    private final GlobalControllerExceptionHandlerBase handler = new GlobalControllerExceptionHandlerBase();

    private static DataIntegrityViolationException violation(String sqlState) {
        // The server message is laid out as PostgreSQL error fields, each a field letter, its
        // value and a NUL. The fields are a severity, the SQL state the handler branches on, and a
        // message that names a table.
        PSQLException cause = new PSQLException(new ServerErrorMessage(
            "SERROR\0C" + sqlState + "\0Minsert into secret_table failed\0"));
        return new DataIntegrityViolationException("insert into secret_table failed", cause);
    }

    @Test
    public void anEncodingViolationIsABadRequestOfInvalidData() {
        ResponseEntity<Error> response = handler.handleDataIntegrityViolation(violation("22021"), new MockHttpServletRequest());

        assertEquals(HttpStatus.BAD_REQUEST, response.getStatusCode());
        // The status appears twice, on the response and inside the body, and both must agree.
        assertEquals(400, response.getBody().getHttpStatusCode());
        assertEquals(RiskErrorType.INVALID_DATA.getCode(), response.getBody().getErrorCode());
        assertEquals(Messages.getString("GlobalControllerExceptionHandlerBase.TextContainsInvalidCharacters.txt"),
                     response.getBody().getMessage());
    }

    @Test
    public void anyOtherIntegrityViolationIsAConflictWithTheGenericMessageOnly() {
        ResponseEntity<Error> response = handler.handleDataIntegrityViolation(violation("23505"), new MockHttpServletRequest());

        assertEquals(HttpStatus.CONFLICT, response.getStatusCode());
        assertEquals(RiskErrorType.UNKNOWN_ERROR.getCode(), response.getBody().getErrorCode());
        assertEquals(Messages.getString("Common.Error.InternalError.txt"), response.getBody().getMessage());
        // The table named in the database message must not reach the client.
        assertFalse(response.getBody().getMessage().contains("secret_table"));
        // Error bodies carry their own error media type, not plain JSON.
        assertEquals("application/vnd.sas.error+json;charset=UTF-8", response.getHeaders().getContentType().toString());
    }

    @Test
    public void aRiskExceptionAnswersWithItsStatusTypeTextDetailsAndRemedy() {
        RiskException e = new RiskException(HttpStatus.NOT_FOUND, RiskErrorType.INVALID_ID, "No such model", "Pick another",
                                            Arrays.asList("42"));

        ResponseEntity<Error> response = ErrorHelper.createErrorResponseEntity(e, new MockHttpServletRequest());

        assertEquals(HttpStatus.NOT_FOUND, response.getStatusCode());
        Error error = response.getBody();
        assertEquals(RiskErrorType.INVALID_ID.getCode(), error.getErrorCode());
        assertEquals("No such model", error.getMessage());
        // The details list comes back as given to the exception.
        assertEquals(Arrays.asList("42"), error.getDetails());
        assertEquals("Pick another", error.getRemediation());
    }
}
