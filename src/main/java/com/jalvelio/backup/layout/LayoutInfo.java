/*
 * Holds a parsed backup layout together with the paths of its file and backup folder, and performs
 * the key and mount-table operations that need the layout's encrypted tables. Key checks and
 * backup-key recovery pass the whole key table to a DecryptionService. Changing the user key
 * rewraps that table through SecurityService and yields a new LayoutInfo; this one keeps its old
 * layout. getMounts needs the backup key that getBackupKey recovers in order to decrypt the mount
 * table. Writing to disk happens only in store(), which serialises the held layout with
 * LayoutWriter.
 */
package com.jalvelio.backup.layout;

import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.channel.BufferedSeekableByteChannelDataOutput;
import com.jalvelio.common.file.FileService;
import com.jalvelio.layout.Layout;
import com.jalvelio.layout.LayoutWriter;
import com.jalvelio.layout.MountEntry;
import com.jalvelio.layout.MountTable;
import com.jalvelio.security.DecryptionService;
import com.jalvelio.security.KeyNotFoundException;
import com.jalvelio.security.SecureKey;
import com.jalvelio.security.SecurityService;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.Optional;

public class LayoutInfo {
    private final ObjectMapper objectMapper;
    private final Path backupPath;
    private final Path layoutPath;
    private final Layout layout;
    private final FileService fileService;

    /** For a layout file lying in its backup's folder. */
    public LayoutInfo(FileService fileService, ObjectMapper objectMapper, Path layoutPath, Layout layout) {
        // backupPath becomes null when layoutPath has no parent, as with a bare file name.
        this(fileService, objectMapper, layoutPath.getParent(), layoutPath, layout);
    }

    public LayoutInfo(FileService fileService, ObjectMapper objectMapper, Path backupPath, Path layoutPath, Layout layout) {
        Preconditions.checkNotNull(layoutPath, "layoutPath");
        this.backupPath = backupPath;
        Preconditions.checkNotNull(layout, "layout");
        this.objectMapper = objectMapper;
        this.layoutPath = layoutPath;
        this.layout = layout;
        this.fileService = fileService;
    }

    /** The folder of the backup this layout describes. */
    public Path getBackupPath() {
        return backupPath;
    }

    public Instant getDate() {
        return layout.getBackupDate();
    }

    public Path getLayoutPath() {
        return layoutPath;
    }

    public Layout getLayout() {
        return layout;
    }

    public boolean checkKey(DecryptionService decryptionService, SecureKey key) throws IOException {
        byte[] keyTable = layout.getKeyTable();
        return decryptionService.checkKey(keyTable, keyTable.length, key);
    }

    public LayoutInfo changeUserKey(SecurityService securityService, SecureKey oldKey, SecureKey newKey)
            throws IOException, KeyNotFoundException {
        byte[] newKeyTable = securityService.changeKey(layout.getKeyTable(), layout.getKeyTable().length,
                oldKey, newKey);
        Layout newLayout = layout.keyTable(newKeyTable);
        // Both paths are kept, so store() on the result overwrites the same layout file this
        // instance describes.
        return new LayoutInfo(this.fileService, this.objectMapper, backupPath, layoutPath, newLayout);
    }

    public void store() throws IOException {
        // TRUNCATE_EXISTING drops the old bytes past the new end, so a shorter layout leaves no
        // tail of the previous one; try-with-resources closes the writer even when write fails.
        try (LayoutWriter writer = new LayoutWriter(objectMapper, new BufferedSeekableByteChannelDataOutput(fileService
                .newByteChannel(layoutPath, StandardOpenOption.WRITE, StandardOpenOption.CREATE,
                        StandardOpenOption.TRUNCATE_EXISTING)))){
            writer.write(layout);
        }
    }

    public Optional<SecureKey> getBackupKey(DecryptionService decryptionService, SecureKey key) throws IOException {
        // Returns whatever the decryption service recovers from the key table with the user key;
        // that backup key is what getMounts expects.
        return decryptionService.decryptKey(layout.getKeyTable(), layout.getKeyTable().length, key);
    }

    public ImmutableList<MountEntry> getMounts(DecryptionService decryptionService, SecureKey backupKey)
        throws IOException {
        byte[] encrypted = layout.getMountTable();
        // An empty mount table yields no mounts, and backupKey is not used.
        if (encrypted.length == 0) {
            return ImmutableList.of();
        }
        // encrypted mount table layout: 12-byte IV, 16-byte GCM tag, then the ciphertext
        byte[] iv = new byte[12];
        byte[] tag = new byte[16];
        System.arraycopy(encrypted, 0, iv, 0, 12);
        System.arraycopy(encrypted, 12, tag, 0, 16);
        // Example: 60 encrypted bytes give a ciphertext of 60 - 12 - 16 = 32 bytes, starting at
        // offset 28.
        int mountTableLength = encrypted.length - 12 - 16;
        byte[] mountTable = new byte[mountTableLength];
        int decryptedLength = decryptionService.decryptGCM(backupKey, iv, tag, encrypted,
            28, mountTableLength, mountTable, 0);
        // A shorter decryption result would leave trailing zero bytes in mountTable, so any length
        // mismatch aborts with IllegalStateException.
        Preconditions.checkState(mountTableLength == decryptedLength, "decrypted mount table length " + mountTableLength
            + " expected, but was " + decryptedLength);
        // Paths are parsed with the layout's own case-sensitivity setting.
        return MountTable.toList(new TreePathFactory(layout.isPathCaseSensitive()), mountTable);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LayoutInfo that = (LayoutInfo) o;

        if (fileService != null ? !fileService.equals(that.fileService) : that.fileService != null) return false;
        if (objectMapper != null ? !objectMapper.equals(that.objectMapper) : that.objectMapper != null)
            return false;
        if (layoutPath != null ? !layoutPath.equals(that.layoutPath) : that.layoutPath != null) return false;
        return layout != null ? layout.equals(that.layout) : that.layout == null;

    }

    @Override
    public int hashCode() {
        // Combines the same fields that equals compares, using the usual multiplier 31, so equal
        // instances hash alike.
        int result = fileService != null ? fileService.hashCode() : 0;
        result = 31 * result + (objectMapper != null ? objectMapper.hashCode() : 0);
        result = 31 * result + (layoutPath != null ? layoutPath.hashCode() : 0);
        result = 31 * result + (layout != null ? layout.hashCode() : 0);
        return result;
    }
}
