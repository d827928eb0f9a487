/*
 * MethodNameMap and SASCommentFormatter are tested directly, with no other services. The first
 * test registers every name in one shared MethodNameMap, so each expected name depends on the
 * names registered before it. The second test checks the full bracketed comment block, then the
 * single-line and empty cases.
 */
package com.ralnoro.risk.modimp.codegen.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnoro.risk.modimp.codegen.util.MethodNameMap.MethodSourceType;

import java.util.Arrays;

import org.junit.Test;

/**
 * The rules the code generators name their methods and write their comments by: one method name per
 * entity, distinct names of at most 32 characters, and comments that cannot close early.
 */
public class CodeGenNamesAndCommentsTest {

    @Test
    public void methodNamesAreOnePerEntityDistinctAndOfAtMost32Characters() {
        MethodNameMap names = new MethodNameMap();
        // A registration takes the source type, the name, the modeling system and its version; the
        // first one keeps the name as given.
        String first = names.registerMethod(MethodSourceType.model, "pd_model", "Retail", "1");
        assertEquals("pd_model", first);
        assertEquals("the same entity, named in other case, keeps its name",
            "pd_model", names.registerMethod(MethodSourceType.model, "PD_MODEL", "retail", "1"));
        assertEquals("another modeling system's model of that name gets a suffix",
            "pd_model_2", names.registerMethod(MethodSourceType.model, "pd_model", "Retail", "2"));
        // pd_model and pd_model_2 are taken, so this modelGroup entry gets suffix _3 even though
        // its case differs.
        assertEquals("names are distinct ignoring case; the suffixed name keeps its own case",
            "PD_Model_3", names.registerMethod(MethodSourceType.modelGroup, "PD_Model", "Retail", "1"));

        String longName = "abcdefghijklmnopqrstuvwxyz0123456";
        assertEquals(longName, names.registerMethod(MethodSourceType.model, longName, null, null));
        String suffixed = names.registerMethod(MethodSourceType.modelGroup, longName, null, null);
        // To fit the suffix _2 within 32 characters, the base is cut to its first 30 characters,
        // abcdefghijklmnopqrstuvwxyz0123.
        assertEquals("abcdefghijklmnopqrstuvwxyz0123_2", suffixed);
        assertEquals(32, suffixed.length());
    }

    @Test
    public void commentsAreBracketedAndCannotBeClosedByTheirText() {
        SASCommentFormatter formatter = new SASCommentFormatter();
        // The input uses \r\n and contains both delimiters; passing true requests the bracketed
        // form.
        String comment = formatter.formatCommentLines("Model: pd */ x = 1; /*\r\nOwner: risk", true);

        assertTrue(comment.startsWith("\n\n /* " + SASCommentFormatter.COMMENT_BRACKET + "\n"));
        assertTrue(comment.contains("  * Model: pd    x = 1;   \n"));
        assertTrue(comment.contains("  * Owner: risk\n"));
        assertTrue(comment.endsWith("  * " + SASCommentFormatter.COMMENT_BRACKET + "*/\n"));
        assertEquals("only the block's own delimiters remain", comment.indexOf("*/"), comment.lastIndexOf("*/"));

        assertEquals("\n\n /* one line*/\n", formatter.formatCommentLines(Arrays.asList("one line"), false));
        // An empty list yields an empty string even when brackets are requested.
        assertEquals("", formatter.formatCommentLines(Arrays.<String>asList(), true));
        assertFalse(formatter.formatCommentLines("a\nb", false).contains("\r"));
    }
}
