/*
 * Holds one in-memory content-set entry: a key, a tree path and raw bytes.
 * SelectionModelEditorContentSet adds each entry to its content map after loading files, so an
 * entry replaces a file loaded under the same key.
 */
package com.jalvelio.service.selectionmodel;

import com.jalvelio.common.TreePath;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

public class ContentSetObjectEntry {

   private final ContentSetKey key;
   private final TreePath      path;
   private final byte[]        data;

   /**
    * Keeps the caller's array itself rather than a copy, so later changes to that array show
    * through getData.
    */
   @SuppressFBWarnings("EI_EXPOSE_REP2")
   ContentSetObjectEntry(final ContentSetKey key, final TreePath path, final byte[] data) {
      this.key = key;
      this.path = path;
      this.data = data;
   }

   public ContentSetKey getKey() {
      return this.key;
   }

   public TreePath getPath() {
      return this.path;
   }

   @SuppressFBWarnings("EI_EXPOSE_REP")
   public byte[] getData() {
      return this.data;
   }
}
