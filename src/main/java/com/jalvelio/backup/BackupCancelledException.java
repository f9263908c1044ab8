/*
 * An interrupted-I/O exception whose message names who cancelled. The token's source value selects
 * either a storage-platform message or a generic message formatted with the source.
 */
package com.jalvelio.backup;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;

import java.io.InterruptedIOException;
import java.text.MessageFormat;

import javax.annotation.Nonnull;

public class BackupCancelledException extends InterruptedIOException {

  public BackupCancelledException(@Nonnull StringResource strRes, @Nonnull CancellationToken token) {
    super(getMessageForSource(token.getSource().toValue(), strRes));
  }

  private static String getMessageForSource(String source, StringResource strRes) {
    // The match is exact and case-sensitive. Only "Storage Platform" gets its own text, and any
    // other value is inserted as argument 0 of the generic message.
    switch (source) {
      case "Storage Platform":
        return strRes.getString("the.backup.was.cancelled.on.the.storage.platform");
      default:
        return MessageFormat.format(strRes.getString("cancelled.by.0"), source);
    }
  }
}
