/*
 * Checks MessageUtils. A template becomes a quoted literal with its inner quotes escaped and each
 * {…} group written as %{…}. Groups already marked with % or $, a backslash-escaped brace, nested
 * braces and an unclosed brace are handled as the cases show. A hit condition becomes its number:
 * 0 when null or empty, -1 when not numeric.
 */
package com.e1c.g5rt.debugger.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MessageUtilsTest
{
    @Test
    void templatesBecomeStringLiteralsWithPlaceholders()
    {
        // null gives an empty result, not a quoted empty literal.
        assertEquals("", MessageUtils.convertTemplateToBsl(null));
        assertEquals("\"a %{x} \\\"b\\\"\"", MessageUtils.convertTemplateToBsl("a {x} \"b\""));
        assertEquals("\"%{y} ${z}\"", MessageUtils.convertTemplateToBsl("%{y} ${z}"));
        assertEquals("\"{plain}\"", MessageUtils.convertTemplateToBsl("\\{plain}"));
        assertEquals("\"%{a{b}}\"", MessageUtils.convertTemplateToBsl("{a{b}}"));
        assertEquals("\"open {x\"", MessageUtils.convertTemplateToBsl("open {x"));
    }

    @Test
    void hitConditionsBecomeNumbers()
    {
        assertEquals(0, MessageUtils.convertHitConditionToNumber(null));
        assertEquals(0, MessageUtils.convertHitConditionToNumber(""));
        assertEquals(5, MessageUtils.convertHitConditionToNumber("5"));
        assertEquals(-1, MessageUtils.convertHitConditionToNumber("x"));
    }
}
