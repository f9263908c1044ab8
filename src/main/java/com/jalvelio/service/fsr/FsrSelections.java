/*
 * Fills layered selection editors for full system recovery. applySelections includes each scanned
 * VSS writer and then excludes a fixed set, all on the TertiaryFeature layer.
 * applyBCDFileRootSelection includes the boot configuration files of the ASR writer, or whole
 * roots for EFI paths, on the PrimaryFeature layer. applyVolumeRootSelection includes the
 * drive-letter roots of local volumes on the TertiaryFeature layer. applyOverridingExclusions
 * removes paging, hibernation and swap files everywhere.
 */
package com.jalvelio.service.fsr;

import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.scan.Device;
import com.jalvelio.scan.NetworkDevice;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.ItemNameFilter;
import com.jalvelio.selection.StandardSelectionEditor;
import com.jalvelio.selection.WildcardPattern;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.vss.VssWriterMetadataFileDescriptor;
import com.jalvelio.vss.model.VssTreeComponentModel;
import com.jalvelio.vss.model.VssTreeModel;
import com.jalvelio.vss.model.VssTreeWriterInstanceModel;
import com.jalvelio.vss.model.VssTreeWriterModel;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FsrSelections
{
    private final TreePathFactory treePathFactory;

    @Autowired
    FsrSelections(TreePathFactory treePathFactory)
    {
        this.treePathFactory = treePathFactory;
    }

    public void applySelections(BasicLayeredSelectionModelEditor selectionModelEditor, VssTreeModel writers)
    {
        // get all writers dynamically based on what was actually scanned.
        for (UUID writerId : writers.getWriterClassIds())
        {
            // A writer's node path is its class id as a single element.
            TreePath writerInclusionPath = treePathFactory.create(writerId.toString());
            selectionModelEditor.getLayerEditor(Authority.TertiaryFeature).includeNode(writerInclusionPath);
        }

        // Exclusions are applied after every inclusion on the same layer, so excluded writers stay
        // out even when the scan found them.
        applyExclusions(selectionModelEditor);
    }

    private void applyExclusions(BasicLayeredSelectionModelEditor selectionModelEditor)
    {
        List<UUID> writersToExclude = FsrWriterInfo.getWriterIDsToExclude();
        for (UUID writerId : writersToExclude)
        {
            TreePath writerExclusionPath = treePathFactory.create(writerId.toString());
            selectionModelEditor.getLayerEditor(Authority.TertiaryFeature).excludeNode(writerExclusionPath);
        }
    }

    void applyBCDFileRootSelection(BasicLayeredSelectionModelEditor selectionModelEditor, VssTreeModel vssModel)
    {
        String componentName = "BCD";

        // Expects the scan to contain the ASR writer.
        VssTreeWriterModel writerModel = vssModel.findWriterById(FsrWriterInfo.getAsrWriterID()).get();

        for (VssTreeWriterInstanceModel instanceModel : writerModel.getInstances())
        {
            // The BCD component is looked up at the instance path plus "BCD" and "BCD" again.
            // Instances without it are skipped.
            Optional<VssTreeComponentModel> componentModel = instanceModel.findComponentByPath(instanceModel.getPath().append(componentName)
                    .append(componentName));
            if (componentModel.isPresent())
            {
                VssTreeComponentModel component = componentModel.get();

                for (int i = 0; i < component.getMetadata().getFileCount(); i++)
                {
                    VssWriterMetadataFileDescriptor file = component.getMetadata().getFile(i);
                    // Each file path listed in the component's metadata is parsed into a tree path
                    // and included.
                    includeBCD(selectionModelEditor, treePathFactory.parse(file.getPath()));
                }
            }
        }
    }

    private boolean isEFI(TreePath filePath)
    {
        for (String element : filePath.toStringArray())
        {
            // Matches any path element without regard to case, so "efi" and "Efi" count but "EFIX"
            // does not.
            if ("EFI".equals(element.toUpperCase(Locale.ENGLISH)))
            {
                return true;
            }
        }

        return false;
    }

    private void includeBCD(BasicLayeredSelectionModelEditor selectionModelEditor, TreePath nodePath)
    {
        StandardSelectionEditor layerEditor = selectionModelEditor.getLayerEditor(Authority.PrimaryFeature);
        TreePath rootPath = nodePath.getRoot();

        // For an EFI path, the whole root of that path is included instead of single files.
        if (isEFI(nodePath))
        {
            layerEditor.includeNode(rootPath);
        }
        else
        {
            // Otherwise the BCD node is included along with the bootmgr item at the same root. For
            // example, "X:\Boot\BCD" also brings in "X:\bootmgr".
            layerEditor.includeNode(nodePath);
            layerEditor.includeItem(rootPath.append("bootmgr"));
        }
    }

    /**
     * Includes the drive letter roots of all volumes that are not backed by a network device.
     */
    public void applyVolumeRootSelection(BasicLayeredSelectionModelEditor editor, Iterable<Volume> volumes)
    {
        List<TreePath> driveLetters = getDriveLetters(volumes);

        // Uses the TertiaryFeature layer, the same one as the writer selections.
        driveLetters.forEach(path -> editor.getLayerEditor(Authority.TertiaryFeature).includeNode(path));
    }

    /**
     * Excludes the paging, hibernation and swap files wherever they stand, on the PrimaryFeature
     * layer so that no feature's inclusion takes them: Windows recreates them and they hold nothing
     * to restore.
     */
    public void applyOverridingExclusions(BasicLayeredSelectionModelEditor editor)
    {
        // The files are matched by name, not by path.
        editor.getLayerEditor(Authority.PrimaryFeature)
                .excludeGlobal(new ItemNameFilter(new WildcardPattern("pagefile.sys", "hiberfil.sys", "swapfile.sys")));
    }

    private List<TreePath> getDriveLetters(Iterable<Volume> volumes)
    {
        List<TreePath> driveLetters = Lists.newArrayList();

        for (Volume volume : volumes)
        {
            // One network device is enough to skip the whole volume.
            if (isBackedByNetworkDevice(volume))
                continue;

            for (TreePath path : volume.getMountPoints())
            {
                // Only single-element mount points can be drive letters. A folder mount such as
                // "C:\mnt\data" is skipped.
                if (path.getElementCount() != 1)
                    continue;

                String name = path.getName();
                // Keeps names like "C:" (two characters, ending in a colon) and skips names like
                // "Data" or "CD:".
                if (name.length() == 2 && name.endsWith(":"))
                {
                    driveLetters.add(path);
                }
            }
        }

        return driveLetters;
    }

    private boolean isBackedByNetworkDevice(Volume volume)
    {
        for (Device device : volume.getDevices())
        {
            if (NetworkDevice.isNetworkDevice(device))
                return true;
        }

        return false;
    }
}
