/*
 * Creates Win32 VSS clients and snapshot-service facades. Every client comes from the private
 * createClient, which builds a fresh API service, utility functions and client, then initializes
 * the client before returning it. Clients differ in issue handler, persistence
 * (NonPersistentService, or PersistentService keyed by an identifier and registry) and volume
 * provider. The public createClient(IssueHandler) and createPersistingVssClient first build and
 * close a throwaway issue-ignoring client to discover providers, so each call creates two clients.
 */
package com.jalvelio.vss.win32;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.thread.ThreadControl;
import com.jalvelio.vss.SnapshotServicesFacade;
import com.jalvelio.vss.VolumeShadowCopyService;
import com.jalvelio.vss.VssBackupSpec;
import com.jalvelio.vss.VssClient;
import com.jalvelio.vss.model.VssTreeModelFactory;
import com.jalvelio.vss.snapshot.VssSnapshotRegistry;
import com.google.common.base.Preconditions;

/* Win32VolumeShadowCopyService.java - win32 implementation of VolumeShadowCopyService
 * 
 *
 */
public class Win32VolumeShadowCopyService implements VolumeShadowCopyService,
                                                      SnapshotServicesFacade.Factory 
{
    private final VssVolumeProviderSupplier vssVolumeProviderSupplier;
    private final VssTreeModelFactory vssTreeModelFactory;
    private final ThreadControl threadControl;
    private final VssSnapshotRegistry vssSnapshotRegistry;
    private final StringResource strRes;

    public Win32VolumeShadowCopyService(VssVolumeProviderSupplier vssVolumeProviderSupplier, VssTreeModelFactory vssTreeModelFactory,
            VssSnapshotRegistry vssSnapshotRegistry, ThreadControl threadControl, StringResource strRes)
    {
        // Only strRes and vssTreeModelFactory are null-checked; the other dependencies are stored
        // as given.
        this.vssVolumeProviderSupplier = vssVolumeProviderSupplier;
        this.strRes = Preconditions.checkNotNull(strRes, "strRes");
        this.vssTreeModelFactory = Preconditions.checkNotNull(vssTreeModelFactory, "vssTreeModelFactory");
        this.threadControl = threadControl;
        this.vssSnapshotRegistry = vssSnapshotRegistry;
    }

    @Override
    public String getName()
    {
        return "win32";
    }

    @Override
    public boolean isSupported()
    {
        return true;
    }

    @Override
    public Win32VssClient createIssueIgnoringClient()
    {
        // The DISABLED provider keeps this client from needing provider discovery, which lets
        // createVssVolumeProvider use it without recursing.
        return createClient(IssueHandler.empty(), new NonPersistentService(), VssVolumeProvider.DISABLED);
    }

    /**
     * The string resources are this service's own; issues are dropped, as callers of this form
     * give no handler.
     */
    @Override
    public VssClient createClient(StringResource strRes)
    {
        return createClient(IssueHandler.empty());
    }

    public Win32VssClient createClient(IssueHandler issueHandler)
    {
        return createClient(issueHandler, new NonPersistentService(), createVssVolumeProvider());
    }

    public VssClient createPersistingVssClient(IssueHandler issueHandler, String identifier) 
    {
        // The identifier and registry go to PersistentService; every other client path gets a
        // NonPersistentService.
        return createClient(issueHandler,
                new PersistentService(strRes, vssSnapshotRegistry, identifier), createVssVolumeProvider());
    }

    private VssVolumeProvider createVssVolumeProvider()
    {
        // The discovery client must be initialized for backup across all volumes before its
        // provider model is read. It is closed once the supplier has built the provider from that
        // model.
        try (Win32VssClient client = createIssueIgnoringClient())
        {
            client.initializeForBackup(CancellationToken.DISABLED, VssBackupSpec.discoverAll());
            return vssVolumeProviderSupplier.create(client.getProviderModel());
        }
    }

    private Win32VssClient createClient(IssueHandler issueHandler, VssPersistentService vssPersistentService, VssVolumeProvider vssVolumeProvider)
    {
        Win32VssApiService apiService = new Win32VssApiService();
        // The utility functions and the client each get the result of a separate newApi() call on
        // the same service.
        VssApi api = apiService.newApi();
        Win32VssUtilityFunctions vssUtilityFunctions = new Win32VssUtilityFunctions(strRes, Win32Services.INSTANCE,
                api, threadControl, vssPersistentService);

        Win32VssClient result = new Win32VssClient(strRes, Win32Services.INSTANCE,
                                                   apiService.newApi(), vssTreeModelFactory,
                                                   threadControl, issueHandler, vssPersistentService,
                                                   vssUtilityFunctions, vssVolumeProvider);
        // Initialization happens here, so callers receive a client that is ready to use.
        result.initialize();
        return result;
    }

    @Override
    public SnapshotServicesFacade createSnapshotServices(IssueHandler issueHandler)
    {
        Win32VssApiService apiService = new Win32VssApiService();
        // The facade gets a non-persistent service and sets up COM itself on each call, so no
        // client is built here.
        Win32VssUtilityFunctions win32VssUtilityFunctions = new Win32VssUtilityFunctions(strRes, Win32Services.INSTANCE,
                apiService.newApi(), threadControl, new NonPersistentService());
        return new Win32SnapshotServices(strRes, issueHandler, win32VssUtilityFunctions);
    }
}
