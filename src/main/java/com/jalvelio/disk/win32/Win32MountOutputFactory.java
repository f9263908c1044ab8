/*
 * Creates a new Win32MountOutput on each call, all sharing the StringResource given at
 * construction; the TreePath argument is ignored, so every output is configured the same.
 */
package com.jalvelio.disk.win32;

import static com.google.common.base.Preconditions.checkNotNull;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.disk.MountOutputFactory;
import com.jalvelio.scan.MountOutput;

import javax.annotation.Nonnull;

class Win32MountOutputFactory implements MountOutputFactory {

  // private fields
  private final StringResource strRes;

  Win32MountOutputFactory(@Nonnull StringResource strRes) {
    checkNotNull(strRes, "strRes");

    this.strRes = strRes;
  }

  @Override
  public MountOutput createMountOutput(TreePath tp) {
    return new Win32MountOutput(strRes);
  }
}
