package com.talrotro.agent.datastore.index.models;

/**
 * The state of one index directory, kept in its meta.json, with the id of the write session
 * that holds it open, if any.
 */
public class IndexMetaInfo {

    public enum State {
        WRITING(false),
        COMMITTED(true),
        READING(true),
        INVALIDATED(false);

        private final boolean valid;

        State(boolean valid) {
            this.valid = valid;
        }

        /**
         * Whether the directory holds a committed index that can be searched.
         */
        public boolean isValid() {
            return valid;
        }
    }

    private final State state;
    private final String session;

    public IndexMetaInfo(State state, String session) {
        this.state = state;
        this.session = session;
    }

    public State getState() {
        return state;
    }

    public String getSession() {
        return session;
    }
}
