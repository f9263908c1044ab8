/*
 * Backup-side scan configuration built on the shared base class. checksOnBackup runs three checks
 * in order, and each can throw VssOfflineWriterException. First it runs the shared offline-entity
 * detection over the selected component paths. Next it checks for selected writers missing from
 * the live model. Last it checks for selected components that are neither covered by offline
 * models nor by explicitly included components. Each check sends its fatal issues to the
 * IssueHandler and logs them before throwing one count-based message. If all checks pass, the
 * inclusion models of the offline entities are returned as one flat list.
 */
package com.jalvelio.vss.scan;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.selection.InclusionModel;
import com.jalvelio.vss.GeneralVssException;
import com.jalvelio.vss.VolumeShadowCopyService;
import com.jalvelio.vss.VssOfflineEntityDetector;
import com.jalvelio.vss.VssOfflineEntityResult;
import com.jalvelio.vss.VssWriterComponentId;
import com.jalvelio.vss.model.VssTreeModel;
import com.jalvelio.vss.selection.ComponentPathSupport;
import com.jalvelio.vss.selection.VssExplicitInclusionServiceFactory;
import com.jalvelio.vss.selection.VssSelectionModelConfiguratorFactory;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.io.File;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackupScanConfigurationSupport extends ScanConfigurationSupport
{
    private static final Logger LOGGER = LoggerFactory.getLogger(BackupScanConfigurationSupport.class);
    private final ComponentPathSupport componentPathSupport;
    /**
     * Writer class ids whose absence from the live model is tolerated; the first constructor
     * leaves this empty.
     */
    private final Set<UUID> allowedOfflineWriters;

    /**
     * Passes the given factory straight to the base class, which wraps it so the model is created
     * once.
     */
    public BackupScanConfigurationSupport(StringResource strRes,
                                          ComponentPathSupport componentPathSupport,
                                          Iterable<UUID> selectedWriterClassIds,
                                          ScanSelectionModelFactory vssWriterSelectionModelFactory,
                                          VolumeShadowCopyService volumeShadowCopyService,
                                          VssExplicitInclusionServiceFactory vssExplicitInclusionServiceFactory,
                                          VssSelectionModelConfiguratorFactory vssSelectionModelConfiguratorFactory,
	                                      VssOfflineEntityDetector vssOfflineEntityDetector)
    {
        super(strRes,
            selectedWriterClassIds,
            vssWriterSelectionModelFactory,
            volumeShadowCopyService,
            vssExplicitInclusionServiceFactory,
            vssSelectionModelConfiguratorFactory,
		    vssOfflineEntityDetector);

        this.componentPathSupport = componentPathSupport;
        // With an empty set, any selected writer that is missing from the live model and has no
        // offline model is fatal.
        this.allowedOfflineWriters = ImmutableSet.of();
    }

    /**
     * The writer selection comes from the selection spec factory where it also builds writer
     * selection models (a backup with VSS); otherwise the writer selection is empty. Writers in
     * allowedOfflineWriters may be offline without failing the backup.
     */
    public BackupScanConfigurationSupport(StringResource strRes,
                                          ComponentPathSupport componentPathSupport,
                                          Set<UUID> selectedWriterClassIds,
                                          Set<UUID> allowedOfflineWriters,
                                          SelectionSpecFactory selectionSpecFactory,
                                          VolumeShadowCopyService volumeShadowCopyService,
                                          VssExplicitInclusionServiceFactory vssExplicitInclusionServiceFactory,
                                          VssSelectionModelConfiguratorFactory vssSelectionModelConfiguratorFactory,
                                          VssOfflineEntityDetector vssOfflineEntityDetector)
    {
        // With the constant empty model there are no inclusion roots, so
        // getSelectedWriterComponentPaths yields nothing and no component is checked.
        super(strRes,
            selectedWriterClassIds,
            selectionSpecFactory instanceof ScanSelectionModelFactory
                ? (ScanSelectionModelFactory) selectionSpecFactory
                : ScanSelectionModelFactory.constant(new ScanSelectionModel()),
            volumeShadowCopyService,
            vssExplicitInclusionServiceFactory,
            vssSelectionModelConfiguratorFactory,
            vssOfflineEntityDetector);

        this.componentPathSupport = componentPathSupport;
        // Taken as an immutable copy, so later changes to the caller's set do not alter which
        // writers may be offline.
        this.allowedOfflineWriters = ImmutableSet.copyOf(allowedOfflineWriters);
    }

    /**
     * Determines writer and writer component availability of the current system and of the user-selected writers.
     * <p>
     * This method implements the comparison between the live file system model against the selected source tree.
     *
     * @return inclusion models of the supported offline entities
     *
     * @throws com.jalvelio.vss.GeneralVssException
     */
    public Iterable<InclusionModel> checksOnBackup(VssTreeModel liveModel,
                                                   Iterable<VssWriterComponentId> explicitlyIncludedComponents,
                                                   IssueHandler issueHandler)
            throws GeneralVssException
    {
        // Only inclusion roots with more than one path element are counted as component paths; see
        // the base class.
        Set<TreePath> selectedComponentPaths = getSelectedWriterComponentPaths();
	    // Throws if the detector reports any fatal issue, so the writer and component checks run
	    // only when none were fatal.
	    final VssOfflineEntityResult result = checkForOfflineVssEntities(issueHandler, liveModel, selectedComponentPaths);
        final Map<UUID, Map<TreePath, InclusionModel>> offlineModels = result.getOfflineModels();
        // Writers that have offline models or are allowed offline are passed in as supported, so
        // their absence from the live model is not reported as fatal.
        checkForOfflineWriters(issueHandler, liveModel, Sets.union(offlineModels.keySet(), allowedOfflineWriters));
        // Component paths already handled by an offline model are removed from the component
        // check. Example: selected {W/a, W/b} with an offline model for W/a leaves only W/b to
        // check.
        final Set<TreePath> offlineComponentPaths = offlineModels.values()
            .stream()
            .flatMap(m -> m.keySet().stream())
            .collect(Collectors.toSet());
        // Sets.difference gives a view; checkForOfflineWriterComponents copies it before removing
        // entries.
        Set<TreePath> componentPaths = Sets.difference(selectedComponentPaths, offlineComponentPaths);
        checkForOfflineWriterComponents(issueHandler, componentPaths, explicitlyIncludedComponents);

        // Flattens every writer's per-path models into one list, in the map's iteration order.
        final ImmutableList.Builder<InclusionModel> builder = ImmutableList.builder();
        offlineModels.values().forEach(c -> c.values().forEach(builder::add));
        return builder.build();
    }

    /**
     * Reports selected writers that are neither in the live model nor supported offline. Example:
     * selected {W1, W2, W3}, live {W1}, supported {W2} leaves W3: one fatal issue, then the
     * single-writer exception.
     */
    void checkForOfflineWriters(IssueHandler issueHandler,
                                VssTreeModel liveModel,
                                Set<UUID> supportedOfflineWriters)
            throws GeneralVssException
    {
        Set<UUID> writers = Sets.newHashSet(getSelectedWriterClassIds());
        writers.removeAll(liveModel.getWriterClassIds());
        writers.removeAll(supportedOfflineWriters);
        for (UUID writer : writers)
        {
            Issue issue = Issue.fatal("vss.selected.writer.0.is.offline", new String[]{writer.toString()});
            issueHandler.handle(issue);
            LOGGER.error(issue.format(strRes));
        }
        // No exception is thrown when nothing is left; otherwise the message is chosen by count,
        // for example 3 gives the plural message formatted with 3.
        if (writers.size() == 1)
            throw new VssOfflineWriterException(strRes.getString("vss.a.selected.writer.was.not.found"));
        else if (writers.size() > 1)
            throw new VssOfflineWriterException(MessageFormat.format(strRes.getString("vss.0.selected.writers.were.not.found"), writers.size()));

    }

    void checkForOfflineWriterComponents(IssueHandler issueHandler,
                                         Set<TreePath> components,
                                         Iterable<VssWriterComponentId> explicitlyIncludedComponents)
    {
        // Copied into a mutable set so removeIf works even when given an immutable set or a Sets
        // view, and the caller's set stays untouched.
        components = Sets.newHashSet(components);
        for (VssWriterComponentId component : explicitlyIncludedComponents)
        {
            TreePath path = componentPathSupport.getComponentPath(component);
            // A selected path counts as present when an explicitly included component path equals
            // it or lies beneath it. Example: selected W/a is removed by included W/a/b but not by
            // included W/c.
            components.removeIf(c -> c.isAncestorOf(path) || c.equals(path));
        }
	    // Each remaining path is reported with its elements joined by the platform file separator.
	    for (TreePath path : components)
        {
            Issue issue = Issue.fatal("vss.selected.writer.component.0.is.offline",
                new String[]{path.getFullPath(Joiner.on(File.separatorChar))});
            issueHandler.handle(issue);
            LOGGER.error(issue.format(strRes));
        }
        // Same count-based choice as for writers: 0 returns, 1 gives the singular message, more
        // gives the count.
        if (components.size() == 1)
            throw new VssOfflineWriterException(strRes.getString("vss.a.selected.writer.component.was.not.found"));
        else if (components.size() > 1)
            throw new VssOfflineWriterException(MessageFormat.format(strRes.getString("vss.0.selected.writer.components.were.not.found"), components.size()));
    }
}
