package com.jalvelio.capita.handlers;

import com.jalvelio.common.request.Response;

/**
 * Reads whether the response of a Capita task it visited was a success.
 */
public class CapitaTaskVisitor implements Response.Visitor {
    private boolean successful;

    @Override
    public void visit(Response.Success success) {
        successful = true;
    }

    @Override
    public void visit(Response.Failure failure) {
        successful = false;
    }

    public boolean isSuccessful() {
        return successful;
    }
}
