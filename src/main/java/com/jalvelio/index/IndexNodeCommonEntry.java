/*
 * Index entry for a node in the tree; it adds only an integer id to the common fields. Nodes start
 * in REST, CHANGED is refused, and state requests go through changeTo. Copy methods return a new
 * node with one field replaced; none of them changes changeTime. The id is left out of equality
 * and hashing, so the same node under different ids compares equal.
 */
package com.jalvelio.index;

import com.jalvelio.common.TreePath;
import com.jalvelio.common.extra.ExtraMap;

import static com.google.common.base.Preconditions.checkArgument;

public final class IndexNodeCommonEntry
    extends AbstractIndexCommonEntry
    implements IndexNodeEntryId {
  /**
   * The id used by the constructor that takes no id; no range check applies to node ids, unlike
   * item ids.
   */
  public static final int UNKNOWN_ID = -1;
  private final int id;

  public IndexNodeCommonEntry(TreePath path, long changeTime, long lastModified, ExtraMap extra) {
    this(UNKNOWN_ID, path, changeTime, lastModified, extra, IndexEntryState.REST);
  }

  public IndexNodeCommonEntry(int id, TreePath path, long changeTime, long lastModified, ExtraMap extra) {
    this(id, path, changeTime, lastModified, extra, IndexEntryState.REST);
  }

  private IndexNodeCommonEntry(int id, TreePath path, long changeTime, long lastModified, ExtraMap extra, IndexEntryState state) {
    super(path, changeTime, lastModified, extra, state);
    // Every construction path runs this check, including state(CHANGED), because changeTo returns
    // CHANGED unchanged; that request therefore throws IllegalArgumentException.
    checkArgument(state != (IndexEntryState.CHANGED), "Node state may never be: changed");
    this.id = id;
  }

  @Override
  public IndexNodeCommonEntry extra(ExtraMap extra) {
    return new IndexNodeCommonEntry(id, path, changeTime, lastModified, extra, state);
  }

  @Override
  public IndexNodeCommonEntry state(IndexEntryState state) {
    // For example, a node in SERVER_ERROR asked for META_ERROR keeps SERVER_ERROR.
    return new IndexNodeCommonEntry(id, path, changeTime, lastModified, extra, this.state.changeTo(state));
  }

  @Override
  public IndexNodeCommonEntry path(TreePath path) {
    return new IndexNodeCommonEntry(id, path, changeTime, lastModified, extra, state);
  }

  @Override
  public IndexNodeCommonEntry lastModified(long lastModified) {
    return new IndexNodeCommonEntry(id, path, changeTime, lastModified, extra, state);
  }

  /**
   * The same node under another id, for example the id it had in the previous index.
   */
  public IndexNodeCommonEntry id(int id) {
    return new IndexNodeCommonEntry(id, path, changeTime, lastModified, extra, state);
  }

  @Override
  public int getId() {
    return id;
  }

  @Override
  public void accept(IndexEntryVisitor visitor) {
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

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    IndexNodeCommonEntry that = (IndexNodeCommonEntry) o;

    // id and changeTime are not compared; hashCode uses the same four remaining fields, so equal
    // nodes hash alike.
    if (lastModified != that.lastModified) return false;
    if (state != that.state) return false;
    if (!path.equals(that.path)) return false;
    if (!extra.equals(that.extra)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = path.hashCode();
    result = 31 * result + (int) (lastModified ^ (lastModified >>> 32));
    result = 31 * result + extra.hashCode();
    result = 31 * result + state.hashCode();
    return result;
  }

  @Override
  public String toString() {
    return "IndexNodeEntry{" +
        "id=" + id +
        ",\n path=" + path +
        ",\n changeTime=" + changeTime +
        ",\n lastModified=" + lastModified +
        ",\n extra=" + extra +
        ",\n state=" + state +
        '}';
  }
}
