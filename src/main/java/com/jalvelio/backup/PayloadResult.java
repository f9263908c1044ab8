/*
 * Models the outcome of processing one tree path as an immutable value, built through the static
 * factories and consumed by double dispatch. Each concrete class's accept calls the Visitor
 * overload for its own type, so one visitor can handle every kind of result without casts. The
 * factories choose between the add and patch variants from the PatchMode, and all of them except
 * the metadata ones start the metadata error count at 0. metaErrorCount(int) later yields a copy
 * with only that count replaced. Error holds the state shared by AddedError and PatchedError,
 * while MetadataPatchedError stands apart and carries no size.
 */
package com.jalvelio.backup;

import com.jalvelio.backup.patching.PatchMode;
import com.jalvelio.common.TreePath;

public interface PayloadResult {
    TreePath getPath();
    
    int getMetaErrorCount();
    
    /**
     * Every implementation passes this to visitor.visit, so the overload chosen is the one for the
     * concrete class.
     */
    void accept(Visitor visitor);
    
    /**
     * The metadata error count starts at 0; use metaErrorCount(int) on the result to set it.
     */
    public static PayloadResult unchanged(TreePath path, long totalSize) {
        return new Unchanged(path, totalSize, 0);
    }
    
    public static PayloadResult success(TreePath path,
            PatchMode patchMode,
            long previousTotalSize,
            long totalSize,
            long patchSize) {
        // Only ADD yields Added, and then previousTotalSize is dropped. Any other mode, null
        // included, yields Patched with all three sizes.
        return patchMode == PatchMode.ADD
                ? new Added(path, totalSize, patchSize, 0)
                : new Patched(path, previousTotalSize, totalSize, patchSize, 0);
    }
    
    public static PayloadResult error(TreePath path,
            PatchMode patchMode,
            long totalSize,
            Exception exception) {
        // The 0 is the metadata error count. No patch size or previous size is kept for a failed
        // item.
        return patchMode == PatchMode.ADD
                ? new AddedError(path, totalSize, 0, exception)
                : new PatchedError(path, totalSize, 0, exception);
    }
    
    /**
     * The size is recorded as 0 here; use the three-argument overload to keep a size.
     */
    public static PayloadResult metadataPatched(TreePath path, int metaErrorCount) {
        return new MetadataPatched(path, metaErrorCount, 0);
    }

    /**
     * For an item, whose size is kept as the processed size.
     */
    public static PayloadResult metadataPatched(TreePath path, int metaErrorCount, long totalSize) {
        return new MetadataPatched(path, metaErrorCount, totalSize);
    }
    
    public static PayloadResult metadataError(TreePath path,
            int metaErrorCount,
            Exception exception) {
        // Unlike the other error results, this one records no size.
        return new MetadataPatchedError(path, metaErrorCount, exception);
    }
    
    /**
     * Returns a new instance of the same concrete type with every other field carried across and
     * the receiver left unchanged, e.g. Added(p, 100, 40, 0).metaErrorCount(2) gives Added(p, 100,
     * 40, 2).
     */
    PayloadResult metaErrorCount(int metaErrorCount);
    
    /**
     * There is one overload per concrete result class and none for the abstract Error. A new
     * result type therefore needs a new overload here, and every implementer must handle it.
     */
    public interface Visitor {
        void visit(PayloadResult.Unchanged result);
        
        void visit(PayloadResult.Added result);
        
        void visit(PayloadResult.Patched result);
        
        void visit(PayloadResult.MetadataPatched result);
        
        void visit(PayloadResult.AddedError result);
        
        void visit(PayloadResult.PatchedError result);
        
        void visit(PayloadResult.MetadataPatchedError result);
    }
    
    public static class Unchanged implements PayloadResult {
        private final TreePath path;
        private final long totalSize;
        private final int metaErrorCount;
        
        /**
         * Package-private, so code outside this package gets an instance only through unchanged().
         */
        Unchanged(TreePath path, long totalSize, int metaErrorCount) {
            this.path = path;
            this.totalSize = totalSize;
            this.metaErrorCount = metaErrorCount;
        }
        
        @Override
        public TreePath getPath() {
            return path;
        }
        
        @Override
        public int getMetaErrorCount() {
            return metaErrorCount;
        }
        
        public long getTotalSize() {
            return totalSize;
        }
        
        @Override
        public PayloadResult metaErrorCount(int metaErrorCount) {
            return new PayloadResult.Unchanged(path, totalSize, metaErrorCount);
        }
        
        @Override
        public void accept(PayloadResult.Visitor visitor) {
            visitor.visit(this);
        }
    }
    
    public static class Added implements PayloadResult {
        private final TreePath path;
        private final long totalSize;
        private final long patchSize;
        private final int metaErrorCount;
        
        public Added(TreePath path, long totalSize, long patchSize, int metaErrorCount) {
            this.path = path;
            this.totalSize = totalSize;
            this.patchSize = patchSize;
            this.metaErrorCount = metaErrorCount;
        }
        
        @Override
        public TreePath getPath() {
            return path;
        }
        
        public long getTotalSize() {
            return totalSize;
        }
        
        public long getPatchSize() {
            return patchSize;
        }
        
        @Override
        public int getMetaErrorCount() {
            return metaErrorCount;
        }
        
        @Override
        public PayloadResult metaErrorCount(int metaErrorCount) {
            return new PayloadResult.Added(path, totalSize, patchSize, metaErrorCount);
        }
        
        @Override
        public void accept(PayloadResult.Visitor visitor) {
            visitor.visit(this);
        }
    }
    
    /**
     * Keeps both the size before and after patching, e.g. previousTotalSize 1000, totalSize 1200
     * and patchSize 300 for the patch data written.
     */
    public static class Patched implements PayloadResult {
        private final TreePath path;
        private final long previousTotalSize;
        private final long totalSize;
        private final long patchSize;
        private final int metaErrorCount;
        
        public Patched(TreePath path,
                long previousTotalSize,
                long totalSize,
                long patchSize,
                int metaErrorCount) {
            this.path = path;
            this.previousTotalSize = previousTotalSize;
            this.totalSize = totalSize;
            this.patchSize = patchSize;
            this.metaErrorCount = metaErrorCount;
        }
        
        @Override
        public TreePath getPath() {
            return path;
        }
        
        public long getPreviousTotalSize() {
            return previousTotalSize;
        }
        
        public long getTotalSize() {
            return totalSize;
        }
        
        public long getPatchSize() {
            return patchSize;
        }
        
        @Override
        public int getMetaErrorCount() {
            return metaErrorCount;
        }
        
        @Override
        public PayloadResult metaErrorCount(int metaErrorCount) {
            return new PayloadResult.Patched(path,
                    previousTotalSize,
                    totalSize,
                    patchSize,
                    metaErrorCount);
        }
        
        @Override
        public void accept(PayloadResult.Visitor visitor) {
            visitor.visit(this);
        }
    }
    
    /**
     * Only metadata was patched, so only the item's size is tracked (0 for a link).
     */
    public static class MetadataPatched implements PayloadResult {
        private final TreePath path;
        private final int metaErrorCount;
        /**
         * Is 0 when built through the two-argument metadataPatched factory.
         */
        private final long totalSize;
        
        /**
         * The count comes before the size here, unlike the other constructors where the size comes
         * first.
         */
        MetadataPatched(TreePath path, int metaErrorCount, long totalSize) {
            this.path = path;
            this.metaErrorCount = metaErrorCount;
            this.totalSize = totalSize;
        }
        
        @Override
        public TreePath getPath() {
            return path;
        }
        
        public long getTotalSize() {
            return totalSize;
        }
        
        @Override
        public int getMetaErrorCount() {
            return metaErrorCount;
        }
        
        @Override
        public PayloadResult metaErrorCount(int metaErrorCount) {
            return new PayloadResult.MetadataPatched(path, metaErrorCount, totalSize);
        }
        
        @Override
        public void accept(PayloadResult.Visitor visitor) {
            visitor.visit(this);
        }
    }
    
    /**
     * Implements neither accept nor metaErrorCount. Each subclass supplies them, so that it
     * dispatches to its own visitor overload and copies into its own type.
     */
    public static abstract class Error implements PayloadResult {
        private final TreePath path;
        private final long totalSize;
        private final int metaErrorCount;
        private final Exception exception;
        
        public Error(TreePath path, long totalSize, int metaErrorCount, Exception exception) {
            this.path = path;
            this.totalSize = totalSize;
            this.metaErrorCount = metaErrorCount;
            this.exception = exception;
        }
        
        @Override
        public TreePath getPath() {
            return path;
        }
        
        public long getTotalSize() {
            return totalSize;
        }
        
        @Override
        public int getMetaErrorCount() {
            return metaErrorCount;
        }
        
        public Exception getException() {
            return exception;
        }
    }
    
    public static class AddedError extends PayloadResult.Error {
        AddedError(TreePath path,
                long totalSize,
                int metaErrorCount,
                Exception exception) {
            super(path, totalSize, metaErrorCount, exception);
        }
        
        @Override
        public PayloadResult metaErrorCount(int metaErrorCount) {
            // Rebuilds through the getters because the base class fields are private.
            return new PayloadResult.AddedError(getPath(),
                    getTotalSize(),
                    metaErrorCount,
                    getException());
        }
        
        @Override
        public void accept(PayloadResult.Visitor visitor) {
            visitor.visit(this);
        }
    }
    
    public static class PatchedError extends PayloadResult.Error {
        PatchedError(TreePath path,
                long totalSize,
                int metaErrorCount,
                Exception exception) {
            super(path, totalSize, metaErrorCount, exception);
        }
        
        @Override
        public PayloadResult metaErrorCount(int metaErrorCount) {
            return new PayloadResult.PatchedError(getPath(),
                    getTotalSize(),
                    metaErrorCount,
                    getException());
        }
        
        @Override
        public void accept(PayloadResult.Visitor visitor) {
            visitor.visit(this);
        }
    }
    
    /**
     * Not a subclass of Error, so there is no getTotalSize; visitors must read its path, count and
     * exception directly.
     */
    public static class MetadataPatchedError implements PayloadResult {
        private final TreePath path;
        private final int metaErrorCount;
        private final Exception exception;
        
        MetadataPatchedError(TreePath path, int metaErrorCount, Exception exception) {
            this.path = path;
            this.metaErrorCount = metaErrorCount;
            this.exception = exception;
        }
        
        @Override
        public TreePath getPath() {
            return path;
        }
        
        @Override
        public int getMetaErrorCount() {
            return metaErrorCount;
        }
        
        @Override
        public PayloadResult metaErrorCount(int metaErrorCount) {
            return new PayloadResult.MetadataPatchedError(getPath(), metaErrorCount, getException());
        }
        
        public Exception getException() {
            return exception;
        }
        
        @Override
        public void accept(PayloadResult.Visitor visitor) {
            visitor.visit(this);
        }
    }
}
