/*
 * Splits a condition string into tokens on demand, one per call to next, keeping the read position
 * in next and the start of the current token in tokenStart so errors can report offsets.
 */
package com.talrotro.shared.fsmeta.model.condition;

class Lexer {

    private final String input;
    private int next;
    private int tokenStart;

    Lexer(String input) {
        this.input = input;
    }

    /**
     * Returns END once input is used up, and again on each later call. Two-character operators
     * need the second character right away, so 'a & b' fails with Expected & at the offset of the
     * space.
     */
    Token next() throws ConditionParseException {
        char ch = nextChar();
        switch (ch) {
            case 0: // end of input
                return new Token(Token.Type.END);
            case '!':
                return new Token(Token.Type.NOT);
            case '(':
                return new Token(Token.Type.L_PAREN);
            case ')':
                return new Token(Token.Type.R_PAREN);
            case '&':
                if (next >= input.length()) {
                    throw new ConditionParseException("Unexpected end of expression", next);
                }
                if (input.charAt(next++) != '&') {
                    throw new ConditionParseException("Expected &", next - 1);
                }
                return new Token(Token.Type.AND);
            case '|':
                if (next >= input.length()) {
                    throw new ConditionParseException("Unexpected end of expression", next);
                }
                if (input.charAt(next++) != '|') {
                    throw new ConditionParseException("Expected |", next - 1);
                }
                return new Token(Token.Type.OR);
            default:
                if (!isValidStartOfNameChar(ch)) {
                    throw new ConditionParseException("Invalid expression", tokenStart);
                }
                // Names start with a letter and continue over letters, digits and underscores, so
                // 'tag_1&&x' yields NAME 'tag_1' and leaves && for the next call.
                while (next < input.length() && isValidNameChar(input.charAt(next))) {
                    next++;
                }
                return new Token(Token.Type.NAME, input.substring(tokenStart, next));
        }
    }

    private char nextChar() {
        // returns the next char, skipping over any whitespace ahead of it. when there are
        // no more characters, 0 is returned.
        char ch = 0;
        // A null input reads as end of input, so it parses like an empty condition.
        if (null != input) {
            while (next < input.length() && isWhiteSpace(ch = input.charAt(next++))) {
                // intentionally empty
            }
            tokenStart = next - 1;
        }
        // If the loop stopped because input ran out on whitespace, ch still holds that whitespace
        // and is mapped to 0.
        return isWhiteSpace(ch) ? 0 : ch;
    }

    private static boolean isValidStartOfNameChar(char ch) {
        return (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z');
    }

    private static boolean isValidNameChar(char ch) {
        return isValidStartOfNameChar(ch) || (ch >= '0' && ch <= '9') || ch == '_';
    }

    private static boolean isWhiteSpace(char ch) {
        return ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n';
    }
}
