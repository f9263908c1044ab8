package com.jalvelio.disk;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.google.common.base.Preconditions;

import java.util.Optional;

/**
 * Turns the substitute (target) of a symbolic link into the tree path it points to: an absolute
 * target through the platform bridge, a relative one from the folder that holds the link, with "."
 * and ".." elements applied.
 */
public class SymlinkTargetTreePathResolver {
    private final StringResource strRes;
    private final PlatformBridge bridge;
    private final TreePath symlinkPath;
    private final TreePath substitute;

    public SymlinkTargetTreePathResolver(StringResource strRes, PlatformBridge bridge, TreePath symlinkPath, TreePath substitute) {
        this.strRes = Preconditions.checkNotNull(strRes, "strRes");
        this.bridge = Preconditions.checkNotNull(bridge, "bridge");
        this.symlinkPath = Preconditions.checkNotNull(symlinkPath, "symlinkPath");
        this.substitute = Preconditions.checkNotNull(substitute, "substitute");
    }

    public TreePath resolveTargetAsTreePath() throws RelativeSubstituteReferencesMissingSymlinkParentError {
        if (bridge.isSymlinkTargetAbsolute(substitute)) {
            return bridge.symlinkTargetAbsoluteToNormalAbsolute(substitute);
        }
        Optional<TreePath> folder = symlinkPath.getParent();
        for (int i = 0; i < substitute.getElementCount(); i++) {
            String name = substitute.optionalElementAt(i).get().getName();
            if (name.equals("..")) {
                folder = folder.flatMap(TreePath::getParent);
            } else if (!name.equals(".") && !name.isEmpty()) {
                folder = folder.map(path -> path.append(name));
            }
            if (!folder.isPresent()) {
                throw new RelativeSubstituteReferencesMissingSymlinkParentError(strRes.format(
                        "symlink.target.references.missing.parent.0.1", symlinkPath.getDisplayPath("/"), substitute.getDisplayPath("/")));
            }
        }
        return folder.get();
    }

    /**
     * Tells absolute link targets apart and maps them to ordinary absolute paths.
     */
    public interface PlatformBridge {
        boolean isSymlinkTargetAbsolute(TreePath symlinkTargetPath);

        TreePath symlinkTargetAbsoluteToNormalAbsolute(TreePath symlinkTargetAbsolute);
    }

    /**
     * Base of the platform bridges.
     */
    public abstract static class CommonPlatformBridge implements PlatformBridge {
    }

    /**
     * A relative target climbs ("..") above the root of the link's path.
     */
    public static class RelativeSubstituteReferencesMissingSymlinkParentError extends Exception {
        public RelativeSubstituteReferencesMissingSymlinkParentError(String message) {
            super(message);
        }
    }
}
