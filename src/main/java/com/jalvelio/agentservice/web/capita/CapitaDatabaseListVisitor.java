/*
 * Response.Visitor that captures a Response's content as a list of database models. Success and
 * Failure are handled the same way, so the result does not show which kind was visited.
 * getDatabases returns null until a visit has happened.
 */
package com.jalvelio.agentservice.web.capita;

import com.jalvelio.common.request.Response;
import com.jalvelio.dto.capita.CapitaBaseDatabaseModel;

import java.util.List;

public class CapitaDatabaseListVisitor implements Response.Visitor {

    private List<CapitaBaseDatabaseModel> databases;

    List<CapitaBaseDatabaseModel> getDatabases() {
        return databases;
    }

    private void setDatabases(List<CapitaBaseDatabaseModel> databases) {
        this.databases = databases;
    }

    @Override
    public void visit(Response.Success success) {
        // The cast checks only that the content is a List. Element types are not verified until
        // the elements are used.
        setDatabases((List<CapitaBaseDatabaseModel>) success.getContent());
    }

    @Override
    public void visit(Response.Failure failure) {
        setDatabases((List<CapitaBaseDatabaseModel>) failure.getContent());
    }
}
