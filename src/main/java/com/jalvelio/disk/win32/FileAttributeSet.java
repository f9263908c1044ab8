/*
 * Holds one raw attribute word and answers questions about it by masking out single flag bits.
 * Instances never change, because the word is set only in the constructor, so or builds a new set
 * instead of changing either one. Most tests look at one flag each. isItem is the exception: it
 * combines the directory and device bits with a list of other flags to sort a word into items and
 * non-items.
 */
package com.jalvelio.disk.win32;

/**
 * Wraps a raw attribute word; each test checks one flag bit. The values match the constants in
 * BasicFileAttributeData.
 */
class FileAttributeSet {
  /**
   * Each constant has exactly one bit set, so masking the word with it and comparing the result to
   * the constant itself is the same as testing that bit for non-zero.
   */
  static final int FILE_ATTRIBUTE_READONLY = 0x00000001;
  static final int FILE_ATTRIBUTE_HIDDEN = 0x00000002;
  static final int FILE_ATTRIBUTE_SYSTEM = 0x00000004;
  static final int FILE_ATTRIBUTE_DIRECTORY = 0x00000010;
  static final int FILE_ATTRIBUTE_ARCHIVE = 0x00000020;
  static final int FILE_ATTRIBUTE_DEVICE = 0x00000040;
  static final int FILE_ATTRIBUTE_NORMAL = 0x00000080;
  static final int FILE_ATTRIBUTE_TEMPORARY = 0x00000100;
  static final int FILE_ATTRIBUTE_SPARSE_FILE = 0x00000200;
  static final int FILE_ATTRIBUTE_REPARSE_POINT = 0x00000400;
  static final int FILE_ATTRIBUTE_COMPRESSED = 0x00000800;
  static final int FILE_ATTRIBUTE_OFFLINE = 0x00001000;
  static final int FILE_ATTRIBUTE_NOT_CONTENT_INDEXED = 0x00002000;
  static final int FILE_ATTRIBUTE_ENCRYPTED = 0x00004000;
  static final int FILE_ATTRIBUTE_INTEGRITY_STREAM = 0x00008000;
  static final int FILE_ATTRIBUTE_VIRTUAL = 0x00010000;
  static final int FILE_ATTRIBUTE_NO_SCRUB_DATA = 0x00020000;

  /**
   * Holds exactly what the constructor was given, with no normalising, so unknown bits stay in the
   * word.
   */
  private final int attributes;

  /**
   * Any int is accepted; bits with no constant here are kept but no test looks at them.
   */
  FileAttributeSet(int attributes) {
    this.attributes = attributes;
  }

  /**
   * Gives back the whole word unchanged, including any bits no test here looks at.
   */
  public int getAttributes() {
    return attributes;
  }

  /**
   * The attributes of both sets together.
   */
  FileAttributeSet or(FileAttributeSet other) {
    // A null other throws a NullPointerException when its word is read. For example, 0x01 or 0x20
    // gives 0x21, which is both read-only and archive.
    return new FileAttributeSet(attributes | other.attributes);
  }

  boolean isDirectory() {
    // 0x30 & 0x10 leaves 0x10, which equals the constant, so a directory that also has the archive
    // bit still gives true.
    return (attributes & FILE_ATTRIBUTE_DIRECTORY) == FILE_ATTRIBUTE_DIRECTORY;
  }

  boolean isDevice() {
    return (attributes & FILE_ATTRIBUTE_DEVICE) == FILE_ATTRIBUTE_DEVICE;
  }

  boolean isNormal() {
    return (attributes & FILE_ATTRIBUTE_NORMAL) == FILE_ATTRIBUTE_NORMAL;
  }

  boolean isArchive() {
    return (attributes & FILE_ATTRIBUTE_ARCHIVE) == FILE_ATTRIBUTE_ARCHIVE;
  }

  boolean isCompressed() {
    return (attributes & FILE_ATTRIBUTE_COMPRESSED) == FILE_ATTRIBUTE_COMPRESSED;
  }

  boolean isReadOnly() {
    return (attributes & FILE_ATTRIBUTE_READONLY) == FILE_ATTRIBUTE_READONLY;
  }

  boolean isNotContentIndexed() {
    return (attributes & FILE_ATTRIBUTE_NOT_CONTENT_INDEXED) == FILE_ATTRIBUTE_NOT_CONTENT_INDEXED;
  }

  boolean isIntegrityStream() {
    return (attributes & FILE_ATTRIBUTE_INTEGRITY_STREAM) == FILE_ATTRIBUTE_INTEGRITY_STREAM;
  }

  boolean isNoScrubData() {
    return (attributes & FILE_ATTRIBUTE_NO_SCRUB_DATA) == FILE_ATTRIBUTE_NO_SCRUB_DATA;
  }

  boolean isVirtual() {
    return (attributes & FILE_ATTRIBUTE_VIRTUAL) == FILE_ATTRIBUTE_VIRTUAL;
  }

  /**
   * True only when the word is neither directory nor device and carries at least one listed flag.
   * 0x20 gives true; 0x30, directory plus archive, gives false. 0 gives false, and so does 0x400
   * alone, since reparse point and virtual are not in the list.
   */
  boolean isItem() {
    // The directory and device check comes first and short-circuits, so the flag list is only
    // tested for words with neither bit. Hidden alone, 0x02, gives true, and so does system alone,
    // 0x04.
    boolean isItem = !(isDirectory() || isDevice()) &&
            ((attributes & FILE_ATTRIBUTE_NORMAL) == FILE_ATTRIBUTE_NORMAL ||
                    (attributes & FILE_ATTRIBUTE_ARCHIVE) == FILE_ATTRIBUTE_ARCHIVE ||
                    (attributes & FILE_ATTRIBUTE_HIDDEN) == FILE_ATTRIBUTE_HIDDEN ||
                    (attributes & FILE_ATTRIBUTE_COMPRESSED) == FILE_ATTRIBUTE_COMPRESSED ||
                    (attributes & FILE_ATTRIBUTE_ENCRYPTED) == FILE_ATTRIBUTE_ENCRYPTED ||
                    (attributes & FILE_ATTRIBUTE_READONLY) == FILE_ATTRIBUTE_READONLY ||
                    (attributes & FILE_ATTRIBUTE_SPARSE_FILE) == FILE_ATTRIBUTE_SPARSE_FILE ||
                    (attributes & FILE_ATTRIBUTE_NOT_CONTENT_INDEXED) == FILE_ATTRIBUTE_NOT_CONTENT_INDEXED ||
                    (attributes & FILE_ATTRIBUTE_SYSTEM) == FILE_ATTRIBUTE_SYSTEM ||
                    (attributes & FILE_ATTRIBUTE_INTEGRITY_STREAM) == FILE_ATTRIBUTE_INTEGRITY_STREAM ||
                    (attributes & FILE_ATTRIBUTE_NO_SCRUB_DATA) == FILE_ATTRIBUTE_NO_SCRUB_DATA ||
                    (attributes & FILE_ATTRIBUTE_OFFLINE) == FILE_ATTRIBUTE_OFFLINE ||
                    (attributes & FILE_ATTRIBUTE_SPARSE_FILE) == FILE_ATTRIBUTE_SPARSE_FILE ||
                    (attributes & FILE_ATTRIBUTE_TEMPORARY) == FILE_ATTRIBUTE_TEMPORARY);
    return isItem;
  }

  boolean isOffline() {
    return (attributes & FILE_ATTRIBUTE_OFFLINE) == FILE_ATTRIBUTE_OFFLINE;
  }

  boolean isEncrypted() {
    return (attributes & FILE_ATTRIBUTE_ENCRYPTED) == FILE_ATTRIBUTE_ENCRYPTED;
  }

  boolean isReparsePoint() {
    // isItem does not count this bit, so a word can be a reparse point and an item at the same
    // time only if it also carries one of isItem's listed flags.
    return (attributes & FILE_ATTRIBUTE_REPARSE_POINT) == FILE_ATTRIBUTE_REPARSE_POINT;
  }

  boolean isTemporary() {
    return (attributes & FILE_ATTRIBUTE_TEMPORARY) == FILE_ATTRIBUTE_TEMPORARY;
  }

  public boolean isHidden() {
    return (attributes & FILE_ATTRIBUTE_HIDDEN) == FILE_ATTRIBUTE_HIDDEN;
  }

  public boolean isSystem() {
    return (attributes & FILE_ATTRIBUTE_SYSTEM) == FILE_ATTRIBUTE_SYSTEM;
  }

  public boolean isSparse() {
    // Only the sparse bit is read. The file's sparse block streams are walked through
    // BackupReadContextImpl, not through this set.
    return (attributes & FILE_ATTRIBUTE_SPARSE_FILE) == FILE_ATTRIBUTE_SPARSE_FILE;
  }

}
