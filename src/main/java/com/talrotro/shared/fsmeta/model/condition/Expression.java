/*
 * Node types of a parsed condition tree and a visitor over them that returns a boolean. Each
 * node's accept calls the visit overload that matches its own class, so a visitor walks the tree
 * by calling accept on child nodes and combining their results. Operator nodes keep the lexer's
 * token type as their operator.
 */
package com.talrotro.shared.fsmeta.model.condition;

interface Expression<T extends Enum<T>> {

    boolean accept(Visitor<T> visitor);

    class Tag<T extends Enum<T>> implements Expression<T> {

        private final T tag;

        Tag(T tag) {
            this.tag = tag;
        }

        T getTag() {
            return tag;
        }

        @Override
        public boolean accept(Visitor<T> v) {
            return v.visit(this);
        }
    }

    class UnaryOp<T extends Enum<T>> implements Expression<T> {

        private final Token.Type op;
        /**
         * Operand of the operator; for NOT this is the expression that gets negated.
         */
        private final Expression<T> child;

        UnaryOp(Token.Type op, Expression<T> child) {
            this.op = op;
            this.child = child;
        }

        Token.Type getOp() {
            return op;
        }

        Expression<T> getChild() {
            return child;
        }

        @Override
        public boolean accept(Visitor<T> v) {
            return v.visit(this);
        }
    }

    class BinaryOp<T extends Enum<T>> implements Expression<T> {

        private final Token.Type op;
        private final Expression<T> left;
        private final Expression<T> right;

        BinaryOp(Token.Type op, Expression<T> left, Expression<T> right) {
            this.op = op;
            this.left = left;
            this.right = right;
        }

        Token.Type getOp() {
            return op;
        }

        Expression<T> getLeft() {
            return left;
        }

        Expression<T> getRight() {
            return right;
        }

        @Override
        public boolean accept(Visitor<T> v) {
            return v.visit(this);
        }
    }

    /**
     * Leaf with a fixed result; the parser builds a true one for an empty condition.
     */
    class Const<T extends Enum<T>> implements Expression<T> {

        private final boolean value;

        Const(boolean value) {
            this.value = value;
        }

        boolean getValue() {
            return value;
        }

        @Override
        public boolean accept(Visitor<T> v) {
            return v.visit(this);
        }
    }

    /**
     * One overload per node class, so adding a node type means adding a method here and in each
     * implementation.
     */
    interface Visitor<T extends Enum<T>> {

        boolean visit(Tag<T> node);

        boolean visit(UnaryOp<T> node);

        boolean visit(BinaryOp<T> node);

        boolean visit(Const<T> node);
    }
}
