/*
 * Restore-side scan configuration on the shared base class. checksOnRestore first runs
 * offline-entity detection on the selected component paths. It then checks that the selected
 * writers exist on the live system. Where an offline writer appears in the loaded model, the
 * issues name each of its instances. getWriterRestorableComponents aborts if the loaded model has
 * unsupported features. Otherwise it pairs each explicitly included component with its writer id
 * and backup component.
 */
package com.jalvelio.vss.scan;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.vss.GeneralVssException;
import com.jalvelio.vss.VolumeShadowCopyService;
import com.jalvelio.vss.VssOfflineEntityDetector;
import com.jalvelio.vss.VssUnsupportedFeatureException;
import com.jalvelio.vss.VssWriterComponentId;
import com.jalvelio.vss.model.DefaultVssUnsupportedFeatureHandler;
import com.jalvelio.vss.model.VssFileDescriptorPathResolver;
import com.jalvelio.vss.model.VssTreeComponentModel;
import com.jalvelio.vss.model.VssTreeModel;
import com.jalvelio.vss.model.VssTreeWriterInstanceModel;
import com.jalvelio.vss.model.VssTreeWriterModel;
import com.jalvelio.vss.model.VssUnsupportedFeatureDetector;
import com.jalvelio.vss.model.VssUnsupportedFeatureHandler;
import com.jalvelio.vss.selection.VssExplicitInclusionServiceFactory;
import com.jalvelio.vss.selection.VssSelectionModelConfiguratorFactory;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestoreScanConfigurationSupport extends ScanConfigurationSupport
{
    private static final Logger LOGGER = LoggerFactory.getLogger(RestoreScanConfigurationSupport.class);
    /**
     * Used only to build the unsupported-feature detector factory in
     * getWriterRestorableComponents.
     */
    private final VssFileDescriptorPathResolver vssFileDescriptorPathResolver;

    public RestoreScanConfigurationSupport(StringResource strRes,
                                           VssFileDescriptorPathResolver vssFileDescriptorPathResolver,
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

        this.vssFileDescriptorPathResolver = vssFileDescriptorPathResolver;
    }

    /**
     * Reads the base class's memoized model, so repeated calls give the same selection model.
     */
    public SelectionModel getWriterSelectionModel()
    {
        return getWriterScanSelectionModel().getSelectionModel();
    }

    /**
     * Determines writer availability of the loaded model for the selected writers, and that the writers
     * identified on the resource files exist on the live system.
     */
    public void checksOnRestore(VssTreeModel loadedModel,
                                VssTreeModel liveModel,
                                IssueHandler issueHandler) throws GeneralVssException
    {
	    // Entity detection comes first and throws on fatal issues, so the writer check runs only
	    // when none were fatal; its result is not used here.
	    checkForOfflineVssEntities(issueHandler, liveModel, getSelectedWriterComponentPaths());
	    checkForOfflineWriters(issueHandler, liveModel, loadedModel);
    }

    void checkForOfflineWriters(IssueHandler issueHandler,
                                VssTreeModel liveModel,
                                VssTreeModel loadedModel) throws GeneralVssException {
        final Set<UUID> liveWriterIds = liveModel.getWriterClassIds();
        // An immutable snapshot of the selected writers absent from the live model.
        final Set<UUID> offlineWriterIds = Sets.difference(Sets.newHashSet(getSelectedWriterClassIds()), liveWriterIds).immutableCopy();
        // Returning here is the only path without an exception; any offline writer ends in a throw
        // below.
        if (offlineWriterIds.isEmpty())
            return;

        // Records offline writers that have instances in the loaded model, so the generic id-only
        // issue is raised only for the rest. Example: offline {W1, W2}, with W1 having two
        // instances in the loaded model, gives two named issues for W1 and one generic issue for
        // W2.
        final Set<UUID> knownWriters = Sets.newHashSetWithExpectedSize(offlineWriterIds.size());
        for (VssTreeWriterModel writerModel : loadedModel.getWriters()) {
            final UUID classId = writerModel.getClassId();
            if (offlineWriterIds.contains(classId)) {
                for (VssTreeWriterInstanceModel instanceModel : writerModel.getInstances()) {
                    final Issue issue = Issue.fatal("vss.selected.writer.0.is.offline.1",
                            new String[]{instanceModel.getMetadata().getName(), classId.toString()});
                    issueHandler.handle(issue);
                    LOGGER.error(issue.format(strRes));
                    // A loaded writer with no instances is never added here, so it falls through
                    // to the generic issue.
                    knownWriters.add(classId);
                }
            }
        }

        for (UUID writer : Sets.difference(offlineWriterIds, knownWriters)) {
            final Issue issue = Issue.fatal("vss.selected.writer.0.is.offline", new String[]{writer.toString()});
            issueHandler.handle(issue);
            LOGGER.error(issue.format(strRes));
        }
        // The message count uses offline writers, not issues raised; in the example above it is 2,
        // even though three issues were reported.
        if (offlineWriterIds.size() == 1)
            throw new VssOfflineWriterException(strRes.getString("vss.a.selected.writer.was.not.found"));
        else {
            // Always holds, since the empty case returned early and the single case is handled
            // above.
            Preconditions.checkState(offlineWriterIds.size() > 1);
            throw new VssOfflineWriterException(MessageFormat.format(strRes.getString("vss.0.selected.writers.were.not.found"), offlineWriterIds.size()));
        }
    }

	public List<VssWriterComponentInfo> getWriterRestorableComponents(VssTreeModel vssTreeModel,
																	  IssueHandler issueHandler)
	{
		// Unsupported features found by the detector are reported through the given IssueHandler.
		final VssUnsupportedFeatureHandler
			vssUnsupportedFeatureHandler = new DefaultVssUnsupportedFeatureHandler(strRes, issueHandler);

		final VssUnsupportedFeatureDetector.Factory
			detectorFactory = new VssUnsupportedFeatureDetector.Factory(vssFileDescriptorPathResolver,
				vssUnsupportedFeatureHandler,
			false,
			true,
			true);

		// Any unsupported feature aborts the whole call before components are listed.
		int issueCount = vssTreeModel.checkForUnsupportedFeatures(detectorFactory);
		if (issueCount > 0)
			throw new VssUnsupportedFeatureException(strRes.getString("vss.unsupported.feature.detected"));

		List<VssWriterComponentInfo> componentIds = Lists.newArrayList();
		// One info is produced per explicitly included component, which must have a backup component.
		for (VssWriterComponentId componentId : vssTreeModel.getExplicitlyIncludedComponentsForBackup())
		{
			VssTreeComponentModel component = vssTreeModel.getComponentById(componentId);
			componentIds.add(new VssWriterComponentInfo(componentId.getWriterId(),
				component.getBackupComponent().get()));
		}

		// Follows the order given by getExplicitlyIncludedComponentsForBackup.
		return componentIds;
	}
}
