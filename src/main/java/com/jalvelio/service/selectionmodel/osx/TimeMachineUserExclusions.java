package com.jalvelio.service.selectionmodel.osx;

import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.LayeredSelectionModelEditor;
import com.jalvelio.selection.StandardSelectionEditor;
import com.jalvelio.selection.configure.SelectionModelConfigurator;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Carries the folders the user left out of Time Machine over to the backup selection, in the
 * System authority layer, when the settings ask for it.
 */
public class TimeMachineUserExclusions implements SelectionModelConfigurator {
    private static final Logger LOGGER = LoggerFactory.getLogger(TimeMachineUserExclusions.class);

    /**
     * Whether Time Machine's exclusions apply, and the absolute paths Time Machine skips.
     */
    public interface Settings {
        boolean isTimeMachineExclusionsApplied();

        List<String> getSkipPaths();
    }

    private final TreePathFactory treePathFactory;
    private final Settings settings;

    public TimeMachineUserExclusions(TreePathFactory treePathFactory, Settings settings) {
        this.treePathFactory = treePathFactory;
        this.settings = settings;
    }

    @Override
    public void configure(LayeredSelectionModelEditor editor, IssueHandler issueHandler) {
        if (!settings.isTimeMachineExclusionsApplied()) {
            return;
        }
        StandardSelectionEditor system = editor.getLayerEditor(Authority.System);
        for (String path : settings.getSkipPaths()) {
            LOGGER.debug("Time Machine exclusion: {}", path);
            system.excludeNode(treePathFactory.parse(path));
        }
    }
}
