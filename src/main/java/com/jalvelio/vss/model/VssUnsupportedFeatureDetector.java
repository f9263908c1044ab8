/*
 * Walks a writer tree as a visitor and sends a report to a wrapped handler for each metadata or
 * backup feature that a check flags, counting every report. The Factory holds the configuration
 * and wraps its handler in a new counting handler on each create call, so each detector's count
 * starts at zero. Instance visits run restore-method checks when restore checks are on and
 * excluded-file checks when backup checks are on. Component visits run only with backup checks on
 * and add a dependency check unless fsr checks are on. Writer visits report nothing, and
 * getNumberOfIssuesDetected gives the total after traversal.
 */
package com.jalvelio.vss.model;

import com.jalvelio.common.NetworkPath;
import com.jalvelio.common.TreePath;
import com.jalvelio.vss.VssRestoreMethodType;
import com.jalvelio.vss.VssWriterMetadata;
import com.jalvelio.vss.VssWriterMetadataComponent;
import com.jalvelio.vss.VssWriterMetadataFileDescriptor;
import com.jalvelio.vss.VssWriterMetadataRestoreMethod;
import com.jalvelio.vss.VssWriterRestoreInvolvementType;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Optional;
import java.util.function.IntFunction;

public class VssUnsupportedFeatureDetector implements VssTreeEntryVisitor {


    /**
     * Captures the check flags and the base handler once, so several detectors can be created with
     * the same setup.
     */
    public static class Factory {
        private final VssPathResolver pathResolver;
        private final VssUnsupportedFeatureHandler handler;
        private final boolean fsrChecks;
        private final boolean backupChecks;
        private final boolean restoreChecks;

        public Factory(VssPathResolver pathResolver,
                       VssUnsupportedFeatureHandler handler,
                       boolean fsrChecks,
                       boolean backupChecks,
                       boolean restoreChecks) {

            this.pathResolver = pathResolver;
            this.handler = handler;
            this.fsrChecks = fsrChecks;
            this.backupChecks = backupChecks;
            this.restoreChecks = restoreChecks;
        }

        /**
         * Create an instance of detector with the configured parameters.
         * @return instance of detector
         */
        public VssUnsupportedFeatureDetector create() {
            // Each detector gets its own counting wrapper, so counts from separate runs stay apart
            // while the base handler is shared.
            return new VssUnsupportedFeatureDetector(pathResolver, new VssUnsupportedFeatureCountHandler(handler), 
                    fsrChecks, backupChecks, restoreChecks);
        }

    }

    private final VssPathResolver pathResolver;
    /**
     * Counting wrapper around the configured handler; every report in this class goes through it.
     */
    private final VssUnsupportedFeatureCountHandler handler;
    /**
     * When true, only the component dependency check is skipped; no other check reads this flag.
     */
    private final boolean fsrChecks;
    private final boolean backupChecks;
    private final boolean restoreChecks;

    private VssUnsupportedFeatureDetector(VssPathResolver pathResolver,
                                          VssUnsupportedFeatureCountHandler handler,
                                          boolean fsrChecks,
                                          boolean backupChecks,
                                          boolean restoreChecks) {

        this.pathResolver = pathResolver;
        this.handler = handler;
        this.fsrChecks = fsrChecks;
        this.backupChecks = backupChecks;
        this.restoreChecks = restoreChecks;
    }

    /**
     * Get the number of issues detected by the visitor.
     * 
     * @return number detected
     */
    int getNumberOfIssuesDetected() {
        return handler.getNumberOfIssuesDetected();
    }

    /**
     * Writer nodes carry no checks here; only instances and components are inspected.
     */
    @Override
    public void visit(VssTreeWriterModel writerModel) {
    }

    @Override
    public void visit(VssTreeWriterInstanceModel instanceModel) {
        if (restoreChecks) {
            unsupportedRestoreMethod(instanceModel);
        }

        if (backupChecks) {
            VssWriterMetadata metadata = instanceModel.getMetadata();

            // At instance level only the writer's excluded files are checked; a count of zero
            // yields an empty list and no checks.
            for (VssWriterMetadataFileDescriptor fileDescription : getFileDescriptorList(metadata.getExcludeFileCount(), metadata::getExcludeFile)) {
                checkFileDescriptorsForUnsupportedFeatures(instanceModel, fileDescription);
            }
        }
    }

    /**
     * All four checks run independently, so one restore method can produce up to four reports. A
     * writer without a restore method produces none.
     */
    private void unsupportedRestoreMethod(VssTreeWriterInstanceModel instanceModel) {
        Optional<VssWriterMetadataRestoreMethod> restoreMethod = instanceModel.getMetadata().getRestoreMethod();
        if (restoreMethod.isPresent()) {
            unsupportedRestoreMethodAlternateMappingCheck(instanceModel, restoreMethod.get());
            unsupportedRestoreMethodRebootRequiredCheck(instanceModel, restoreMethod.get());
            unsupportedRestoreMethodTypeCheck(instanceModel, restoreMethod.get());
            unsupportedRestoreMethodModeCheck(instanceModel, restoreMethod.get());
        }
    }

    private void unsupportedRestoreMethodAlternateMappingCheck(
            VssTreeWriterInstanceModel instanceModel, VssWriterMetadataRestoreMethod restoreMethod) {

        if (restoreMethod.getAlternateMappingCount() > 0) {
            handler.unsupportedFeatureDetected(instanceModel, "vss.unsupported.feature.restore.method.alternate.mapping");
        }
    }

    private void unsupportedRestoreMethodRebootRequiredCheck(
            VssTreeWriterInstanceModel instanceModel, VssWriterMetadataRestoreMethod restoreMethod) {

        if (restoreMethod.isRebootRequired()) {
            handler.unsupportedFeatureDetected(instanceModel, "vss.unsupported.feature.restore.method.reboot.required");
        }
    }

    private void unsupportedRestoreMethodTypeCheck(
            VssTreeWriterInstanceModel instanceModel, VssWriterMetadataRestoreMethod restoreMethod) {

        // Every method type other than VSS_RME_RESTORE_IF_CAN_REPLACE is reported.
        if (restoreMethod.getMethod() != VssRestoreMethodType.VSS_RME_RESTORE_IF_CAN_REPLACE) {
            handler.unsupportedFeatureDetected(instanceModel, "vss.unsupported.feature.restore.method.type");
        }
    }

    private void unsupportedRestoreMethodModeCheck(
            VssTreeWriterInstanceModel instanceModel, VssWriterMetadataRestoreMethod restoreMethod) {

        VssWriterRestoreInvolvementType type = restoreMethod.getWriterRestoreInvolvement();
        if (type == VssWriterRestoreInvolvementType.VSS_WRE_IF_REPLACE_FAILS ||
                type == VssWriterRestoreInvolvementType.VSS_WRE_NEVER) {

            handler.unsupportedFeatureDetected(instanceModel, "vss.unsupported.feature.restore.method.mode");
        }
    }

    @Override
    public void visit(VssTreeComponentModel componentModel) {
        // Every component check depends on backup checks, so with them off nothing is reported for
        // components even when restore checks are on.
        if (!backupChecks) {
            return;
        }

        if (!fsrChecks) {
            unsupportedDependencyCheck(componentModel);
        }

        // These three checks report only when getBackupComponent is present; without it they are
        // silent.
        unsupportedPartialFileCheck(componentModel);
        unsupportedDirectedTargetCheck(componentModel);
        unsupportedAlternateLocationMappingCheck(componentModel);

        VssWriterMetadataComponent metadata = componentModel.getMetadata();
        // File, database file and database log file descriptors are checked together, each for an
        // alternate location and a network path, so one descriptor can yield two reports. Example:
        // two files, one database file and no log files give three descriptors and up to six
        // reports.
        for (VssWriterMetadataFileDescriptor fileDescription : Iterables.concat(
                getFileDescriptorList(metadata.getFileCount(), metadata::getFile),
                getFileDescriptorList(metadata.getDatabaseFileCount(), metadata::getDatabaseFile),
                getFileDescriptorList(metadata.getDatabaseLogFileCount(), metadata::getDatabaseLogFile))) {

            checkFileDescriptorsForUnsupportedFeatures(componentModel, fileDescription);
        }
    }

    /**
     * Turns an indexed count and getter pair into a list by calling the getter eagerly for indices
     * 0 to count minus 1. A zero count returns an empty list, and a negative count makes
     * newArrayListWithCapacity throw IllegalArgumentException.
     */
    Iterable<VssWriterMetadataFileDescriptor> getFileDescriptorList(int descriptorCount,
            IntFunction<VssWriterMetadataFileDescriptor> descriptorGetter) {

        List<VssWriterMetadataFileDescriptor> descriptors = Lists.newArrayListWithCapacity(descriptorCount);

        for (int i = 0; i < descriptorCount; i++) {
            descriptors.add(descriptorGetter.apply(i));
        }

        return descriptors;
    }

    private void unsupportedDependencyCheck(VssTreeComponentModel componentModel) {
        if (componentModel.getMetadata().getDependencyCount() > 0) {
            handler.unsupportedFeatureDetected(componentModel, "vss.unsupported.feature.component.dependencies");
        }
    }

    private void unsupportedPartialFileCheck(VssTreeComponentModel componentModel) {
        componentModel.getBackupComponent().ifPresent(c -> {
            if (c.getPartialFileCount() > 0) {
                handler.unsupportedFeatureDetected(componentModel, "vss.unsupported.feature.partial.files");
            }
        });
    }

    private void unsupportedDirectedTargetCheck(VssTreeComponentModel componentModel) {
        componentModel.getBackupComponent().ifPresent(c -> {
            if (c.getDirectedTargetCount() > 0) {
                handler.unsupportedFeatureDetected(componentModel, "vss.unsupported.feature.directed.targets");
            }
        });
    }

    private void unsupportedAlternateLocationMappingCheck(VssTreeComponentModel componentModel) {
        componentModel.getBackupComponent().ifPresent(c -> {
            if (c.getAlternateLocationMappingCount() > 0) {
                handler.unsupportedFeatureDetected(componentModel, "vss.unsupported.feature.alternate.mapping");
            }
        });
    }

    /**
     * Overloaded per node type because the handler has a separate callback for components and
     * instances; both overloads run the same two descriptor checks.
     */
    private void checkFileDescriptorsForUnsupportedFeatures(
            VssTreeComponentModel componentModel,
            VssWriterMetadataFileDescriptor fileDescription) {

        unsupportedAlternateLocationCheck(componentModel, fileDescription);
        unsupportedNetworkPathCheck(componentModel, fileDescription);
    }

    private void checkFileDescriptorsForUnsupportedFeatures(
            VssTreeWriterInstanceModel instanceModel,
            VssWriterMetadataFileDescriptor fileDescription) {

        unsupportedAlternateLocationCheck(instanceModel, fileDescription);
        unsupportedNetworkPathCheck(instanceModel, fileDescription);
    }

    /**
     * The descriptor path is resolved first, so the network test sees the resolved tree path
     * rather than the raw metadata path.
     */
    private boolean detectUnsupportedNetworkPath(VssWriterMetadataFileDescriptor fileDescription) {
        TreePath nodePath = pathResolver.resolve(fileDescription.getPath());
        return NetworkPath.isNetworkPath(nodePath);
    }

    private void unsupportedNetworkPathCheck(
            VssTreeComponentModel componentModel, VssWriterMetadataFileDescriptor fileDescription) {

        if (detectUnsupportedNetworkPath(fileDescription)) {
            handler.unsupportedFeatureDetected(componentModel, "vss.unsupported.feature.network.location");
        }
    }

    private void unsupportedNetworkPathCheck(
            VssTreeWriterInstanceModel instanceModel, VssWriterMetadataFileDescriptor fileDescription) {

        if (detectUnsupportedNetworkPath(fileDescription)) {
            handler.unsupportedFeatureDetected(instanceModel, "vss.unsupported.feature.network.location");
        }
    }

    private boolean detectUnsupportedAlternateLocation(VssWriterMetadataFileDescriptor fileDescription) {
        // Any alternate location counts, whatever its value.
        return fileDescription.getAlternateLocation().isPresent();
    }

    private void unsupportedAlternateLocationCheck(
            VssTreeComponentModel componentModel, VssWriterMetadataFileDescriptor fileDescription) {

        if (detectUnsupportedAlternateLocation(fileDescription)) {
            handler.unsupportedFeatureDetected(componentModel, "vss.unsupported.feature.alternate.location");
        }
    }

    private void unsupportedAlternateLocationCheck(
            VssTreeWriterInstanceModel instanceModel, VssWriterMetadataFileDescriptor fileDescription) {

        if (detectUnsupportedAlternateLocation(fileDescription)) {
            handler.unsupportedFeatureDetected(instanceModel, "vss.unsupported.feature.alternate.location");
        }
    }

    /**
     * Forwards each report to the wrapped handler and then increments the count, so a report whose
     * forwarding throws is not counted.
     */
    private static class VssUnsupportedFeatureCountHandler implements VssUnsupportedFeatureHandler {
        private final VssUnsupportedFeatureHandler handler;
        private int issueCount = 0;

        VssUnsupportedFeatureCountHandler(VssUnsupportedFeatureHandler handler) {
            this.handler = handler;
        }

        int getNumberOfIssuesDetected() {
            return issueCount;
        }

        @Override
        public void unsupportedFeatureDetected(VssTreeWriterModel writerModel, String featureNameKey) {
            handler.unsupportedFeatureDetected(writerModel, featureNameKey);
            issueCount++;
        }

        @Override
        public void unsupportedFeatureDetected(VssTreeWriterInstanceModel instanceModel, String featureNameKey) {
            handler.unsupportedFeatureDetected(instanceModel, featureNameKey);
            issueCount++;
        }

        @Override
        public void unsupportedFeatureDetected(VssTreeComponentModel componentModel, String featureNameKey) {
            handler.unsupportedFeatureDetected(componentModel, featureNameKey);
            issueCount++;
        }
    }

}
