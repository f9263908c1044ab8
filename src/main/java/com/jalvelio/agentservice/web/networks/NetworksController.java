/*
 * Exposes the network-share REST endpoints under /networks, registered only when WindowsCondition
 * holds. Most calls delegate to NetworkFeatureService. Model mutation and path selection go to
 * handlers built once in the constructor. Share locations and the paths of created or updated
 * shares are rewritten to the "/networks/servers/{0}" form before they are returned.
 */
package com.jalvelio.agentservice.web.networks;

import com.jalvelio.agentservice.web.mutation.MutationCommandHandler;
import com.jalvelio.agentservice.web.selection.SelectionCommandHandler;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.dto.files.FilesRequest;
import com.jalvelio.dto.files.FilesResponse;
import com.jalvelio.dto.files.Node;
import com.jalvelio.dto.model.MutationCommand;
import com.jalvelio.dto.networks.NetworkRequestLocationModel;
import com.jalvelio.dto.networks.NetworkRequestModel;
import com.jalvelio.dto.networks.NetworkShareTransferModel;
import com.jalvelio.dto.networks.NetworkTransferModel;
import com.jalvelio.dto.selection.SelectionCommand;
import com.jalvelio.service.authentication.InvalidCredentialsException;
import com.jalvelio.service.backupset.BackupSetService;
import com.jalvelio.service.config.conditions.WindowsCondition;
import com.jalvelio.service.files.model.FilesModel;
import com.jalvelio.service.files.model.FilesModelIO;
import com.jalvelio.service.network.DuplicateNetworkShareException;
import com.jalvelio.service.network.InvalidNetworkPathException;
import com.jalvelio.service.network.NetworkFailureException;
import com.jalvelio.service.network.NetworkFeatureService;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/networks")
@Conditional(WindowsCondition.class)
public class NetworksController {

    /**
     * A MessageFormat pattern whose {0} receives a location or path, e.g. "abc" becomes
     * "/networks/servers/abc".
     */
    private final String pathPrefix = "/networks/servers/{0}";

    private final NetworkFeatureService networkFeatureService;
    private final FilesModelIO modelIO;
    private final SelectionCommandHandler selectionCommandHandler;
    private final MutationCommandHandler mutationCommandHandler;

    /**
     * The mutation handler uses networkFeatureService itself as its MutableFeatureService, while
     * selection goes to the backup set's network selectable service; both share the same
     * TreePathFactory as modelIO.
     */
    @Autowired
    NetworksController(final NetworkFeatureService networkFeatureService, final BackupSetService backupSetService, final TreePathFactory treePathFactory) {
        this.networkFeatureService = networkFeatureService;
        this.modelIO = new FilesModelIO(treePathFactory);
        this.selectionCommandHandler
                = new SelectionCommandHandler(treePathFactory, backupSetService.getNetworkSelectableFeatureService());
        this.mutationCommandHandler = new MutationCommandHandler(treePathFactory, networkFeatureService);
    }

    @RequestMapping(method = RequestMethod.GET)
    public NetworkTransferModel getNetworkModel() {
        return networkFeatureService.getTransferModel(true);
    }

    @RequestMapping(value = "/model", method = RequestMethod.POST)
    public ResponseEntity<?> mutateNetworkModel(@RequestBody MutationCommand command) {
        return mutationCommandHandler.processCommand(command);
    }

    @RequestMapping(value = "/servers/model", method = RequestMethod.GET)
    public NetworkRequestModel getNetworkVolume() throws IOException {
        return networkFeatureService.getAllNetworkVolumes();
    }

    /**
     * The request body is taken as the raw volume string; a found share is answered 200 with its
     * location prefixed and its other settings copied, and no match gives 204 with no body.
     */
    @RequestMapping(value = "/servers/share", method = RequestMethod.POST)
    public ResponseEntity<?> getNetworkVolume(@RequestBody String networkVolume) throws InvalidNetworkPathException {
        Optional<NetworkRequestLocationModel> networkRequestLocationModel = networkFeatureService.getTransferNetworkVolume(networkVolume);
        if (networkRequestLocationModel.isPresent()) {
            NetworkRequestLocationModel model = networkRequestLocationModel.get();
            NetworkRequestLocationModel addPrefix = new NetworkRequestLocationModel(
                    MessageFormat.format(pathPrefix, model.getLocation()),
                    model.isFilesMarkedOfflineSkipped(),
                    model.isCredentialsEnabled(),
                    model.getCredentials(),
                    model.isUseLegacyTraversal()
            );
            return ResponseEntity.status(HttpStatus.OK).body(addPrefix);
        }
        return ResponseEntity.noContent().build();
    }

    /**
     * Answers 201 with a body that is a quoted string of the prefixed path built by makeString
     * from the service's result.
     */
    @RequestMapping(value = "/servers", method = RequestMethod.POST)
    public ResponseEntity<?> addNetworkVolume(@RequestBody NetworkShareTransferModel model)
            throws DuplicateNetworkShareException, InvalidNetworkPathException, InvalidCredentialsException, IOException, NetworkFailureException {
        return ResponseEntity.status(HttpStatus.CREATED).body(makeString(networkFeatureService.addNetworkVolume(model)));
    }

    /**
     * Same shape as the POST, but the server and share ids come from the URL and the answer is
     * 200.
     */
    @RequestMapping(value = "/servers/{serverId}/{shareId}", method = RequestMethod.PUT)
    public ResponseEntity<String> updateNetworkVolume(
            @PathVariable("serverId") UUID serverId,
            @PathVariable("shareId") UUID shareId,
            @RequestBody NetworkShareTransferModel model)
            throws DuplicateNetworkShareException, InvalidNetworkPathException, InvalidCredentialsException, IOException {
        return ResponseEntity.status(HttpStatus.OK).body(makeString(networkFeatureService.addNetworkVolume(model, serverId, shareId)));
    }

    /**
     * Returns nothing, so Spring answers 200 with an empty body when removeShare does not throw.
     */
    @RequestMapping(value = "/servers/{serverId}/{shareId}", method = RequestMethod.DELETE)
    public void removeNetworkVolume(
            @PathVariable("serverId") UUID serverId,
            @PathVariable("shareId") UUID shareId) throws IOException, NoSuchAlgorithmException {
        networkFeatureService.removeShare(serverId, shareId);
    }

    @RequestMapping(value = "/files", method = RequestMethod.POST)
    public FilesResponse listNetworkFiles(@RequestBody FilesRequest request) {
        // The requested path goes straight to the service, and modelIO converts the resulting
        // model into the transfer Node tree.
        final FilesModel filesModel = networkFeatureService.getFilesModel(request.getPath());
        final Node transferNode = modelIO.convert(filesModel);
        return new FilesResponse(transferNode);
    }

    @RequestMapping(value = "/selection", method = RequestMethod.POST)
    public ResponseEntity<?> selectNetworkPath(@RequestBody SelectionCommand command) {
        return selectionCommandHandler.processCommand(command);
    }

    /**
     * The inner format only wraps the pattern in quotes, since an argument is inserted literally
     * and its {0} survives; the outer format then fills it, so "x" becomes
     * "\"/networks/servers/x\"", a JSON string literal.
     */
    private String makeString(String path) {
        return MessageFormat.format(MessageFormat.format("\"{0}\"", pathPrefix), path);
    }
}
