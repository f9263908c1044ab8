package com.jalvelio.vss.win32;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.vss.MountPointRedirectionFunction;
import com.jalvelio.vss.snapshot.VssSnapshot;
import com.google.common.base.Suppliers;
import com.sun.jna.platform.win32.W32Errors;

import java.text.MessageFormat;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

/**
 * Win32 implementation of a Volume Snapshot Service shadow copy.
 *
 * <p>This class wraps a Win32-specific VSS backup components implementation to provide access to
 * a specific shadow copy on a volume. It handles snapshot property retrieval and cleanup.</p>
 */
public class Win32VssSnapshot implements VssSnapshot{
   private final StringResource strRes;
   private final VssBackupComponents backup;

   /**
    * The path to the volume being snapshot.
    */
   private final String volumeName;

   /**
    * The unique identifier for this shadow copy.
    */
   private final UUID id;

   /**
    * Cached properties of this shadow copy.
    * Lazily initialized when first requested via {@link #getProperties()}.
    * Null if properties have not yet been retrieved.
    */
   private VssSnapshotProperties properties = null;

   /**
    * Creates a new Win32 VSS shadow copy wrapper.
    *
    * @param strRes      the string resource provider for error messages
    * @param backup      the backup components that created this shadow copy
    * @param volumeName  the path of the volume that was shadow copied
    * @param id          the unique identifier of the shadow copy
    */
   public Win32VssSnapshot(StringResource strRes, VssBackupComponents backup, String volumeName, UUID id) {
      this.strRes = strRes;
      this.backup = backup;
      this.volumeName = volumeName;
      this.id = id;
   }

   @Override
   public String getVolumeName() {
      return volumeName;
   }

   @Override
   public UUID getId() {
      return id;
   }

   @Override
   public Function<TreePath, TreePath> getRedirectionFunction(TreePath mountPath) {
      // Memoized, so the snapshot properties are fetched on the first redirection, not when the
      // function is built, and at most once per function.
      return new MountPointRedirectionFunction(mountPath, Suppliers.memoize(() -> {
         return mountPath.empty().append(getProperties().getSnapshotDeviceObject());
      }));
   }

   public VssSnapshotProperties getProperties() {
      // Properties are fetched once and cached; a failure throws without caching anything, so the
      // next call tries again.
      if(properties == null) {
         AtomicReference<VssSnapshotProperties> out = new AtomicReference<>();

         int hr = backup.getSnapshotProperties(id, out);
         if (W32Errors.FAILED(hr)) {
            // The error message names the volume, not the shadow copy id.
            throw VssErrors.resolveVSS(strRes, MessageFormat.format(strRes.getString("vssbackupcomponents.getsnapshotproperties"),
                        volumeName), hr);
         }

         properties = out.get();
      }

      return properties;
   }

   @Override
   public void close() {
      // Releases the cached properties and clears the field. A later getProperties() call fetches
      // them again.
      if(properties != null) {
         properties.close();
         properties = null;
      }
   }
}
