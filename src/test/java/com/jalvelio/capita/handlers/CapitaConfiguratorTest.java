/*
 * Checks that a model returned by setTransferModules can still be changed by setModule. Adding the
 * FMS user module keeps the transferred SIMS user module beside it. Setting an empty base module
 * for SIMS leaves the base map empty.
 */
package com.jalvelio.capita.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalvelio.dto.capita.CapitaBaseModuleModel;
import com.jalvelio.dto.capita.CapitaModel;
import com.jalvelio.dto.capita.CapitaModule;
import com.jalvelio.dto.capita.CapitaTransferModel;
import com.jalvelio.dto.capita.CapitaUserModuleModel;

import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class CapitaConfiguratorTest {

    @Test
    void modulesCanBeUpdatedAfterTransferModules() {
        CapitaConfigurator configurator = new CapitaConfigurator();
        CapitaUserModuleModel sims = CapitaUserModuleModel.builder().toolPath("sims").build();
        CapitaModel transferred = configurator.setTransferModules(CapitaModel.builder().build(),
                Map.of(CapitaModule.SIMS, new CapitaTransferModel(true, CapitaBaseModuleModel.builder().build(), sims)));

        CapitaUserModuleModel fms = CapitaUserModuleModel.builder().toolPath("fms").build();
        CapitaModel withUser = configurator.setModule(transferred, CapitaModule.FMS, fms);
        // Both user modules must be present, showing that setModule added FMS without dropping the
        // SIMS entry from the transfer.
        assertEquals(Map.of(CapitaModule.SIMS, sims, CapitaModule.FMS, fms), withUser.getUser());

        // Optional.empty for the base module removes the SIMS base entry that the transfer had
        // added.
        CapitaModel withoutBase = configurator.setModule(transferred, CapitaModule.SIMS, Optional.<CapitaBaseModuleModel>empty());
        assertEquals(Map.of(), withoutBase.getBase());
    }
}
