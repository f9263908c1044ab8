package com.talrotro.shared.fsmeta.model.condition;

import java.util.Set;

/**
 * Wraps an immutable expression tree. eval can be called any number of times with different tag
 * sets.
 */
public class Condition<T extends Enum<T>> {

    private final Expression<T> root;

    private Condition(Expression<T> root) {
        this.root = root;
    }

    /**
     * Parses a condition from a string.
     *
     * @param cond  the boolean condition.
     * @param klass the tag type (an enumeration type).
     * @return a new condition.
     * @throws ConditionParseException if the condition is not valid, for example, if the syntax is
     *                                 incorrect or if name refers to a tag that does not exist in
     *                                 {@code klass}.
     */
    public static <T extends Enum<T>> Condition<T> parse(String cond, Class<T> klass)
            throws ConditionParseException {
        // Tag names are resolved against klass here, so unknown tags fail at parse time, never
        // during eval. Null or blank input parses to a condition that is always true.
        Parser<T> parser = new Parser<>(new Lexer(cond), klass);
        return new Condition<>(parser.parse());
    }

    /**
     * Creates a condition that is constantly true or false.
     * @param value the constant value
     * @param klass the tag type
     * @param <T> the tag type
     * @return a new condition
     */
    public static <T extends Enum<T>> Condition<T> constant(boolean value, Class<T> klass) {
        // klass only fixes the type parameter T. The constant ignores the tags it is evaluated
        // against.
        return new Condition<T>(new Expression.Const<>(value));
    }

    /**
     * Evaluates the condition against the given set of tags.
     *
     * @param tags the tags
     * @return {@code true} if the condition held true when evaluated against {@code tags}.
     */
    public boolean eval(Set<T> tags) {
        // A new visitor is made per call, so concurrent evals on one Condition share no mutable
        // state.
        return root.accept(new EvalVisitor<>(tags));
    }

    private static class EvalVisitor<T extends Enum<T>> implements Expression.Visitor<T> {

        final Set<T> tags;

        EvalVisitor(Set<T> tags) {
            this.tags = tags;
        }

        @Override
        public boolean visit(Expression.Tag<T> node) {
            // A tag is true exactly when it is a member of the evaluated set. With an empty set
            // every tag is false.
            return tags.contains(node.getTag());
        }

        @Override
        public boolean visit(Expression.UnaryOp<T> node) {
            // The parser only builds unary nodes for NOT, so the default branch is reached only by
            // hand-built trees.
            switch (node.getOp()) {
                case NOT:
                    return !node.getChild().accept(this);
                default:
                    throw new UnsupportedOperationException(node.getOp().name());
            }
        }

        @Override
        public boolean visit(Expression.BinaryOp<T> node) {
            switch (node.getOp()) {
                case AND:
                    // Short-circuits: the right subtree is not visited once the left decides the
                    // result.
                    return node.getLeft().accept(this) && node.getRight().accept(this);
                case OR:
                    return node.getLeft().accept(this) || node.getRight().accept(this);
                default:
                    throw new UnsupportedOperationException(node.getOp().name());
            }
        }

        @Override
        public boolean visit(Expression.Const<T> node) {
            return node.getValue();
        }
    }

}
