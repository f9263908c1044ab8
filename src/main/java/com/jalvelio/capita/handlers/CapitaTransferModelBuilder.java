/*
 * Builds the CapitaTransferModel for one module from a CapitaModel, carrying the licence flag, the
 * module's base model and a user model whose server credentials are reduced to the username. A
 * part the model lacks is passed to the constructor as null.
 */
package com.jalvelio.capita.handlers;

import com.jalvelio.dto.capita.CapitaBaseModuleModel;
import com.jalvelio.dto.capita.CapitaModel;
import com.jalvelio.dto.capita.CapitaModule;
import com.jalvelio.dto.capita.CapitaTransferModel;
import com.jalvelio.dto.capita.CapitaUserModuleModel;
import com.jalvelio.dto.capita.CapitaUserServerModel;
import com.jalvelio.dto.credentials.CredentialsModel;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

public class CapitaTransferModelBuilder {
    public CapitaTransferModel build(boolean licenced, CapitaModel model, CapitaModule capitaModule) {
        return new CapitaTransferModel(licenced,
                getBaseModule(model, capitaModule).orElse(null),
                getUserModule(model, capitaModule).orElse(null));
    }

    private Optional<CapitaUserModuleModel> getUserModule(CapitaModel model, CapitaModule capitaModule) {
        if (model.getUser().containsKey(capitaModule)) {
            CapitaUserModuleModel user = model.getUser().get(capitaModule);
            // Each server passes through hidePassword into a new set, which then replaces the
            // servers on a builder copy of the user module.
            Set<CapitaUserServerModel> serversUser = new HashSet<>();
            user.getServers().forEach(server -> serversUser.add(hidePassword(server)));
            return Optional.of(CapitaUserModuleModel.builder(user).servers(serversUser).build());
        }

        return Optional.empty();
    }

    private Optional<CapitaBaseModuleModel> getBaseModule(CapitaModel model, CapitaModule capitaModule) {
        if (model.getBase().containsKey(capitaModule))
            return Optional.of(model.getBase().get(capitaModule));

        return Optional.empty();
    }


    private CapitaUserServerModel hidePassword(CapitaUserServerModel server){
        // A server without credentials is returned unchanged; otherwise its credentials are
        // rebuilt from the username alone.
        return server.getAuthenticationModel()
                .getCredentials()
                .map(credentialsModel -> CapitaUserServerModel.builder(server)
                        .credentials(new CredentialsModel(credentialsModel.getUsername()))
                        .build())
                .orElse(server);
    }
}
