/*
 * Orders leaves by the name order of their full paths under a common parent, breaking ties by
 * Leaf.Type declaration order. A node therefore sorts before an item with the same name.
 */
package com.jalvelio.service.files;

import com.jalvelio.common.TreePath;
import com.jalvelio.service.files.model.Leaf;

import java.util.Comparator;

class LeafComparator implements Comparator<Leaf> {

    private final TreePath parentPath;

    LeafComparator(TreePath parentPath) {
        this.parentPath = parentPath;
    }

    @Override
    public int compare(Leaf left, Leaf right) {
        TreePath leftPath = parentPath.append(left.getName());
        TreePath rightPath = parentPath.append(right.getName());
        int cmp = leftPath.nameCompareTo(rightPath);
        if (cmp == 0) {
            // Enum compareTo follows declaration order: SPECIAL, LOCAL, NETWORK, NODE, ITEM.
            return left.getType().compareTo(right.getType());
        } else {
            return cmp;
        }
    }
}
