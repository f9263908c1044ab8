/*
 * Checks that Condition.parse rejects text left over after a complete expression, such as a second
 * tag or a stray closing parenthesis, while a parenthesised group followed by further operators is
 * still read to the end.
 */
package com.talrotro.shared.fsmeta.model.condition;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EnumSet;

import org.junit.jupiter.api.Test;

class ParserTest {

    enum Platform { LINUX, OSX, WINDOWS }

    @Test
    void textLeftAfterACompleteExpressionFailsToParse() {
        assertThrows(ConditionParseException.class, () -> Condition.parse("WINDOWS LINUX", Platform.class));
        assertThrows(ConditionParseException.class, () -> Condition.parse("WINDOWS) || LINUX", Platform.class));
    }

    @Test
    void groupsStillParseToTheEnd() throws ConditionParseException {
        Condition<Platform> cond = Condition.parse("(WINDOWS || LINUX) && !OSX", Platform.class);

        // Only LINUX present: the group gives true and !OSX gives true, so the whole expression is
        // true.
        assertTrue(cond.eval(EnumSet.of(Platform.LINUX)));
    }
}
