/*
 * Index entry for a scanned item that adds an id, a scanned size, a data format and a thumbprint
 * to the common fields. All fields are final: each field-named method returns a new entry with
 * only that field replaced, so callers must keep the returned value. New entries start as CHANGED,
 * and state requests pass through IndexEntryState.changeTo so that a graver error is kept. Each
 * accept overload calls the visitor overload for this class.
 */
package com.jalvelio.index;

import com.jalvelio.common.Thumbprint;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.extra.ExtraMap;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

public class IndexItemCommonEntry extends AbstractIndexCommonEntry {
  /**
   * Must be non-negative; the check sits in the private constructor, so every copy method enforces
   * it too.
   */
  private final int id;
  private final long scannedSize;
  private final String dataFormat;
  private final Thumbprint thumbprint;

  /**
   * Public constructor: the state is always CHANGED, so a newly built item counts as changed; the
   * argument named dataType is stored as dataFormat.
   */
  public IndexItemCommonEntry(int id, TreePath path, long changeTime, long lastModified, long scannedSize, String dataType, Thumbprint thumbprint, ExtraMap extra) {
    this(id, path, changeTime, lastModified, scannedSize, dataType, thumbprint, extra, IndexEntryState.CHANGED);
  }

  private IndexItemCommonEntry(int id, TreePath path, long changeTime, long lastModified, long scannedSize, String dataFormat, Thumbprint thumbprint, ExtraMap extra, IndexEntryState state) {
    super(path, changeTime, lastModified, extra, state);
    // Runs after the super call, so path, extra and state are checked first; a negative id throws
    // IllegalArgumentException, and a null format or thumbprint throws NullPointerException.
    checkArgument(id >= 0, "id must be non-negative");
    checkNotNull(dataFormat, "dataFormat must have a value");
    checkNotNull(thumbprint, "thumbprint must have a value");
    this.id = id;
    this.scannedSize = scannedSize;
    this.dataFormat = dataFormat;
    this.thumbprint = thumbprint;
  }

  /**
   * The copy goes through the same checks, so for example id(-1) throws IllegalArgumentException.
   */
  public IndexItemCommonEntry id(int id) {
    return new IndexItemCommonEntry(id, path, changeTime, lastModified, scannedSize, dataFormat, thumbprint, extra, state);
  }

  @Override
  public IndexItemCommonEntry path(TreePath path) {
    return new IndexItemCommonEntry(id, path, changeTime, lastModified, scannedSize, dataFormat, thumbprint, extra, state);
  }

  @Override
  public IndexItemCommonEntry lastModified(long lastModified) {
    return new IndexItemCommonEntry(id, path, changeTime, lastModified, scannedSize, dataFormat, thumbprint, extra, state);
  }

  /**
   * scannedSize has no range check, so any long, including a negative one, is kept.
   */
  public IndexItemCommonEntry scannedSize(long scannedSize) {
    return new IndexItemCommonEntry(id, path, changeTime, lastModified, scannedSize, dataFormat, thumbprint, extra, state);
  }

  public IndexItemCommonEntry dataFormat(String dataFormat) {
    return new IndexItemCommonEntry(id, path, changeTime, lastModified, scannedSize, dataFormat, thumbprint, extra, state);
  }

  public IndexItemCommonEntry thumbprint(Thumbprint thumbprint) {
    return new IndexItemCommonEntry(id, path, changeTime, lastModified, scannedSize, dataFormat, thumbprint, extra, state);
  }

  @Override
  public IndexItemCommonEntry extra(ExtraMap extra) {
    return new IndexItemCommonEntry(id, path, changeTime, lastModified, scannedSize, dataFormat, thumbprint, extra, state);
  }

  @Override
  public IndexItemCommonEntry state(IndexEntryState state) {
    // The requested state is merged through changeTo rather than set directly: an item in
    // PROCESS_ERROR asked for SCAN_ERROR stays in PROCESS_ERROR, while a request for REST sets
    // REST.
    return new IndexItemCommonEntry(id, path, changeTime, lastModified, scannedSize, dataFormat, thumbprint, extra, this.state.changeTo(state));
  }

  public int getId() {
    return id;
  }

  public long getScannedSize() {
    return scannedSize;
  }

  public String getDataFormat() {
    return dataFormat;
  }

  public Thumbprint getThumbprint() {
    return thumbprint;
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

  /**
   * Compares every field except changeTime, so two items that differ only in change time are
   * equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    IndexItemCommonEntry that = (IndexItemCommonEntry) o;

    if (id != that.id) return false;
    if (lastModified != that.lastModified) return false;
    if (state != that.state) return false;
    if (!path.equals(that.path)) return false;
    if (scannedSize != that.scannedSize) return false;
    if (!dataFormat.equals(that.dataFormat)) return false;
    if (!thumbprint.equals(that.thumbprint)) return false;
    if (!extra.equals(that.extra)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Mixes the same fields that equals compares, leaving out changeTime; each long is folded into
    // an int by XORing its high and low 32 bits.
    int result = id;
    result = 31 * result + (int) (scannedSize ^ (scannedSize >>> 32));
    result = 31 * result + dataFormat.hashCode();
    result = 31 * result + thumbprint.hashCode();
    result = 31 * result + path.hashCode();
    result = 31 * result + (int) (lastModified ^ (lastModified >>> 32));
    result = 31 * result + extra.hashCode();
    result = 31 * result + state.hashCode();
    return result;
  }

  @Override
  public String toString() {
    // Unlike equals, this includes changeTime; every field after id starts on a new line.
    return "IndexItemEntry{" +
        "id=" + id +
        ",\n scannedSize=" + scannedSize +
        ",\n dataFormat=" + dataFormat +
        ",\n thumbprint=" + thumbprint +
        ",\n path=" + path +
        ",\n changeTime=" + changeTime +
        ",\n lastModified=" + lastModified +
        ",\n extra=" + extra +
        ",\n state=" + state +
        '}';
  }
}
