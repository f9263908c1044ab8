/*
 * Shared base for backup and restore scan configuration. It holds the selected writer ids and a
 * memoized selection-model factory, so every accessor in one instance works on the same
 * ScanSelectionModel. From that model it builds explicit-inclusion services, selection-to-file
 * configurators and the set of selected component paths. checkForOfflineVssEntities runs the
 * offline-entity detector and forwards and logs every issue, then throws a single
 * VssOfflineWriterException if any issue was fatal.
 */
package com.jalvelio.vss.scan;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.selection.InclusionEntry;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.vss.VolumeShadowCopyService;
import com.jalvelio.vss.VssClient;
import com.jalvelio.vss.VssFileSpecBackupType;
import com.jalvelio.vss.VssOfflineEntityDetector;
import com.jalvelio.vss.VssOfflineEntityResult;
import com.jalvelio.vss.VssWriterComponentId;
import com.jalvelio.vss.model.VssTreeModel;
import com.jalvelio.vss.selection.VssExplicitInclusionService;
import com.jalvelio.vss.selection.VssExplicitInclusionServiceFactory;
import com.jalvelio.vss.selection.VssSelectionModelConfiguratorFactory;
import com.jalvelio.vss.selection.VssSelectionToFileSelection;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScanConfigurationSupport
{
	private static final Logger LOGGER = LoggerFactory.getLogger(ScanConfigurationSupport.class);

    /**
     * Protected so subclasses can format issue and exception messages with the same resource.
     */
    protected final StringResource strRes;
    /**
     * Kept as given; duplicates are removed on each call to getSelectedWriterClassIds.
     */
    private final Iterable<UUID> selectedWriterClassIds;
    private final ScanSelectionModelFactory vssWriterSelectionModelFactory;
    private final VolumeShadowCopyService volumeShadowCopyService;
    private final VssExplicitInclusionServiceFactory vssExplicitInclusionServiceFactory;
    private final VssSelectionModelConfiguratorFactory vssSelectionModelConfiguratorFactory;
	private final VssOfflineEntityDetector vssOfflineEntityDetector;

	public ScanConfigurationSupport(StringResource strRes,
                                    Iterable<UUID> selectedWriterClassIds,
                                    ScanSelectionModelFactory vssWriterSelectionModelFactory,
                                    VolumeShadowCopyService volumeShadowCopyService,
                                    VssExplicitInclusionServiceFactory vssExplicitInclusionServiceFactory,
                                    VssSelectionModelConfiguratorFactory vssSelectionModelConfiguratorFactory,
                                    VssOfflineEntityDetector vssOfflineEntityDetector)
    {
        this.strRes = strRes;
        this.selectedWriterClassIds = selectedWriterClassIds;
        // Wrapped so the caller's factory is invoked at most once per instance, and all methods
        // here share one model.
        this.vssWriterSelectionModelFactory = new MemoizeScanSelectionModelFactory(vssWriterSelectionModelFactory);
        this.volumeShadowCopyService = volumeShadowCopyService;
        this.vssExplicitInclusionServiceFactory = vssExplicitInclusionServiceFactory;
        this.vssSelectionModelConfiguratorFactory = vssSelectionModelConfiguratorFactory;
	    this.vssOfflineEntityDetector = vssOfflineEntityDetector;
    }

    /**
     * Builds a fresh HashSet on every call, so duplicates drop out and the array order is not
     * defined. Example: [W1, W1, W2] gives a two-element array.
     */
    public UUID[] getSelectedWriterClassIds()
    {
        HashSet<UUID> writerClassIds = Sets.newHashSet(selectedWriterClassIds);
        return writerClassIds.toArray(new UUID[writerClassIds.size()]);
    }

    public VssClient createVssClient() {
        return volumeShadowCopyService.createClient(strRes);
    }

    protected ScanSelectionModel getWriterScanSelectionModel()
    {
        return vssWriterSelectionModelFactory.createModel();
    }

    /**
     * Only inclusion roots with more than one path element are kept. Example: root [W] is skipped
     * and [W, c] is added.
     */
    protected Set<TreePath> getSelectedWriterComponentPaths() {
        final ImmutableSet.Builder<TreePath> components = ImmutableSet.builder();
        final SelectionModel selectionModel = getWriterScanSelectionModel().getSelectionModel();
        for (InclusionEntry inclusionRoot : selectionModel.listInclusionRoots())
		{
            final TreePath path = inclusionRoot.getPath();
            if (path.getElementCount() > 1) {
                components.add(path);
            }
		}
		return components.build();
    }

    /**
     * The selection model and the disabled-unchanged-optimization set come from the same memoized
     * model.
     */
    public VssSelectionToFileSelection createVssSelectionToFileSelectionConfigurator(VssFileSpecBackupType backupType)
    {
        ScanSelectionModel scanSelectionModel = getWriterScanSelectionModel();

        return vssSelectionModelConfiguratorFactory.create(scanSelectionModel.getSelectionModel(),
                scanSelectionModel.getDisabledUnchangedOptimizationSet(),
                backupType);
    }

    /**
     * A new inclusion service is created on every call, from the shared selection model and the
     * given tree model.
     */
    public List<VssWriterComponentId> getExplicitlyIncludedComponents(VssTreeModel vssTreeModel)
    {
        VssExplicitInclusionService vssExplicitInclusionService =
                vssExplicitInclusionServiceFactory.create(getWriterScanSelectionModel().getSelectionModel(),
			vssTreeModel);

        return vssExplicitInclusionService.getExplicitlyIncludedComponents();
    }

	/**
	 * Every issue reaches the handler before any exception is thrown, so the handler sees all of
	 * them. Only fatal issues count toward the exception. A level other than warning, error or
	 * fatal throws IllegalStateException.
	 */
	VssOfflineEntityResult checkForOfflineVssEntities(final IssueHandler issueHandler,
													  final VssTreeModel liveModel,
													  final Set<TreePath> componentPaths)
	{
		LOGGER.debug("Running offline vss entity checks");
		final VssOfflineEntityResult result = vssOfflineEntityDetector.detect(liveModel, componentPaths);
		final List<Issue> issues = result.getIssues();
		LOGGER.debug("Completed offline vss entity checks (issue size: {})", issues.size());

		int fatalCount = 0;
		for (Issue issue : issues)
		{
			issueHandler.handle(issue);
			switch (issue.getLevel())
			{
				case warning:
					LOGGER.warn(issue.format(strRes));
					break;
				case error:
					LOGGER.error(issue.format(strRes));
					break;
				case fatal:
					++fatalCount;
					LOGGER.error(issue.format(strRes));
					break;
				default:
					throw new IllegalStateException("unknown issue level: " + issue.getLevel());
			}
		}

		// One fatal issue gives the singular message and more give the count. With no fatal
		// issues, the detector's result is returned to the caller.
		if (fatalCount == 1)
			throw new VssOfflineWriterException(
				strRes.getString("vss.entity.a.required.backup.component.was.not.found"));
		else if (fatalCount > 1)
			throw new VssOfflineWriterException(
				MessageFormat.format(strRes.getString("vss.entity.0.required.backup.components.were.not.found"),
					fatalCount));

		return result;
	}
}
