package com.jalvelio.exchange.vss;

import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.exchange.model.ExchangeMailboxDatabasePath;
import com.jalvelio.exchange.model.ExchangePath;
import com.jalvelio.exchange.model.ExchangeServerPath;
import com.jalvelio.vss.VssWriterMetadataComponent;
import com.jalvelio.vss.selection.ComponentPathSupport;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;

import java.util.Optional;

/**
 * <p><code>ExchangePathSupport</code> provides path support for all Exchange related paths.</p>
 *
 */
public class ExchangePathSupport
{

    private final TreePathFactory treePathFactory;
    private final TreePath writerPath;
    private final TreePath activePath;
    private final TreePath passivePath;

    /**
     * Creates an instance of {@link ExchangePathSupport}.
     *
     * @param treePathFactory {@link TreePathFactory} used to create paths
     */
    public ExchangePathSupport(TreePathFactory treePathFactory)
    {
        this.treePathFactory = treePathFactory;

        // Every VSS component path starts with the writer class id as its first element.
        // startsWith(writerPath) is what separates Exchange components from those of other
        // writers.
        writerPath = treePathFactory.create(ExchangeVssToolkit.WRITER_CLASS_ID.toString());
        activePath = writerPath.append("Microsoft Exchange Server").append("Microsoft Information Store");
        // The replica path lies under the active path, so every passive path also starts with
        // activePath.
        passivePath = activePath.append("Replica");
    }

    /**
     * Gets the {@link TreePath} to Exchange Information store active components.
     *
     * @return tree path to Exchange Information store components
     */
    public TreePath getVssActivePath()
    {
        return activePath;
    }

    /**
     * Gets the {@link TreePath} to Exchange Information store passive (replica) components.
     *
     * @return tree path to Exchange Information store replica components
     */
    public TreePath getVssPassivePath()
    {
        return passivePath;
    }

    /**
     * Parses given tree path to an {@link ExchangePath} sub-class.
     *
     * <p>
     * A path with one element is a server path, a path with two elements is a mailbox database path.
     * </p>
     *
     * @param path some path
     * @return instance of {@link ExchangePath} parsed from {@code path}
     * @throws IllegalStateException if path has neither one nor two elements.
     */
    public ExchangePath parseDomainPath(TreePath path)
    {
        // Domain paths are relative to the selection root rather than VSS paths: "server" or
        // "server/database".
        int count = path.getElementCount();
        switch (count)
        {
            case 1:
                return new ExchangeServerPath(this, path);

            case 2:
                // The root element is taken as the server name.
                return new ExchangeMailboxDatabasePath(this, new ExchangeServerPath(this, path.getRoot()), path);

            default:
                throw new IllegalStateException("invalid number of elements to describe exchange domain path");
        }
    }

    /**
     * Gets root path for inclusion selection tree models.
     *
     * @return tree path
     */
    public TreePath getSelectionRoot()
    {
        return treePathFactory.create();
    }

    /**
     * Gets full {@link ExchangeServerPath path} for given server.
     *
     * @param serverName server name
     * @return server path
     */
    public ExchangeServerPath getServerPath(String serverName)
    {
        return new ExchangeServerPath(this, treePathFactory.create(serverName));
    }

    /**
     * Gets full {@link ExchangeMailboxDatabaseFullPath path} for given database component.
     *
     * @param component VSS writer component
     * @return an {@link ExchangeMailboxDatabaseFullPath} or empty
     */
    Optional<ExchangeMailboxDatabaseFullPath> getMailboxDatabaseFullPath(VssWriterMetadataComponent component)
    {
        // A component without a logical path throws IllegalStateException instead of yielding
        // empty.
        Preconditions.checkState(component.getLogicalPath().isPresent(), "exchange component logical path required");

        ComponentPathSupport componentPathSupport = new ComponentPathSupport(treePathFactory);
        TreePath componentPath = componentPathSupport.getComponentPath(writerPath, component);

        return getMailboxDatabaseFullPath(componentPath);
    }

    /**
     * Gets full {@link ExchangeMailboxDatabaseFullPath path} for given component path.
     *
     * @param componentPath path of VSS component
     * @return an {@link ExchangeMailboxDatabaseFullPath} or empty
     */
    Optional<ExchangeMailboxDatabaseFullPath> getMailboxDatabaseFullPath(TreePath componentPath)
    {
        if (!componentPath.startsWith(writerPath))
        {
            return Optional.empty();
        }

        int elementCount = componentPath.getElementCount();
        // Passive must be tested before active, because passive paths also start with activePath.
        // Swapping the checks would treat replica paths as active with the wrong depth. Example:
        // writer/Microsoft Exchange Server/Microsoft Information Store/Replica/SRV1/DB1 has 6
        // elements.
        if (componentPath.startsWith(passivePath))
        {
            if (elementCount == 6)
            { // writer/microsoft exchange server/microsoft information store/replica/server/database
                return Optional.of(createMailboxDatabaseFullPath(componentPath, false));
            }
            else if (elementCount == 7)
            { // writer/microsoft exchange server/microsoft information store/replica/server/database/File
                return Optional.empty();
            }
        }
        else if (componentPath.startsWith(activePath))
        {
            if (elementCount == 5)
            { // writer/microsoft exchange server/microsoft information store/server/database
                return Optional.of(createMailboxDatabaseFullPath(componentPath, true));
            }
            else if (elementCount == 6)
            { // writer/microsoft exchange server/microsoft information store/server/database/File
                return Optional.empty();
            }
        }

        // Any other depth under the writer throws, including the writer or store path itself. Only
        // paths outside the writer are skipped quietly.
        throw new IllegalStateException("unsupported component path encountered: " + componentPath.getFullPath(Joiner.on("\\")));
    }

    private ExchangeMailboxDatabaseFullPath createMailboxDatabaseFullPath(TreePath componentPath, boolean active)
    {
        // The server is the parent's last element and the database is the last element, so
        // "Replica" is dropped. Active and passive copies of one database get the same database
        // path and differ only in the active flag.
        ExchangeServerPath serverPath = getServerPath(componentPath.getParent().get().getName());
        ExchangeMailboxDatabasePath databasePath = serverPath.append(componentPath.getName());

        return new ExchangeMailboxDatabaseFullPath(databasePath, active);
    }
}
