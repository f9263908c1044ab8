/*
 * Wraps another MountOutput and passes every output-creation call straight to it. It adds
 * connectPath, which restores a network share connection for the mount point. connectPath finds
 * where the mount point goes through the wrapped output. It stops early for local paths and for
 * paths the connection manager can already reach. Otherwise it builds a network configuration from
 * the backup metadata, or a configuration without credentials for the share, and asks the manager
 * to connect to it. An IOException during reconnection is logged as a warning and not thrown.
 */
package com.jalvelio.restore;

import com.jalvelio.backup.BackupInfo;
import com.jalvelio.common.NetworkConfiguration;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.common.NetworkPath;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.disk.NetworkConnectionManager;
import com.jalvelio.network.NetworkConfigurationService;
import com.jalvelio.network.NetworkCredentialsManager;
import com.jalvelio.scan.ItemOutput;
import com.jalvelio.scan.LinkOutput;
import com.jalvelio.scan.MountOutput;
import com.jalvelio.scan.NodeOutput;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestoreMountOutput implements MountOutput
{
    private final Logger LOGGER = LoggerFactory.getLogger(RestoreMountOutput.class);
    private final MountOutput mountOutput;
    private final BackupInfo backupInfo;
    /**
     * Index path whose output location connectPath checks and reconnects.
     */
    private final TreePath mountPoint;
    private final RestoreNetworkConnectionFactory restoreNetworkConnectionFactory;
    private final TreePathFactory treePathFactory;

    public RestoreMountOutput(MountOutput mountOutput, BackupInfo backupInfo, TreePath mountPoint, RestoreNetworkConnectionFactory restoreNetworkConnectionFactory,
            TreePathFactory treePathFactory)
    {
        this.mountOutput = mountOutput;
        this.backupInfo = backupInfo;
        this.mountPoint = mountPoint;
        this.restoreNetworkConnectionFactory = restoreNetworkConnectionFactory;
        this.treePathFactory = treePathFactory;
    }

    @Override
    public void createRoot(TreePath indexPath) throws IOException
    {
        mountOutput.createRoot(indexPath);
    }

    @Override
    public Path getOutputPath(TreePath path)
    {
        return mountOutput.getOutputPath(path);
    }

    @Override
    public ItemOutput createItem(TreePath path, long size, String dataFormat, long lastModified, ExtraMap extra, boolean restoreExtra)
    {
        return mountOutput.createItem(path, size, dataFormat, lastModified, extra, restoreExtra);
    }

    @Override
    public NodeOutput createNode(TreePath originalPath, TreePath alternatePath, long lastModified, ExtraMap extra, boolean restoreExtra)
    {
        return mountOutput.createNode(originalPath, alternatePath, lastModified, extra, restoreExtra);
    }

    @Override
    public LinkOutput createItemLink(TreePath path, long lastModified, ExtraMap extra, boolean restoreExtra)
    {
        return mountOutput.createItemLink(path, lastModified, extra, restoreExtra);
    }

    @Override
    public LinkOutput createNodeLink(TreePath path, long lastModified, ExtraMap extra, boolean restoreExtra)
    {
        return mountOutput.createNodeLink(path, lastModified, extra, restoreExtra);
    }

    public void connectPath(NetworkConnectionManager networkConnectionManager)
    {
        // The location comes from the wrapped output's mapping of the mount point, not from the
        // mount point itself.
        Path outputPath = mountOutput.getOutputPath(this.mountPoint);

        if (!NetworkPath.isNetworkPath(outputPath.toAbsolutePath().toString()))
        {
            // This is not a network path. This is only for network paths.
            return;
        }

        // The manager's connect result decides the rest: true ends the method, and only false goes
        // on to reconnection.
        if (networkConnectionManager.connect(outputPath))
        {
            // There's no need to reconnect the path. It is already there.
            return;
        }

        // The path is not connected. Try to reconnect it.
        try
        {
            // The share name is the root name of the parsed absolute output path. An IOException
            // from this parse, from building the configuration or from connecting goes to the
            // catch below, so connectPath returns normally.
            String networkShareName = treePathFactory.parse(outputPath.toAbsolutePath().toString()).getRoot().getName();

            // Fall back to a configuration for the share without credentials when the backup metadata has none.
            NetworkConfiguration networkConfiguration = restoreNetworkConnectionFactory.createConfigurationFromBackupMetaData(backupInfo.getMetaInput().getMetaDataMap(), outputPath)
                    .orElse(
                            new NetworkConfigurationService(
                                    NetworkPath.toNetworkSharePath(networkShareName, false),
                                    Optional.empty(),
                                    NetworkCredentialsManager.EMPTY
                            ));

            // The manager gets either the configuration built from the backup metadata or the
            // fallback for the bare share.
            networkConnectionManager.connectAlternativeNetworkLocation(networkConfiguration);
        }

        catch (IOException ex)
        {
            LOGGER.warn(ex.getMessage(), ex);
        }
    }
}
