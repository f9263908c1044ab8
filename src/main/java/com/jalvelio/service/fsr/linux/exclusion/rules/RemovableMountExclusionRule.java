/*
 * Excludes the mount points of removable block devices from a volume's selection. The constructor
 * reads the device model once and keeps the mount points of devices flagged removable. When the
 * rule is applied, each of the volume's mount points found in that list is excluded through the
 * TertiaryFeature layer. The nested Factory builds the device model from lsblk; if that throws, it
 * returns a rule that only logs a warning and excludes nothing.
 */
package com.jalvelio.service.fsr.linux.exclusion.rules;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.LayeredSelectionModelEditor;
import com.jalvelio.selection.StandardSelectionEditor;
import com.jalvelio.service.fsr.linux.BlockDeviceModel;
import com.jalvelio.service.fsr.linux.LinuxFsbSelectionExclusionRule;
import com.jalvelio.service.fsr.linux.Lsblk;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.Streams;

import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

class RemovableMountExclusionRule implements LinuxFsbSelectionExclusionRule {
    private static final Logger LOGGER = LoggerFactory.getLogger(RemovableMountExclusionRule.class);
    /**
     * Filled once in the constructor, so devices attached after the rule is built are not seen by
     * it.
     */
    final List<TreePath> removableMountPoints;

    RemovableMountExclusionRule(final TreePathFactory treePathFactory, final BlockDeviceModel blockDeviceModel) {
        // A device is kept only when its removable flag is present and true, since an absent flag
        // counts as false. Its mount point must then be present and non-empty. For example, a
        // removable device with mount point "" is dropped before parsing.
        removableMountPoints = blockDeviceModel.getDevices().values().stream()
                .filter(device -> device.getRm().orElse(false))
                .map(BlockDeviceModel.BlockDevice::getMountpoint)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .filter(Predicates.not(Strings::isNullOrEmpty))
                .map(treePathFactory::parse)
                .collect(Collectors.toList());
    }

    @Override
    public void applyTo(final Volume volume, final LayeredSelectionModelEditor editor, final IssueHandler issueHandler) {
        final StandardSelectionEditor tertiaryFeatureEditor = editor.getLayerEditor(Authority.TertiaryFeature);

        // Matching relies on TreePath equality with the parsed paths. Mount points that are not
        // removable are left untouched, and each match is excluded once.
        Streams.stream(volume.getMountPoints())
                .filter(removableMountPoints::contains)
                .forEach(tertiaryFeatureEditor::excludeNode);
    }

    @Component
    static class Factory implements Supplier<LinuxFsbSelectionExclusionRule> {

        private final TreePathFactory treePathFactory;
        private final StringResource stringResource;

        Factory(TreePathFactory treePathFactory, StringResource stringResource) {
            this.treePathFactory = treePathFactory;
            this.stringResource = stringResource;
        }

        /**
         * Any exception from finding the executable or reading the model propagates to get().
         */
        private BlockDeviceModel createBlockDeviceModel() throws Exception {
            return Lsblk.findExecutable().getBlockDeviceModel();
        }

        @Override
        public LinuxFsbSelectionExclusionRule get() {
            try {
                return new RemovableMountExclusionRule(treePathFactory, createBlockDeviceModel());
            } catch (final Exception e) {
                // Fallback rule: each time it is applied it logs the captured exception and makes
                // no exclusions, so get() always returns a usable rule.
                return (volume, editor, issueHandler) ->
                        LOGGER.warn(stringResource.getString("fsb.linux.could.not.detect.removable.mounts"), e);
            }
        }
    }
}
