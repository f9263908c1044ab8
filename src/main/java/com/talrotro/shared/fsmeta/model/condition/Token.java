/*
 * Lexer output unit: a token type plus, for NAME tokens only, the matched text; other tokens the
 * lexer builds have null text.
 */
package com.talrotro.shared.fsmeta.model.condition;

class Token {

    enum Type { NAME, NOT, AND, OR, L_PAREN, R_PAREN, END }

    private final Type type;
    private final String text;

    Token(Type type, String text) {
        this.type = type;
        this.text = text;
    }

    Token(Type type) {
        this.type = type;
        this.text = null;
    }

    Type getType() {
        return type;
    }

    String getText() {
        return text;
    }
}
