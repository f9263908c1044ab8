/*
 * Builds an ExchangeService run from a feature service whose toolkit reports one server, EX1,
 * holding one mailbox database. The model editor includes everything at user authority. After the
 * run is updated with an empty VSS tree, the inclusion roots of its writer selection must be
 * exactly that database's VSS path.
 */
package com.jalvelio.service.exchange;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.system.SystemService;
import com.jalvelio.common.vss.VssSizeService;
import com.jalvelio.exchange.model.ExchangeMailboxDatabase;
import com.jalvelio.exchange.model.ExchangeModelEditor;
import com.jalvelio.exchange.model.ExchangeServer;
import com.jalvelio.exchange.model.ExchangeServerPath;
import com.jalvelio.exchange.vss.ExchangePathSupport;
import com.jalvelio.exchange.vss.ExchangeVssToolkit;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.InclusionEntry;
import com.jalvelio.system.linux.LinuxSystemService;
import com.jalvelio.vss.model.VssTreeModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

/** A run's Exchange selection as the run's VSS tree reports the servers. */
class ExchangeServiceTest {

    @Test
    void aRunSelectsTheDatabasesThatItsOwnVssTreeReports() {
        TreePathFactory paths = new TreePathFactory(false);
        ExchangePathSupport pathSupport = new ExchangePathSupport(paths);
        ExchangeServerPath serverPath = pathSupport.getServerPath("EX1");
        // The database lives under EX1's server path; of its fields the test reads only
        // getVssPath.
        ExchangeMailboxDatabase database = new ExchangeMailboxDatabase(serverPath.append("DB1"), true, "DB1",
                Optional.empty(), Optional.empty(), Optional.empty());
        // getServers ignores the tree it receives and returns EX1 with that database on every
        // call.
        ExchangeVssToolkit toolkit = new ExchangeVssToolkit(null, null, pathSupport, null) {
            @Override
            public List<ExchangeServer> getServers(VssTreeModel vssTreeModel) {
                return List.of(new ExchangeServer(serverPath, List.of(database), Optional.empty()));
            }
        };
        // Fixed short host name; the same system service goes to both the model editor and the
        // ExchangeService.
        SystemService system = new LinuxSystemService() {
            @Override
            public String getShortHostName() {
                return "host";
            }
        };
        ExchangeModelEditor editor = new ExchangeModelEditor(system, pathSupport.getSelectionRoot());
        // Everything is marked included at user authority before the feature service is built on
        // this editor.
        editor.includeAll(Authority.User);
        ExchangeFeatureService featureService = new ExchangeFeatureService(editor, pathSupport, toolkit, null, null, null, null, null, null);
        // snapForSize with an empty list gives the run whose update and selection are checked
        // below.
        VssSizeService run = new ExchangeService(StringResource.UNUSED, system, paths, featureService, toolkit, null, null, null, null, null)
                .snapForSize(List.of());

        // An empty tree is enough, since the overridden toolkit answers the same server whatever
        // tree it is given.
        run.update(VssTreeModel.empty());

        List<TreePath> selected = new ArrayList<>();
        // Collects each inclusion root of the built writer selection in order; the list must hold
        // the database's VSS path and nothing more.
        for (InclusionEntry root : run.getVssWriterEditors(IssueHandler.empty()).getVssWriterSelectionModelEditor().build().listInclusionRoots()) {
            selected.add(root.getPath());
        }
        assertEquals(List.of(database.getVssPath()), selected);
    }
}
