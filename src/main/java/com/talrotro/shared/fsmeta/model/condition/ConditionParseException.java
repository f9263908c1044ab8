/*
 * Unchecked error raised while lexing or parsing a condition, carrying the character offset where
 * the problem was found, or -1 when no offset is known.
 */
package com.talrotro.shared.fsmeta.model.condition;

public class ConditionParseException extends RuntimeException {

    private final int offset;

    ConditionParseException(int offset) {
        this.offset = offset;
    }

    ConditionParseException(String message, int offset) {
        super(message);
        this.offset = offset;
    }

    ConditionParseException() {
        this(-1);
    }

    ConditionParseException(String message) {
        this(message, -1);
    }

    public int getOffset() {
        return offset;
    }
}
