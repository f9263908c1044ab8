package com.jalvelio.service.selectionmodel.osx;

import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.LayeredSelectionModelEditor;
import com.jalvelio.selection.StandardSelectionEditor;
import com.jalvelio.selection.configure.SelectionModelConfigurator;

import java.nio.file.Path;
import java.util.List;

/**
 * Excludes, in the System authority layer, what macOS rebuilds by itself: devices, mounted volumes,
 * virtual memory, temporary files, indexes and trash, and each user's caches where the settings ask.
 */
public class BaseSystemExclusions implements SelectionModelConfigurator {
    private static final List<String> SYSTEM_PATHS = List.of("/dev", "/Volumes", "/cores", "/private/tmp",
            "/private/var/vm", "/private/var/folders", "/System/Volumes", "/.Spotlight-V100", "/.fseventsd",
            "/.Trashes", "/.DocumentRevisions-V100");

    /**
     * Whether each user's Library/Caches is left out of backups.
     */
    public interface Settings {
        boolean isUserCachesExcluded();
    }

    /**
     * The home folders of the users of the host.
     */
    public interface UserEnumerator {
        List<Path> getUserHomes();
    }

    private final TreePathFactory treePathFactory;
    private final Settings settings;
    private final UserEnumerator userEnumerator;

    public BaseSystemExclusions(TreePathFactory treePathFactory, Settings settings, UserEnumerator userEnumerator) {
        this.treePathFactory = treePathFactory;
        this.settings = settings;
        this.userEnumerator = userEnumerator;
    }

    @Override
    public void configure(LayeredSelectionModelEditor editor, IssueHandler issueHandler) {
        StandardSelectionEditor system = editor.getLayerEditor(Authority.System);
        SYSTEM_PATHS.forEach(path -> system.excludeNode(treePathFactory.parse(path)));
        for (Path home : userEnumerator.getUserHomes()) {
            system.excludeNode(treePathFactory.parse(home.resolve(".Trash").toString()));
            if (settings.isUserCachesExcluded()) {
                system.excludeNode(treePathFactory.parse(home.resolve("Library").resolve("Caches").toString()));
            }
        }
    }
}
