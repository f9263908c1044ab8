/*
 * Builds an expression tree from lexer tokens by precedence climbing: each token type maps to a
 * prefix handler (names, parentheses, NOT) or an infix handler (AND, OR) with a binding strength.
 * The handlers call back into parse and parseExpression for their operands. A one-token buffer in
 * read lets the parser peek at the next token before consuming it.
 */
package com.talrotro.shared.fsmeta.model.condition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class Parser<T extends Enum<T>> {

    /**
     * NOT binds tightest and OR loosest, so '!a && b || c' groups as ((!a) && b) || c.
     */
    private static final int PRECEDENCE_OR = 1;
    private static final int PRECEDENCE_AND = 2;
    private static final int PRECEDENCE_NOT = 3;

    private final Lexer lexer;
    /**
     * Lookahead buffer holding at most one token fetched from the lexer but not yet consumed;
     * lookAhead refills it only when it is empty.
     */
    private final List<Token> read = new ArrayList<>();
    private final Map<Token.Type, PrefixParselet<T>> prefixParselets = new HashMap<>();
    private final Map<Token.Type, InfixParselet<T>> infixParselets = new HashMap<>();

    Parser(Lexer lexer, Class<T> klass) {
        this.lexer = lexer;
        register(Token.Type.NAME, new TagParselet<>(klass));
        register(Token.Type.L_PAREN, new GroupParselet());
        prefix(Token.Type.NOT, PRECEDENCE_NOT);
        infix(Token.Type.AND, PRECEDENCE_AND);
        infix(Token.Type.OR, PRECEDENCE_OR);
    }

    /**
     * The whole input must form one expression; leftover tokens, such as the second name in 'a b',
     * fail with Expected END but got NAME.
     */
    Expression<T> parse() throws ConditionParseException {
        Expression<T> expr = parseExpression();
        consume(Token.Type.END);
        return expr;
    }

    private Expression<T> parseExpression() throws ConditionParseException {
        if (lookAhead().getType() == Token.Type.END) {
            // no expression is in effect a true constant.
            return new Expression.Const<>(true);
        }
        return parse(0);
    }

    /**
     * Parses a prefix item, then keeps absorbing infix operators that bind more tightly than
     * precedence. For 'a || b && c': at 0, OR (1) is taken and its right side is parsed at 1,
     * where AND (2) still binds, giving a || (b && c).
     */
    private Expression<T> parse(int precedence) throws ConditionParseException {
        Token tok = consume();
        PrefixParselet<T> prefix = prefixParselets.get(tok.getType());
        if (prefix == null) {
            throw new ConditionParseException("Could not parse " +
                    tok.getType() + " (" + tok.getText() + ")");
        }
        Expression<T> left = prefix.parse(this, tok);
        // Tokens without an infix handler have precedence 0, which ends the loop at any level, so
        // infix below is never null.
        while (precedence < getPrecedence()) {
            tok = consume();
            InfixParselet<T> infix = infixParselets.get(tok.getType());
            left = infix.parse(this, left, tok);
        }
        return left;
    }

    private void prefix(Token.Type type, int precedence) {
        register(type, new PrefixOpParselet<>(precedence));
    }

    private void infix(Token.Type type, int precedence) {
        register(type, new BinaryOpParselet<>(precedence));
    }

    private void register(Token.Type type, PrefixParselet<T> parselet) {
        prefixParselets.put(type, parselet);
    }

    private void register(Token.Type type, InfixParselet<T> parselet) {
        infixParselets.put(type, parselet);
    }

    private Token consume(Token.Type expectedType) {
        Token tok = lookAhead();
        if (tok.getType() != expectedType) {
            throw new ConditionParseException("Expected " + expectedType +
                    " but got " + tok.getType() + " ('" + tok.getText() + "')");
        }
        return consume();
    }

    private Token consume() {
        lookAhead();
        return read.remove(0);
    }

    private Token lookAhead() {
        if (read.isEmpty()) {
            read.add(lexer.next());
        }
        return read.get(0);
    }

    private int getPrecedence() {
        InfixParselet<T> parselet = infixParselets.get(lookAhead().getType());
        if (parselet != null) {
            return parselet.getPrecedence();
        }
        return 0;
    }

    interface PrefixParselet<T extends Enum<T>> {

        Expression<T> parse(Parser<T> parser, Token token);
    }

    static class TagParselet<T extends Enum<T>> implements PrefixParselet<T> {

        private final Class<T> klass;

        TagParselet(Class<T> klass) {
            this.klass = klass;
        }

        @Override
        public Expression<T> parse(Parser<T> parser, Token token) {
            try {
                // Tag text is upper-cased with the root locale before the enum lookup, so 'tag_a'
                // and 'Tag_A' both select TAG_A; constants whose names contain lower-case letters
                // can never match.
                return new Expression.Tag<>(Enum.valueOf(klass, token.getText().toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException ex) {
                // Enum.valueOf throws IllegalArgumentException for an unknown name; it is rethrown
                // as a parse error with no offset.
                throw new ConditionParseException("Invalid tag '" + token.getText() + "'");
            }
        }
    }

    static class GroupParselet<T extends Enum<T>> implements PrefixParselet<T> {

        @Override
        public Expression<T> parse(Parser<T> parser, Token token) {
            // Calls parseExpression so the group restarts at precedence 0 and may hold any
            // full expression.
            Expression<T> expr = parser.parseExpression();
            // A missing closing parenthesis, as in '(a', fails here with Expected R_PAREN but got
            // END.
            parser.consume(Token.Type.R_PAREN);
            return expr;
        }
    }

    static class PrefixOpParselet<T extends Enum<T>> implements PrefixParselet<T> {

        private final int precedence;

        PrefixOpParselet(int precedence) {
            this.precedence = precedence;
        }

        @Override
        public Expression<T> parse(Parser<T> parser, Token token) {
            // The operand is parsed at NOT's precedence, so no binary operator is absorbed and '!a
            // && b' negates only a.
            Expression<T> child = parser.parse(precedence);
            return new Expression.UnaryOp<>(token.getType(), child);
        }
    }

    interface InfixParselet<T extends Enum<T>> {

        Expression<T> parse(Parser<T> parser, Expression<T> left, Token token);

        int getPrecedence();
    }

    static class BinaryOpParselet<T extends Enum<T>> implements InfixParselet<T> {

        private final int precedence;

        BinaryOpParselet(int precedence) {
            this.precedence = precedence;
        }

        @Override
        public Expression<T> parse(Parser<T> parser, Expression<T> left, Token token) {
            // Parsing the right side at this operator's own precedence stops at an equal operator,
            // making chains left-associative: 'a || b || c' becomes (a || b) || c.
            Expression<T> right = parser.parse(precedence);
            return new Expression.BinaryOp<>(token.getType(), left, right);
        }

        @Override
        public int getPrecedence() {
            return precedence;
        }
    }
}
