package com.jalvelio.exchange.vss;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.exchange.model.ExchangeMailboxDatabase;
import com.jalvelio.exchange.model.ExchangeMailboxDatabasePath;
import com.jalvelio.exchange.model.ExchangeServer;
import com.jalvelio.exchange.model.ExchangeServerPath;
import com.jalvelio.registry.win32.WindowsRegistryRoot;
import com.jalvelio.registry.win32.WindowsRegistryService;
import com.jalvelio.vss.VolumeShadowCopyService;
import com.jalvelio.vss.VssBackupSpec;
import com.jalvelio.vss.VssClient;
import com.jalvelio.vss.VssWriterMetadata;
import com.jalvelio.vss.VssWriterMetadataComponent;
import com.jalvelio.vss.model.VssTreeModel;
import com.jalvelio.vss.model.VssTreeWriterInstanceModel;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p><code>ExchangeVssToolkit</code> provides basic VSS functionality support for Microsoft Exchange.</p>
 *
 */
public class ExchangeVssToolkit
{

    private static final Logger LOGGER = LoggerFactory.getLogger(ExchangeVssToolkit.class);
    /**
     * This id both selects the writer in VSS discovery and forms the first element of every
     * Exchange tree path.
     */
    public static final UUID WRITER_CLASS_ID = UUID.fromString("4bcd15f7-76fe-1ac4-b72f-46cb1a8e7e98");

    static final String SOFTWARE_MICROSOFT_EXCHANGE_SETUP = "SOFTWARE\\Microsoft\\Exchange\\Setup";
    static final String SOFTWARE_MICROSOFT_EXCHANGE_V14_SETUP = "SOFTWARE\\Microsoft\\ExchangeServer\\v14\\Setup";
    static final String SOFTWARE_MICROSOFT_EXCHANGE_V15_SETUP = "SOFTWARE\\Microsoft\\ExchangeServer\\v15\\Setup";
    static final String SERVICES = "Services";

    /**
     * These values are only compared with >= EXCHANGE_2010, so only their ordering matters.
     */
    private static final int EXCHANGE_2007 = 8;
    private static final int EXCHANGE_2010 = 14;
    private static final int EXCHANGE_2013 = 15;

    private final StringResource strRes;
    private final VolumeShadowCopyService vssService;
    private final ExchangePathSupport pathSupport;
    private final WindowsRegistryService windowsRegistryService;

    /**
     * Creates an instance of {@link ExchangeVssToolkit}.
     *
     * @param strRes           {@link StringResource} to translate messages
     * @param vssService       {@link VolumeShadowCopyService} to refer to
     * @param pathSupport      an instance of {@link ExchangePathSupport}
     * @param windowsRegistryService {@link WindowsRegistryService} to refer to
     */
    public ExchangeVssToolkit(StringResource strRes,
                              VolumeShadowCopyService vssService,
                              ExchangePathSupport pathSupport,
                              WindowsRegistryService windowsRegistryService)
    {
        this.strRes = strRes;
        this.vssService = vssService;
        this.pathSupport = pathSupport;
        this.windowsRegistryService = windowsRegistryService;
    }

    /**
     * Gets list of supported Exchange INFOSTORE writer id.
     *
     * @return list with Exchange INFOSTORE writer class id or empty list if not supported
     */
    public List<UUID> getWriterClassIds()
    {
        // A detected 2007 install gives an empty list. An undetected install is reported as 2013,
        // so the writer is still offered.
        return detectGreatestInstalledExchangeVersion() >= EXCHANGE_2010 ? ImmutableList.of(WRITER_CLASS_ID)
                                                                         : ImmutableList.of();
    }

    /**
     * Checks if VSS is supported and the installed Exchange is a supported version.
     * <p>
     * Exchange 2010 and newer are supported.
     *
     * @return {@code true} if VSS is supported and Exchange is a supported version
     */
    public boolean isSupported()
    {
        return vssService.isSupported() && detectGreatestInstalledExchangeVersion() >= EXCHANGE_2010;
    }

    private int detectGreatestInstalledExchangeVersion()
    {
        // Keys are checked newest first, so a machine with several setup keys reports the greatest
        // version. A key without the Services value counts as not installed.
        if (windowsRegistryService
                .keyExists(WindowsRegistryRoot.HKLM, SOFTWARE_MICROSOFT_EXCHANGE_V15_SETUP)
                && windowsRegistryService
                        .valueExists(WindowsRegistryRoot.HKLM, SOFTWARE_MICROSOFT_EXCHANGE_V15_SETUP, SERVICES))
        { // Exchange 2013
            return EXCHANGE_2013;
        }

        if (windowsRegistryService
                .keyExists(WindowsRegistryRoot.HKLM, SOFTWARE_MICROSOFT_EXCHANGE_V14_SETUP)
                && windowsRegistryService
                        .valueExists(WindowsRegistryRoot.HKLM, SOFTWARE_MICROSOFT_EXCHANGE_V14_SETUP, SERVICES))
        { // Exchange 2010
            return EXCHANGE_2010;
        }

        if (windowsRegistryService
                .keyExists(WindowsRegistryRoot.HKLM, SOFTWARE_MICROSOFT_EXCHANGE_SETUP)
                && windowsRegistryService
                        .valueExists(WindowsRegistryRoot.HKLM, SOFTWARE_MICROSOFT_EXCHANGE_SETUP, SERVICES))
        { // Exchange 2007 or earlier
            return EXCHANGE_2007;
        }

        // Exchange installation is not detected because registry keys don't exist.
        // return most recent one
        LOGGER.debug(strRes.getString("exchange.detection.failed"));
        // An unknown installation is treated as the newest version, so isSupported then depends
        // only on vssService.isSupported.
        return EXCHANGE_2013;
    }

    /**
     * Checks that Exchange Information Store is running
     *
     * @return true if Exchange Information Store is running
     */
    public boolean isRunning()
    {
        // Each call opens its own client, which try-with-resources closes, and discovery is
        // limited to the Exchange writer. A non-empty writer model means the writer answered.
        try (VssClient client = vssService.createClient(strRes))
        {
            client.initializeForBackup(new CancellationToken(), VssBackupSpec.discoverInfo(WRITER_CLASS_ID));
            return !client.getWriterModel().isEmpty();
        }
    }

    /**
     * Gets list of Exchange servers and databases (user mailboxes).
     *
     * @return list of Exchange servers and mailbox databases
     */
    public List<ExchangeServer> getServers()
    {
        try (VssClient client = vssService.createClient(strRes))
        {
            client.initializeForBackup(new CancellationToken(), VssBackupSpec.discoverInfo(WRITER_CLASS_ID));

            return getServers(client.getWriterModel());
        }
    }

    /**
     * Gets list of Exchange servers and databases (user mailboxes) that belong to information store writer.
     *
     * @param vssTreeModel VSS model to load servers from
     * @return list of Exchange servers and mailbox databases
     */
    public List<ExchangeServer> getServers(VssTreeModel vssTreeModel)
    {
        Map<ExchangeServerPath, Map<ExchangeMailboxDatabasePath, ExchangeMailboxDatabase>> serversMap = Maps.newHashMap();

        // If the writer is absent from the model, the result is an empty list rather than an
        // error.
        vssTreeModel.findWriterById(WRITER_CLASS_ID).ifPresent(writerModel -> loadServers(serversMap,
                                                                   writerModel.getInstances()));

        return createExchangeServersList(serversMap);
    }

    private void loadServers(Map<ExchangeServerPath, Map<ExchangeMailboxDatabasePath, ExchangeMailboxDatabase>> serversMap, Iterable<VssTreeWriterInstanceModel> instanceModels)
    {
        for (VssTreeWriterInstanceModel instanceModel : instanceModels)
        {
            loadServers(serversMap, instanceModel.getMetadata());
        }
    }

    List<ExchangeServer> createExchangeServersList(Map<ExchangeServerPath, Map<ExchangeMailboxDatabasePath, ExchangeMailboxDatabase>> serversMap)
    {
        List<ExchangeServer> servers = Lists.newArrayList();

        for (Map.Entry<ExchangeServerPath, Map<ExchangeMailboxDatabasePath, ExchangeMailboxDatabase>> serverEntry : serversMap.entrySet())
        {
            ExchangeServerPath serverPath = serverEntry.getKey();
            Map<ExchangeMailboxDatabasePath, ExchangeMailboxDatabase> databasesMap = serverEntry.getValue();
            // Server and database order follows HashMap iteration and is unspecified. Callers must
            // not rely on it.
            servers.add(new ExchangeServer(serverPath, Lists.newArrayList(databasesMap.values()), Optional.empty()));
        }

        return servers;
    }

    void loadServers(Map<ExchangeServerPath, Map<ExchangeMailboxDatabasePath, ExchangeMailboxDatabase>> serversMap, VssWriterMetadata writerMetadata)
    {
        for (int componentIndex = 0; componentIndex < writerMetadata.getComponentCount(); componentIndex++)
        {
            VssWriterMetadataComponent component = writerMetadata.getComponent(componentIndex);
            loadComponent(serversMap, component);
        }
    }

    /**
     * Components outside the writer and file-level components give empty and are skipped. An
     * unsupported depth throws and aborts the whole load.
     */
    void loadComponent(Map<ExchangeServerPath, Map<ExchangeMailboxDatabasePath, ExchangeMailboxDatabase>> serversMap, VssWriterMetadataComponent component)
    {
        pathSupport.getMailboxDatabaseFullPath(component).ifPresent(databaseFullPath ->
        {
            ExchangeMailboxDatabasePath databasePath = databaseFullPath.getDatabasePath();
            ExchangeServerPath serverPath = databasePath.getServerPath();
            final Map<ExchangeMailboxDatabasePath, ExchangeMailboxDatabase> databasesMap;
            // Servers are created lazily, so a server appears only if at least one of its
            // databases was found.
            if (serversMap.containsKey(serverPath))
            {
                databasesMap = serversMap.get(serverPath);
            }
            else
            {
                databasesMap = Maps.newHashMap();
                serversMap.put(serverPath, databasesMap);
            }

            // The first component wins for a database path. Since active and passive copies share
            // a path, the active flag and caption come from whichever component is listed first.
            if (!databasesMap.containsKey(databasePath))
            {
                // The component must have a caption. Optional.get throws NoSuchElementException
                // when it is empty.
                ExchangeMailboxDatabase database = new ExchangeMailboxDatabase(databasePath, databaseFullPath
                        .isActive(), component.getCaption().get(), Optional.empty(), Optional.empty(), Optional
                                                                                       .empty());
                databasesMap.put(databasePath, database);
            }
        });
    }
}
