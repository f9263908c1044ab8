/*
 * Immutable scan entry that records a failure at a tree path, holding an error kind, an optional
 * exception and extra metadata. forException turns an IOException into one: access-denied and
 * missing-file cases get their own kinds, and any other exception is kept under
 * ErrorType.Exception. The path method returns a copy moved to another path. Like the other
 * entries, it dispatches to each visitor flavour through accept by calling the ScanError overload.
 */
package com.jalvelio.scan;

import com.jalvelio.common.TreePath;
import com.jalvelio.common.extra.ExtraMap;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.NoSuchFileException;
import java.util.Optional;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

public class ScanError implements ScanEntry {

    /**
     * The three-argument constructor rejects Exception, and the private exception constructor
     * always sets it, so on those two paths only the Exception kind carries an exception.
     */
    public enum ErrorType {
        Exception,
        ItemInsteadOfNode,
        ItemLinkInsteadOfNode,
        NodeInsteadOfItem,
        NodeLinkInsteadOfItem,
        MountInsteadOfItem,
        UnknownEntry,
        MissingEntry,
        MissingNode,
        MissingItem,
        AccessDenied,
        InvalidPath;
    }

    private final TreePath path;
    private final ErrorType error;
    /**
     * Empty when the entry is built by the three-argument constructor, and present when
     * forException builds it from an exception.
     */
    private final Optional<Exception> exception;
    private final ExtraMap extra;

    /**
     * Only path is checked here. The caller must pass a non-null error, exception and extra,
     * because equals and hashCode dereference all of them. The path method copies fields through
     * this constructor.
     */
    public ScanError(TreePath path, ErrorType error, Optional<Exception> exception, ExtraMap extra) {
        checkNotNull(path, "path must have a value");
        this.path = path;
        this.error = error;
        this.exception = exception;
        this.extra = extra;
    }

    /**
     * Used by forException for exceptions that have no dedicated kind. It fixes the kind to
     * Exception and wraps the exception, which must be non-null.
     */
    private ScanError(TreePath path, Exception exception, ExtraMap extra) {
        checkNotNull(path, "path must have a value");
        checkNotNull(exception, "exception must have a value");
        checkNotNull(extra, "extra must have a value");

        this.path = path;
        this.error = ErrorType.Exception;
        this.extra = extra;
        this.exception = Optional.of(exception);
    }

    /**
     * Passing ErrorType.Exception throws IllegalArgumentException, so an Exception-kind error
     * cannot be built here with an empty exception. A null path, error or extra throws
     * NullPointerException.
     */
    public ScanError(TreePath path, ErrorType error, ExtraMap extra) {
        checkNotNull(path, "path must have a value");
        checkNotNull(error, "error must have a value");
        checkNotNull(extra, "extra must have a value");
        checkArgument(error != ErrorType.Exception, "use constructor with exception");

        this.path = path;
        this.error = error;
        this.exception = Optional.empty();
        this.extra = extra;
    }

    @Override
    public String getName() {
        return path.getName();
    }

    @Override
    public TreePath getPath() {
        return path;
    }

    public ErrorType getError() {
        return error;
    }


    public Optional<Exception> getException() {
        return exception;
    }

    @Override
    public ExtraMap getExtra() {
        return extra;
    }

    @Override
    public void accept(ScanEntryVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public int accept(IntegerScanEntryVisitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public long accept(LongScanEntryVisitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public boolean accept(BooleanScanEntryVisitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public <T> T accept(ObjectScanEntryVisitor<T> visitor) {
        return visitor.visit(this);
    }

    /**
     * Compares kind, path, exception and extra. Throwable does not override Object.equals, so
     * unless an exception class does, two errors built from separate exception objects are unequal
     * even when the messages match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ScanError scanError = (ScanError) o;

        if (error != scanError.error) return false;
        if (!path.equals(scanError.path)) return false;
        if (!exception.equals(scanError.exception)) return false;
        return extra.equals(scanError.extra);

    }

    /**
     * Combines the same four fields as equals using the multiply-by-31 scheme, so equal errors get
     * equal hash codes.
     */
    @Override
    public int hashCode() {
        int result = path.hashCode();
        result = 31 * result + error.hashCode();
        result = 31 * result + exception.hashCode();
        result = 31 * result + extra.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "ScanError{" +
                "path=" + getPath() +
                ", error=" + error +
                ", exception=" + exception +
                ", extra=" + extra +
                '}';
    }

    /**
     * Returns a new error at the given path with the same kind, exception and extra, and leaves
     * this one unchanged. A null path throws NullPointerException.
     */
    public ScanError path(TreePath path) {
        return new ScanError(path, error, exception, extra);
    }

    /**
     * Both arguments must be non-null, or NullPointerException is thrown. An AccessDeniedException
     * becomes AccessDenied and a NoSuchFileException becomes MissingEntry, and both drop the
     * exception object. Any other IOException, such as a plain IOException from a failed read,
     * becomes ErrorType.Exception wrapping it. Extra is always empty.
     */
    public static ScanError forException(TreePath path, IOException exception) {
        checkNotNull(path, "path");
        checkNotNull(exception, "exception");

        if (exception instanceof AccessDeniedException) {
            return new ScanError(path, ErrorType.AccessDenied, ExtraMap.empty());
        } else if (exception instanceof NoSuchFileException) {
            return new ScanError(path, ErrorType.MissingEntry, ExtraMap.empty());
        } else {
            return new ScanError(path, exception, ExtraMap.empty());
        }


    }
}
