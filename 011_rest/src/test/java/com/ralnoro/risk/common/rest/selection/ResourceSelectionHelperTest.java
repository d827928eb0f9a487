/*
 * Checks ResourceSelectionHelper.getIds. A selection by id of numeric strings gives those ids as
 * integers. A selection by uri, or one holding a non-numeric id, throws RiskBadRequestException
 * with an error type that tells the two cases apart.
 */
package com.ralnoro.risk.common.rest.selection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ralnoro.risk.common.rest.error.RiskBadRequestException;
import com.ralnoro.risk.common.rest.error.RiskErrorType;

import java.util.Arrays;

import org.junit.Test;

/**
 * A selection of resources is accepted only by id, and only numeric ids.
 */
public class ResourceSelectionHelperTest {

    private static ResourceSelection selection(ResourceSelection.SelectionType type, String... ids) {
        ResourceSelection selection = new ResourceSelection();
        selection.setType(type);
        selection.setResources(Arrays.asList(ids));
        return selection;
    }

    /**
     * Fails if getIds returns. Otherwise the thrown exception must carry the expected type, and
     * any other exception passes through and errors the test.
     */
    private static void assertRejected(ResourceSelection selection, RiskErrorType type) {
        try {
            ResourceSelectionHelper.getIds(selection);
            fail("accepted " + selection.getResources());
        } catch (RiskBadRequestException e) {
            assertEquals(type, e.getErrorType());
        }
    }

    @Test
    public void numericIdsAreTheSelection() {
        // Order is kept, not sorted: "3", "1" gives [3, 1].
        assertEquals(Arrays.asList(3, 1), ResourceSelectionHelper.getIds(selection(ResourceSelection.SelectionType.id, "3", "1")));
    }

    @Test
    public void aSelectionByUriOrWithANonNumericIdIsABadRequest() {
        assertRejected(selection(ResourceSelection.SelectionType.uri, "/models/3"), RiskErrorType.INVALID_SELECTION);
        // One bad id rejects the whole selection even though "3" alone is valid.
        assertRejected(selection(ResourceSelection.SelectionType.id, "3", "x"), RiskErrorType.INVALID_ID);
    }
}
