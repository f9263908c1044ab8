/*
 * Checked exception that carries the formatted message for a failed item.
 */
package com.jalvelio.backup.patching;

public class PatchProcessException extends Exception {
   public PatchProcessException(String message) {
      super(message);
   }
}
