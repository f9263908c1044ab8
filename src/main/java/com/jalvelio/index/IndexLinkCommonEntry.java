/*
 * Holds one link's entry in the index as a value that is never changed in place: each copy method
 * leaves this entry alone and builds a new one through the private constructor, which checks again
 * that a link type is present and that the state is not CHANGED. A state update passes through the
 * current state's changeTo instead of replacing it. The accept overloads hand this entry to
 * whichever kind of visitor the caller passes, so the link-specific visit method is the one that
 * runs.
 */
package com.jalvelio.index;

import com.jalvelio.common.TreePath;
import com.jalvelio.common.extra.ExtraMap;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Links may never be in CHANGED. Links built through the public constructor start in REST.
 */
public final class IndexLinkCommonEntry extends AbstractIndexCommonEntry {
  /**
   * Never null, because the private constructor checks it for every instance.
   */
  private final LinkType type;

  public IndexLinkCommonEntry(TreePath path, long changeTime, long lastModified, LinkType type, ExtraMap extra) {
    this(path, changeTime, lastModified, type, extra, IndexEntryState.REST);
  }

  /**
   * Every copy method and the public constructor end here, so each new entry gets the type and
   * state checks; the superclass constructor runs first.
   */
  private IndexLinkCommonEntry(TreePath path, long changeTime, long lastModified, LinkType type, ExtraMap extra, IndexEntryState state) {
    super(path, changeTime, lastModified, extra, state);
    checkNotNull(type, "type must have a value");
    // changeTo returns CHANGED whenever it is requested, so state(CHANGED) on any link reaches
    // this check and throws IllegalArgumentException.
    checkArgument(state != (IndexEntryState.CHANGED), "Link state may never be: changed");
    this.type = type;
  }

  /**
   * Passes the current state on as it is, without changeTo, so changing only the type never
   * changes the state.
   */
  public IndexLinkCommonEntry type(LinkType type) {
    return new IndexLinkCommonEntry(path, changeTime, lastModified, type, extra, state);
  }

  @Override
  public IndexLinkCommonEntry extra(ExtraMap extra) {
    return new IndexLinkCommonEntry(path, changeTime, lastModified, type, extra, state);
  }

  @Override
  public IndexLinkCommonEntry state(IndexEntryState state) {
    // The requested state is merged through changeTo, so a worse error state is kept.
    return new IndexLinkCommonEntry(path, changeTime, lastModified, type, extra, this.state.changeTo(state));
  }

  @Override
  public IndexLinkCommonEntry path(TreePath path) {
    return new IndexLinkCommonEntry(path, changeTime, lastModified, type, extra, state);
  }

  @Override
  public IndexLinkCommonEntry lastModified(long lastModified) {
    return new IndexLinkCommonEntry(path, changeTime, lastModified, type, extra, state);
  }

  public LinkType getType() {
    return type;
  }

  @Override
  public void accept(IndexEntryVisitor visitor) {
    // Each accept overload is resolved at compile time to the visit method that takes an
    // IndexLinkCommonEntry, and the overloads differ only in what they return.
    visitor.visit(this);
  }

  @Override
  public boolean accept(BooleanIndexEntryVisitor visitor) {
    return visitor.visit(this);
  }

  @Override
  public int accept(IntegerIndexEntryVisitor visitor) {
    return visitor.visit(this);
  }

  @Override
  public <T> T accept(ObjectIndexEntryVisitor<T> visitor) {
    return visitor.visit(this);
  }

  @Override
  public void accept(CommonIndexEntryVisitor visitor) {
    visitor.visit(this);
  }

  /**
   * changeTime is ignored in equals and hashCode. The link type is compared with ==, which works
   * because it is an enum.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    IndexLinkCommonEntry that = (IndexLinkCommonEntry) o;

    if (lastModified != that.lastModified) return false;
    if (state != that.state) return false;
    if (!path.equals(that.path)) return false;
    if (type != that.type) return false;
    if (!extra.equals(that.extra)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = path.hashCode();
    // Folds the 64-bit time into an int by XOR-ing its two halves; for example, lastModified 2^32
    // gives 2^32 ^ 1, which the cast truncates to 1.
    result = 31 * result + (int) (lastModified ^ (lastModified >>> 32));
    result = 31 * result + extra.hashCode();
    result = 31 * result + state.hashCode();
    result = 31 * result + type.hashCode();
    return result;
  }

  @Override
  public String toString() {
    // Includes changeTime, which equals ignores, so two equal links can print differently; the
    // fields are separated by line breaks.
    return "LinkIndexEntry{" +
        "path=" + path +
        ",\n changeTime=" + changeTime +
        ",\n lastModified=" + lastModified +
        ",\n extra=" + extra +
        ",\n state=" + state +
        ",\n type=" + type +
        '}';
  }
}
