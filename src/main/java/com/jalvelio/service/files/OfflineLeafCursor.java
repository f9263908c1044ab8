/*
 * Hands out a list of offline leaves in one forward pass, in step with scanned leaves that arrive
 * in ascending comparator order. Roots are never revisited, so a leaf that is out of order can
 * leave earlier roots unreturned until remainingEntries.
 */
package com.jalvelio.service.files;

import com.jalvelio.common.TreePath;
import com.jalvelio.service.files.model.Leaf;

import java.util.Collections;
import java.util.List;

class OfflineLeafCursor {

    private final LeafComparator comparator;
    private final List<Leaf> roots;
    /**
     * Position of the first root not yet returned or dropped; it only grows.
     */
    private int index;

    OfflineLeafCursor(TreePath parentPath, List<Leaf> roots) {
        this.comparator = new LeafComparator(parentPath);
        this.roots = roots;
    }

    // Returns the offline roots sorting before the given leaf; a root equal to the leaf is skipped.
    List<? extends Leaf> offlineEntries(Leaf leaf) {
        if (roots.size() <= index) return Collections.emptyList();

        int size = 0;
        int from = index;
        for (; ; ) {
            Leaf root = roots.get(index + size);
            int cmp = comparator.compare(root, leaf);
            if (cmp >= 0) {
                if (cmp == 0) index++;
                break;
            }
            // Stops when the next candidate would run past the end of roots.
            if (roots.size() <= index + ++size) break;
        }
        index += size;
        // from and size are read before the equal root's skip affects the range, so the skipped
        // root is left out of the sublist.
        return roots.subList(from, from + size);
    }

    List<? extends Leaf> remainingEntries() {
        return roots.subList(index, roots.size());
    }
}
