/*
 * Builds a disk mount input for each mount, each with a fresh decoupled stream provider made from
 * the factory's current settings and string resource. The settings start disabled and can be
 * replaced with setDecoupledIOSettings. A change applies only to mount inputs created after it.
 */
package com.jalvelio.disk;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.stream.DecoupledIOSettings;
import com.jalvelio.common.stream.DecoupledStreamProvider;
import com.jalvelio.common.stream.DisabledDecoupledIOSettings;
import com.jalvelio.scan.MountInput;

import javax.annotation.Nonnull;

public class DiskMountInputFactory implements MountInputFactory {

  protected DecoupledIOSettings decoupledIOSettings;
  protected final StringResource strRes;

  public DiskMountInputFactory(
      @Nonnull final StringResource strRes) {

    this.strRes = strRes;
    // Disabled by default, so decoupled I/O stays off until other settings are set.
    decoupledIOSettings = DisabledDecoupledIOSettings.INSTANCE;
  }

  public DecoupledIOSettings getDecoupledIOSettings() {
    return decoupledIOSettings;
  }

  public void setDecoupledIOSettings(
      final DecoupledIOSettings decoupledIOSettings) {
    this.decoupledIOSettings = decoupledIOSettings;
  }

  @Override
  public MountInput createMountInput(final TreePath path) {

    final DecoupledStreamProvider decoupledStreamProvider =
        new DecoupledStreamProvider(decoupledIOSettings, strRes);
    return new DiskMountInput(decoupledStreamProvider);
  }

}
