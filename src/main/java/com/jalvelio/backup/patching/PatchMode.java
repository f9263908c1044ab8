/*
 * Names the two ways item data is written, with the text used in error messages.
 */
package com.jalvelio.backup.patching;

public enum PatchMode {
   ADD("add"),
   PATCH("patch");

   private final String messageText;

   PatchMode(String messageText) {
      this.messageText = messageText;
   }

   public String getMessageText() {
      return messageText;
   }
}
