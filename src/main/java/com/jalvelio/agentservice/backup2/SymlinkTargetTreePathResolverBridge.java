/*
 * Gives the symlink target resolver platform-specific rules. Spring registers ForWindows or
 * ForNonWindows, depending on which condition matches. Each one decides whether a raw symlink
 * target path is absolute and turns such a path into a normal absolute tree path.
 */
package com.jalvelio.agentservice.backup2;

import com.jalvelio.common.TreePath;
import com.jalvelio.config.NotWindowsCondition;
import com.jalvelio.config.WindowsCondition;
import com.jalvelio.disk.SymlinkTargetTreePathResolver;

import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

public final class SymlinkTargetTreePathResolverBridge {
    @Component
    @Conditional(WindowsCondition.class)
    static class ForWindows  extends SymlinkTargetTreePathResolver.CommonPlatformBridge {
        public boolean isSymlinkTargetAbsolute(TreePath symlinkTargetPath) {
            // On Windows a target counts as absolute when its third element is named "??"; a path
            // too short to have that element is not absolute.
            return symlinkTargetPath.optionalElementAt(2)
                    .map(element -> element.getName().equals("??"))
                    .orElse(false);
        }

        public TreePath symlinkTargetAbsoluteToNormalAbsolute(TreePath symlinkTargetAbsolute) {
            // Absolute targets are trimmed with skip(2) before use as a normal path.
            return symlinkTargetAbsolute.skip(2);
        }
    }

    @Component
    @Conditional(NotWindowsCondition.class)
    static class ForNonWindows extends SymlinkTargetTreePathResolver.CommonPlatformBridge {
        public boolean isSymlinkTargetAbsolute(TreePath symlinkTargetPath) {
            // On other platforms a target is absolute when its second element has an empty name;
            // shorter paths are not absolute.
            return symlinkTargetPath.optionalElementAt(1)
                    .map(element -> element.getName().isEmpty())
                    .orElse(false);
        }

        public TreePath symlinkTargetAbsoluteToNormalAbsolute(TreePath symlinkTargetAbsolute) {
            // skip(0) returns the path without trimming any leading elements.
            return symlinkTargetAbsolute.skip(0);
        }
    }
}
