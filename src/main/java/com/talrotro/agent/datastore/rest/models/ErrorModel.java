/*
 * JSON error body holding one message, written by Gson for failed requests.
 */
package com.talrotro.agent.datastore.rest.models;

public class ErrorModel {
    private final String message;

    public ErrorModel(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
