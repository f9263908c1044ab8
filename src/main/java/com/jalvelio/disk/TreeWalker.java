/*
 * Walks a container tree depth-first and flattens it into one stream of scan entries, reading each
 * container's children through TreeEntrySystem only when the walk reaches it. The iterator keeps
 * two parallel stacks. For each container it pushes an end marker and then a listing marker. A
 * listing marker expands to a listing start, the children and a listing end. An end marker yields
 * a ScanNodeEnd once the whole subtree is done. Child nodes that the filter lets through are
 * queued and pushed only after their parent's listing is used up, so the walk descends in listing
 * order.
 */
package com.jalvelio.disk;

import com.jalvelio.check.MemoryUsageCheck;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.scan.BooleanScanEntryVisitor;
import com.jalvelio.scan.ContainerInput;
import com.jalvelio.scan.ScanContainerEntry;
import com.jalvelio.scan.ScanEntry;
import com.jalvelio.scan.ScanError;
import com.jalvelio.scan.ScanNode;
import com.jalvelio.scan.ScanNodeEnd;
import com.jalvelio.scan.ScanNodeListingEnd;
import com.jalvelio.scan.ScanNodeListingStart;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Stack;

public class TreeWalker implements Iterable<ScanEntry> {
    private final TreeEntrySystem treeEntrySystem;
    private final ScanContainerEntry root;
    private final BooleanScanEntryVisitor filter;
    private final StringResource strRes;
    private final boolean sorted;

    public TreeWalker(TreeEntrySystem treeEntrySystem, ScanContainerEntry root, BooleanScanEntryVisitor filter, StringResource strRes, boolean sorted) {
        Preconditions.checkNotNull(treeEntrySystem, "treeEntrySystem may not be null");
        Preconditions.checkNotNull(root, "root may not be null");
        Preconditions.checkNotNull(filter, "filter may not be null");
        this.treeEntrySystem = treeEntrySystem;
        this.root = root;
        this.filter = filter;
        this.strRes = strRes;
        this.sorted = sorted;
    }

    /**
     * Each call gives an independent walk. The JVM's maximum heap size is read at that moment and
     * becomes the memory limit for every listing.
     */
    @Override
    public Iterator<ScanEntry> iterator() {
        long maxMemory = Runtime.getRuntime().maxMemory();
        return new TreeWalkerIterator(root, treeEntrySystem, filter, strRes, maxMemory, sorted);
    }

    private static class TreeWalkerIterator implements Iterator<ScanEntry> {
        private final TreeEntrySystem treeEntrySystem;
        /**
         * Parallel to stackedListings, entry for entry: true means list the container's children,
         * false means emit its ScanNodeEnd.
         */
        private final Stack<Boolean> stackedTraversal = new Stack<>();
        private final Stack<ScanContainerEntry> stackedListings = new Stack<>();
        /**
         * Nodes already returned from the listing now being iterated, held until that listing is
         * used up.
         */
        private final ArrayList<ScanNode> currentListings = new ArrayList<>();
        /**
         * Buffer reused for each popped stack entry. It is only cleared once currentIterator has
         * no more elements.
         */
        private final ArrayList<ScanEntry> workingList = new ArrayList<>();
        private Iterator<ScanEntry> currentIterator;
        private final StringResource strRes;
        private final long maxBytes;

        private Optional<ScanEntry> currentEntry = Optional.absent();
        /**
         * True when currentEntry has been handed out, or was never computed, and the next entry
         * must be prepared.
         */
        private boolean prepNext = true;
        private boolean sorted;

        private final BooleanScanEntryVisitor filter;

        private TreeWalkerIterator(ScanContainerEntry root, TreeEntrySystem treeEntrySystem, BooleanScanEntryVisitor filter, StringResource strRes, long maxBytes, boolean sorted) {
            this.treeEntrySystem = treeEntrySystem;
            this.filter = filter;
            this.strRes = strRes;
            this.maxBytes = maxBytes;
            this.sorted = sorted;

            pushEntry(root);

            currentIterator = Collections.emptyIterator();
        }

        /**
         * The end marker is pushed first so the listing marker is popped first. The container's
         * ScanNodeEnd therefore comes after its listing and after everything pushed for its
         * children.
         */
        private void pushEntry(ScanContainerEntry entry) {
            stackedTraversal.push(Boolean.valueOf(false));
            stackedListings.push(entry);
            stackedTraversal.push(Boolean.valueOf(true));
            stackedListings.push(entry);
        }

        private void prepNext() {
            while (prepNext) {
                // currentEntry here is the entry returned by the previous next(). Entries the
                // filter rejected were reset to absent, so only nodes that were actually handed
                // out are queued for descent.
                if (currentEntry.isPresent() && currentEntry.get().accept(VisitableScanEntryEntryVisitor.INSTANCE)) {
                    currentListings.add((ScanNode) currentEntry.get());
                }
                if (!currentIterator.hasNext()) {
                    /* reversed so the stack yields nodes in listing order */
                    if (!currentListings.isEmpty()) {
                        // Example: nodes A then B were listed. B is pushed first, so A's listing
                        // pops next, and A's subtree and its end come before B's.
                        Lists.reverse(currentListings).forEach(this::pushEntry);
                        currentListings.clear();
                    }

                    // Each popped entry yields at least one element: a listing start or a node
                    // end. This loop normally runs once and stops when the stacks are empty.
                    while (!stackedListings.empty() && !currentIterator.hasNext()) {
                        workingList.clear();

                        boolean traversal = stackedTraversal.pop().booleanValue();
                        ScanContainerEntry entry = stackedListings.pop();

                        if (traversal) {
                            entriesForContainer(entry, workingList);
                        } else {
                            workingList.add(new ScanNodeEnd(entry.getPath()));
                        }
                        currentIterator = workingList.iterator();
                    }
                }

                // An absent entry with prepNext cleared ends the walk. A filtered-out entry,
                // including end markers and listing markers, loops back to take the next one.
                currentEntry = currentIterator.hasNext() ? Optional.of(currentIterator.next()) : Optional.absent();
                if (currentEntry.isPresent() && !(currentEntry.get().accept(filter))) {
                    currentEntry = Optional.absent();
                    /* retry! */
                } else {
                    prepNext = false;
                }
            }
        }

        @Override
        public boolean hasNext() {
            // Idempotent between calls to next(), because prepNext stays false until next() hands
            // out the entry.
            prepNext();
            return currentEntry.isPresent();
        }

        @Override
        public ScanEntry next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            prepNext = true;
            return currentEntry.get();
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("Not supported for this model");
        }

        /**
         * Fills the empty list with a listing start, each child entry and a listing end. The
         * container's metadata extras go on the start. If opening or reading the container throws
         * IOException, any partial entries are discarded and replaced by start, error, end with
         * empty extras.
         */
        private void entriesForContainer(ScanContainerEntry container, ArrayList<ScanEntry> list) {
            Preconditions.checkNotNull(container);
            Preconditions.checkNotNull(list);
            Preconditions.checkArgument(list.isEmpty());

            TreePath containerPath = container.getPath();

            MemoryUsageCheck memoryUsageCheck = new MemoryUsageCheck(maxBytes, strRes);

            try (ContainerInput input = treeEntrySystem.traverse(container)) {
                ExtraMap extraMap = input.readMeta().getExtraMap();

                list.add(new ScanNodeListingStart(containerPath, java.util.Optional.of(container.getPhysicalPath()),extraMap));
                ScanEntry entry;
                // A null entry ends the listing. Read failures come back as ScanError entries and
                // do not stop the loop.
                while ((entry = nextScanEntry(containerPath, input)) != null) {
                    list.add(entry);
                    // Called once per entry added, so the check sees how large this one listing
                    // has grown.
                    memoryUsageCheck.incrementAndCheck(containerPath);
                }
                list.add(new ScanNodeListingEnd(containerPath));
            } catch (IOException e) {
                list.clear();
                list.add(new ScanNodeListingStart(containerPath,java.util.Optional.of(container.getPhysicalPath()), ExtraMap.empty()));
                list.add(ScanError.forException(containerPath, e));
                list.add(new ScanNodeListingEnd(containerPath));
            }

            if (sorted) {
                // The sort also covers the listing start and end markers, so their position
                // depends on the comparator.
                Collections.sort(list, NaturalPreClassificationEntrySiblingComparator.INSTANCE);
            }
        }

        /**
         * Turns a failed read into a ScanError entry for the container path instead of ending the
         * listing.
         */
        private ScanEntry nextScanEntry(TreePath path, ContainerInput input) {
            try {
                return input.readEntry();
            } catch (IOException ex) {
                return ScanError.forException(path, ex);
            }
        }
    }
}
