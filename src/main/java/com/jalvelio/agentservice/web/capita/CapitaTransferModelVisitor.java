/*
 * Response.Visitor that captures a Response's content as a CapitaTransferModel. Success and
 * Failure store their content identically. The getter returns null until accept has dispatched to
 * one of the visit methods.
 */
package com.jalvelio.agentservice.web.capita;

import com.jalvelio.common.request.Response;
import com.jalvelio.dto.capita.CapitaTransferModel;

public class CapitaTransferModelVisitor implements Response.Visitor {

    private CapitaTransferModel capitaTransferModel;

    CapitaTransferModel getCapitaTransferModel() {
        return capitaTransferModel;
    }

    private void setCapitaTransferModel(CapitaTransferModel capitaTransferModel) {
        this.capitaTransferModel = capitaTransferModel;
    }

    @Override
    public void visit(Response.Success success) {
        // Content of any other type fails here with a ClassCastException, while null content is
        // stored as null.
        setCapitaTransferModel((CapitaTransferModel) success.getContent());
    }

    @Override
    public void visit(Response.Failure failure) {
        setCapitaTransferModel((CapitaTransferModel) failure.getContent());
    }
}
