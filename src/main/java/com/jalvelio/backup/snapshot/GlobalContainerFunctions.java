/*
 * Derives where a global container lives on disk. A SHA-256 digest of a thumbprint's hash bytes
 * followed by its size gives a content key, and that key's hex form is split into a two-level
 * folder fan-out under a global folder. Two helpers locate the `.global` folder, either from a
 * local copy root and account id or as a sibling of a backup folder.
 */
package com.jalvelio.backup.snapshot;

import com.jalvelio.backup.PayloadProduceException;
import com.jalvelio.common.Thumbprint;
import com.google.common.io.BaseEncoding;

import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class GlobalContainerFunctions {

  /**
   * One digest instance is reused and reset on each call, so calls on the same object must not
   * overlap.
   */
  private final MessageDigest messageDigest;

  public GlobalContainerFunctions() {
    try {
      this.messageDigest = MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException e) {
      // The constructor declares no checked exceptions, so the missing algorithm is rethrown as
      // the unchecked PayloadProduceException.
      throw new PayloadProduceException(e);
    }
  }

  public byte[] computeGlobalHash(Thumbprint thumbprint) {
    messageDigest.reset();
    messageDigest.update(thumbprint.getHash().getData());
    // The size is appended as 8 big-endian bytes (the ByteBuffer default), so equal hashes with
    // different sizes give different digests.
    ByteBuffer b = ByteBuffer.allocate(8);
    b.putLong(thumbprint.getSize());
    messageDigest.update(b.array());
    return messageDigest.digest();
  }

  public Path computeGlobalPath(Path globalPath, byte[] hash) {
    // Uppercase hex of the 32-byte digest gives 64 characters; for a digest starting "AB12CD…" the
    // result is globalPath/AB/12/CD… with the last part 60 characters long.
    String hashString = BaseEncoding.base16().encode(hash);
    return globalPath
        .resolve(hashString.substring(0, 2))
        .resolve(hashString.substring(2, 4))
        .resolve(hashString.substring(4));
  }

  /** The global folder of an account's local copy: localCopyPath/accountId/.global. */
  public Path computeGlobalPathFromLocalCopyPath(Path localCopyPath, UUID accountId) {
    return localCopyPath.resolve(accountId.toString()).resolve(GlobalContainerService.globalDirName);
  }

  /** The global folder beside a local copy backup's own folder. */
  public Path computeGlobalPathRelativeToBackupPath(Path backupPath) {
    return backupPath.resolveSibling(GlobalContainerService.globalDirName);
  }
}
