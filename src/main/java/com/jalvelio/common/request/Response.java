package com.jalvelio.common.request;

/**
 * The outcome of one step of a request: success or failure, with its content (a message or a
 * result). Serialized to the web API as {"success": ..., "content": ...}.
 */
public abstract class Response {

    public interface Visitor {
        void visit(Success success);

        void visit(Failure failure);
    }

    private final Object content;

    private Response(Object content) {
        this.content = content;
    }

    public Object getContent() {
        return content;
    }

    public abstract boolean isSuccess();

    public abstract void accept(Visitor visitor);

    public static final class Success extends Response {

        public Success(Object content) {
            super(content);
        }

        @Override
        public boolean isSuccess() {
            return true;
        }

        @Override
        public void accept(Visitor visitor) {
            visitor.visit(this);
        }
    }

    public static final class Failure extends Response {

        public Failure(Object content) {
            super(content);
        }

        @Override
        public boolean isSuccess() {
            return false;
        }

        @Override
        public void accept(Visitor visitor) {
            visitor.visit(this);
        }
    }
}
